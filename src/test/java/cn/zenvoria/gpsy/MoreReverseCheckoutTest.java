/*
 * Tests for the 反结账 screen on the More tab. Before each test the StandIns store gets one settled
 * dine-in bill for table 201 with two dishes. MainActivity then starts with printCount 1 and a
 * receipt printer address, and the More tab's 反结账 row opens FanjiezhangActivity, kept in screen.
 * The list loads asynchronously, so each test first waits until firstOrder equals billNo.
 * firstOrder reads the orderNo of item 0, and row inflates a fresh view for item 0 from the list's
 * adapter.
 */
package cn.zenvoria.gpsy;

import static cn.zenvoria.gpsy.TestSupport.next;
import static cn.zenvoria.gpsy.TestSupport.openTab;
import static cn.zenvoria.gpsy.TestSupport.toast;
import static cn.zenvoria.gpsy.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.zenvoria.gpsy.adapter.FanjiezhangAdapter;
import cn.zenvoria.gpsy.model.FanjiezhangItem;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StandIns;
import stubs.Store;

/** 反结账 on the More tab: recent bills of the server, their dishes, reverse checkout and reprint. */
@RunWith(RobolectricTestRunner.class)
public class MoreReverseCheckoutTest {
    /**
     * The server-side data shared with the screen; tests change bills and tables in it and read
     * the results back.
     */
    private Store store;
    /**
     * The number of the settled bill, which the list's first orderNo must match.
     */
    private String billNo;
    private FanjiezhangActivity screen;

    @Before
    public void start() {
        StandIns.start();
        StandIns.reset();
        store = StandIns.store();
        // A settled dine-in bill on the server: table 201, two 炒干明太鱼 and one 拌板筋 given away.
        store.openTable("201", "2位", "0", "0000", "0");
        store.addDishes("201", "0000", "10011︴2︴︴1﹏20011︴1︴︴0﹏");
        // substring(1) drops the first character of the checkout reply, leaving the bill number
        // that the list shows as orderNo.
        billNo = store.checkoutDineIn("201|98|70|70|0|0||0|0|0|||1|0|0000|0|0|0").substring(1);

        MainActivity main = TestSupport.startMain();
        MainApplication.getInstance().printCount = 1;
        // Gives reprint a printer target; reprint jobs are read back from StandIns.printer().
        MainApplication.getInstance().receiptPrinterAddress = "127.0.0.1\ufe4f9100";
        GengduoActivity more = openTab(main, R.id.id_tab_gengduo);
        more.findViewById(R.id.gengduo_lr_fanjiezhang).performClick();
        screen = next(more);
    }

    private ListView list() {
        return screen.findViewById(R.id.list_cart);
    }

    private String firstOrder() {
        // Returns "" while no adapter is set, so waitUntil keeps polling after setAdapter(null)
        // instead of throwing.
        return list().getAdapter() == null ? "" : ((FanjiezhangItem) list().getAdapter().getItem(0)).orderNo;
    }

    private View row() {
        // A null convertView makes the adapter inflate a new row on every call, so each click acts
        // on a fresh view rather than a list child.
        return list().getAdapter().getView(0, null, list());
    }

    @Test
    public void billsOfTheLast3And24HoursShowTheirDishes() {
        waitUntil(() -> firstOrder().equals(billNo));
        View row = row();
        assertEquals("正餐1", ((TextView) row.findViewById(R.id.item_fanjiezhang_table)).getText().toString());
        assertEquals("70.0元", ((TextView) row.findViewById(R.id.item_fanjiezhang_price)).getText().toString());
        // The toggle fills the dish text. Quantities print as doubles ("2.0/"), and the given-away
        // dish is marked (赠).
        row.findViewById(R.id.item_fanjiezhang_biao).performClick();
        String dishes = ((TextView) row.findViewById(R.id.item_fanjiezhang_menu)).getText().toString();
        assertTrue(dishes, dishes.contains("炒干明太鱼") && dishes.contains("2.0/"));
        assertTrue(dishes, dishes.contains("拌板筋") && dishes.contains("(赠)"));

        // Moving the bill 5 hours back takes it outside the 3-hour tab but keeps it inside the
        // 24-hour one.
        store.bills.get(0).time = store.bills.get(0).time.minusHours(5);
        ((TabLayout) screen.findViewById(R.id.tab_title)).getTabAt(1).select();
        // Selecting the second tab stores dateRange "2" before the reload starts.
        assertEquals("2", MainApplication.getInstance().dateRange);
        // The old rows go, so only the new answer can fill the list.
        list().setAdapter(null);
        waitUntil(() -> firstOrder().equals(billNo));
        ((TabLayout) screen.findViewById(R.id.tab_title)).getTabAt(0).select();
        list().setAdapter(null);
        // Back on the first tab, the 5-hour-old bill is out of range, so only the placeholder row
        // comes back.
        waitUntil(() -> firstOrder().equals("未发现订单信息"));
    }

    @Test
    public void aRowViewReusedForAnotherOrderShowsThatOrdersOwnStateAndDishes() {
        waitUntil(() -> firstOrder().equals(billNo));
        // The first item is the placeholder with id "0"; binding a real order into its view must
        // restore the controls it had hidden.
        FanjiezhangAdapter adapter = new FanjiezhangAdapter(screen, Arrays.asList(
                new FanjiezhangItem("未发现订单信息", "0", "0", "", ""),
                new FanjiezhangItem("A1", "正餐1", "", "70", "\u22a510011\u22612\u22611"),
                new FanjiezhangItem("A2", "正餐2", "", "28", "20011\u22611\u22611")), screen.database);
        View row = adapter.getView(0, null, list());
        // The adapter reuses the convertView, so the state checked below comes only from binding.
        assertEquals(row, adapter.getView(1, row, list()));
        assertEquals(View.VISIBLE, row.findViewById(R.id.item_btn_Fanjiezhang).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.item_fanjiezhang_riqi).getVisibility());
        // A list whose first entry is empty still shows the dishes of the others.
        row.findViewById(R.id.item_fanjiezhang_biao).performClick();
        TextView dishes = row.findViewById(R.id.item_fanjiezhang_menu);
        assertTrue(dishes.getText().toString(), dishes.getText().toString().contains("炒干明太鱼"));
        adapter.getView(2, row, list());
        // Binding order A2 into the same view collapses the dish list and resets the toggle label,
        // so an expanded state does not carry over.
        assertEquals(View.GONE, dishes.getVisibility());
        assertEquals("展开▼", ((TextView) row.findViewById(R.id.item_fanjiezhang_biao)).getText().toString());
    }

    @Test
    public void reverseCheckoutPutsTheOrderBackOnItsTable() {
        waitUntil(() -> firstOrder().equals(billNo));
        row().findViewById(R.id.item_btn_Fanjiezhang).performClick();
        waitUntil(() -> toast().equals("反结账成功"));
        // After reverse checkout the bill is gone from the server, table 201 goes back to state 2,
        // and the reloaded list shows the placeholder.
        assertNull(store.bill(billNo));
        assertEquals(2, store.table("201").state);
        waitUntil(() -> firstOrder().equals("未发现订单信息"));
    }

    @Test
    public void reprintPrintsTheBillOnTheReceiptPrinter() throws Exception {
        waitUntil(() -> firstOrder().equals(billNo));
        row().findViewById(R.id.item_btn_RePrint).performClick();
        // Exactly one job is expected; the receipt must name the bill, a dish and the table label.
        waitUntil(() -> StandIns.printer().jobs().size() == 1);
        String receipt = StandIns.printer().jobs().get(0);
        assertTrue(receipt, receipt.contains(billNo) && receipt.contains("炒干明太鱼") && receipt.contains("正餐1"));
    }

    @Test
    public void anExpiredLicenceRefusesReverseCheckoutAndReprint() {
        waitUntil(() -> firstOrder().equals(billNo));
        // An expiry date in the past makes both buttons refuse before any request.
        MainApplication.getInstance().expireDate = "2000-01-01";
        row().findViewById(R.id.item_btn_Fanjiezhang).performClick();
        assertEquals("网络认证失效，无法使用此功能", toast());
        row().findViewById(R.id.item_btn_RePrint).performClick();
        assertNotNull(store.bill(billNo));
        List<String> jobs = StandIns.printer().jobs();
        // Checked without waiting, because the refusal stops the print before any job is queued.
        assertTrue(jobs.isEmpty());
    }
}
