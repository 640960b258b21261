package cn.zenvoria.gpsy;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import cn.zenvoria.gpsy.adapter.ZhuantaiAdapter;
import cn.zenvoria.gpsy.util.HttpRequest;
import cn.zenvoria.gpsy.util.StreamUtil;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
        ((TextView) findViewById(R.id.zhuantai_title)).setText(MainApplication.getInstance().mealTime + " 转台");
        findViewById(R.id.img_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        List<Map<String, Object>> tables = new ArrayList<>();
        Cursor cursor = ZhengcanActivity.database.rawQuery("select TableID,TableName from TBTableList where TableState=1 and TableType=0 order by OrderID,TableID", null);
        while (cursor.moveToNext()) {
            Map<String, Object> map = new HashMap<>();
            map.put("TableID", cursor.getString(0));
            map.put("TableName", cursor.getString(1));
            tables.add(map);
        }
        cursor.close();
        ((GridView) findViewById(R.id.zhuantai_list_tables)).setAdapter(new ZhuantaiAdapter(this, tables, R.layout.item_zhuantai_table,
                new String[]{"TableName"}, new int[]{R.id.zhuantai_table_nm}));
    }

    public Runnable transferTableRunnable = new Runnable() {
        @Override
        public void run() {
            String from = MainApplication.getInstance().staffName;
            String to = MainApplication.getInstance().selectedId;
            if (MainApplication.getInstance().printCount == 0) {
                try {
                    Socket socket = new Socket();
                    socket.connect(new InetSocketAddress(MainApplication.getInstance().orderNo, MainApplication.getInstance().port), 3000);
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    OutputStream os = socket.getOutputStream();
                    os.write(("F0008" + from + "↑" + to + "\r\n").getBytes("utf-8"));
                    os.flush();
                    String line;
                    while ((line = in.readLine()) != null) {
                        resultHandler.sendMessage(Message.obtain(resultHandler, 1, line));
                    }
                    socket.close();
                    return;
                } catch (Exception e) {
                    // 局域网连接失败时改用网络接口
                }
            }
            String url = "https://www." + MainApplication.getInstance().domain + "/Shops/APP/ZhengcanZhuantai/0?shopID=" + MainApplication.getInstance().shopId
                    + "&tbID=" + from + "&newID=" + to;
            try {
                HttpRequest httpRequest = new HttpRequest(url);
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                MainApplication.applyRequestConfig(conn, "GET", httpRequest);
                conn.connect();
                String text = StreamUtil.readString(conn.getInputStream(), conn.getHeaderField("Content-Encoding"), httpRequest.charset);
                conn.disconnect();
                resultHandler.sendMessage(Message.obtain(resultHandler, 1, text));
            } catch (Exception e) {
                resultHandler.sendMessage(Message.obtain(resultHandler, 1, ""));
            }
        }
    };

    /** Replies as ZhengcanKaitai1: "OK" moved, "0" bad table, "1" the target is not free. */
    public Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            MainApplication.getInstance().dismissLoading();
            if (msg.obj.toString().equals("OK")) {
                MainApplication.getInstance().showToast("转台成功");
                Intent i = new Intent(ZhuantaiActivity.this, MainActivity.class);
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i);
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
