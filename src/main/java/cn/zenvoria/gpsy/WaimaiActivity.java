/*
 * Lists takeaway and scan orders for one state and sends state changes for them. The selected tab
 * writes the state code (1, 4 or 6) into the shared MainApplication.staffName field, and
 * fetchListTask reads it to build the list request. Each task runs on a worker thread and calls
 * send, which posts the reply, or a failure code, to handler. handler either parses the list into
 * WaimaiRecord rows for the adapter or, after a successful update, fetches the list again. The
 * update and scan tasks take their order data from other MainApplication fields, which must be set
 * before the task starts.
 */
package cn.zenvoria.gpsy;

import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AppCompatActivity;
import android.widget.ListView;

import cn.zenvoria.gpsy.adapter.WaimaiListAdapter;
import cn.zenvoria.gpsy.model.WaimaiRecord;
import cn.zenvoria.gpsy.util.HttpRequest;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * 外卖: takeaway and scan orders of one state (MainApplication.staffName: 1 new, 4 confirmed,
 * 6 in delivery). Records come ↓-separated, fields ≌-separated in WaimaiListAdapter's takeawayOrderData
 * order with cardInfo last.
 */
public class WaimaiActivity extends AppCompatActivity implements TabLayout.OnTabSelectedListener {
    /**
     * Local record.db, opened in onCreate and passed to every list adapter that handler builds.
     */
    SQLiteDatabase database;

    /**
     * send waits for requestCloud's reply, so this task runs on a new thread, as in onCreate and
     * onTabSelected.
     */
    Runnable fetchListTask = new Runnable() {
        @Override
        public void run() {
            send(1, "/Shops/APP/GetWaimaiList/0?shopID=" + MainApplication.getInstance().shopId
                    + "&tp=" + MainApplication.getInstance().staffName);
        }
    };

    // 确认订单 → 开始配送 → 完成配送
    public Runnable updateOrderStatusTask = new Runnable() {
        @Override
        public void run() {
            send(2, "/Shops/APP/SetWaimaiState/0?shopID=" + MainApplication.getInstance().shopId
                    + "&yid=" + MainApplication.getInstance().staffCode
                    + "&tp=" + MainApplication.getInstance().staffName
                    + "&data=" + URLEncoder.encode(MainApplication.getInstance().takeawayOrderData));
        }
    };

    // 扫码点餐结帐
    public Runnable scanOrderTask = new Runnable() {
        @Override
        public void run() {
            send(2, "/Shops/APP/SaomaJiezhang/0?shopID=" + MainApplication.getInstance().shopId
                    + "&userID=" + MainApplication.getInstance().userId
                    + "&data=" + URLEncoder.encode(MainApplication.getInstance().staffCode));
        }
    };

    /**
     * A null reply becomes what*100+1, so 1 turns into 101 and 2 into 201, the failure codes
     * handled below. A non-null reply keeps what, with the text as obj.
     */
    void send(int what, String path) {
        String text = HttpRequest.requestCloud(path, "GET");
        handler.sendMessage(Message.obtain(handler, text == null ? what * 100 + 1 : what, text));
    }

    /**
     * Built while the activity is constructed on the main thread, so handleMessage can touch
     * views. The loading dialog is dismissed for every message.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            MainApplication.getInstance().dismissLoading();
            if (msg.what == 1) {
                List<WaimaiRecord> items = new ArrayList<>();
                // A reply of "0" means there are no orders. A single placeholder record is shown
                // instead, with the notice in its date field.
                if (msg.obj.toString().trim().equals("0")) {
                    WaimaiRecord record = new WaimaiRecord();
                    record.date = "未发现外卖信息";
                    items.add(record);
                } else {
                    for (String row : msg.obj.toString().split("[\u2193]")) {
                        // The -1 limit keeps trailing empty fields, so a row whose last values are
                        // empty still counts 19 fields. Rows with fewer than 19 fields are skipped
                        // without notice.
                        String[] fields = row.split("[\u224C]", -1);
                        if (fields.length < 19) {
                            continue;
                        }
                        WaimaiRecord record = new WaimaiRecord();
                        record.orderType = fields[0];
                        record.date = fields[1];
                        record.payStatus = fields[2];
                        record.customerName = fields[3];
                        record.customerTel = fields[4];
                        record.address = fields[5];
                        record.recordId = fields[6];
                        record.totalPrice = fields[7];
                        record.deliveryFee = fields[8];
                        record.settleInfo = fields[9];
                        record.orderExtra = fields[10];
                        record.menuList = fields[11];
                        record.sequenceNo = fields[12];
                        record.boxFee = fields[13];
                        record.discount = fields[14];
                        record.paidPrice = fields[15];
                        record.tableNo = fields[16];
                        record.deliveryTime = fields[17];
                        record.cardInfo = fields[18];
                        items.add(record);
                    }
                }
                ((ListView) findViewById(R.id.list_cart)).setAdapter(new WaimaiListAdapter(WaimaiActivity.this, items, database));
            } else if (msg.what == 2) {
                if (msg.obj.toString().trim().equals("OK")) {
                    MainApplication.getInstance().showToast("订单处理成功");
                    // After a successful update the list is fetched again for the state still held
                    // in staffName, which is the current tab.
                    new Thread(fetchListTask).start();
                } else {
                    MainApplication.getInstance().showToast("订单处理失败," + msg.obj);
                }
            } else if (msg.what == 101) {
                MainApplication.getInstance().showToast("获取外卖信息失败");
            } else if (msg.what == 201) {
                MainApplication.getInstance().showToast("订单处理失败");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_waimai);
        database = SQLiteDatabase.openDatabase(getFilesDir() + "/record.db", null, SQLiteDatabase.CREATE_IF_NECESSARY);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_title);
        String[] titles = {"新订单", "待配送", "配送中"};
        for (String title : titles) {
            tabLayout.addTab(tabLayout.newTab().setText(title));
        }
        tabLayout.addOnTabSelectedListener(this);
        // Starts on the first tab, whose state is 1, before the first fetch reads it.
        MainApplication.getInstance().staffName = "1";
        new Thread(fetchListTask).start();
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        String[] states = {"1", "4", "6"};
        // Tab positions 0, 1 and 2 map to states 1, 4 and 6, in the same order as the titles added
        // in onCreate.
        MainApplication.getInstance().staffName = states[tab.getPosition()];
        new Thread(fetchListTask).start();
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }
}
