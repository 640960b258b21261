/*
 * Robolectric tests for ShopActivity, opened from the More tab's 激活 row in cloud mode. @Before
 * resets the StandIns store, starts MainActivity and opens the screen, kept in shop. The tests
 * cover the activation pay QR and its paid notice over the push channel, the agent application
 * with an SMS code, the share QR, and binding another shop. Server-backed actions answer
 * asynchronously, so tap clicks and then waits for the expected toast. lastPayment reads the
 * newest payment the screen asked the store for.
 */
package cn.zenvoria.gpsy;

import static cn.zenvoria.gpsy.TestSupport.next;
import static cn.zenvoria.gpsy.TestSupport.openTab;
import static cn.zenvoria.gpsy.TestSupport.toast;
import static cn.zenvoria.gpsy.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.zenvoria.gpsy.socket.ConnectService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import stubs.Rec;
import stubs.StandIns;
import stubs.Store;

/** Activation in cloud mode: 激活 on the More tab opens ShopActivity (pay QR, agent, share, bind). */
@RunWith(RobolectricTestRunner.class)
public class MoreShopTest {
    private MainActivity main;
    private Store store;
    private ShopActivity shop;

    @Before
    public void start() {
        StandIns.start();
        StandIns.reset();
        store = StandIns.store();
        main = TestSupport.startMain();
        MainApplication.getInstance().printCount = 1;
        GengduoActivity more = openTab(main, R.id.id_tab_gengduo);
        more.findViewById(R.id.gengduo_lr_jihuo).performClick();
        shop = next(more);
    }

    private String text(int id) {
        return ((TextView) shop.findViewById(id)).getText().toString();
    }

    private void type(View root, int id, String s) {
        ((EditText) root.findViewById(id)).setText(s);
    }

    /**
     * Waits for exactly this toast text, so a different reply keeps the poll running.
     */
    private void tap(int id, String expectedToast) {
        shop.findViewById(id).performClick();
        waitUntil(() -> toast().equals(expectedToast));
    }

    /**
     * Each pay QR request adds a payment to the store; choosing radio_2 raises the count from 1 to
     * 2.
     */
    private Rec.Payment lastPayment() {
        return store.payments.get(store.payments.size() - 1);
    }

    @Test
    public void activationPayQrIsShownAndOnlyTheServersPaidNoticeConfirmsIt() throws Exception {
        // The QR image appears only after the payment reply, so the payment assertions run after
        // this wait.
        waitUntil(() -> ((ImageView) shop.findViewById(R.id.img_qrcode)).getDrawable() != null);
        assertEquals("通过微信扫下方二维码激活店铺", text(R.id.shop_qr_tt));
        Rec.Payment pay = lastPayment();
        assertEquals("C", pay.purpose);
        assertEquals(Store.SHOP_ID, pay.shopId);
        // Amounts are compared as strings: 18800 for the default choice and 38800 after radio_2.
        assertEquals("18800", pay.amount);

        shop.findViewById(R.id.radio_2).performClick();
        waitUntil(() -> store.payments.size() == 2);
        assertEquals("38800", lastPayment().amount);

        // MainActivity started the push channel for the signed-in user; the host runs it here.
        Intent started = shadowOf(main.getApplication()).getNextStartedService();
        assertEquals(ConnectService.class.getName(), started.getComponent().getClassName());
        ServiceController<ConnectService> service = Robolectric.buildService(ConnectService.class, started).create();
        try {
            // Until the server marks the payment paid, the success toast must not appear; the QR
            // being shown is not a confirmation.
            assertTrue(StandIns.awaitPushClient(5000));
            assertFalse(lastPayment().paid);
            assertNotEquals("申请网络认证成功", toast());
            store.markPaid(lastPayment().id);
            waitUntil(() -> toast().equals("申请网络认证成功"));
        } finally {
            // Destroyed in finally so the push connection does not outlive a failing test.
            service.destroy();
        }
    }

    @Test
    public void agentApplicationNeedsTheSmsCodeAndFollowsTheServersReply() {
        // radio_3 switches to the agent form: the form is shown, the QR is hidden and the button
        // label changes.
        shop.findViewById(R.id.radio_3).performClick();
        assertEquals(View.VISIBLE, shop.findViewById(R.id.shop_daili_con).getVisibility());
        assertEquals(View.GONE, shop.findViewById(R.id.img_qrcode).getVisibility());
        assertEquals("确认申请", text(R.id.shop_btn_daili));

        type(shop.getWindow().getDecorView(), R.id.shop_daili_tel, "A001");
        tap(R.id.shop_zhuce_yzm, "验证码已发送");
        // The send-code button stays disabled after sending, which blocks repeat requests.
        assertFalse(shop.findViewById(R.id.shop_zhuce_yzm).isEnabled());
        String code = store.smsCodes.get("A001");
        // Picks a six-digit code that is certain to differ from the one the store issued.
        type(shop.getWindow().getDecorView(), R.id.shop_txt_yzm, code.equals("111111") ? "222222" : "111111");
        tap(R.id.shop_btn_daili, "验证码不正确");

        type(shop.getWindow().getDecorView(), R.id.shop_txt_yzm, code);
        // The code is right but A001 is not yet an agent. With a stock of 1 the application
        // succeeds and uses it up, so the next attempt is refused for low stock.
        tap(R.id.shop_btn_daili, "代理商编号有误");
        store.agents.put("A001", 1);
        tap(R.id.shop_btn_daili, "申请网络认证成功");
        assertEquals(0, (int) store.agents.get("A001"));
        tap(R.id.shop_btn_daili, "代理商编剩余库存不足");
    }

    @Test
    public void shareForAFreeMonthShowsTheShareQrAndSendsItToWeChat() {
        ImageView qr = shop.findViewById(R.id.img_qrcode);
        waitUntil(() -> qr.getDrawable() != null);
        Drawable payQr = qr.getDrawable();
        shop.findViewById(R.id.radio_4).performClick();
        waitUntil(() -> text(R.id.shop_btn_daili).equals("马上分享"));
        assertEquals("微信朋友圈分享1次，免费享受当天日期起一个月认证", text(R.id.shop_qr_tt));
        // Compared by identity: the share choice must replace the pay QR drawable with a new one.
        waitUntil(() -> qr.getDrawable() != payQr);

        shop.findViewById(R.id.shop_btn_daili).performClick();
        // The WeChat request is marked for the WeChat callback (sendReq itself needs the WeChat app).
        waitUntil(() -> "1".equals(MainApplication.getInstance().staffName));
    }

    @Test
    public void bindingAShopChecksIdAndPasswordOnTheServerAndStoresTheShop() {
        // A second shop with a known password; the first attempt uses "123", which is no shop's
        // id.
        Rec.Shop other = store.newShop("分店");
        other.pw = "fd123";
        shop.findViewById(R.id.shop_btn_bd).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        View form = dialog.getWindow().getDecorView();

        type(form, R.id.shop_shop_id, "123");
        type(form, R.id.shop_shop_pw, "fd123");
        dialog.findViewById(R.id.btn_shop_bangding).performClick();
        waitUntil(() -> toast().equals("店铺编号有误"));
        type(form, R.id.shop_shop_id, other.id);
        type(form, R.id.shop_shop_pw, "x");
        dialog.findViewById(R.id.btn_shop_bangding).performClick();
        waitUntil(() -> toast().equals("店铺密码有误"));
        type(form, R.id.shop_shop_pw, "fd123");
        dialog.findViewById(R.id.btn_shop_bangding).performClick();
        waitUntil(() -> toast().equals("店铺绑定成功"));

        assertEquals(other.id, MainApplication.getInstance().shopId);
        // Reads record.db directly to confirm the bound ShopID was stored locally as well as in
        // MainApplication.
        Cursor c = SQLiteDatabase.openDatabase(shop.getFilesDir() + "/record.db", null, 0)
                .rawQuery("select ShopID from TBSystemConfig", null);
        c.moveToFirst();
        assertEquals(other.id, c.getString(0));
        assertFalse(dialog.isShowing());

        // No network: each request says it failed.
        MainApplication.getInstance().domain = "offline.example";
        dialog.findViewById(R.id.btn_shop_bangding).performClick();
        waitUntil(() -> toast().equals("系统发生错误"));
        shop.findViewById(R.id.radio_2).performClick();
        waitUntil(() -> toast().equals("获取二维码发生错误"));
    }
}
