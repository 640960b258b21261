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

/** Takeaway and scan orders (JOBS 15): 外卖 tab → WaimaiActivity, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TakeawayTest {
    private MainActivity main;

    @Before
    public void setUp() {
        StandIns.start();
        StandIns.reset();
        main = TestSupport.startMain();
        MainApplication.getInstance().printCount = 1;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /** Waits until the list shows exactly the order `id` ("" = the no-orders row) and returns its row. */
    private static View shown(WaimaiActivity wa, String id) {
        ListView list = wa.findViewById(R.id.list_cart);
        TestSupport.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1
                && (id.isEmpty() ? ((WaimaiRecord) list.getAdapter().getItem(0)).date.equals("未发现外卖信息")
                        : ((WaimaiRecord) list.getAdapter().getItem(0)).recordId.equals(id)));
        return list.getAdapter().getView(0, null, list);
    }

    @Test
    public void takeawayTabListsAnOrderExpandsItsDishesAndTakesItFromConfirmToDelivered() {
        Rec.Waimai w = new Rec.Waimai();
        w.customerName = "王先生";
        w.customerTel = "13900000000";
        w.address = "示例路2号";
        w.menuList = "10011\u22612\u22A530011\u22611\u2261少饭";
        w.totalPrice = "99";
        w.paidPrice = "99";
        w.deliveryFee = "5";
        w.payStatus = "1";
        w.deliveryTime = "送达时间：12:30";
        StandIns.store().addWaimai(w);

        WaimaiActivity wa = TestSupport.openTab(main, R.id.id_tab_waimai);
        View row = shown(wa, w.recordId);
        assertEquals("外卖订单", text(row, R.id.item_waimai_qufen));
        assertEquals("顺序:" + w.sequenceNo, text(row, R.id.item_waimai_cantai));
        assertEquals("微信支付", text(row, R.id.item_waimai_pay_type));
        row.findViewById(R.id.item_waimai_biao).performClick();
        ListView list = wa.findViewById(R.id.list_cart);
        list.getAdapter().getView(0, row, list);
        String menu = text(row, R.id.item_waimai_menu);
        assertTrue(menu, menu.contains("炒干明太鱼") && menu.contains("2/盘") && menu.contains("海鲜盖饭 [少饭]"));
        assertEquals(View.VISIBLE, row.findViewById(R.id.item_waimai_menu).getVisibility());
        assertEquals("5.0元", text(row, R.id.item_waimai_paotui));
        assertEquals("示例路2号", text(row, R.id.item_waimai_adds));
        assertEquals("12:30", text(row, R.id.item_waimai_sdsjV));
        row.findViewById(R.id.item_waimai_biao).performClick(); // 收起: every detail row hides again
        list.getAdapter().getView(0, row, list);
        assertEquals(View.GONE, row.findViewById(R.id.item_menu_title7).getVisibility());

        String[] buttons = {"确认订单", "开始配送", "完成配送"};
        String[] states = {"4", "6", "7"};
        TabLayout tabs = wa.findViewById(R.id.tab_title);
        for (int i = 0; i < 3; i++) {
            tabs.getTabAt(i).select();
            row = shown(wa, w.recordId);
            assertEquals(buttons[i], text(row, R.id.item_waimai_btn));
            row.findViewById(R.id.item_waimai_btn).performClick();
            String state = states[i];
            TestSupport.waitUntil(() -> w.status.equals(state));
            shown(wa, "");
        }
    }

    @Test
    public void scanOrderIsSettledFromTheNewOrders() {
        Rec.Waimai s = new Rec.Waimai();
        s.orderType = "2";
        s.tableNo = "正餐1";
        s.payStatus = "2";
        s.cardInfo = "8001";
        s.menuList = "40011\u22612";
        s.totalPrice = "10";
        s.paidPrice = "10";
        StandIns.store().addWaimai(s);

        WaimaiActivity wa = TestSupport.openTab(main, R.id.id_tab_waimai);
        View row = shown(wa, s.recordId);
        assertEquals("扫码点餐", text(row, R.id.item_waimai_qufen));
        assertEquals("餐台:正餐1", text(row, R.id.item_waimai_cantai));
        assertEquals("会员卡余额支付", text(row, R.id.item_waimai_pay_type));
        row.findViewById(R.id.item_waimai_btn).performClick();
        TestSupport.waitUntil(() -> !StandIns.store().bills.isEmpty());
        Rec.Bill b = StandIns.store().bills.get(0);
        assertEquals("正餐1", b.tableName);
        assertEquals("8001", b.memberCard);
        assertEquals(10.0, b.total, 0);
        assertEquals(2.0, b.lines.get(0).qty, 0);
        View empty = shown(wa, "");

        // An unpaid scan order is settled with its own data, in the no-orders row's view reused.
        Rec.Waimai u = new Rec.Waimai();
        u.orderType = "2";
        u.tableNo = "正餐2";
        u.menuList = "40011\u22611";
        StandIns.store().addWaimai(u);
        new Thread(wa.fetchListTask).start();
        shown(wa, u.recordId);
        ListView list = wa.findViewById(R.id.list_cart);
        View row2 = list.getAdapter().getView(0, empty, list);
        assertEquals("未付款", text(row2, R.id.item_waimai_pay_type));
        assertEquals(View.VISIBLE, row2.findViewById(R.id.item_waimai_pay_type).getVisibility());
        assertEquals(View.VISIBLE, row2.findViewById(R.id.item_waimai_btn).getVisibility());
        row2.findViewById(R.id.item_waimai_btn).performClick();
        TestSupport.waitUntil(() -> StandIns.store().bills.size() == 2);
        assertEquals("正餐2", StandIns.store().bills.get(1).tableName);
    }
}
