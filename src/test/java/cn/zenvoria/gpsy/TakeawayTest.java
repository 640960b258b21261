package cn.zenvoria.gpsy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.zenvoria.gpsy.model.WaimaiRecord;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.Rec;
import stubs.StandIns;

/** Takeaway and scan orders: 外卖 tab → WaimaiActivity, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TakeawayTest {
    private MainActivity main;

    @Before
    public void setUp() {
        StandIns.start();
        StandIns.reset();
        main = TestSupport.startMain();
        // printCount is set after startMain but before the tab opens, so the takeaway list loads
        // in cloud mode.
        MainApplication.getInstance().printCount = 1;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Waits until the list shows exactly the order `id` ("" = the no-orders row) and returns its row. */
    private static View shown(WaimaiActivity takeaway, String id) {
        ListView list = takeaway.findViewById(R.id.list_cart);
        // The placeholder is recognised by its date field holding the no-orders text; a real order
        // is matched by recordId.
        TestSupport.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1
                && (id.isEmpty() ? ((WaimaiRecord) list.getAdapter().getItem(0)).date.equals("未发现外卖信息")
                        : ((WaimaiRecord) list.getAdapter().getItem(0)).recordId.equals(id)));
        return list.getAdapter().getView(0, null, list);
    }

    @Test
    public void takeawayTabListsAnOrderExpandsItsDishesAndTakesItFromConfirmToDelivered() {
        Rec.Waimai order = new Rec.Waimai();
        order.customerName = "王先生";
        order.customerTel = "13900000000";
        order.address = "示例路2号";
        // The encoded dish list is expected to render as the dish names, unit and note checked
        // after expanding.
        order.menuList = "10011\u22612\u22A530011\u22611\u2261少饭";
        order.totalPrice = "99";
        order.paidPrice = "99";
        order.deliveryFee = "5";
        order.payStatus = "1";
        order.deliveryTime = "送达时间：12:30";
        StandIns.store().addWaimai(order);

        WaimaiActivity takeaway = TestSupport.openTab(main, R.id.id_tab_waimai);
        View row = shown(takeaway, order.recordId);
        assertEquals("外卖订单", text(row, R.id.item_waimai_qufen));
        assertEquals("顺序:" + order.sequenceNo, text(row, R.id.item_waimai_cantai));
        assertEquals("微信支付", text(row, R.id.item_waimai_pay_type));
        // Toggles the row's expanded state; the getView call that follows rebinds the same view so
        // the dishes and other details appear.
        row.findViewById(R.id.item_waimai_biao).performClick();
        ListView list = takeaway.findViewById(R.id.list_cart);
        list.getAdapter().getView(0, row, list);
        String menu = text(row, R.id.item_waimai_menu);
        assertTrue(menu, menu.contains("炒干明太鱼") && menu.contains("2/盘") && menu.contains("海鲜盖饭 [少饭]"));
        assertEquals(View.VISIBLE, row.findViewById(R.id.item_waimai_menu).getVisibility());
        // The fee given as "5" is shown with one decimal place and a unit, and the delivery time
        // is shown without its label prefix.
        assertEquals("5.0元", text(row, R.id.item_waimai_paotui));
        assertEquals("示例路2号", text(row, R.id.item_waimai_adds));
        assertEquals("12:30", text(row, R.id.item_waimai_sdsjV));
        row.findViewById(R.id.item_waimai_biao).performClick(); // 收起: every detail row hides again
        list.getAdapter().getView(0, row, list);
        // After collapsing, a detail row that was part of the expanded view is gone again.
        assertEquals(View.GONE, row.findViewById(R.id.item_menu_title7).getVisibility());

        String[] buttons = {"确认订单", "开始配送", "完成配送"};
        String[] states = {"4", "6", "7"};
        TabLayout tabs = takeaway.findViewById(R.id.tab_title);
        // Tab i shows the order with step i's button; clicking it sets the store status to
        // states[i], after which the order leaves that tab and the placeholder remains.
        for (int i = 0; i < 3; i++) {
            tabs.getTabAt(i).select();
            row = shown(takeaway, order.recordId);
            assertEquals(buttons[i], text(row, R.id.item_waimai_btn));
            row.findViewById(R.id.item_waimai_btn).performClick();
            // Copied into a local so the lambda can capture it.
            String state = states[i];
            TestSupport.waitUntil(() -> order.status.equals(state));
            shown(takeaway, "");
        }
    }

    @Test
    public void scanOrderIsSettledFromTheNewOrders() {
        // A scan order (orderType 2) paid by member card, with two of one dish for a total of 10.
        Rec.Waimai scan = new Rec.Waimai();
        scan.orderType = "2";
        scan.tableNo = "正餐1";
        scan.payStatus = "2";
        scan.cardInfo = "8001";
        scan.menuList = "40011\u22612";
        scan.totalPrice = "10";
        scan.paidPrice = "10";
        StandIns.store().addWaimai(scan);

        WaimaiActivity takeaway = TestSupport.openTab(main, R.id.id_tab_waimai);
        View row = shown(takeaway, scan.recordId);
        assertEquals("扫码点餐", text(row, R.id.item_waimai_qufen));
        assertEquals("餐台:正餐1", text(row, R.id.item_waimai_cantai));
        assertEquals("会员卡余额支付", text(row, R.id.item_waimai_pay_type));
        // Settling turns the order into a bill carrying its table, card and total; the line
        // quantity 2 comes from the menu string.
        row.findViewById(R.id.item_waimai_btn).performClick();
        TestSupport.waitUntil(() -> !StandIns.store().bills.isEmpty());
        Rec.Bill bill = StandIns.store().bills.get(0);
        assertEquals("正餐1", bill.tableName);
        assertEquals("8001", bill.memberCard);
        assertEquals(10.0, bill.total, 0);
        assertEquals(2.0, bill.lines.get(0).qty, 0);
        // The placeholder view is kept so it can be reused for the next order.
        View empty = shown(takeaway, "");

        // An unpaid scan order is settled with its own data, in the no-orders row's view reused.
        Rec.Waimai unpaid = new Rec.Waimai();
        unpaid.orderType = "2";
        unpaid.tableNo = "正餐2";
        unpaid.menuList = "40011\u22611";
        StandIns.store().addWaimai(unpaid);
        // Reloads the list by running the activity's own fetch task on a fresh thread, as shown()
        // can only wait for the result.
        new Thread(takeaway.fetchListTask).start();
        shown(takeaway, unpaid.recordId);
        ListView list = takeaway.findViewById(R.id.list_cart);
        // Rebinds the placeholder view to the unpaid order; the pay-type text and the button must
        // be visible again, and settling creates a second bill for its table.
        View row2 = list.getAdapter().getView(0, empty, list);
        assertEquals("未付款", text(row2, R.id.item_waimai_pay_type));
        assertEquals(View.VISIBLE, row2.findViewById(R.id.item_waimai_pay_type).getVisibility());
        assertEquals(View.VISIBLE, row2.findViewById(R.id.item_waimai_btn).getVisibility());
        row2.findViewById(R.id.item_waimai_btn).performClick();
        TestSupport.waitUntil(() -> StandIns.store().bills.size() == 2);
        assertEquals("正餐2", StandIns.store().bills.get(1).tableName);
    }
}
