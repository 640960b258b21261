/*
 * Robolectric tests for the web-backed screens under the More tab and its marketing and report
 * sub-screens. Setup starts the main screen and opens More, and open() clicks a row and returns
 * the screen that click started. Each test checks the URL the screen's WebView loaded and its
 * title. pageSays() then runs the WebViewClient's start and finish callbacks and hands the page's
 * value to the bridge through TestSupport.webViewResult. Depending on the screen, the result must
 * close it with result code 2 and extra msg=1, leave it open, or switch the shop. A file-chooser
 * helper checks that every picker path ends with exactly one answer to the page.
 */
package cn.zenvoria.gpsy;

import static cn.zenvoria.gpsy.TestSupport.next;
import static cn.zenvoria.gpsy.TestSupport.openTab;
import static cn.zenvoria.gpsy.TestSupport.toast;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Environment;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import stubs.StandIns;
import stubs.Store;

/** Web pages of the More tab, marketing and reports: each screen loads its page, and the page's answer is handled. */
@RunWith(RobolectricTestRunner.class)
public class MoreWebTest {
    /**
     * Prefix of the expected page URLs: tests append a page name, "/0", and the shopId query to
     * it.
     */
    private static final String WWW = "https://www.shop.example/Shops/APP/";
    private MainActivity main;
    private GengduoActivity more;

    @Before
    public void start() {
        StandIns.start();
        StandIns.reset();
        main = TestSupport.startMain();
        // Set after startMain and before the tab opens, so every screen in these tests is built
        // with printCount 1.
        MainApplication.getInstance().printCount = 1;
        more = openTab(main, R.id.id_tab_gengduo);
    }

    /**
     * The type parameter lets each caller assign the result to its own screen class without a
     * cast. A screen of another class fails with ClassCastException at that assignment.
     */
    private static <T extends Activity> T open(Activity from, int row) {
        from.findViewById(row).performClick();
        return next(from);
    }

    private static WebView web(Activity screen) {
        return screen.findViewById(R.id.webView);
    }

    /**
     * Reads the shadow's last loaded URL, so after a test calls loadUrl this returns that new URL,
     * not the one the screen opened with.
     */
    private static String url(Activity screen) {
        return shadowOf(web(screen)).getLastLoadedUrl();
    }

    private static String title(Activity screen) {
        return ((TextView) screen.findViewById(R.id.count_view_title)).getText().toString();
    }

    /** The page as the stand-in serves it. */
    private static String page(String url) throws Exception {
        // Fetched with java.net.URL, so the test reads the page from whatever serves that address.
        // Bytes are decoded as UTF-8 so Chinese values survive.
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The value a page gives Android.WebViewResult when it is shown (a saved form). */
    private static String result(String url) throws Exception {
        // The lazy group stops at the first "')", and only the first matching script counts. The
        // assertTrue, with the URL as its message, fails the test when the page has no such
        // script.
        Matcher matcher = Pattern.compile("<script>r\\('(.*?)'\\)</script>").matcher(page(url));
        assertTrue(url, matcher.find());
        return matcher.group(1);
    }

    /** The page has loaded and calls Android.WebViewResult(value). */
    private static void pageSays(Activity screen, String value) throws Exception {
        // The callbacks run in a real load's order, start then finish, before the value is
        // delivered. Both get the last loaded URL, so a page loaded from another domain is what
        // the screen's check sees.
        WebViewClient client = shadowOf(web(screen)).getWebViewClient();
        client.onPageStarted(web(screen), url(screen), null);
        client.onPageFinished(web(screen), url(screen));
        TestSupport.webViewResult(web(screen), value);
    }

    private static void assertClosedWithResult(Activity screen) {
        assertTrue(screen.isFinishing());
        assertEquals(2, shadowOf(screen).getResultCode());
        // The default 0 makes a missing msg extra fail as well as a wrong one.
        assertEquals(1, shadowOf(screen).getResultIntent().getIntExtra("msg", 0));
    }

    @Test
    public void eachWebRowLoadsItsServerPageAndHandlesThePagesResult() throws Exception {
        // Each row holds the row view id, the expected URL, the expected title, and whether an
        // "OK" from the page must close the screen.
        String shop = "?shopId=" + Store.SHOP_ID;
        Object[][] rows = {
                {R.id.gengduo_lr_takeaway, WWW + "ShopTakeaway/0" + shop, "外卖配送管理", false},
                {R.id.base_lr_aliPay, WWW + "ApplayAliPay/0" + shop, "支付宝在线支付申请", false},
                {R.id.base_lr_wxPay, "https://www.shop.example/WX_TYSH_JJ" + shop, "微信在线支付申请", false},
                {R.id.base_lr_cantaiQR, WWW + "TableQRCode/0" + shop, "餐台二维码制作", true},
                {R.id.base_lr_caipuQR, WWW + "MenuQRCode/0" + shop, "菜谱二维码制作", true},
                {R.id.gengduo_lr_mall, "https://m.shop.example/Android/MallHomeAPP/0" + shop + "&AtAPP=1", "示例微商城", true}};
        for (Object[] row : rows) {
            // Every row is opened from the same More screen, which stays open while each web
            // screen is checked.
            Activity screen = open(more, (Integer) row[0]);
            assertEquals(row[1], url(screen));
            assertEquals(row[2], title(screen));
            // No plain-http content may run in a page that holds the bridge.
            assertNotEquals(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW, web(screen).getSettings().getMixedContentMode());
            pageSays(screen, "OK");
            // False rows stay open after "OK"; true rows must finish with the code-2 result.
            if ((Boolean) row[3]) {
                assertClosedWithResult(screen);
            } else {
                assertFalse(screen.isFinishing());
            }
        }
    }

    @Test
    public void shopInfoPageCreatingAShopSwitchesToItAndClearsTheBaseTables() throws Exception {
        // Opened with the current shop, then re-pointed to a foreign page and finally to the
        // new-shop form.
        WeicantingViewActivity screen = open(more, R.id.base_lr_base);
        assertEquals(WWW + "ShopBase/0?shopId=" + Store.SHOP_ID, url(screen));
        assertEquals("店铺信息管理", title(screen));
        // A result from a page outside the shop's domain is ignored.
        web(screen).loadUrl("https://example.org/");
        // "123↑x" would name shop 123 if it were accepted; shopId still equals SHOP_ID, so the
        // foreign page's value was dropped.
        pageSays(screen, "123↑x");
        assertEquals(Store.SHOP_ID, MainApplication.getInstance().shopId);

        screen.findViewById(R.id.shop_btn_add).performClick();
        // Adding a shop loads the same page with shopId=0.
        assertEquals(WWW + "ShopBase/0?shopId=0", url(screen));
        // The extra query asks the server to save a shop whose name is sent percent-encoded. The
        // script in the reply carries the value the page would hand back.
        String saved = result(url(screen) + "&save=1&name=" + "%E6%96%B0%E5%BA%97");
        pageSays(screen, saved);
        // The value's text before "↑" is the new shop's id. The assertions check that the store,
        // MainApplication and the local table all switched to it.
        String newId = saved.split("↑")[0];
        assertEquals("新店", StandIns.store().shops.get(newId).name);
        assertEquals(newId, MainApplication.getInstance().shopId);
        assertEquals("新店", MainApplication.getInstance().shopName);
        assertEquals("请重新下载基础数据", toast());
        // Flag 0 is SQLiteDatabase.OPEN_READWRITE; the app's record.db is opened directly to check
        // what it wrote.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(main.getFilesDir() + "/record.db", null, 0);
        // One query returns the config row's shop id and name plus the row counts of the table
        // list and menu list.
        Cursor cursor = db.rawQuery("select ShopID, ShopName, (select count(*) from TBTableList),"
                + " (select count(*) from TBMenuList) from TBSystemConfig", null);
        cursor.moveToFirst();
        // Joining the four values lets one assertion show all of them; both counts must be 0, so
        // the base tables were emptied.
        assertEquals(newId + " 新店 0 0", cursor.getString(0) + " " + cursor.getString(1) + " " + cursor.getInt(2) + " " + cursor.getInt(3));
    }

    /**
     * The page's file chooser is answered, with nothing, when the picker is cancelled, returns no
     * picture, or the camera photo's crop is cancelled; so the page can open it again.
     */
    private static void noPictureAnswersThePageEmpty(Activity screen) {
        WebView web = web(screen);
        // Every answer the page's callback gets is recorded, including null ones.
        List<Uri[]> answers = new ArrayList<>();
        // Round 0 cancels the picker, round 1 returns OK with no data, and round 2 confirms the
        // camera but cancels the crop screen that follows.
        for (int i = 0; i < 3; i++) {
            // The chooser is reopened each round, which the page can only do once the previous
            // request was answered.
            shadowOf(web).getWebChromeClient().onShowFileChooser(web, answers::add, null);
            Intent asked = shadowOf(screen).getNextStartedActivityForResult().intent;
            // Round 2 has two started activities: the camera, which is answered OK, then the crop
            // screen, which is taken as the one to cancel below.
            if (i == 2) { // the camera wrote its photo; the crop screen opens
                shadowOf(screen).receiveResult(asked, Activity.RESULT_OK, null);
                asked = shadowOf(screen).getNextStartedActivityForResult().intent;
            }
            shadowOf(screen).receiveResult(asked, i == 1 ? Activity.RESULT_OK : Activity.RESULT_CANCELED, i == 1 ? new Intent() : null);
            // The list grows by exactly one per round, so each chooser request got one answer and
            // no more, and every answer is null.
            assertEquals(i + 1, answers.size());
            assertNull(answers.get(i));
        }
    }

    @Test
    public void shopPhotoPageGetsThePictureChosenInThePicker() throws Exception {
        WeicantingViewActivity screen = open(more, R.id.base_lr_jieshao);
        assertEquals(WWW + "ShopPhoto/0?shopId=" + Store.SHOP_ID, url(screen));
        // One-slot holder so the lambdas can assign the callback's value.
        Uri[][] given = new Uri[1][];
        WebView web = web(screen);

        // Preset to an empty array, so the null asserted below proves the callback really ran,
        // with null.
        given[0] = new Uri[0];
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, uris -> given[0] = uris, null);
        // Without the camera permission the chooser only shows this toast and answers null.
        assertEquals("请至系统权限管理,打开拍照权限", toast());
        assertNull(given[0]);

        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // As on a device, the public Pictures folder lies in the external storage the FileProvider shares.
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // Pointing external storage at the parent of Pictures puts the photo folder inside the
        // storage the FileProvider shares.
        ShadowEnvironment.setExternalStorageDirectory(pictures.getParentFile().toPath());
        noPictureAnswersThePageEmpty(screen);
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, uris -> given[0] = uris, null);
        // With permissions granted and the empty cases done, a fresh request starts a system
        // chooser.
        Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri photo = Uri.parse("content://media/external/images/media/7");
        // A picked picture comes back as the result's data URI and reaches the page as a
        // one-element array.
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(photo));
        assertArrayEquals(new Uri[] {photo}, given[0]);
    }

    @Test
    public void goodsPageAnswersItsChooserWithoutAPictureAndKeepsOneLoadingDialog() {
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        // The same storage setup as the shop-photo test, so the camera branch can create its file.
        ShadowEnvironment.setExternalStorageDirectory(pictures.getParentFile().toPath());
        // Built directly with the page extras instead of through a row; setup() runs create, start
        // and resume.
        GoodsViewActivity screen = Robolectric.buildActivity(GoodsViewActivity.class, new Intent(main, GoodsViewActivity.class)
                .putExtra("GUBUM", "GoodsInfo").putExtra("ID", "10021")).setup().get();
        noPictureAnswersThePageEmpty(screen);

        // A redirect starts the next page before the first one finished: no loading dialog stays.
        WebViewClient client = shadowOf(web(screen)).getWebViewClient();
        // The first start shows a loading dialog. A second start before any finish stands in for a
        // redirect.
        client.onPageStarted(web(screen), url(screen), null);
        Dialog first = ShadowDialog.getLatestDialog();
        client.onPageStarted(web(screen), url(screen), null);
        client.onPageFinished(web(screen), url(screen));
        // One finish after two starts must leave neither the first dialog nor the latest one
        // showing.
        assertFalse(first.isShowing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void marketingRowsOpenTheirPagesWhichCloseOnTheirResult() throws Exception {
        YingxiaoActivity marketing = open(more, R.id.gengduo_lr_yingxiao);
        // Each row holds the row view id, the page name in the URL, and the title. Marketing URLs
        // also carry "&pid=0".
        Object[][] rows = {{R.id.yingxiao_lr_zhuanpan, "Zhuanpan", "幸运大转盘"}, {R.id.yingxiao_lr_guagua, "Guaguaka", "刮刮卡"},
                {R.id.yingxiao_lr_kaquan, "Coupons", "优惠券"}, {R.id.yingxiao_lr_card, "Chongzhi", "会员充值"}};
        for (Object[] row : rows) {
            Activity screen = open(marketing, (Integer) row[0]);
            assertEquals(WWW + row[1] + "/0?shopId=" + Store.SHOP_ID + "&pid=0", url(screen));
            assertEquals(row[2], title(screen));
            // A "close" value must end every marketing page with the code-2 result.
            pageSays(screen, "close");
            assertClosedWithResult(screen);
        }
    }

    @Test
    public void reportRowsOpenTheServersReportPagesWhichCloseOnTheirResult() throws Exception {
        CountActivity reports = open(more, R.id.gengduo_lr_count);
        // Each row holds the row view id, the report page name, and the title. Report URLs carry
        // only the shopId.
        Object[][] rows = {{R.id.count_lr_today, "TodayConsum", "现营业额查询"}, {R.id.count_lr_consum, "CountConsum", "收银分析"},
                {R.id.count_lr_goods, "GoodsConsum", "商品销售查询"}, {R.id.count_lr_stock, "StockInfo", "库存分析"},
                {R.id.count_lr_endwork, "EndWork", "查看日结"}, {R.id.count_lr_memcard, "MemCardCount", "会员卡统计"}};
        for (Object[] row : rows) {
            Activity screen = open(reports, (Integer) row[0]);
            assertEquals(WWW + row[1] + "/0?shopId=" + Store.SHOP_ID, url(screen));
            assertEquals(row[2], title(screen));
            pageSays(screen, "close");
            assertClosedWithResult(screen);
        }
    }
}
