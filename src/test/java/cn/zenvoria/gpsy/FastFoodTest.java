/*
 * Drives the fast-food ordering screen (KuaicanActivity) and its bill screen (BillActivity)
 * through Robolectric, then checks what the checkout stores in the StandIns store and what reaches
 * the StandIns printer. setUp points menu classes 4 and 6 and the system config at one printer
 * address, then starts the main screen. Each test opens the 点菜 tab, adds dishes through their
 * rows' + buttons, presses 结帐 and pays. checkedOut then polls until the StandIns store holds a
 * bill and the success toast has shown. Tests that check out again reassign main from the activity
 * the checkout starts, so the next bill opens from a live main screen.
 */
package cn.zenvoria.gpsy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v7.widget.GridLayout;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.zenvoria.gpsy.adapter.CartItem;
import cn.zenvoria.gpsy.socket.ConnectService;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.Rec;
import stubs.StandIns;

/** Fast food and its bill: KuaicanActivity → BillActivity → checkout, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class FastFoodTest {
    /**
     * One printer address is shared by the kitchen classes and the cashier config, so every
     * receipt and kitchen ticket lands on the same StandIns printer and TestSupport.printed can
     * read them in order.
     */
    private static final String PRINTER = "127.0.0.1\uFE4F9100";
    private MainActivity main;
    private MainApplication app;

    @Before
    public void setUp() {
        // start comes before reset so the StandIns services are up before their state is cleared;
        // each test then begins with no bills, payments or print jobs.
        StandIns.start();
        StandIns.reset();
        // The database edits are made and closed before startMain, so the screens opened later are
        // built from these printer and config rows.
        SQLiteDatabase db = TestSupport.database();
        db.execSQL("update TBMenuClass set PrintNM='厨房', PrintAdd=? where ClassID in (4, 6)", new Object[] {PRINTER});
        // cloud mode; diancanTP ≠ 0: the 点菜 tab is fast food; one receipt on the cashier's printer
        db.execSQL("update TBSystemConfig set diancanTP=1, systemTP=1, PrintNM='收银台', PrintAdd=?, PrintCnt=1", new Object[] {PRINTER});
        db.close();
        main = TestSupport.startMain();
        app = MainApplication.getInstance();
        // The scan buttons clicked in two tests run with camera permission already granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    /**
     * Reads a TextView's text as a String so assertions compare plain text; the id must belong to
     * a TextView or the cast fails.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Taps + on the shown dish row named `name`, `times` times. */
    private static void add(KuaicanActivity kuaican, String name, int times) {
        // Scans only the rows the dish list currently shows, so any search or scan filter in
        // effect limits which names can be found.
        ListView list = kuaican.findViewById(R.id.childlist);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((CartItem) list.getAdapter().getItem(i)).getName().trim().equals(name)) {
                for (int t = 0; t < times; t++) {
                    // getView with a null convertView inflates a fresh row bound to position i,
                    // and clicking its add_l changes the shared cart, not just that throwaway
                    // view.
                    list.getAdapter().getView(i, null, list).findViewById(R.id.add_l).performClick();
                }
                return;
            }
        }
        // A missing name fails the test at once, instead of adding nothing and failing later on
        // totals.
        throw new AssertionError(name + " not shown");
    }

    /** 点菜 tab → KuaicanActivity (all dishes), the dishes added by their rows' +, → 结帐 → BillActivity. */
    private BillActivity bill(Object... nameTimes) {
        KuaicanActivity kuaican = TestSupport.openTab(main, R.id.id_tab_diancai);
        // The arguments are read as name, count pairs: bill("啤酒", 2) adds 啤酒 twice. An odd count
        // of arguments runs past the array, and a count that is not an Integer fails the cast.
        for (int i = 0; i < nameTimes.length; i += 2) {
            add(kuaican, (String) nameTimes[i], (Integer) nameTimes[i + 1]);
        }
        kuaican.findViewById(R.id.billing).performClick();
        return TestSupport.next(kuaican);
    }

    /** Waits for the checkout the pay button started; the bill the stand-in stored. */
    private static Rec.Bill checkedOut() {
        // Both conditions are needed: the bill can be stored before the 下单成功 toast shows, and the
        // tests also read printer and store state written during checkout.
        TestSupport.waitUntil(() -> !StandIns.store().bills.isEmpty() && "下单成功".equals(TestSupport.toast()));
        // Always returns the first stored bill; a test that checks out twice without
        // StandIns.reset must index bills itself, as the second half of the payment-QR test does.
        return StandIns.store().bills.get(0);
    }

    @Test
    public void fastFoodTabOrdersBySearchScanDishDialogAndCartThenHandsTheCartToTheBill() {
        // Writes 18 as MPrice for MenuID 30011 directly into record.db, giving the member-price
        // discount at the end of this test a known base.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(main.getFilesDir() + "/record.db", null, 0);
        db.execSQL("update TBMenuList set MPrice=? where MenuID=?", new Object[] {18, "30011"}); // 海鲜盖饭, 22
        db.close();
        KuaicanActivity kuaican = TestSupport.openTab(main, R.id.id_tab_diancai);
        // keyboard search "hl" finds 火辣鸡爪; its dialog orders 2 as a gift with a remark
        kuaican.findViewById(R.id.button_h).performClick();
        kuaican.findViewById(R.id.button_l).performClick();
        ListView dishes = kuaican.findViewById(R.id.childlist);
        // Keys h then l leave exactly one matching dish, so position 0 is 火辣鸡爪.
        assertEquals(1, dishes.getAdapter().getCount());
        shadowOf(dishes).performItemClick(0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.beizhu_add).performClick();
        ((CheckBox) dialog.findViewById(R.id.beizhu_zengsong)).setChecked(true);
        ((GridLayout) dialog.findViewById(R.id.beizhu_grid)).getChildAt(0).performClick();
        dialog.findViewById(R.id.beizhu_ok).performClick();
        // a dish QR shows its dishes; 海鲜盖饭 twice by the row's +, once less in the cart
        kuaican.findViewById(R.id.zhengcan_key_scan1).performClick();
        assertEquals("请扫菜品二维码", app.scanHint);
        // The scan result is fed straight into onActivityResult with request code 11002; the list
        // then holds two dishes, one of them 海鲜盖饭 added next.
        kuaican.onActivityResult(11002, Activity.RESULT_OK, new Intent().putExtra("qr_scan_result", "10031|30011"));
        assertEquals(2, dishes.getAdapter().getCount());
        add(kuaican, "海鲜盖饭", 2);
        kuaican.findViewById(R.id.cart).performClick();
        ListView cart = kuaican.findViewById(R.id.list_cart);
        assertEquals(2, cart.getAdapter().getCount());
        // Cart row 1 is 海鲜盖饭; one tap on reduce_cart takes it from 2 to 1. The count is then 3
        // (two gifts plus one dish) and the price 22, since the gifts add nothing to ￥22.
        cart.getAdapter().getView(1, null, cart).findViewById(R.id.reduce_cart).performClick();
        assertEquals("￥22元", text(kuaican, R.id.price_main));
        assertEquals("3", text(kuaican, R.id.tv_count));

        kuaican.findViewById(R.id.billing).performClick();
        BillActivity bill = TestSupport.next(kuaican);
        // The fast-food path opens the bill with billType 0.
        assertEquals(0, app.billType);
        BaseAdapter lines = (BaseAdapter) ((ListView) bill.findViewById(R.id.list_cart)).getAdapter();
        assertEquals(2, lines.getCount());
        CartItem gift = (CartItem) lines.getItem(0);
        assertEquals("火辣鸡爪", gift.getName().trim());
        assertEquals(0, gift.getMultiple());
        assertEquals("淡一点,", gift.getRemark());
        assertEquals(2.0, gift.getQuantity(), 0);
        // Worked numbers: 94 = 2 × 36 for the 火辣鸡爪 gifts + 22 for one 海鲜盖饭, and only the 22 is
        // receivable because gift lines drop out of 应收总额.
        assertEquals("消费总额:94元", text(bill, R.id.bill_txt_ze));
        assertEquals("应收总额:22元", text(bill, R.id.bill_txt_ys));
        // A plain bill offers the return checkbox and hides the delivery address row; the delivery
        // test checks the opposite state.
        assertEquals(View.VISIBLE, bill.findViewById(R.id.bill_chk_tuihuo).getVisibility());
        assertEquals(View.GONE, bill.findViewById(R.id.bill_ll_adds).getVisibility());
        // 按会员价打折: the dishes' member prices from the menu
        bill.findViewById(R.id.bill_dazhe_con).performClick();
        // The discount entry tagged dicount10 gives 优惠:4元, which equals 22 − 18, the 海鲜盖饭 price
        // less the MPrice written at the start of this test.
        ShadowDialog.getLatestDialog().findViewById(R.id.bill_discount_con).findViewWithTag("dicount10").performClick();
        assertEquals("优惠:4元", text(bill, R.id.bill_dazhe_price));
    }

    @Test
    public void withTheKeyboardOffTheToolbarSearchViewFindsDishes() {
        // keyboardMode must be 0 before the main screen starts, so this test starts a fresh one
        // rather than reusing the main screen from setUp.
        app.keyboardMode = 0;
        KuaicanActivity kuaican = TestSupport.openTab(TestSupport.startMain(), R.id.id_tab_diancai);
        assertEquals(View.GONE, kuaican.findViewById(R.id.zhengcan_keybord).getVisibility());
        // searchView is set some time after the screen opens, so the test polls for it before
        // typing.
        TestSupport.waitUntil(() -> kuaican.searchView != null);
        kuaican.searchView.setQuery("hxgf", false);
        ListView dishes = kuaican.findViewById(R.id.childlist);
        assertEquals(1, dishes.getAdapter().getCount());
        assertEquals("海鲜盖饭", ((CartItem) dishes.getAdapter().getItem(0)).getName().trim());
    }

    @Test
    public void cloudBillWithDefaultDiscountAndECouponChecksOutAndPrintsReceiptAndOneKitchenTicketPerClass() throws Exception {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(main.getFilesDir() + "/record.db", null, 0);
        // Makes discount plan 1 the default and adds one TBDiscountRange row, so the bill opens
        // already discounted.
        db.execSQL("update TBDiscountType set IsDefault='1' where DiscountID=1");
        db.execSQL("insert into TBDiscountRange values (1, 4, 0.5)");
        db.close();
        BillActivity bill = bill("火辣鸡爪", 1, "海鲜盖饭", 1);
        // 58 total = 36 for 火辣鸡爪 + 22 for 海鲜盖饭; the default plan takes 18 off, which is half of
        // the 36, leaving 40 to pay.
        assertEquals("优惠:18元", text(bill, R.id.bill_dazhe_price));
        assertEquals("40", text(bill, R.id.bill_txt_ss));
        // 更多支付 → 电子卡券, scanned
        bill.findViewById(R.id.bill_gengduo_con).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((GridLayout) dialog.findViewById(R.id.beizhu_grid)).getChildAt(0).performClick();
        dialog.findViewById(R.id.img_scan).performClick();
        // The coupon number Q10 comes back through onActivityResult with request code 11002; the
        // dialog then fills its value in the background, hence the poll for 10.0.
        bill.onActivityResult(11002, Activity.RESULT_OK, new Intent().putExtra("qr_scan_result", "Q10"));
        TestSupport.waitUntil(() -> "10.0".equals(((EditText) dialog.findViewById(R.id.bill_tikect_price)).getText().toString()));
        dialog.findViewById(R.id.beizhu_ok).performClick();
        // 40 due less the 10.0 coupon leaves 30.
        assertEquals("30", text(bill, R.id.bill_txt_ss));

        bill.findViewById(R.id.bill_btn_xianjin).performClick();
        Rec.Bill stored = checkedOut();
        assertEquals(58.0, stored.total, 0);
        assertEquals(18.0, stored.discount, 0);
        assertEquals("Q10", stored.couponNo);
        assertTrue(StandIns.store().coupons.get("Q10").used);
        assertEquals("30", stored.paid);
        // Cash was pressed, yet payType is 4 once the coupon is part of the payment.
        assertEquals("4", stored.payType);
        assertEquals("0", stored.shiftNo);
        assertEquals(2, stored.lines.size());
        // Three jobs: the receipt first, then one kitchen ticket for each menu class that has
        // dishes on the bill.
        List<String> jobs = TestSupport.printed(3);
        assertEquals(3, jobs.size());
        String receipt = jobs.get(0);
        assertTrue(receipt, receipt.contains("账单号") && receipt.contains(stored.no));
        // The receipt and the first kitchen ticket both carry the bill number from its ninth
        // character on.
        assertTrue(receipt, receipt.contains(stored.no.substring(8)) && receipt.contains("打折方案1"));
        assertTrue(receipt, receipt.contains("收银员") && receipt.contains("管理员"));
        assertTrue(jobs.get(1), jobs.get(1).contains("点菜单(" + stored.no.substring(8) + ")") && jobs.get(1).contains("火辣鸡爪"));
        assertTrue(jobs.get(2), jobs.get(2).contains("海鲜盖饭"));
        // the bill screen leaves the signed-in user's name alone
        assertEquals("管理员", app.userDisplayName);
        // A completed checkout starts MainActivity from the bill screen.
        assertEquals(MainActivity.class.getName(), shadowOf(bill).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void lanBillRefusesTheMemberCardInTheFreeEditionAndChecksOutByD0001() {
        // printCount 0 is set before the bill opens.
        app.printCount = 0;
        BillActivity bill = bill("啤酒", 2);
        bill.findViewById(R.id.bill_mem_con).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.bill_mem_num)).setText("8002");
        dialog.findViewById(R.id.txt_mem_query).performClick();
        // Querying member 8002 is refused with a toast, and the rest of the test confirms nothing
        // was charged to that card.
        assertEquals("免费版或专业版无法使用此功能", TestSupport.toast());
        dialog.dismiss();

        bill.findViewById(R.id.bill_btn_xianjin).performClick();
        Rec.Bill stored = checkedOut();
        assertEquals(0.0, stored.memberPay, 0);
        // The member's 50 cash balance is unchanged, and 10 = 2 × 5 for the two 啤酒 was paid in
        // cash.
        assertEquals(50.0, StandIns.store().member("8002").cash, 0);
        assertEquals("10", stored.paid);
        // LAN mode: the PC prints
        assertTrue(StandIns.printer().jobs().isEmpty());
    }

    @Test
    public void weChatPaysByTheShopQrAndItsConfirmAndAlipayByThePayQrWhenPayOkArrives() throws Exception {
        BillActivity bill = bill("啤酒", 1);
        bill.findViewById(R.id.bill_btn_weixin).performClick();
        // The QR image is loaded in the background, so the test polls until the latest dialog
        // contains img_qrcode.
        TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.img_qrcode) != null);
        Dialog qr = ShadowDialog.getLatestDialog();
        assertNotNull(((ImageView) qr.findViewById(R.id.img_qrcode)).getDrawable());
        qr.findViewById(R.id.btn_qrcode_pay).performClick();
        assertEquals("6", checkedOut().payType);
        main = TestSupport.next(bill); // the checkout starts the main screen anew

        // With flag 1 the pay-QR dialog hides its confirm button, so payment completes only when
        // the push service started next delivers the paid event.
        app.flag = 1; // pay QR of the payment service, paid when PAY_OK is pushed
        ServiceController<ConnectService> push = TestSupport.startPush();
        try {
            BillActivity alipay = bill("白酒", 1);
            alipay.findViewById(R.id.bill_btn_zhifubao).performClick();
            TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.img_qrcode) != null);
            assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.btn_qrcode_pay).getVisibility());
            // A payment request for 50, the price of one 白酒, is recorded before anything is paid.
            assertEquals("50", StandIns.store().payments.get(0).amount);
            // markPaid triggers the pushed notice; the second bill then arrives with payType 7.
            StandIns.store().markPaid(null);
            TestSupport.waitUntil(() -> StandIns.store().bills.size() == 2);
            assertEquals("7", StandIns.store().bills.get(1).payType);
            // its receipt prints off the UI thread: let it land before the next test resets the printer
            TestSupport.waitUntil(() -> String.join("\n", StandIns.printer().jobs()).contains("支付宝支付"));
        } finally {
            // The push service is destroyed even when an assertion fails, so it does not outlive
            // this test.
            push.destroy();
        }
    }

    @Test
    public void returnModeSendsNegativeAmountsReturnCodesAndPrintsAReturnSlip() throws Exception {
        BillActivity bill = bill("啤酒", 2);
        ((CheckBox) bill.findViewById(R.id.bill_chk_tuihuo)).setChecked(true);
        assertEquals(View.GONE, bill.findViewById(R.id.bill_gengduo_con).getVisibility());
        assertEquals(View.GONE, bill.findViewById(R.id.bill_mem_con).getVisibility());
        bill.findViewById(R.id.bill_btn_xianjin).performClick();
        Rec.Bill stored = checkedOut();
        // Return mode stores negative figures, −10 for the two 啤酒, with shift code 03, and the
        // line keeps its quantity 2 as multiple.
        assertEquals(-10.0, stored.total, 0);
        assertEquals(-10.0, stored.payable, 0);
        assertEquals("-10", stored.paid);
        assertEquals("03", stored.shiftNo);
        assertTrue(stored.returnMode);
        assertEquals(2, stored.lines.get(0).multiple);
        assertEquals(22.0, StandIns.store().goods("40011").stock, 0); // the bottles come back
        String receipt = TestSupport.printed(1).get(0);
        assertTrue(receipt, receipt.contains("退 货 单") && receipt.contains("退货员"));
    }

    /** 点菜 tab → KuaicanActivity, 2 海鲜盖饭, 外送 ticked, → 结帐 → the delivery bill. */
    private BillActivity deliveryBill() {
        KuaicanActivity kuaican = TestSupport.openTab(main, R.id.id_tab_diancai);
        add(kuaican, "海鲜盖饭", 2);
        ((CheckBox) kuaican.findViewById(R.id.kuaican_chk_waisong)).setChecked(true);
        kuaican.findViewById(R.id.billing).performClick();
        return TestSupport.next(kuaican);
    }

    @Test
    public void deliveryBillTakesTheAddressByPhoneAndTheFeePaidByCustomerOrShop() throws Exception {
        // Runs the whole delivery flow twice, with the fee first paid by the customer and then by
        // the shop; each pass resets the store and toasts so checkedOut and toast checks see only
        // that pass.
        for (boolean customerPays : new boolean[] {true, false}) {
            StandIns.reset();
            ShadowToast.reset();
            BillActivity bill = deliveryBill();
            assertEquals(View.GONE, bill.findViewById(R.id.bill_chk_tuihuo).getVisibility());
            bill.findViewById(R.id.bill_ll_adds).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.bill_txt_tel)).setText("13800000000");
            dialog.findViewById(R.id.bill_btn_tel).performClick();
            // The phone lookup fills the address in the background, so the test polls for the
            // returned address.
            TestSupport.waitUntil(() -> text(dialog, R.id.bill_txt_adds).equals("示例路1号"));
            dialog.findViewById(R.id.btn_adds_ok).performClick();
            assertEquals("(13800000000)示例路1号", text(bill, R.id.bill_edit_adds));
            ((EditText) bill.findViewById(R.id.bill_edit_paotui)).setText("5");
            ((CheckBox) bill.findViewById(R.id.bill_chk_paotui)).setChecked(customerPays);
            if (!customerPays) { // a fee left empty is refused as a checkout error
                ((EditText) bill.findViewById(R.id.bill_edit_paotui)).setText("");
                bill.findViewById(R.id.bill_btn_xianjin).performClick();
                TestSupport.waitUntil(() -> "订单结帐发生错误".equals(TestSupport.toast()));
                ((EditText) bill.findViewById(R.id.bill_edit_paotui)).setText("5");
            }
            // the server refuses the first try (dish gone), the cashier pays again once it is back
            Rec.Goods dish = StandIns.store().goods.remove("30011");
            bill.findViewById(R.id.bill_btn_xianjin).performClick();
            TestSupport.waitUntil(() -> TestSupport.toast().startsWith("下单失败"));
            StandIns.store().goods.put("30011", dish);
            bill.findViewById(R.id.bill_btn_xianjin).performClick();
            Rec.Bill stored = checkedOut();
            assertEquals("2", stored.shiftNo);
            assertEquals("13800000000", stored.phone);
            assertEquals("示例路1号", stored.address);
            assertEquals("5", stored.fee);
            // Worked numbers: 2 × 22 = 44 payable either way; when the shop pays, the 5 fee is
            // stored as discount, otherwise the discount is 0.
            assertEquals(customerPays ? 0.0 : 5.0, stored.discount, 0);
            assertEquals(44.0, stored.payable, 0);
            // Two jobs are joined, the receipt and the kitchen ticket, so the checks pass
            // whichever job holds the fee and address lines.
            String receipt = String.join("\n", TestSupport.printed(2)); // with the kitchen ticket
            assertTrue(receipt, receipt.contains(customerPays ? "5(客人支付)" : "5(商家赠送)"));
            assertTrue(receipt, receipt.contains("电话号") && receipt.contains("送餐地址") && receipt.contains("示例路1号"));
            // The next pass must open the tab from the main screen the checkout just started.
            main = TestSupport.next(bill);
        }
    }
}
