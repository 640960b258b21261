package cn.zenvoria.gpsy;

import static cn.zenvoria.gpsy.CallsTest.row;
import static cn.zenvoria.gpsy.CallsTest.text;
import static cn.zenvoria.gpsy.CallsTest.toast;
import static cn.zenvoria.gpsy.CallsTest.waitForRows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import cn.zenvoria.gpsy.adapter.PaiduiAdapter;
import cn.zenvoria.gpsy.model.PaiduiItem;

import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.Rec;
import stubs.StandIns;

/** The 排队 tab: the queue, calling a number, seating a party, the take-a-number QR, queue table types. */
@RunWith(RobolectricTestRunner.class)
public class QueueTest {
    /**
     * Entries the store returned in setUp; tests read their called counters while the app acts,
     * and check whether the store's queue still contains them.
     */
    private Rec.QueueEntry small;
    private Rec.QueueEntry large;

    @Before
    public void setUp() {
        StandIns.start();
        // reset comes before takeNumber so the queue holds only these two entries; the list then
        // shows small in row 0 and large in row 1, which every test relies on.
        StandIns.reset();
        small = StandIns.store().takeNumber("1");
        large = StandIns.store().takeNumber("2");
    }

    /**
     * lan picks the mode through printCount: 0 is LAN, 1 is cloud.
     */
    private static PaiduiActivity openQueue(boolean lan) {
        MainActivity main = TestSupport.startMain();
        MainApplication.getInstance().printCount = lan ? 0 : 1;
        // Returns only once the list shows two rows, one for each seeded entry, so callers can
        // index rows 0 and 1 at once.
        return waitForRows(TestSupport.<PaiduiActivity>openTab(main, R.id.id_tab_paidui), 2);
    }

    /**
     * Searches only inside the given row, so a click reaches that row's own button rather than the
     * first view in the activity with the same id.
     */
    private static View button(PaiduiActivity queue, int row, int id) {
        return row(queue.findViewById(R.id.list_cart), row).findViewById(id);
    }

    @Test
    public void callingANumberInLanModeTellsTheServerAndThePc() {
        PaiduiActivity queue = openQueue(true);
        View row = row(queue.findViewById(R.id.list_cart), 1);
        assertEquals("2号", text(row, R.id.paidui_ord));
        assertEquals("大桌", text(row, R.id.paidui_nm));
        assertEquals("002", text(row, R.id.paidui_num));

        row.findViewById(R.id.btnCall).performClick();
        TestSupport.waitUntil(() -> StandIns.store().journal.contains("B0004002"));
        assertEquals(1, large.called);
        assertEquals(0, small.called);
    }

    @Test
    public void seatingAPartyTakesItOffTheQueue() {
        PaiduiActivity queue = openQueue(false);
        // Seats the party in row 0, the small one; afterwards the list should shrink to the large
        // entry alone.
        button(queue, 0, R.id.btnRuzuo).performClick();
        waitForRows(queue, 1);
        assertEquals("002", text(row(queue.findViewById(R.id.list_cart), 0), R.id.paidui_num));
        assertFalse(StandIns.store().queue.contains(small));

        // The empty queue's row view, reused for a party, shows its number and buttons again.
        PaiduiAdapter adapter = new PaiduiAdapter(queue, Arrays.asList(new PaiduiItem("0", "未发现排队信息", "0", 0),
                new PaiduiItem("3", "小桌", "003", 1)));
        // The first getView builds the placeholder row (id "0"). Passing that view back as
        // convertView for position 1 makes the adapter reuse it for a real party, so the number
        // and the button bar must be made visible again.
        View reused = adapter.getView(1, adapter.getView(0, null, null), null);
        assertEquals(View.VISIBLE, reused.findViewById(R.id.paidui_num).getVisibility());
        assertEquals(View.VISIBLE, reused.findViewById(R.id.paidui_btn_lst).getVisibility());
    }

    @Test
    public void takeANumberShowsTheShopsQueueQrCode() {
        PaiduiActivity queue = openQueue(false);
        queue.findViewById(R.id.paidui_btn_paihao).performClick();
        // The take-a-number button opens a dialog right away; getLatestDialog is that dialog.
        Dialog qr = ShadowDialog.getLatestDialog();
        assertTrue(qr.isShowing());
        assertEquals("微信扫码取号", text(qr.getWindow().getDecorView(), R.id.bill_title));
        // This dialog is only for scanning, so its pay button is hidden.
        assertEquals(View.GONE, qr.findViewById(R.id.btn_qrcode_pay).getVisibility());
        // The QR image is filled in later, so the test waits until the ImageView has a drawable.
        TestSupport.waitUntil(() -> ((ImageView) qr.findViewById(R.id.img_qrcode)).getDrawable() != null);
    }

    /**
     * True once a toast exists and shows exactly this text. It is used inside waitUntil because
     * failures are reported from worker threads.
     */
    private static boolean toastIs(String text) {
        return ShadowToast.getLatestToast() != null && toast().equals(text);
    }

    @Test
    public void queueFailuresShowTheirTextAndOnlyLanModeTellsThePc() {
        // Cloud mode: the call only updates the store's counter, and the journal stays empty
        // because no message goes to the PC.
        PaiduiActivity queue = openQueue(false);
        button(queue, 0, R.id.btnCall).performClick();
        TestSupport.waitUntil(() -> small.called == 1);
        assertTrue(StandIns.store().journal.isEmpty());

        // Switches to LAN mode on the same screen; with nothing listening on port 1, the next call
        // can only fail.
        MainApplication.getInstance().printCount = 0;
        MainApplication.getInstance().port = 1; // the PC server is off
        button(queue, 0, R.id.btnCall).performClick();
        TestSupport.waitUntil(() -> toastIs("获取排队信息失败"));

        MainApplication.getInstance().domain = "down.example"; // the cloud server cannot be reached
        // Opening the table-type list makes it load from the unreachable domain, so that load
        // fails with its own toast.
        queue.findViewById(R.id.paidui_btn_table).performClick();
        TestSupport.next(queue);
        TestSupport.waitUntil(() -> toastIs("获取餐位信息失败"));
        // A fresh MainActivity loads the queue again with the same broken settings, and that load
        // fails as well.
        TestSupport.startMain(); // reopens the queue tab
        TestSupport.waitUntil(() -> toastIs("获取排队信息失败"));
    }

    @Test
    public void anExpiredLicenceRefusesTheQueueQrAndTheIntercomUpload() {
        MainActivity main = TestSupport.startMain();
        // The licence is set to expire after MainActivity has started, so only the actions taken
        // after this point meet the expired licence.
        MainApplication.getInstance().expireDate = "2020-01-01";
        PaiduiActivity queue = TestSupport.openTab(main, R.id.id_tab_paidui);
        queue.findViewById(R.id.paidui_btn_paihao).performClick();
        // The refusal is synchronous: the toast is checked without waiting, and no QR dialog was
        // created.
        assertEquals("网络认证失效，无法使用此功能", toast());
        assertEquals(null, ShadowDialog.getLatestDialog());

        // Grants audio recording and storage before the intercom is used, so the test follows the
        // path past the permission checks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        FaxianActivity calls = TestSupport.openTab(main, R.id.id_tab_hujiao);
        calls.findViewById(R.id.faxian_btn_duijiang).performClick();
        View talk = ShadowDialog.getLatestDialog().findViewById(R.id.btn_duijiang_fs);
        // A press at time 0 and a release at 100 ms imitate holding the talk button down. The
        // refusal toast follows, the intercom dialog stays open, and the store records no call.
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        talk.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals("网络认证失效，无法使用此功能", toast());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(StandIns.store().calls.isEmpty());
    }

    @Test
    public void queueTableTypesAreAddedAndEditedThroughTheirWebForm() throws Exception {
        // Cloud mode; the table-type list opens from the queue tab and is seeded with two types,
        // the first being the small table for 1 to 4 people.
        PaiduiActivity queue = openQueue(false);
        queue.findViewById(R.id.paidui_btn_table).performClick();
        PaiduiTableActivity tables = waitForRows(TestSupport.next(queue), 2);
        ListView list = tables.findViewById(R.id.list_cart);
        assertEquals("小桌", text(row(list, 0), R.id.item_paidui_name));
        assertEquals("1-4人", text(row(list, 0), R.id.item_paidui_mem));

        tables.findViewById(R.id.paidui_btn_add).performClick();
        // The add button opens the form with pid=0, and saving a new type should append a third
        // row.
        save(tables, "https://www.shop.example/Shops/APP/PaiduiTableInfo/0?shopId=10000000000&pid=0", "包间", "8-12人");
        waitForRows(tables, 3);
        assertEquals("包间", text(row(list, 2), R.id.item_paidui_name));

        // Tapping row 1 opens that type's form with pid=2; renaming it must keep the row count at
        // three and update that row in place.
        row(list, 1).findViewById(R.id.item_paidui_id).performClick();
        save(tables, "https://www.shop.example/Shops/APP/PaiduiTableInfo/0?shopId=10000000000&pid=2", "大桌包间", "5-10人");
        waitForRows(tables, 3);
        assertEquals("大桌包间", text(row(list, 1), R.id.item_paidui_name));
    }

    /** The PaiduiTableInfo page opens, is filled in and saved; its result goes back to the list. */
    private static void save(PaiduiTableActivity tables, String url, String name, String mem) throws Exception {
        // The form is the activity the table list started last, built with the intent the list
        // gave it.
        MemViewActivity form = TestSupport.next(tables);
        WebView web = form.findViewById(R.id.webView);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // No plain-http content may run in a page that holds the bridge.
        assertEquals(android.webkit.WebSettings.MIXED_CONTENT_NEVER_ALLOW, web.getSettings().getMixedContentMode());
        new URL(url + "&save=1&name=" + URLEncoder.encode(name, "UTF-8") + "&mem=" + URLEncoder.encode(mem, "UTF-8"))
                .openStream().readAllBytes();
        // The bridge call with "OK" must finish the form.
        TestSupport.webViewResult(web, "OK");
        assertTrue(form.isFinishing());
        // Gives the form's result code and intent to the list under request code 1. The caller's
        // waitForRows then sees the reloaded list.
        tables.onActivityResult(1, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
    }
}
