/*
 * Drives the base-data screens under Robolectric against the StandIns server and its store,
 * starting and resetting them before each test. Tests reach a list from the More tab through
 * baseData, tap rows with tapRow and choice rows with pick, and then check the URL a form's
 * WebView loaded, the toasts, the rows shown and the records the store holds afterwards. Some
 * tests call adapters directly, binding one view holder to two items in turn, to check that a
 * reused row drops the first item's click listener or button state.
 */
package cn.zenvoria.gpsy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.zenvoria.gpsy.adapter.PayOptionAdapter;
import cn.zenvoria.gpsy.model.PayOptionItem;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import cn.zenvoria.gpsy.adapter.ClassListAdapter;
import cn.zenvoria.gpsy.adapter.GoodsAdapter;
import cn.zenvoria.gpsy.adapter.StockAdapter;
import cn.zenvoria.gpsy.adapter.UnitAdapter;
import cn.zenvoria.gpsy.model.CategoryItem;
import cn.zenvoria.gpsy.model.ScannedDish;
import cn.zenvoria.gpsy.model.StockItem;
import cn.zenvoria.gpsy.model.UnitItem;

import stubs.Rec;
import stubs.StandIns;

/** Base data: 更多 → 基础资料 → goods (and dishes from a menu photo), units, discounts, stock. */
@RunWith(RobolectricTestRunner.class)
public class BaseDataTest {

    /**
     * Runs before every test, so each test begins from the store as reset leaves it; the goods
     * counts asserted after saving depend on that.
     */
    @Before
    public void standIns() {
        StandIns.start();
        StandIns.reset();
    }

    /** The base-data menu, opened from the More tab in cloud mode. */
    static BaseActivity baseData() {
        // Hands MembersTest.fromMore the base-data row id; every list test taps into the hub it
        // returns.
        return MembersTest.fromMore(R.id.gengduo_lr_base);
    }

    /** Taps the list row showing `text` (its clickable container) and returns the screen it opens. */
    static <T extends Activity> T tapRow(Activity list, int textId, String text) {
        // Only rows the RecyclerView has laid out as children are searched, so the wanted row must
        // be on screen.
        RecyclerView rv = list.findViewById(R.id.recyclerView);
        for (int i = 0; i < rv.getChildCount(); i++) {
            // textId is looked up inside each row; a row without that view gives null and is
            // skipped.
            TextView t = rv.getChildAt(i).findViewById(textId);
            if (t != null && t.getText().toString().equals(text)) {
                // The text view itself often has no listener, so the walk climbs its parents to
                // the first view that has one; it relies on some ancestor having a listener.
                View row = t;
                while (!row.hasOnClickListeners()) {
                    row = (View) row.getParent();
                }
                // Every row that matches is clicked, not only the first one.
                row.performClick();
            }
        }
        // TestSupport.next returns the screen the click started, and the caller's assignment fixes
        // T, for example GoodsViewActivity.
        return TestSupport.next(list);
    }

    /**
     * Reads the last URL loaded into the WebView through its Robolectric shadow; tests use it to
     * tell which form a row opened.
     */
    static String url(Activity page) {
        return shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadedUrl();
    }

    /**
     * Builds an all-black w x h PNG in memory; the goods test stores a 6 x 4 one and then expects
     * a bitmap 6 pixels wide on the row.
     */
    static byte[] png(int w, int h) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    @Test
    public void goodsListShowsImagesSearchesAndReloadsAfterTheGoodsFormSaves() throws Exception {
        // The goods record gets its image before the list opens, so the row's picture has bytes to
        // load.
        StandIns.store().goods("10021").image = png(6, 4);
        GoodsActivity list = MembersTest.tap(baseData(), R.id.base_lr_goods);
        assertEquals("炒干明太鱼", MembersTest.rows(list, R.id.item_goods_name).get(0));
        SearchView search = (SearchView) ((Toolbar) list.findViewById(R.id.tl_head)).getMenu()
                .findItem(R.id.menu_search1).getActionView();
        // The query is set without submitting, and the test expects the list to narrow to exactly
        // two rows.
        search.setQuery("鱿鱼", false);
        RecyclerView rv = list.findViewById(R.id.recyclerView);
        TestSupport.waitUntil(() -> rv.getAdapter().getItemCount() == 2);
        // The image arrives later than the row, so the test polls for a drawable before it checks
        // the width.
        ImageView image = rv.getChildAt(0).findViewById(R.id.item_goods_img);
        TestSupport.waitUntil(() -> image.getDrawable() != null);
        assertEquals(6, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

        GoodsViewActivity form = tapRow(list, R.id.item_goods_name, "干煸鱿鱼");
        // The form URL carries the shop id and, as pid, the id of the goods tapped.
        assertEquals("https://www.shop.example/Shops/APP/GoodsInfo/0?shopId=10000000000&pid=10021", url(form));
        // Renaming the record before the form answers OK lets the reload show the new name.
        StandIns.store().goods("10021").name = "干煸鱿鱼丝";
        // The form's OK answer goes first, and then the list receives the form's result, which
        // should trigger the reload.
        TestSupport.webViewResult(form.findViewById(R.id.webView), "OK");
        TestSupport.returnResult(list, form);
        TestSupport.waitUntil(() -> MembersTest.rows(list, R.id.item_goods_name).contains("干煸鱿鱼丝"));
    }

    @Test
    public void goodsListRefreshesAfterAFailedLoadAndAppendsAPageOnceToItsEnd() {
        // Fifteen extra goods in class 4, ids 90030 to 90044, make the list span more than one
        // page.
        for (int i = 30; i < 45; i++) {
            Rec.Goods g = new Rec.Goods();
            g.id = "900" + i;
            g.name = "菜" + i;
            g.classId = 4;
            StandIns.store().goods.put(g.id, g);
        }
        BaseActivity base = baseData();
        // The first list fails to load, then the user pulls to refresh.
        GoodsActivity list = MembersTest.failedFirstLoad(base, R.id.base_lr_goods, "获取商品信息失败");
        list.onRefresh();
        RecyclerView rv = list.findViewById(R.id.recyclerView);
        MembersTest.rows(list, R.id.item_goods_name);
        // Scrolling stops at the end twice before the next page arrives.
        int all = StandIns.store().goods.size();
        // all + 1 means every goods row plus one footer; the count must land on exactly that, so
        // the two stops at the end must append the page only once.
        MembersTest.stopAtEnd(rv, 2);
        TestSupport.waitUntil(() -> rv.getAdapter().getItemCount() == all + 1);
        // The count is checked again after settling, so a late second append would still fail the
        // test.
        MembersTest.settle();
        assertEquals(all + 1, rv.getAdapter().getItemCount());
        // A footer bound again after the end was shown still shows the end.
        GoodsAdapter adapter = (GoodsAdapter) rv.getAdapter();
        // View type 1 creates a footer holder, and position all is its place after every goods
        // row.
        RecyclerView.ViewHolder footer = adapter.onCreateViewHolder(rv, 1);
        adapter.onBindViewHolder(footer, all);
        MembersTest.settle();
        // The footer is bound twice with a settle in between; its end text must survive the
        // repeated bind.
        adapter.onBindViewHolder(footer, all);
        assertEquals("没有更多数据了", ((TextView) footer.itemView.findViewById(R.id.tips)).getText().toString());
        assertTrue(adapter.hasNoMoreData());
    }

    @Test
    public void menuPhotoIsReadIntoDishesSavedUnderTheChosenClassAndUnit() throws Exception {
        GoodsActivity list = MembersTest.tap(baseData(), R.id.base_lr_goods);
        shadowOf(list).clickMenuItem(R.id.menu_caipu_new);
        GoodsAddActivity add = TestSupport.next(list);
        // Camera and storage permissions are granted before the tap, so the scan can start the
        // camera that the next steps expect.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // As on a device, the public picture folder lies in the external storage.
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        add.findViewById(R.id.scanCaipu).performClick();

        // The camera app writes its photo where the screen asked and answers OK.
        Intent camera = shadowOf(add).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        // Copies the bundled /menu.png to the EXTRA_OUTPUT Uri the screen supplied, then answers
        // RESULT_OK with no data intent.
        try (InputStream in = getClass().getResourceAsStream("/menu.png");
                OutputStream out = add.getContentResolver().openOutputStream(
                        (Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            in.transferTo(out);
        }
        shadowOf(add).receiveResult(camera, Activity.RESULT_OK, null);
        ListView dishes = add.findViewById(R.id.list_menu);
        // Dishes appear only after the photo is read, so the test polls until four rows show.
        TestSupport.waitUntil(() -> dishes.getChildCount() == 4);
        assertEquals("鱼香肉丝", ((EditText) dishes.getChildAt(1).findViewById(R.id.menu_name)).getText().toString());
        // Prices are shown as doubles, so 32 reads back as 32.0.
        assertEquals("32.0", ((EditText) dishes.getChildAt(1).findViewById(R.id.menu_price)).getText().toString());
        // A line with no space before its price keeps the name's last character.
        assertEquals("可乐", ((EditText) dishes.getChildAt(3).findViewById(R.id.menu_name)).getText().toString());

        // Saving before any class is chosen must fail with the choose-class toast; pick then
        // chooses the class and the unit by their shown text.
        add.findViewById(R.id.btn_menu_save).performClick();
        assertEquals("请选择菜品分类", TestSupport.toast());
        pick(add, R.id.menu_tp_ll, "凉菜类");
        pick(add, R.id.menu_unit_ll, "碗");
        add.findViewById(R.id.btn_menu_save).performClick();
        TestSupport.waitUntil(() -> "菜品保存成功，请重新下载基础数据".equals(TestSupport.toast()));
        // The saved record is found by name; 凉菜类 is expected as classId 5, and the unit is stored
        // as its text 碗.
        Rec.Goods saved = StandIns.store().goods.values().stream().filter(g -> g.name.equals("鱼香肉丝")).findFirst().get();
        assertEquals(5, saved.classId);
        assertEquals("碗", saved.unit);
        assertEquals(32.0, saved.price, 0);
        assertEquals(14, StandIns.store().goods.size());
    }

    /** Opens a choice row's bottom dialog and taps the entry with that text. */
    static void pick(Activity screen, int rowId, String text) {
        // getLatestDialog takes the newest dialog, so the row's click must be what opened it.
        screen.findViewById(rowId).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Each child of menu_type_con is cast to TextView and compared by its text.
        ViewGroup entries = dialog.findViewById(R.id.menu_type_con);
        for (int i = 0; i < entries.getChildCount(); i++) {
            if (((TextView) entries.getChildAt(i)).getText().toString().equals(text)) {
                // Every entry carrying the text is clicked.
                entries.getChildAt(i).performClick();
            }
        }
        // The tap must also close the dialog, which shows the choice was taken.
        assertTrue(!dialog.isShowing());
    }

    @Test
    public void menuLinesWithThePriceAfterASpaceOrTheSignFirstAreKeptAndEveryDishIsSaved() {
        GoodsActivity list = MembersTest.tap(baseData(), R.id.base_lr_goods);
        shadowOf(list).clickMenuItem(R.id.menu_caipu_new);
        GoodsAddActivity add = TestSupport.next(list);
        // Builds words_result entries: 麻婆豆腐 with its price after a space, 元宵 with no price, then
        // 30 dishes named 菜 plus successive characters from 一, priced " 2" + i % 10 + "元", so i =
        // 12 gives " 22元".
        StringBuilder words = new StringBuilder("{\"words\":\"麻婆豆腐 18\"},{\"words\":\"元宵\"}");
        for (int i = 0; i < 30; i++) {
            words.append(",{\"words\":\"菜").append((char) ('一' + i)).append(" 2").append(i % 10).append("元\"}");
        }
        // The OCR reply, as the recognition step hands it to the screen.
        add.handler.handleMessage(Message.obtain(add.handler, 1, "{\"words_result\":[" + words + "]}"));
        ListView dishes = add.findViewById(R.id.list_menu);
        // 32 entries are 1 + 1 + 30, so the line without a price is kept as a dish too.
        assertEquals(32, dishes.getCount());
        assertEquals("麻婆豆腐", ((ScannedDish) dishes.getItemAtPosition(0)).name);
        assertEquals(18.0, ((ScannedDish) dishes.getItemAtPosition(0)).price, 0);
        // 元宵 begins with the currency character yet keeps its whole name.
        assertEquals("元宵", ((ScannedDish) dishes.getItemAtPosition(1)).name);

        TestSupport.waitUntil(() -> dishes.getChildCount() > 0);
        // The ListView lays out only the rows that fit, so fewer than 32 children exist; saving
        // must still cover the dishes that are not shown.
        assertTrue(dishes.getChildCount() < 32);
        pick(add, R.id.menu_tp_ll, "凉菜类");
        pick(add, R.id.menu_unit_ll, "碗");
        add.findViewById(R.id.btn_menu_save).performClick();
        TestSupport.waitUntil(() -> "菜品保存成功，请重新下载基础数据".equals(TestSupport.toast()));
        assertEquals(42, StandIns.store().goods.size());
    }

    @Test
    public void unitListOpensTheTappedUnitsForm() {
        UnitActivity list = MembersTest.tap(baseData(), R.id.base_lr_unit);
        // The first row's use column must read 使用.
        assertEquals("使用", MembersTest.rows(list, R.id.item_unit_use).get(0));
        MemViewActivity form = tapRow(list, R.id.item_unit_name, "碗");
        // pid is the tapped unit's id, which is 3 for 碗.
        assertEquals("https://www.shop.example/Shops/APP/UnitInfo/0?shopId=10000000000&pid=3", url(form));
        shadowOf(list).clickMenuItem(R.id.menu_new);
        // The new-item menu opens the same form with pid=0.
        assertTrue(url(TestSupport.next(list)).endsWith("/UnitInfo/0?shopId=10000000000&pid=0"));
    }

    @Test
    public void unitListRefreshesAfterAFailedLoadAndKeepsRowsAndFormsAlignedWhenRefreshedDuringAPageLoad() throws Exception {
        // Twenty-five extra units, ids 10 to 34, push the list past one page.
        for (int i = 10; i < 35; i++) {
            Rec.Unit u = new Rec.Unit();
            u.id = i;
            u.name = "单位" + i;
            StandIns.store().units.put(i, u);
        }
        BaseActivity base = baseData();
        // The first list fails to load, then the user pulls to refresh.
        UnitActivity list = MembersTest.failedFirstLoad(base, R.id.base_lr_unit, "获取计量单位信息失败");
        list.onRefresh();
        RecyclerView rv = list.findViewById(R.id.recyclerView);
        MembersTest.rows(list, R.id.item_unit_name);
        // A pull to refresh while the next page's request waits at the server.
        synchronized (StandIns.store()) {
            MembersTest.stopAtEnd(rv, 1);
            Thread.sleep(500);
            list.onRefresh();
        }
        MembersTest.settle();
        // Tapping the first row must open the form whose pid is the id of the unit with that name,
        // so rows and click targets still line up after the two loads overlapped.
        String first = MembersTest.rows(list, R.id.item_unit_name).get(0);
        MemViewActivity form = tapRow(list, R.id.item_unit_name, first);
        int id = StandIns.store().units.values().stream().filter(u -> u.name.equals(first)).findFirst().get().id;
        assertTrue(url(form).endsWith("&pid=" + id));
    }

    @Test
    public void recycledUnitClassAndStockRowsLoseTheOldRowsClickAndLook() {
        StockActivity stock = Robolectric.buildActivity(StockActivity.class).setup().get();
        // One holder is bound to unit 3 and then to the id "0" placeholder; afterwards the row
        // container above item_unit_name must have no click listener.
        UnitAdapter units = new UnitAdapter(new ArrayList<>(List.of(new UnitItem("3", "碗", "使用"),
                new UnitItem("0", "未发现计量单位信息", ""))), stock, false);
        RecyclerView.ViewHolder row = units.onCreateViewHolder(null, 0);
        units.onBindViewHolder(row, 0);
        units.onBindViewHolder(row, 1);
        assertTrue(!((View) row.itemView.findViewById(R.id.item_unit_name).getParent()).hasOnClickListeners());

        // The same check for categories: status "3" and then status "0", after which the row's
        // third child must have lost its listener.
        CategoryItem on = new CategoryItem();
        on.id = 3;
        on.status = "3";
        CategoryItem off = new CategoryItem();
        off.status = "0";
        ClassListAdapter classes = new ClassListAdapter(new ArrayList<>(List.of(on, off)), stock, false);
        row = classes.onCreateViewHolder(null, 0);
        classes.onBindViewHolder(row, 0);
        classes.onBindViewHolder(row, 1);
        assertTrue(!((ViewGroup) row.itemView).getChildAt(2).hasOnClickListeners());

        // getView(1) reuses the view built for the placeholder, and the real row must show both
        // btnCaigou and menu_stock; rebinding that view to the placeholder must hide btnPandian.
        StockAdapter rows = new StockAdapter(stock, List.of(new StockItem("0", "未发现可库存管理的商品", 0, ""),
                new StockItem("5", "鱼", 3, "9")));
        View view = rows.getView(1, rows.getView(0, null, null), null);
        assertEquals(View.VISIBLE, view.findViewById(R.id.btnCaigou).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.menu_stock).getVisibility());
        assertEquals(View.GONE, rows.getView(0, view, null).findViewById(R.id.btnPandian).getVisibility());
    }

    @Test
    public void discountListPagesAndOpensTheDiscountForms() {
        // Sixteen discounts, ids 10 to 25 inclusive.
        for (int i = 10; i <= 25; i++) {
            Rec.Discount d = new Rec.Discount();
            d.id = i;
            d.name = "打折方案" + i;
            StandIns.store().discounts.put(i, d);
        }
        BaseActivity hub = baseData();
        // A search text left by another list goes with every page, encoded once.
        MainApplication.getInstance().searchText = "方案";
        DazheActivity list = MembersTest.tap(hub, R.id.base_lr_dazhe);
        RecyclerView rv = list.findViewById(R.id.recyclerView);
        MembersTest.rows(list, R.id.item_dazhe_name);
        // pid=2 in the URL is the id of 打折方案2, the row that was tapped.
        MemViewActivity form = tapRow(list, R.id.item_dazhe_name, "打折方案2");
        assertEquals("https://www.shop.example/Shops/APP/DazheInfo/0?shopId=10000000000&pid=2", url(form));
        shadowOf(list).clickMenuItem(R.id.menu_new);
        assertTrue(url(TestSupport.next(list)).endsWith("/DazheInfo/0?shopId=10000000000&pid=0"));

        // 21 rows before scrolling and 26 after show that a second page was fetched and appended.
        assertEquals(21, rv.getAdapter().getItemCount());
        MembersTest.scrollToEnd(rv);
        TestSupport.waitUntil(() -> rv.getAdapter().getItemCount() == 26);
    }

    @Test
    public void aDiscountSavedAfterTheListFailedToLoadReloadsTheList() {
        BaseActivity hub = baseData();
        String domain = MainApplication.getInstance().domain;
        // down.example makes the first load fail, as the toast check confirms; the real domain is
        // restored before the new form is opened.
        MainApplication.getInstance().domain = "down.example";
        DazheActivity list = MembersTest.tap(hub, R.id.base_lr_dazhe);
        TestSupport.waitUntil(() -> "获取打折信息失败".equals(TestSupport.toast()));
        MainApplication.getInstance().domain = domain;
        shadowOf(list).clickMenuItem(R.id.menu_new);
        MemViewActivity form = TestSupport.next(list);
        TestSupport.webViewResult(form.findViewById(R.id.webView), "OK");
        TestSupport.returnResult(list, form);
        // The OK from the new form reloads the list, which now shows 打折方案1 first, even though its
        // first load failed.
        assertEquals("打折方案1", MembersTest.rows(list, R.id.item_dazhe_name).get(0));
    }

    @Test
    public void aPayOptionRowReusedForAnOptionThatIsOffTakesNoTaps() {
        PayOptionItem on = new PayOptionItem();
        on.id = 1;
        on.state = "1";
        PayOptionItem off = new PayOptionItem();
        off.id = 2;
        off.state = "0";
        PayOptionAdapter adapter = new PayOptionAdapter(new ArrayList<>(Arrays.asList(on, off)),
                RuntimeEnvironment.getApplication(), false);
        // One holder is bound to the state "1" option and then to the state "0" option; view id 20
        // must have no click listener after the second bind.
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 0);
        adapter.onBindViewHolder(holder, 0);
        adapter.onBindViewHolder(holder, 1);
        assertFalse(holder.itemView.findViewById(20).hasOnClickListeners());
    }

    @Test
    public void purchaseAndStockCountReachTheServerAndTheListReloads() {
        StockActivity stock = MembersTest.tap(baseData(), R.id.base_lr_stock);
        ListView list = stock.findViewById(R.id.list_order);
        // The stock list shows two rows, and the first row starts at 20.0/20.
        TestSupport.waitUntil(() -> list.getChildCount() == 2);
        assertEquals("当前库存：20.0/20", ((TextView) list.getChildAt(0).findViewById(R.id.menu_stock)).getText().toString());

        // A purchase of 5 raises both figures: 20 + 5 gives 25.0/25.
        stockDialog(list, R.id.btnCaigou, "5", "供货商甲");
        TestSupport.waitUntil(() -> "商品采购成功".equals(TestSupport.toast()));
        TestSupport.waitUntil(() -> ((TextView) list.getChildAt(0).findViewById(R.id.menu_stock)).getText().toString()
                .equals("当前库存：25.0/25"));

        // A stock count of 23 sets the current figure to 23.0, while the second figure stays 25.
        stockDialog(list, R.id.btnPandian, "23", "破损");
        TestSupport.waitUntil(() -> "商品盘点成功".equals(TestSupport.toast()));
        TestSupport.waitUntil(() -> ((TextView) list.getChildAt(0).findViewById(R.id.menu_stock)).getText().toString()
                .equals("当前库存：23.0/25"));

        // An empty entry, a lone dot and a lone minus are each rejected with the matching toast,
        // which is read at once with no polling.
        stockDialog(list, R.id.btnCaigou, "", "");
        assertEquals("采购数量有误", TestSupport.toast());
        stockDialog(list, R.id.btnCaigou, ".", "");
        assertEquals("采购数量有误", TestSupport.toast());
        stockDialog(list, R.id.btnPandian, "-", "");
        assertEquals("盘点数量有误", TestSupport.toast());
    }

    /** Taps a stock row's button, fills the bottom dialog and confirms it. */
    static void stockDialog(ListView list, int button, String qty, String note) {
        // Always acts on the first row, and getLatestDialog expects the button's dialog to be the
        // newest one.
        list.getChildAt(0).findViewById(button).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.stock_caigou_num)).setText(qty);
        ((EditText) dialog.findViewById(R.id.stock_caigou_ghs)).setText(note);
        // beizhu_ok confirms both the purchase dialog and the stock-count dialog.
        dialog.findViewById(R.id.beizhu_ok).performClick();
    }
}
