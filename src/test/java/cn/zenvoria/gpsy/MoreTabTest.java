/*
 * Robolectric tests for jobs run by GengduoActivity, the More tab. @Before resets the StandIns
 * store and starts MainActivity with printCount 1 (cloud); tests that need LAN mode set it to 0
 * before opening the tab. value reads a single result from record.db, and download taps the
 * download row and returns the title of the dialog shown once the progress dialog closes. scan
 * walks the camera permission grant and CaptureActivity, with the code typed in instead of
 * scanned, then hands the result back to the tab by hand. The tests cover data download, system
 * mode, the takeaway push toggle, admin-only rows and activation QR codes.
 */
package cn.zenvoria.gpsy;

import static cn.zenvoria.gpsy.TestSupport.next;
import static cn.zenvoria.gpsy.TestSupport.openTab;
import static cn.zenvoria.gpsy.TestSupport.toast;
import static cn.zenvoria.gpsy.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import cn.zenvoria.gpsy.google.zxing.activity.CaptureActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.StandIns;
import stubs.Store;

/** The More tab's own jobs: base-data download, system mode, takeaway push toggle, LAN activation. */
@RunWith(RobolectricTestRunner.class)
public class MoreTabTest {
    private MainActivity main;
    private MainApplication app;
    private Store store;

    @Before
    public void start() {
        StandIns.start();
        StandIns.reset();
        store = StandIns.store();
        main = TestSupport.startMain();
        app = MainApplication.getInstance();
        app.printCount = 1;
    }

    private GengduoActivity more() {
        return openTab(main, R.id.id_tab_gengduo);
    }

    /**
     * Returns the first column of the first row as a string, so count(*) results compare as text,
     * such as "8".
     */
    private String value(String sql) {
        Cursor cursor = SQLiteDatabase.openDatabase(main.getFilesDir() + "/record.db", null, 0).rawQuery(sql, null);
        cursor.moveToFirst();
        return cursor.getString(0);
    }

    /** Downloads, waits for the dialog that closes the progress and returns its title. */
    private String download(GengduoActivity more) {
        more.findViewById(R.id.gengduo_lr_down).performClick();
        // Polls the activity's own progressDialog; the result dialog is shown only after it
        // closes.
        waitUntil(() -> !more.progressDialog.isShowing());
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(done.isShowing());
        // The title carries the outcome: "下载完成" on success, an error title on failure.
        return shadowOf(done).getTitle().toString();
    }

    @Test
    public void downloadRefillsEveryTableFromTheCloud() {
        GengduoActivity more = more();
        SQLiteDatabase db = SQLiteDatabase.openDatabase(main.getFilesDir() + "/record.db", null, 0);
        // An extra remark with id 99 lets the check below show that download replaces TBRemark
        // instead of merging into it: the count is 8 afterwards.
        db.execSQL("insert into TBRemark values (99, 0, '旧备注', '')");
        store.goods.get("10011").name = "新明太鱼";
        // Server-side changes that the download must copy into TBMenuList and TBTableList.
        store.tables.get("201").state = 4;

        assertEquals("下载完成", download(more));
        assertEquals("新明太鱼", value("select MenuName from TBMenuList where MenuID='10011'"));
        assertEquals("4", value("select TableState from TBTableList where TableID='201'"));
        assertEquals("8", value("select count(*) from TBRemark"));
        assertEquals("10", value("select count(*) from TBMenuList"));
    }

    @Test
    public void downloadOverTheLanAsksTheCashRegisterAndAFailedConnectionEndsInTheErrorDialog() {
        // printCount 0 is the LAN mode, so the data comes from the cash register rather than the
        // cloud.
        app.printCount = 0;
        GengduoActivity more = more();
        store.goods.get("20011").name = "拌牛筋";

        assertEquals("下载完成", download(more));
        assertEquals("拌牛筋", value("select MenuName from TBMenuList where MenuID='20011'"));

        // Port 1 makes the cash-register connection fail, which ends in the error dialog title.
        app.port = 1;
        assertEquals("下载数据发生数据", download(more));
    }

    @Test
    public void systemModeSwitchesBetweenLanAndCloudAndShowsOrHidesTheRows() {
        GengduoActivity more = more();
        more.findViewById(R.id.gengduo_lr_moshi).performClick();
        // The in-store option sets printCount to 0 and systemTP to "0" and hides the member, base
        // and reverse-checkout rows; the server's systemType follows asynchronously.
        ShadowDialog.getLatestDialog().findViewById(R.id.gengduo_tp_diannei).performClick();

        assertEquals(0, app.printCount);
        assertEquals("0", value("select systemTP from TBSystemConfig"));
        assertEquals("有电脑版收银系统模式", ((TextView) more.findViewById(R.id.gengduo_txt_moshi)).getText().toString());
        for (int row : new int[] {R.id.gengduo_lr_member, R.id.gengduo_lr_base, R.id.gengduo_lr_fanjiezhang}) {
            assertEquals(View.GONE, more.findViewById(row).getVisibility());
        }
        waitUntil(() -> store.shop(Store.SHOP_ID).systemType.equals("0"));

        more.findViewById(R.id.gengduo_lr_moshi).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.gengduo_tp_hulianwang).performClick();
        assertEquals(1, app.printCount);
        assertEquals("1", value("select systemTP from TBSystemConfig"));
        assertEquals(View.VISIBLE, more.findViewById(R.id.gengduo_lr_fanjiezhang).getVisibility());
        waitUntil(() -> store.shop(Store.SHOP_ID).systemType.equals("1"));
    }

    @Test
    public void pushedTakeawayToggleIsStoredOnTheServerAndLocallyAndTheBoxFollowsAFailure() {
        GengduoActivity more = more();
        CheckBox box = more.findViewById(R.id.gengduo_chk_tuisong);
        // Starts checked because the shop's takeaway setting starts on.
        assertTrue(box.isChecked());

        box.performClick();
        waitUntil(() -> toast().equals("外卖接单状态变更成功"));
        assertFalse(store.shop(Store.SHOP_ID).webOrder);
        assertEquals("0", value("select WebOrder from TBSystemConfig"));
        box.performClick();
        waitUntil(() -> value("select WebOrder from TBSystemConfig").equals("1"));
        assertTrue(store.shop(Store.SHOP_ID).webOrder);

        // A shop id the server does not know makes the change fail; the box, app.webOrder and the
        // database all stay at "1".
        app.shopId = "99";
        box.performClick();
        waitUntil(() -> toast().equals("外卖接单状态变更失败"));
        assertTrue(box.isChecked());
        assertEquals("1", app.webOrder);
        assertEquals("1", value("select WebOrder from TBSystemConfig"));
    }

    @Test
    public void adminOnlyRowsRefuseOtherUsers() {
        app.userId = "0001";
        GengduoActivity more = more();
        CheckBox box = more.findViewById(R.id.gengduo_chk_tuisong);
        box.performClick();
        // For a non-admin the click is undone and only a toast is shown.
        assertTrue(box.isChecked());
        assertEquals("只有管理员有权使用此功能", toast());
        ShadowDialog.reset();
        // None of these admin rows may open a dialog or start an activity for this user.
        for (int row : new int[] {R.id.gengduo_lr_moshi, R.id.gengduo_lr_takeaway, R.id.base_lr_base, R.id.base_lr_jieshao}) {
            more.findViewById(row).performClick();
        }
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(more).getNextStartedActivity());

        // The wxPay row is open to every user.
        more.findViewById(R.id.base_lr_wxPay).performClick();
        assertTrue(next(more) instanceof WeicantingViewActivity);
    }

    /** Asks for the camera, scans in CaptureActivity and hands the result back to the tab. */
    private void scan(GengduoActivity more, String qr) {
        more.findViewById(R.id.gengduo_lr_jihuo).performClick();
        assertEquals(11032, shadowOf(main).getLastRequestedPermission().requestCode);
        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // After granting CAMERA, the test calls the permission callback itself, because
        // Robolectric does not deliver it.
        main.onRequestPermissionsResult(11032, new String[] {Manifest.permission.CAMERA},
                new int[] {PackageManager.PERMISSION_GRANTED});
        CaptureActivity camera = next(more);
        assertEquals("请扫收银系统激活二维码", ((TextView) camera.findViewById(R.id.capture_hint)).getText().toString());
        ((EditText) camera.findViewById(R.id.capture_txt)).setText(qr);
        camera.findViewById(R.id.capture_btn_ok).performClick();
        // The tab never gets the capture result on its own here, so it is forwarded with request
        // code 11002.
        more.onActivityResult(11002, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
    }

    @Test
    public void activationQrOfAFreeOrProEditionOrNotAnActivationCodeIsRefused() {
        app.printCount = 0;
        GengduoActivity more = more();
        // A scanned code of this kind is refused, and the stored ShopID stays at Store.SHOP_ID.
        scan(more, "10000000001|1|1|shop.example|127.0.0.1|0|1");

        assertEquals("免费版或专业版无法激活点菜宝", toast());
        assertEquals(Store.SHOP_ID, value("select ShopID from TBSystemConfig"));
        ShadowToast.reset();
        // A three-field result passed straight to onActivityResult is refused with the same toast.
        more.onActivityResult(11002, Activity.RESULT_OK, new Intent().putExtra("qr_scan_result", "10000000001|2|1"));
        assertEquals("免费版或专业版无法激活点菜宝", toast());
    }
}
