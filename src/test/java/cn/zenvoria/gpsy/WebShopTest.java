package cn.zenvoria.gpsy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import cn.zenvoria.gpsy.yuyan.WeiShopActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.StandIns;

/** Screens with no route, started directly: the web-shop menu and the web shop with its WeChat share. */
@RunWith(RobolectricTestRunner.class)
public class WebShopTest {

    @Before
    public void standIns() {
        StandIns.start();
        StandIns.reset();
        TestSupport.startMain();
    }

    @Test
    public void webShopMenuRowsOpenTheirPages() {
        WeicantingActivity menu = Robolectric.buildActivity(WeicantingActivity.class).setup().get();
        int[] rows = {R.id.weicanting_lr_base, R.id.weicanting_lr_jieshao, R.id.weicanting_lr_takeaway, R.id.weicanting_lr_liulan};
        String[] pages = {"ShopBase", "ShopPhoto", "ShopTakeaway", "MenuQRCode"};
        for (int i = 0; i < rows.length; i++) {
            WeicantingViewActivity page = MembersTest.tap(menu, rows[i]);
            assertEquals("https://www.shop.example/Shops/APP/" + pages[i] + "/0?shopId=10000000000", BaseDataTest.url(page));
        }
    }

    @Test
    public void webShopShowsTheShopPageAndSharesItAndThePagesOffersToWeChat() {
        WeiShopActivity shop = Robolectric.buildActivity(WeiShopActivity.class).setup().get();
        WebView web = shop.findViewById(R.id.webView);
        String url = "https://m.shop.example/Android/ShopExplain/0?ShopID=10000000000&AtAPP=1";
        assertEquals(url, shadowOf(web).getLastLoadedUrl());

        // 分享: the shop logo is fetched and the page goes to WeChat's timeline.
        shop.findViewById(R.id.wei_btn_fenxiang).performClick();
        TestSupport.waitUntil(() -> MainApplication.getInstance().staffName.equals("2"));

        // A prize page of another site may not share; the shop's own page may.
        MainApplication.getInstance().staffName = "";
        shadowOf(web).getWebViewClient().onPageStarted(web, "https://other.example/Zhuanpan", null);
        TestSupport.webViewResult(web, "x↑免费饮料");
        assertEquals("", MainApplication.getInstance().staffName);
        shadowOf(web).getWebViewClient().onPageStarted(web, url, null);
        TestSupport.webViewResult(web, "x↑免费饮料");
        assertEquals("2", MainApplication.getInstance().staffName);

        // Shop mode 2, as read from data (not the literal), opens the 公众号 home page.
        MainApplication.getInstance().shopMode = String.valueOf(2);
        WebView home = Robolectric.buildActivity(WeiShopActivity.class).setup().get().findViewById(R.id.webView);
        assertEquals("https://m.shop.example/GongZhongHao/Index/0?shopID=10000000000", shadowOf(home).getLastLoadedUrl());
    }
}
