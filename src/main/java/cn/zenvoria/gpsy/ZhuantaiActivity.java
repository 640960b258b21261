/*
 * Shows the free dine-in tables in a grid titled with the current table's name.
 * transferTableRunnable reads the source table from MainApplication.staffName and the target from
 * selectedId, then sends the move command. resultHandler turns each reply into a toast and, on
 * "OK", restarts MainActivity in a new task.
 */
package cn.zenvoria.gpsy;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import cn.zenvoria.gpsy.adapter.ZhuantaiAdapter;

/**
 * Moves the order of the table in staffName to a free dine-in table picked from the grid
 * (ZhengcanZhuantai, or F0008 to the LAN server with HTTP as fallback; reply "OK").
 */
public class ZhuantaiActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zhuantai);
        MainApplication.getInstance().dismissLoading();
        ((TextView) findViewById(R.id.zhuantai_title)).setText(MainApplication.getInstance().tableName + " 转台");
        findViewById(R.id.img_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ((GridView) findViewById(R.id.zhuantai_list_tables)).setAdapter(new ZhuantaiAdapter(this,
                ZhengcanActivity.loadTables("where TableState=1 and TableType=0"), R.layout.item_zhuantai_table,
                new String[]{"TableName"}, new int[]{R.id.zhuantai_table_nm}));
    }

    /**
     * sendTableCommand blocks on the network, so this runs on a worker thread. The LAN line joins
     * the two ids with ↑; for example, tables 5 and 8 give "F00085↑8".
     */
    public Runnable transferTableRunnable = new Runnable() {
        @Override
        public void run() {
            String from = MainApplication.getInstance().staffName;
            String to = MainApplication.getInstance().selectedId;
            ZhengcanActivity.sendTableCommand("F0008" + from + "↑" + to, "/Shops/APP/ZhengcanZhuantai/0?shopID="
                    + MainApplication.getInstance().shopId + "&tbID=" + from + "&newID=" + to, resultHandler, 1);
        }
    };

    /** Replies as ZhengcanKaitai1: "OK" moved, "0" bad table, "1" the target is not free. */
    public Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            MainApplication.getInstance().dismissLoading();
            // In LAN mode each reply line arrives as its own message and is checked separately. A
            // failed HTTP request arrives as "" and falls to the generic error toast.
            if (msg.obj.toString().equals("OK")) {
                MainApplication.getInstance().showToast("转台成功");
                Intent intent = new Intent(ZhuantaiActivity.this, MainActivity.class);
                // Clearing the task removes this screen and the table screens under it, leaving a
                // fresh MainActivity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            } else if (msg.obj.toString().equals("0")) {
                MainApplication.getInstance().showToast("餐台信息有误");
            } else if (msg.obj.toString().equals("1")) {
                MainApplication.getInstance().showToast("只能转到空闲的餐台");
            } else {
                MainApplication.getInstance().showToast("转台发生错误");
            }
        }
    };
}
