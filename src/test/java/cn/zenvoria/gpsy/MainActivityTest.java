/*
 * Robolectric tests of MainActivity startup. One builds MainActivity on a clean install and checks
 * that record.db is seeded, that the five tabs show with the remembered one reopened, and that the
 * privacy dialog keeps appearing until OK is pressed. One writes an older database before start
 * and checks that the upgrade adds columns while keeping stored settings. One checks the two-press
 * Back key. The count helper reads a table's row count from the database that MainActivity writes.
 * Tests set MainApplication.getInstance() fields before building the activity, because startup
 * reads them.
 */
package cn.zenvoria.gpsy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.view.KeyEvent;
import android.widget.TextView;

import cn.zenvoria.gpsy.util.PrefsUtil;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The start: fresh install and upgrade of record.db, the five tabs, the privacy dialog. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * count(*) always returns exactly one row, so moveToFirst succeeds even on an empty table, and
     * getInt(0) then gives 0.
     */
    private static int count(SQLiteDatabase db, String table) {
        Cursor c = db.rawQuery("select count(*) from " + table, null);
        c.moveToFirst();
        int n = c.getInt(0);
        c.close();
        return n;
    }

    @Test
    public void freshInstallSeedsDatabaseShowsTabsAndAsksForConsentUntilAccepted() {
        // The 更多 tab was the last one chosen: it asks nothing of the seed LAN address.
        MainApplication.getInstance().tabIndex = 4;
        // setup() runs create, start and resume, so database creation, tab restore and the consent
        // dialog have all happened before the asserts run.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Flag 0 opens the existing file for reading and writing. It must be the same files-dir
        // path MainActivity used.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(main.getFilesDir() + "/record.db", null, 0);
        assertEquals(8, count(db, "TBTableList"));
        assertEquals(10, count(db, "TBMenuList"));
        // These are the seeded settings as loaded into the application singleton; on this build
        // orderNo holds the seed LAN address.
        assertEquals("10000000000", MainApplication.getInstance().shopId);
        assertEquals("192.168.1.88", MainApplication.getInstance().orderNo);
        String[] tabs = {"点菜", "呼叫", "排队", "外卖", "更多"};
        int[] ids = {R.id.id_txt_diancai, R.id.id_txt_hujiao, R.id.id_txt_paidui, R.id.id_txt_waimai, R.id.id_txt_gengduo};
        for (int i = 0; i < tabs.length; i++) {
            assertEquals(tabs[i], ((TextView) main.findViewById(ids[i])).getText().toString());
        }
        // The last tab is reopened and shows green.
        assertEquals(Color.parseColor("#006400"), ((TextView) main.findViewById(R.id.id_txt_gengduo)).getCurrentTextColor());
        // Tab content is hosted through LocalActivityManager, so tabIndex 4 set above must resolve
        // to GengduoActivity.
        assertTrue(main.getLocalActivityManager().getCurrentActivity() instanceof GengduoActivity);

        Dialog privacy = ShadowDialog.getLatestDialog();
        assertTrue(privacy.isShowing());
        // OK both dismisses the dialog and stores "OK" under the zhengce preference, which the
        // second start below reads to skip the dialog.
        privacy.findViewById(R.id.btnOK).performClick();
        assertFalse(privacy.isShowing());
        assertEquals("OK", PrefsUtil.getString(main, "zhengce"));

        // The tab last chosen is reopened by a new MainActivity, and the terms are not asked again.
        main.findViewById(R.id.id_tab_waimai).performClick();
        // Clearing the dialog record makes the null check at the end see only dialogs shown by the
        // second MainActivity.
        ShadowDialog.reset();
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(again.getLocalActivityManager().getCurrentActivity() instanceof WaimaiActivity);
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void upgradeAddsMenuColumnsToAnOldDatabaseAndStampsTheVersion() {
        // The file is created at the path MainActivity opens, before any activity exists, so
        // startup finds an existing database instead of seeding one.
        File path = new File(RuntimeEnvironment.getApplication().getFilesDir(), "record.db");
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(path, null);
        // Creates the current tables, then replaces TBMenuList with a variant that has no MPrice
        // or IsBixuan columns.
        new DatabaseSchema().createTables(old);
        old.execSQL("drop table TBMenuList");
        old.execSQL("create table TBMenuList (MenuID varchar(50) not null primary key, MenuName nvarchar(30),"
                + " QueryID varchar(20), ClassID integer, UnitName integer, SPrice numeric, OrderID integer,"
                + " RemarkName varchar(200), IsHotMenu integer)");
        // An old version plus a non-seed ShopID lets the test tell an upgrade that keeps settings
        // apart from a reseed, which would reset ShopID to 10000000000.
        old.execSQL("update TBSystemConfig set version='1.0.0.0', ShopID='12345', ServerIP=?", new Object[]{"127.0.0.1"});
        old.close();

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        SQLiteDatabase db = SQLiteDatabase.openDatabase(path.getPath(), null, 0);
        // Selecting the new columns throws SQLiteException if the upgrade did not add them; a
        // column count of 2 confirms that both exist.
        Cursor c = db.rawQuery("select MPrice, IsBixuan from TBMenuList", null);
        assertEquals(2, c.getColumnCount());
        c.close();
        c = db.rawQuery("select version from TBSystemConfig", null);
        c.moveToFirst();
        assertEquals("1.0.3.0", c.getString(0));
        c.close();
        // The stored settings are kept, not reseeded.
        assertEquals("12345", MainApplication.getInstance().shopId);
        assertTrue(main.findViewById(R.id.ll_container) != null);
    }

    @Test
    public void backKeyToastsFirstThenASecondPressMovesTheTaskBack() {
        MainActivity main = TestSupport.startMain();
        // The same event is dispatched twice with no clock advance, so the second press falls
        // within the activity's repeat window.
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        main.dispatchKeyEvent(back);
        assertEquals("再次按返回键退出", ShadowToast.getTextOfLatestToast());
        assertFalse(shadowOf(main).isTaskMovedToBack());
        main.dispatchKeyEvent(back);
        assertTrue(shadowOf(main).isTaskMovedToBack());
        // The task is moved to the back but the activity is not finished, so the app stays alive
        // behind other tasks.
        assertFalse(main.isFinishing());
    }
}
