package cn.zenvoria.gpsy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import cn.zenvoria.gpsy.google.zxing.activity.CaptureActivity;

import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.Rec;
import stubs.StandIns;

/** Dine-in: from the 点菜 tab's table grid to each table screen, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class DineInTest {

    @Before
    public void setUp() {
        StandIns.start();
        StandIns.reset();
    }

    /** Starts the app in cloud (1) or LAN (0) mode, as TBSystemConfig says, on the 点菜 tab. */
    static ZhengcanActivity grid(int mode) {
        SQLiteDatabase db = TestSupport.database();
        // The mode must be in the database before MainActivity starts, so it is written and the
        // handle closed before startMain runs.
        db.execSQL("update TBSystemConfig set systemTP=?", new Object[]{mode});
        db.close();
        return TestSupport.openTab(TestSupport.startMain(), R.id.id_tab_diancai);
    }

    static SQLiteDatabase db() {
        // This is the grid screen's static handle, usable only after grid has opened the tab,
        // which is why each test calls grid before running SQL through it.
        return ZhengcanActivity.database;
    }

    /** The tile of a table once the grid shows it in the given state (tiles follow TBTableList). */
    static View tile(ZhengcanActivity grid, String tableId, int state) {
        AdapterView<?> list = grid.findViewById(R.id.cantai_list_tables);
        View[] found = new View[1];
        // The adapter is re-read on every poll, and the tag on zhengcan_table is compared with the
        // wanted state, so the wait ends only when the table shows exactly that state. The
        // one-element array carries the view out of the lambda.
        TestSupport.waitUntil(() -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                if (tableId.equals(((Map<?, ?>) list.getAdapter().getItem(i)).get("TableID"))) {
                    found[0] = list.getAdapter().getView(i, null, (ViewGroup) list);
                    Object tag = found[0].findViewById(R.id.zhengcan_table).getTag();
                    return tag != null && (Integer) tag == state;
                }
            }
            return false;
        });
        return found[0];
    }

    static Rec.Table table(String id) {
        return StandIns.store().table(id);
    }

    /** Opens a table on the stand-in with two 炒干明太鱼 (class 4) and one 拌板筋 (class 5). */
    static void openWithDishes(String id) {
        StandIns.store().openTable(id, "2位", "0", "0000", "1");
        StandIns.store().addDishes(id, "0000", "10011\ufe342.0\ufe34\ufe341\ufe4f20011\ufe341.0\ufe34\ufe341\ufe4f");
    }

    static void waitToast(String text) {
        // Keeps polling, since most toasts appear only after a background reply arrives.
        TestSupport.waitUntil(() -> text.equals(TestSupport.toast()));
    }

    static View dialogView(int id) {
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    @Test
    public void freeTileOpensTableWithGuestsAndDepositAndTheGridShowsItInUse() {
        ZhengcanActivity grid = grid(1);
        // Table 202 starts free (state 1), so its tile starts KaitaiActivity titled 正餐2 with the
        // reservation row hidden.
        tile(grid, "202", 1).findViewById(R.id.zhengcan_table).performClick();
        KaitaiActivity kaitai = TestSupport.next(grid);
        assertEquals("正餐2", ((TextView) kaitai.findViewById(R.id.kaitai_txt_tid)).getText().toString());
        assertEquals(View.GONE, kaitai.findViewById(R.id.kaitai_lr_yuyue).getVisibility());
        kaitai.findViewById(R.id.kaitai_btn_renshu).performClick();
        Dialog picker = ShadowDialog.getLatestDialog();
        ViewGroup rows = (ViewGroup) picker.findViewById(android.R.id.content);
        // The guest-count picker tags each choice with its own text, and choosing 4位 must copy
        // that text into the screen.
        rows.findViewWithTag("4位").performClick();
        assertEquals("4位", ((TextView) kaitai.findViewById(R.id.kaitai_txt_renshu)).getText().toString());
        ((EditText) kaitai.findViewById(R.id.kaitai_txt_yajin)).setText("50");
        kaitai.findViewById(R.id.kaitai_btn_ok).performClick();
        waitToast("开台成功");
        // The store, not the screen, is checked for the result: state 2, the picked guests, and
        // the 50 deposit typed above.
        assertEquals(2, table("202").state);
        assertEquals("4位", table("202").persons);
        assertEquals(50.0, table("202").deposit, 0);

        // After the open the flow returns to MainActivity, whose reopened grid must show 202 in
        // state 2 with 加菜 on its ordering button.
        MainActivity main = TestSupport.next(kaitai);
        ZhengcanActivity again = TestSupport.openTab(main, R.id.id_tab_diancai);
        View tile = tile(again, "202", 2);
        assertEquals("加菜", ((TextView) tile.findViewById(R.id.zhengcan_table_kt)).getText().toString());
    }

    /** Binds a table's tile into a view that showed another table, as the grid recycles its tiles. */
    static View rebind(ZhengcanActivity grid, String tableId, View old) {
        AdapterView<?> list = grid.findViewById(R.id.cantai_list_tables);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (tableId.equals(((Map<?, ?>) list.getAdapter().getItem(i)).get("TableID"))) {
                // Passing the old view as convertView makes the adapter rebind it, as a scrolling
                // grid reuses a tile for another table, so any listener left from the earlier
                // table would survive here.
                return list.getAdapter().getView(i, old, (ViewGroup) list);
            }
        }
        // Fails the test when the grid lists no such table.
        throw new AssertionError(tableId);
    }

    @Test
    public void aRecycledTileShowsAndActsOnlyOnItsOwnTablesState() {
        // 201 is put in use with dishes, 203 at state 4 and 103 at state 3, while 202 stays free.
        openWithDishes("201");
        StandIns.store().table("203").state = 4;
        StandIns.store().table("103").state = 3;
        ZhengcanActivity grid = grid(1);
        tile(grid, "203", 4);
        // 202's free tile, rebound as 201, must lose the whole-tile click a free table has; each
        // later rebind likewise checks that no listener from the tile's previous table remains.
        View tile = rebind(grid, "201", tile(grid, "202", 1));
        assertTrue(!tile.findViewById(R.id.zhengcan_table).hasOnClickListeners());
        tile = rebind(grid, "202", tile);
        assertTrue(!tile.findViewById(R.id.zhengcan_table_nm).hasOnClickListeners() && !tile.findViewById(R.id.zhengcan_table_kt).hasOnClickListeners());
        tile = rebind(grid, "203", tile);
        assertTrue(!tile.findViewById(R.id.zhengcan_table).hasOnClickListeners());
        tile = rebind(grid, "103", rebind(grid, "201", tile));
        // 103 reuses the tile that showed 201 and its price; the price must be cleared rather than
        // left over from 201.
        assertEquals("", ((TextView) tile.findViewById(R.id.zhengcan_table_price)).getText().toString());
        assertTrue(!tile.findViewById(R.id.zhengcan_table_cc).hasOnClickListeners());

        // the remark and table lists (no screen hosts them) recycle their rows the same way
        cn.zenvoria.gpsy.model.RemarkItem on = new cn.zenvoria.gpsy.model.RemarkItem(), off = new cn.zenvoria.gpsy.model.RemarkItem();
        on.name = on.type = on.state = "1";
        off.name = off.type = off.state = "0";
        off.id = 2; // the row's id becomes id × 10
        // Both rows are bound into one holder. on keeps the default id, and the second bind gives
        // the row view id 20, which must carry no listener from the first bind.
        cn.zenvoria.gpsy.adapter.RemarkAdapter remarks = new cn.zenvoria.gpsy.adapter.RemarkAdapter(new java.util.ArrayList<>(java.util.Arrays.asList(on, off)), grid, false);
        android.support.v7.widget.RecyclerView.ViewHolder holder = remarks.onCreateViewHolder(null, 0);
        remarks.onBindViewHolder(holder, 0);
        remarks.onBindViewHolder(holder, 1);
        assertTrue(!holder.itemView.findViewById(20).hasOnClickListeners());
        cn.zenvoria.gpsy.model.CantaiItem busy = new cn.zenvoria.gpsy.model.CantaiItem(), none = new cn.zenvoria.gpsy.model.CantaiItem();
        busy.name = busy.num = busy.price = "1";
        none.name = none.num = none.price = "0";
        none.id = 2;
        // The same check for the table rows, with the 1 and 0 values in the same roles.
        cn.zenvoria.gpsy.adapter.MenuRecyclerAdapter cantai = new cn.zenvoria.gpsy.adapter.MenuRecyclerAdapter(new java.util.ArrayList<>(java.util.Arrays.asList(busy, none)), grid, false);
        holder = cantai.onCreateViewHolder(null, 0);
        cantai.onBindViewHolder(holder, 0);
        cantai.onBindViewHolder(holder, 1);
        assertTrue(!holder.itemView.findViewById(20).hasOnClickListeners());
    }

    /** The row view of a list, bound by the screen's own adapter (its listeners included). */
    static View row(Activity screen, int listId, int position) {
        AdapterView<?> list = screen.findViewById(listId);
        return list.getAdapter().getView(position, null, (ViewGroup) list);
    }

    @Test
    public void addDishesByKeyboardSearchWithRemarkThenOrderPrintsOneTicketPerClassPrinter() throws Exception {
        StandIns.store().openTable("201", "2位", "0", "0000", "1");
        ZhengcanActivity grid = grid(1);
        // Both dish classes get the same kitchen printer name and address after the grid has
        // loaded; the ticket count below still comes out at two, one per class.
        db().execSQL("update TBMenuClass set PrintNM='厨房', PrintAdd='127.0.0.1\ufe4f9100' where ClassID in (4,5)");
        tile(grid, "201", 2).findViewById(R.id.zhengcan_table_kt).performClick();
        AddConsumActivity add = TestSupport.next(grid);
        // Keyboard search: c then g leaves exactly one dish, and clicking it opens the
        // quantity-and-remark dialog.
        add.findViewById(R.id.button_c).performClick();
        add.findViewById(R.id.button_g).performClick();
        AdapterView<?> dishes = add.findViewById(R.id.childlist);
        assertEquals(1, dishes.getAdapter().getCount());
        dishes.performItemClick(row(add, R.id.childlist, 0), 0, 0);
        ((EditText) dialogView(R.id.beizhu_num)).setText("");
        dialogView(R.id.beizhu_ok).performClick(); // no quantity: the dialog stays
        ((EditText) dialogView(R.id.beizhu_num)).setText(".");
        // A quantity that is only a dot counts as zero, so plus makes it 1.0 and minus leaves 0.
        dialogView(R.id.beizhu_add).performClick();
        assertEquals("1.0", ((TextView) dialogView(R.id.beizhu_num)).getText().toString());
        ((EditText) dialogView(R.id.beizhu_num)).setText(".");
        dialogView(R.id.beizhu_reduce).performClick();
        assertEquals("0", ((TextView) dialogView(R.id.beizhu_num)).getText().toString());
        ((EditText) dialogView(R.id.beizhu_num)).setText("2");
        ((ViewGroup) dialogView(R.id.beizhu_grid)).getChildAt(0).performClick();
        // Quantity 2 with the first remark chip, which the store keeps below as 淡一点 with a
        // trailing comma.
        dialogView(R.id.beizhu_ok).performClick();
        // Two deletes clear the search letters, so b then j can find the second dish, which its
        // plus button adds once.
        add.findViewById(R.id.button_del).performClick();
        add.findViewById(R.id.button_del).performClick();
        add.findViewById(R.id.button_b).performClick();
        add.findViewById(R.id.button_b).performClick();
        add.findViewById(R.id.button_j).performClick();
        row(add, R.id.childlist, 0).findViewById(R.id.add_l).performClick();
        // 98 is two of the first dish and one of the second: 70 for class 4 plus 28 for class 5,
        // matching the discount helper's figures.
        assertEquals("￥98元", ((TextView) add.findViewById(R.id.price_main)).getText().toString());
        add.findViewById(R.id.billing).performClick();
        waitToast("加单成功");

        List<Rec.Line> lines = table("201").lines;
        assertEquals(2, lines.size());
        assertEquals("10011", lines.get(0).menuId);
        assertEquals(2.0, lines.get(0).qty, 0);
        assertEquals("淡一点,", lines.get(0).remark);
        assertEquals("20011", lines.get(1).menuId);
        // Waits for two printed tickets: the first carries the table title and the class 4 dish,
        // the second the class 5 dish.
        List<String> tickets = TestSupport.printed(2);
        assertEquals(2, tickets.size());
        assertTrue(tickets.get(0).contains("点菜单(正餐1)") && tickets.get(0).contains("炒干明太鱼"));
        assertTrue(tickets.get(1).contains("拌板筋"));
    }

    @Test
    public void returnAndGiftButtonsDoWhatTheySayWithinTheOrderedQuantityOnTheLanServer() {
        openWithDishes("201");
        ZhengcanActivity grid = grid(0);
        // In LAN mode (0) the tile's name view opens the return-and-gift screen, whose first row
        // is the fried dish marked (点).
        tile(grid, "201", 2).findViewById(R.id.zhengcan_table_nm).performClick();
        DelConsumActivity del = TestSupport.next(grid);
        TestSupport.waitUntil(() -> ((AdapterView<?>) del.findViewById(R.id.list_order)).getAdapter() != null);
        assertEquals("(点)炒干明太鱼", ((TextView) row(del, R.id.list_order, 0).findViewById(R.id.menu_name)).getText().toString());

        row(del, R.id.list_order, 0).findViewById(R.id.btnTui).performClick();
        assertEquals("订单退货", ((TextView) dialogView(R.id.checkout_tui_title)).getText().toString());
        ((EditText) dialogView(R.id.checkout_tui_num)).setText("3");
        // 3 is more than the 2 ordered and a bare dot is no number; both are refused with the same
        // toast while the dialog stays open.
        dialogView(R.id.beizhu_ok).performClick();
        assertEquals("退货数量有误", TestSupport.toast());
        ((EditText) dialogView(R.id.checkout_tui_num)).setText(".");
        dialogView(R.id.beizhu_ok).performClick();
        assertEquals("退货数量有误", TestSupport.toast());
        ((EditText) dialogView(R.id.checkout_tui_num)).setText("1");
        dialogView(R.id.beizhu_ok).performClick();
        waitToast("订单退货成功");
        // A return of 1 adds a third row, which the store keeps as a line with returned set and
        // multiple -1.
        TestSupport.waitUntil(() -> ((AdapterView<?>) del.findViewById(R.id.list_order)).getAdapter().getCount() == 3);
        AdapterView<?> list = del.findViewById(R.id.list_order);
        View recycled = list.getAdapter().getView(0, row(del, R.id.list_order, 2), (ViewGroup) list); // row 2: (退)
        // Whatever row 2 did to its return button, the view rebound as row 0 must show the button
        // again.
        assertEquals(View.VISIBLE, recycled.findViewById(R.id.btnTui).getVisibility());

        row(del, R.id.list_order, 0).findViewById(R.id.btnZeng).performClick();
        assertEquals("订单赠送", ((TextView) dialogView(R.id.checkout_tui_title)).getText().toString());
        // The gift dialog opens with 1.0 here, after one of the two was returned; a dot is
        // refused, then 1 is accepted.
        assertEquals("1.0", ((TextView) dialogView(R.id.checkout_tui_num)).getText().toString());
        ((EditText) dialogView(R.id.checkout_tui_num)).setText(".");
        dialogView(R.id.beizhu_ok).performClick();
        assertEquals("赠送数量有误", TestSupport.toast());
        ((EditText) dialogView(R.id.checkout_tui_num)).setText("1");
        dialogView(R.id.beizhu_ok).performClick();
        waitToast("订单赠送成功");

        List<Rec.Line> lines = table("201").lines;
        assertEquals(5, lines.size());
        // Five store lines in all, and the gift line carries multiple 0.
        assertTrue(lines.get(2).returned && lines.get(2).multiple == -1);
        assertEquals(0, lines.get(4).multiple);
    }

    @Test
    public void rushNoticePrintsOnTheClassPrinterInCloudModeAndGoesToTheLanServerAsB0003() throws Exception {
        openWithDishes("201");
        ZhengcanActivity grid = grid(1);
        // Only class 4 gets a kitchen printer, so in cloud mode the rush ticket holds 炒干明太鱼 and
        // leaves out the class 5 拌板筋.
        db().execSQL("update TBMenuClass set PrintNM='厨房', PrintAdd='127.0.0.1\ufe4f9100' where ClassID=4");
        tile(grid, "201", 2).findViewById(R.id.zhengcan_table_cc).performClick();
        ChuicaiActivity rush = TestSupport.next(grid);
        TestSupport.waitUntil(() -> ((AdapterView<?>) rush.findViewById(R.id.list_cart)).getAdapter() != null);
        // With rb2 picked, the printed ticket must read 等叫.
        rush.findViewById(R.id.rb2).performClick();
        rush.findViewById(R.id.cuicai_btn_fasong).performClick();
        String ticket = TestSupport.printed(1).get(0);
        assertTrue(ticket.contains("厨房知会单(正餐1)") && ticket.contains("等叫") && ticket.contains("炒干明太鱼"));
        assertTrue(!ticket.contains("拌板筋"));

        MainApplication.getInstance().printCount = 0;
        ChuicaiActivity lan = Robolectric.buildActivity(ChuicaiActivity.class).setup().get();
        TestSupport.waitUntil(() -> ((AdapterView<?>) lan.findViewById(R.id.list_cart)).getAdapter() != null);
        lan.findViewById(R.id.cuicai_btn_fasong).performClick();
        TestSupport.waitUntil(() -> !StandIns.store().journal.isEmpty());
        assertTrue(StandIns.store().journal.get(0).startsWith("B0003正餐1\u2191加快\u219110011=2.0/"));
    }

    @Test
    public void rushScreenTakesTicksAndSendBeforeItsListOrOnAReplyWithoutRowsAndRecycledRowsKeepTheirTicks() {
        openWithDishes("201");
        ZhengcanActivity grid = grid(1);
        db().execSQL("update TBMenuClass set PrintNM='厨房', PrintAdd='127.0.0.1\ufe4f9100' where ClassID=4");
        tile(grid, "201", 2).findViewById(R.id.zhengcan_table_cc).performClick();
        MainApplication.getInstance().domain = "nowhere.invalid"; // the list never comes
        // The screen opens with its list still pending; unticking all and sending must still
        // answer, with the toast that no kitchen printer was found.
        ChuicaiActivity rush = TestSupport.next(grid);
        ((android.widget.CheckBox) rush.findViewById(R.id.all_chk_chuicai)).setChecked(false);
        rush.findViewById(R.id.cuicai_btn_fasong).performClick();
        waitToast("未发现厨房打印机");
        // A reply carrying only 0.0 is handed straight to the handler and must leave an empty list
        // rather than fail.
        rush.resultHandler.handleMessage(android.os.Message.obtain(rush.resultHandler, 1, "0.0"));
        AdapterView<?> list = rush.findViewById(R.id.list_cart);
        assertEquals(0, list.getAdapter().getCount());

        // Then the store's real list for 201 is handed over the same way.
        rush.resultHandler.handleMessage(android.os.Message.obtain(rush.resultHandler, 1, StandIns.store().consumList("201")));
        View first = row(rush, R.id.list_cart, 0);
        ((android.widget.CheckBox) first.findViewById(R.id.item_chk_chuicai)).setChecked(false);
        // Row 0's view, now unticked, is rebound as row 1, and item 0 must stay unticked, so
        // binding row 1 must not write its tick back into row 0's item.
        list.getAdapter().getView(1, first, (ViewGroup) list);
        assertTrue(!((cn.zenvoria.gpsy.model.ChuicaiItem) list.getAdapter().getItem(0)).checked);
    }

    @Test
    public void transferMovesTheOrderToTheChosenFreeTable() {
        openWithDishes("201");
        ZhengcanActivity grid = grid(1);
        tile(grid, "201", 2).findViewById(R.id.zhengcan_table_zt).performClick();
        ZhuantaiActivity move = TestSupport.next(grid);
        AdapterView<?> free = move.findViewById(R.id.zhuantai_list_tables);
        // Three free tables are offered, and the one at position 1 is 203, as the states after the
        // move show.
        assertEquals(3, free.getAdapter().getCount());
        row(move, R.id.zhuantai_list_tables, 1).findViewById(R.id.zhuantai_table).performClick();
        waitToast("转台成功");
        // The move frees 201 and puts 203 in use with both of 201's lines.
        assertEquals(1, table("201").state);
        assertEquals(2, table("203").state);
        assertEquals(2, table("203").lines.size());

        // The reopened grid must show the same two states.
        ZhengcanActivity again = TestSupport.openTab(TestSupport.next(move), R.id.id_tab_diancai);
        tile(again, "203", 2);
        tile(again, "201", 1);
    }

    @Test
    public void clearTileFreesAnInUseFastFoodTable() {
        // In LAN mode, 102 in use with no order gets 清台 on its checkout button, and clicking it
        // frees the table.
        StandIns.store().table("102").state = 2;
        ZhengcanActivity grid = grid(0);
        View tile = tile(grid, "102", 2);
        assertEquals("清台", ((TextView) tile.findViewById(R.id.zhengcan_table_jz)).getText().toString());
        tile.findViewById(R.id.zhengcan_table_jz).performClick();
        waitToast("清台成功");
        assertEquals(1, table("102").state);
        tile(grid, "102", 1);
    }

    @Test
    public void scannedTableCodeOpensThatTable() {
        ZhengcanActivity grid = grid(1);
        tile(grid, "203", 1);
        // The camera permission is granted up front so the scan button starts CaptureActivity at
        // once; the start is recorded on the grid's parent, the activity hosting the tab.
        shadowOf(grid.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        grid.findViewById(R.id.zhengcan_scan).performClick();
        Intent scan = shadowOf(grid.getParent()).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class, scan).setup().get();
        assertEquals("请扫餐台二维码", ((TextView) capture.findViewById(R.id.capture_hint)).getText().toString());
        ((EditText) capture.findViewById(R.id.capture_txt)).setText("203");
        // The code is typed into the capture screen's field and confirmed, and its result intent
        // is passed to the grid with the request code the grid handles.
        capture.findViewById(R.id.capture_btn_ok).performClick();
        grid.onActivityResult(11002, Activity.RESULT_OK, shadowOf(capture).getResultIntent());
        KaitaiActivity kaitai = TestSupport.next(grid);
        assertEquals("正餐3", ((TextView) kaitai.findViewById(R.id.kaitai_txt_tid)).getText().toString());
    }

    static CheckOutActivity checkout(ZhengcanActivity grid, String tableId) {
        // Only an in-use tile (state 2) opens the bill, and the wait ends once the detail title
        // shows that the order has loaded.
        tile(grid, tableId, 2).findViewById(R.id.zhengcan_table_jz).performClick();
        CheckOutActivity bill = TestSupport.next(grid);
        TestSupport.waitUntil(() -> text(bill, R.id.bill_goods_title).startsWith("消费明细("));
        return bill;
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void cashCheckoutFreesTheTableAndPrintsTheReceipt() throws Exception {
        openWithDishes("201");
        ZhengcanActivity grid = grid(1);
        // The receipt printer fields are set on the application so the settlement prints one
        // receipt at the local address.
        MainApplication.getInstance().receiptPrinterName = "前台";
        MainApplication.getInstance().checkoutPrintCount = 1;
        MainApplication.getInstance().receiptPrinterAddress = "127.0.0.1\ufe4f9100";
        CheckOutActivity bill = checkout(grid, "201");
        assertEquals("消费总额:98元", text(bill, R.id.bill_txt_ze));
        assertEquals("98", text(bill, R.id.bill_txt_ss));
        bill.findViewById(R.id.bill_btn_xianjin).performClick();
        waitToast("结账成功");

        // Cash payment frees 201 and records a bill with payType 0, and the receipt names that
        // bill's number and 现金支付.
        assertEquals(1, table("201").state);
        Rec.Bill done = StandIns.store().bills.get(0);
        assertEquals("0", done.payType);
        String receipt = TestSupport.printed(1).get(0);
        assertTrue(receipt.contains("账单号") && receipt.contains(done.no) && receipt.contains("现金支付"));
        ZhengcanActivity again = TestSupport.openTab(TestSupport.next(bill), R.id.id_tab_diancai);
        tile(again, "201", 1);
    }

    /** A discount type for class 4 (炒菜类, 70 元 on the table) or 5 (拌板筋, 28 元). */
    static void discount(int id, int cls, double value, String flag, String days, String from, String to, String isDefault) {
        // Inserts a discount type and its class range with the same value. days holds seven 0/1
        // characters, Sunday first, one per weekday column, and from and to fill the date columns.
        db().execSQL("insert into TBDiscountType (DiscountID,DiscountName,DiscountValue,DiscountFlag,Sunday,Monday,Tuesday,"
                + "Wednesday,Thursday,Friday,Saturday,StrDate,EndDate,OrderID,IsDefault) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
                new Object[]{id, "打折" + id, value, flag, days.substring(0, 1), days.substring(1, 2), days.substring(2, 3),
                        days.substring(3, 4), days.substring(4, 5), days.substring(5, 6), days.substring(6, 7), from, to, id, isDefault});
        db().execSQL("insert into TBDiscountRange (DiscountID,ClassID,DiscountValue) values (?,?,?)", new Object[]{id, cls, value});
    }

    static void chooseDiscount(CheckOutActivity bill, String tag) {
        // The discount dialog tags each choice as dicount plus its id, and dicount0 gives no
        // discount.
        bill.findViewById(R.id.bill_dazhe_con).performClick();
        ((ViewGroup) dialogView(R.id.bill_discount_con)).findViewWithTag(tag).performClick();
    }

    @Test
    public void discountsApplyByDefaultOnTheirWeekdaysAndWithinTheirDates() {
        openWithDishes("201");
        ZhengcanActivity grid = grid(1);
        java.util.Calendar now = java.util.Calendar.getInstance();
        int day = now.get(java.util.Calendar.DAY_OF_WEEK) - 1; // 0 = Sunday, the column order
        String today = new java.text.SimpleDateFormat("MMdd").format(now.getTime());
        // on has a 1 only in today's column. On a Wednesday, day is 3, so on is 0001000 and off,
        // its mirror, is 1110111.
        String on = "0000000".substring(0, day) + "1" + "0000000".substring(day + 1);
        String off = on.replace('0', 'x').replace('1', '0').replace('x', '1');
        // The base discounts are deleted so only the five below can apply.
        db().execSQL("delete from TBDiscountType");
        db().execSQL("delete from TBDiscountRange");
        // 1 is the default, applied at once with no weekdays or dates: 10% off class 4, 70 × 0.1 =
        // 7 off, 98 − 7 = 91 payable. 2 and 3 take half off class 5 on today only or every day but
        // today, so 14 or 0. 4 takes half off class 4 with today as both dates, so 35. 5 has dates
        // 0000, which no day matches, so 0.
        discount(1, 4, 0.9, "0", "0000000", "", "", "1");
        discount(2, 5, 0.5, "1", on, "", "", "0");
        discount(3, 5, 0.5, "1", off, "", "", "0");
        discount(4, 4, 0.5, "2", "0000000", today, today, "0");
        discount(5, 4, 0.5, "2", "0000000", "0000", "0000", "0");
        CheckOutActivity bill = checkout(grid, "201");
        assertEquals("打折1", text(bill, R.id.bill_dazhe_txt));
        assertEquals("优惠:7元", text(bill, R.id.bill_dazhe_price));
        assertEquals("91", text(bill, R.id.bill_txt_ss));
        chooseDiscount(bill, "dicount2");
        assertEquals("优惠:14元", text(bill, R.id.bill_dazhe_price));
        chooseDiscount(bill, "dicount3");
        assertEquals("优惠:0元", text(bill, R.id.bill_dazhe_price));
        chooseDiscount(bill, "dicount4");
        assertEquals("优惠:35元", text(bill, R.id.bill_dazhe_price));
        chooseDiscount(bill, "dicount5");
        assertEquals("优惠:0元", text(bill, R.id.bill_dazhe_price));
        // dicount0 removes the discount and puts the payable back at 98.
        chooseDiscount(bill, "dicount0");
        assertEquals("98", text(bill, R.id.bill_txt_ss));
    }

    @Test
    public void aBillWhoseServersAreDownTakesADiscountAndSaysThePreBillFailed() {
        openWithDishes("201");
        ZhengcanActivity grid = grid(0);
        View tile = tile(grid, "201", 2);
        // The servers go away only after the grid has loaded, so port 1 and an unreachable domain
        // make the bill's order fetch fail.
        MainApplication.getInstance().port = 1;
        MainApplication.getInstance().domain = "down.example";
        tile.findViewById(R.id.zhengcan_table_jz).performClick();
        CheckOutActivity bill = TestSupport.next(grid);
        waitToast("获取订单信息失败");
        // With no order loaded a discount saves 0, and the pre-bill print reports the failed
        // connection.
        chooseDiscount(bill, "dicount10");
        assertEquals("优惠:0元", text(bill, R.id.bill_dazhe_price));
        bill.findViewById(R.id.bill_print).performClick();
        waitToast("服务器连接失败");
    }

    @Test
    public void memberCardIsRefusedInTheFreeEditionAndCashSettlesOnTheLanServer() {
        openWithDishes("201");
        ZhengcanActivity grid = grid(0);
        CheckOutActivity bill = checkout(grid, "201");
        // In LAN mode the member query is refused with the edition message; cash still settles,
        // after which the store's member 8002 must hold 50 in cash.
        bill.findViewById(R.id.bill_mem_con).performClick();
        Dialog card = ShadowDialog.getLatestDialog();
        ((EditText) card.findViewById(R.id.bill_mem_num)).setText("8002");
        card.findViewById(R.id.txt_mem_query).performClick();
        assertEquals("免费版或专业版无法使用此功能", TestSupport.toast());
        card.dismiss();
        bill.findViewById(R.id.bill_btn_xianjin).performClick();
        waitToast("结账成功");
        assertEquals(50.0, StandIns.store().member("8002").cash, 0.001);
        assertEquals(1, table("201").state);
    }

    @Test
    public void memberCardPaymentWithItsAmountClearedAsksForAnAmount() {
        openWithDishes("201");
        CheckOutActivity bill = checkout(grid(1), "201");
        // payMode is set after the bill opens. The card query then shows a balance containing 500,
        // an empty amount is refused, and 30 becomes the card payment.
        MainApplication.getInstance().payMode = 2;
        bill.findViewById(R.id.bill_mem_con).performClick();
        Dialog card = ShadowDialog.getLatestDialog();
        ((EditText) card.findViewById(R.id.bill_mem_num)).setText("8001");
        card.findViewById(R.id.txt_mem_query).performClick();
        TestSupport.waitUntil(() -> ((TextView) card.findViewById(R.id.txt_mem_price)).getText().toString().contains("500"));
        ((EditText) card.findViewById(R.id.bill_mem_price)).setText("");
        card.findViewById(R.id.btn_mem_ok).performClick();
        assertEquals("会员卡支付金额不正确", TestSupport.toast());
        ((EditText) card.findViewById(R.id.bill_mem_price)).setText("30");
        card.findViewById(R.id.btn_mem_ok).performClick();
        assertEquals("支付:30元", text(bill, R.id.bill_mem_price));
    }

    /** Scans a code into the screen as CaptureActivity returns it (the camera is allowed). */
    static void scan(Activity screen, String code) {
        // Takes the CaptureActivity start the screen just made and answers it with a bundle under
        // qr_scan_result; receiveResult delivers it to the screen's onActivityResult with that
        // start's request code.
        Intent started = shadowOf(screen).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), started.getComponent().getClassName());
        Bundle result = new Bundle();
        result.putString("qr_scan_result", code);
        shadowOf(screen).receiveResult(started, Activity.RESULT_OK, new Intent().putExtras(result));
    }

    @Test
    public void scannedCouponAndDepositCountThenPreBillAndWechatShopQrConfirmedByTheCashier() throws Exception {
        openWithDishes("201");
        ZhengcanActivity grid = grid(1);
        MainApplication.getInstance().receiptPrinterName = "前台";
        MainApplication.getInstance().checkoutPrintCount = 1;
        MainApplication.getInstance().receiptPrinterAddress = "127.0.0.1\ufe4f9100";
        CheckOutActivity bill = checkout(grid, "201");
        shadowOf(bill.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        bill.findViewById(R.id.bill_gengduo_con).performClick();
        Dialog coupons = ShadowDialog.getLatestDialog();
        ((ViewGroup) coupons.findViewById(R.id.beizhu_grid)).findViewWithTag("tikect0").performClick();
        // Coupon choice tikect0 is scanned as Q10; the wait ends once the dialog shows the
        // coupon's value, and 10 is then credited.
        coupons.findViewById(R.id.img_scan).performClick();
        scan(bill, "Q10");
        TestSupport.waitUntil(() -> ((TextView) coupons.findViewById(R.id.bill_tikect_price)).getText().length() > 0);
        coupons.findViewById(R.id.beizhu_ok).performClick();
        assertEquals("支付:10元", text(bill, R.id.bill_gengduo_price));

        // A 20 deposit is taken on the bill, giving 98 − 10 − 20 = 68 payable, and the store's
        // table holds the 20.
        bill.findViewById(R.id.bill_yajin_biao).performClick();
        ((EditText) dialogView(R.id.checkout_yajin_price)).setText("20");
        dialogView(R.id.btn_yajin_ok).performClick();
        waitToast("押金成功");
        TestSupport.waitUntil(() -> text(bill, R.id.bill_txt_ss).equals("68"));
        assertEquals(20.0, table("201").deposit, 0);

        // The pre-bill prints the dishes but no bill number, which only the final receipt carries.
        bill.findViewById(R.id.bill_print).performClick();
        String preBill = TestSupport.printed(1).get(0);
        assertTrue(preBill.contains("炒干明太鱼") && !preBill.contains("账单号"));

        // The WeChat button opens a QR dialog, and its confirm button settles the bill. The bill
        // is saved with payType 6, coupon Q10 worth 10 and the 20 deposit, the coupon is marked
        // used, and the second ticket names 微信支付.
        bill.findViewById(R.id.bill_btn_weixin).performClick();
        TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.btn_qrcode_pay) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_qrcode_pay).performClick();
        waitToast("结账成功");
        Rec.Bill done = StandIns.store().bills.get(0);
        assertEquals("6", done.payType);
        assertEquals("Q10", done.couponNo);
        assertEquals(10.0, done.coupon, 0);
        assertEquals(20.0, done.deposit, 0);
        assertTrue(StandIns.store().coupons.get("Q10").used);
        assertTrue(TestSupport.printed(2).get(1).contains("微信支付"));
    }

    @Test
    public void serviceTicketPreBillAndCustomerAlipayCodeTemporarilySettleOnTheLanServer() {
        openWithDishes("201");
        ZhengcanActivity grid = grid(0);
        // The service ring row gives a second coupon choice, tikect1, whose name 代金券 ends up as
        // the bill's couponName; 5 typed for it gives 98 − 5 = 93.
        db().execSQL("insert into TBServiceRing values ('1','代金券')");
        MainApplication.getInstance().flag = 1;
        // 288888 is added to the store's accepted customer pay codes; it is the code scanned
        // below.
        StandIns.store().payCodes.add("288888");
        CheckOutActivity bill = checkout(grid, "201");
        shadowOf(bill.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        bill.findViewById(R.id.bill_gengduo_con).performClick();
        ((ViewGroup) dialogView(R.id.beizhu_grid)).findViewWithTag("tikect1").performClick();
        ((EditText) dialogView(R.id.bill_tikect_price)).setText("5");
        dialogView(R.id.beizhu_ok).performClick();
        assertEquals("93", text(bill, R.id.bill_txt_ss));
        ((android.widget.CheckBox) bill.findViewById(R.id.gengduo_chk_zanjie)).setChecked(true);
        // Temporary settlement is ticked before the pre-bill, and the LAN request reaches the
        // journal with both 98.0 amounts and the 93 payable.
        bill.findViewById(R.id.bill_print).performClick();
        TestSupport.waitUntil(() -> !StandIns.store().journal.isEmpty());
        assertTrue(StandIns.store().journal.get(0).startsWith("F0007201|98.0|98.0|93|"));

        bill.findViewById(R.id.bill_btn_zhifubao).performClick();
        scan(bill, "288888");
        waitToast("结账成功");
        Rec.Bill done = StandIns.store().bills.get(0);
        // Alipay by the customer's code gives payType 7 and a bill marked tempSettle, and it
        // leaves the table at state 5 rather than freed.
        assertEquals("7", done.payType);
        assertEquals("代金券", done.couponName);
        assertTrue(done.tempSettle);
        assertEquals(5, table("201").state);
    }

    @Test
    public void menuByClassHotDishesSetMealSearchViewDishQrGiftAndCartThenOrderFallsBackToHttp() {
        StandIns.store().openTable("201", "2位", "0", "0000", "1");
        ZhengcanActivity grid = grid(0);
        View tile = tile(grid, "201", 2);
        // Dish 40011 becomes a hot dish and a set meal 90001 holding one 10011 is added, so 推荐菜
        // and 套餐 follow 全部菜品 in the class list.
        db().execSQL("update TBMenuList set IsHotMenu=1 where MenuID='40011'");
        db().execSQL("insert into TBMenuList (MenuID,MenuName,QueryID,ClassID,UnitName,SPrice) values ('90001','双人套餐','SRTC',2,'套',88)");
        db().execSQL("insert into TBMenuCompose values ('90001','10011',1)");
        MainApplication.getInstance().keyboardMode = 0;
        MainApplication.getInstance().port = 5199; // no LAN server there: the order goes over HTTP
        tile.findViewById(R.id.zhengcan_table_kt).performClick();
        AddConsumActivity add = TestSupport.next(grid);
        AdapterView<?> classes = add.findViewById(R.id.parentlist);
        AdapterView<?> dishes = add.findViewById(R.id.childlist);
        String[] names = {"全部菜品", "推荐菜", "套餐", "炒菜类", "凉菜类", "主食类", "酒水类"};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], ((cn.zenvoria.gpsy.adapter.Category) classes.getAdapter().getItem(i)).getName());
        }
        // Classes are clicked by position: 1 is 推荐菜, headed by 啤酒, and 2 is 套餐, whose set meal's
        // sub-dish dialog lists 炒干明太鱼 × 1/盘.
        classes.performItemClick(null, 1, 1);
        assertEquals("啤酒", ((cn.zenvoria.gpsy.adapter.CartItem) dishes.getAdapter().getItem(0)).getName().trim());
        classes.performItemClick(null, 2, 2);
        row(add, R.id.childlist, 0).findViewById(R.id.subGoods).performClick();
        TextView content = (TextView) ((ViewGroup) dialogView(R.id.ll_sub_list)).getChildAt(0);
        assertEquals("炒干明太鱼  \u2573 1/盘", content.getText().toString());

        // hscf finds 韩式炒饭, which is then ordered as a gift.
        add.searchView.setQuery("hscf", false);
        assertEquals("韩式炒饭", ((cn.zenvoria.gpsy.adapter.CartItem) dishes.getAdapter().getItem(0)).getName().trim());
        dishes.performItemClick(null, 0, 0);
        ((android.widget.CheckBox) dialogView(R.id.beizhu_zengsong)).setChecked(true);
        dialogView(R.id.beizhu_ok).performClick();

        shadowOf(add.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        shadowOf(add).clickMenuItem(R.id.menu_scan);
        // The scanned code lists two dish ids separated by |, and the dish list then holds two
        // rows.
        scan(add, "10021|20021");
        assertEquals(2, dishes.getAdapter().getCount());
        // Row 1's plus and then the cart's plus add two of one dish, so with the gifted rice the
        // count is 3; the store keeps 20021 at 2.0 and the gift line with multiple 0.
        row(add, R.id.childlist, 1).findViewById(R.id.add_l).performClick();
        add.findViewById(R.id.cart).performClick();
        assertEquals(View.VISIBLE, add.findViewById(R.id.window).getVisibility());
        row(add, R.id.list_cart, 0).findViewById(R.id.add_cart).performClick();
        assertEquals("3", text(add, R.id.tv_count));
        add.findViewById(R.id.billing).performClick();
        waitToast("加单成功");

        List<Rec.Line> lines = table("201").lines;
        assertEquals(2, lines.size());
        assertEquals("20021", lines.get(0).menuId);
        assertEquals(2.0, lines.get(0).qty, 0);
        assertEquals("30021", lines.get(1).menuId);
        assertEquals(0, lines.get(1).multiple);
    }

    @Test
    public void reservedTileOpensWithTheReservationOverTheLanServerAndRepliesZeroAndOneAreShown() {
        // 203 is reserved (state 3), so its open screen shows the reservation row.
        StandIns.store().table("203").state = 3;
        ZhengcanActivity grid = grid(0);
        tile(grid, "203", 3).findViewById(R.id.zhengcan_table).performClick();
        KaitaiActivity kaitai = TestSupport.next(grid);
        assertEquals(View.VISIBLE, kaitai.findViewById(R.id.kaitai_lr_yuyue).getVisibility());
        ((android.widget.CheckBox) kaitai.findViewById(R.id.kaitai_chk_yuyue)).setChecked(true);
        ((EditText) kaitai.findViewById(R.id.kaitai_txt_yajin)).setText("abc");
        // A deposit of abc is refused at once with a toast, and 0 is then accepted.
        kaitai.findViewById(R.id.kaitai_btn_ok).performClick();
        assertEquals("押金只能是数字", TestSupport.toast());
        ((EditText) kaitai.findViewById(R.id.kaitai_txt_yajin)).setText("0");
        kaitai.findViewById(R.id.kaitai_btn_ok).performClick();
        waitToast("开台成功");
        assertEquals(2, table("203").state);
        tile(TestSupport.openTab(TestSupport.next(kaitai), R.id.id_tab_diancai), "203", 2);

        // Pressing OK again with 203 now in use is refused. After staffName changes to 999, the
        // next request is answered with 餐台信息有误.
        kaitai.findViewById(R.id.kaitai_btn_ok).performClick();
        waitToast("只能对待用中的餐台进行开台");
        MainApplication.getInstance().staffName = "999";
        kaitai.findViewById(R.id.kaitai_btn_ok).performClick();
        waitToast("餐台信息有误");
        // Each LAN request's thread ends (and closes its socket) once the reply is read.
        TestSupport.waitUntil(() -> Thread.getAllStackTraces().values().stream().noneMatch(stack ->
                java.util.Arrays.stream(stack).anyMatch(f -> f.getClassName().startsWith(KaitaiActivity.class.getName()))));
    }
}
