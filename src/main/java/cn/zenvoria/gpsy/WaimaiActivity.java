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
    SQLiteDatabase database;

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

    void send(int what, String path) {
        String text = HttpRequest.requestCloud(path, "GET");
        handler.sendMessage(Message.obtain(handler, text == null ? what * 100 + 1 : what, text));
    }

    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            MainApplication.getInstance().dismissLoading();
            if (msg.what == 1) {
                List<WaimaiRecord> items = new ArrayList<>();
                if (msg.obj.toString().trim().equals("0")) {
                    WaimaiRecord wm = new WaimaiRecord();
                    wm.date = "未发现外卖信息";
                    items.add(wm);
                } else {
                    for (String row : msg.obj.toString().split("[\u2193]")) {
                        String[] f = row.split("[\u224C]", -1);
                        if (f.length < 19) {
                            continue;
                        }
                        WaimaiRecord wm = new WaimaiRecord();
                        wm.orderType = f[0];
                        wm.date = f[1];
                        wm.payStatus = f[2];
                        wm.customerName = f[3];
                        wm.customerTel = f[4];
                        wm.address = f[5];
                        wm.recordId = f[6];
                        wm.totalPrice = f[7];
                        wm.deliveryFee = f[8];
                        wm.settleInfo = f[9];
                        wm.orderExtra = f[10];
                        wm.menuList = f[11];
                        wm.sequenceNo = f[12];
                        wm.boxFee = f[13];
                        wm.discount = f[14];
                        wm.paidPrice = f[15];
                        wm.tableNo = f[16];
                        wm.deliveryTime = f[17];
                        wm.cardInfo = f[18];
                        items.add(wm);
                    }
                }
                ((ListView) findViewById(R.id.list_cart)).setAdapter(new WaimaiListAdapter(WaimaiActivity.this, items, database));
            } else if (msg.what == 2) {
                if (msg.obj.toString().trim().equals("OK")) {
                    MainApplication.getInstance().showToast("订单处理成功");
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
        MainApplication.getInstance().staffName = "1";
        new Thread(fetchListTask).start();
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        String[] states = {"1", "4", "6"};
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
