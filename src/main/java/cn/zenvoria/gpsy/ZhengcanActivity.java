package cn.zenvoria.gpsy;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.GridView;

import cn.zenvoria.gpsy.adapter.ZhengcanTableAdapter;
import cn.zenvoria.gpsy.google.zxing.activity.CaptureActivity;
import cn.zenvoria.gpsy.util.HttpRequest;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Table grid of the dine-in tab: one tile per TBTableList row, styled and wired by
 * ZhengcanTableAdapter. The table states are fetched again with base-data step B1 on every start.
 */
public class ZhengcanActivity extends AppCompatActivity {
    public static SQLiteDatabase database;
    GridView gridView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zhengcan);
        database = SQLiteDatabase.openOrCreateDatabase(getFilesDir() + "/record.db", null);
        gridView = (GridView) findViewById(R.id.cantai_list_tables);
        findViewById(R.id.zhengcan_scan).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainApplication.getInstance().scanHint = "请扫餐台二维码";
                startCameraScan();
            }
        });
        showTables();
        new Thread(fetchTablesTask).start();
    }

    void showTables() {
        gridView.setAdapter(new ZhengcanTableAdapter(this, loadTables(""), R.layout.item_zhengcan_table,
                new String[]{"TableName"}, new int[]{R.id.zhengcan_table_nm}, database));
    }

    /** TableID and TableName of the TBTableList rows that the condition keeps, in grid order. */
    static List<Map<String, Object>> loadTables(String condition) {
        List<Map<String, Object>> tables = new ArrayList<>();
        Cursor cursor = database.rawQuery("select TableID,TableName from TBTableList " + condition + " order by OrderID,TableID", null);
        while (cursor.moveToNext()) {
            Map<String, Object> map = new HashMap<>();
            map.put("TableID", cursor.getString(0));
            map.put("TableName", cursor.getString(1));
            tables.add(map);
        }
        cursor.close();
        return tables;
    }

    /** Base-data step B1 (GetBaseDataByAPP flg=B1, or B1 to the LAN server), as GengduoActivity downloads it. */
    Runnable fetchTablesTask = new Runnable() {
        @Override
        public void run() {
            if (MainApplication.getInstance().printCount == 0) {
                sendToLan("B1", tableHandler, 1);
                return;
            }
            String text = HttpRequest.requestCloud("/Shops/APP/GetBaseDataByAPP/0?shopID=" + MainApplication.getInstance().shopId + "&flg=B1", "POST");
            if (text != null) {
                tableHandler.sendMessage(Message.obtain(tableHandler, 1, text));
            }
        }
    };

    public Handler tableHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                database.execSQL("delete from TBTableList");
                if (!msg.obj.toString().trim().equals("0")) {
                    for (String row : msg.obj.toString().split("[\u2193]", -1)) {
                        String[] columns = row.split("[\u2191]", -1);
                        if (columns.length == 12) {
                            // numeric columns take the numeric text as numbers (column affinity)
                            database.execSQL("INSERT INTO TBTableList VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", columns);
                        }
                    }
                }
                showTables();
            } else if (msg.what == 2) {
                MainApplication.getInstance().dismissLoading();
                if (msg.obj.toString().equals("OK")) {
                    MainApplication.getInstance().showToast("清台成功");
                    new Thread(fetchTablesTask).start();
                } else {
                    MainApplication.getInstance().showToast("清台失败");
                }
            }
        }
    };

    /** Opens the tapped free (GUBUM "1") or reserved (GUBUM "3") table; the tile has set staffName and tableName. */
    public void startKaitai() {
        String state = "1";
        Cursor cursor = database.rawQuery("select TableState from TBTableList where TableID=?", new String[]{MainApplication.getInstance().staffName});
        if (cursor.moveToFirst() && cursor.getInt(0) == 3) {
            state = "3";
        }
        cursor.close();
        Intent intent = new Intent(this, KaitaiActivity.class);
        Bundle bundle = new Bundle();
        bundle.putSerializable("GUBUM", state);
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /** Frees an in-use fast-food table (KuaicanQingtai, or F0012 to the LAN server with HTTP as fallback). */
    public void startQingtai() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String tableId = MainApplication.getInstance().staffName;
                sendTableCommand("F0012" + tableId, "/Shops/APP/KuaicanQingtai/0?shopID="
                        + MainApplication.getInstance().shopId + "&tbID=" + tableId, tableHandler, 2);
            }
        }).start();
    }

    /**
     * In LAN mode sends the line to the LAN server; in cloud mode, or when the LAN server can't be
     * reached, GETs the path on the cloud server. Each reply goes to the handler as `what` ("" when
     * the request failed).
     */
    static void sendTableCommand(String lanLine, String path, Handler handler, int what) {
        // 局域网连接失败时改用网络接口
        if (MainApplication.getInstance().printCount == 0 && sendToLan(lanLine, handler, what)) {
            return;
        }
        String text = HttpRequest.requestCloud(path, "GET");
        handler.sendMessage(Message.obtain(handler, what, text == null ? "" : text));
    }

    /** Sends one line to the LAN server; each reply line goes to the handler as `what`. False when it can't be reached. */
    static boolean sendToLan(String line, Handler handler, int what) {
        try {
            Socket socket = new Socket();
            socket.connect(new InetSocketAddress(MainApplication.getInstance().orderNo, MainApplication.getInstance().port), 3000);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            OutputStream os = socket.getOutputStream();
            os.write((line + "\r\n").getBytes("utf-8"));
            os.flush();
            String reply;
            while ((reply = in.readLine()) != null) {
                handler.sendMessage(Message.obtain(handler, what, reply));
            }
            socket.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Scans a table's code (its TableID); MainActivity calls this again once the camera is allowed. */
    public void startCameraScan() {
        int permissionState = MainApplication.getInstance().checkPermission(this, Manifest.permission.CAMERA);
        if (permissionState == 2) {
            MainApplication.getInstance().showToast("请至系统权限管理,打开拍照权限");
        } else if (permissionState == 1) {
            ((MainActivity) getParent()).requestPermission(2);
        } else {
            startActivityForResult(new Intent(this, CaptureActivity.class), 11002);
        }
    }

    /** A scanned table code acts as a tap on that table: open a free or reserved table, else add dishes. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != 11002 || resultCode != Activity.RESULT_OK) {
            return;
        }
        String code = data.getExtras().getString("qr_scan_result");
        Cursor cursor = database.rawQuery("select TableID,TableName,TableState,TableType from TBTableList where TableID=?", new String[]{code});
        if (!cursor.moveToFirst() || cursor.getInt(2) == 4) {
            cursor.close();
            MainApplication.getInstance().showToast("未发现餐台信息");
            return;
        }
        MainApplication.getInstance().staffName = cursor.getString(0);
        MainApplication.getInstance().tableName = cursor.getString(1);
        int state = cursor.getInt(2);
        int type = cursor.getInt(3);
        cursor.close();
        if (type != 0) {
            startActivity(new Intent(this, KuaicanActivity.class));
        } else if (state == 1 || state == 3) {
            startKaitai();
        } else {
            startActivity(new Intent(this, AddConsumActivity.class));
        }
    }
}
