/*
 * Lists the shop's queue tables and lets staff add a new one through MemViewActivity. The table
 * list is loaded on a background Runnable and handed to tableHandler. That handler parses the
 * delimited text into PaiduiTableItem rows, or shows a failure toast. The list loads once at
 * creation and again when MemViewActivity reports a successful addition.
 */
package cn.zenvoria.gpsy;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;

import cn.zenvoria.gpsy.adapter.PaiduiTableAdapter;
import cn.zenvoria.gpsy.model.PaiduiTableItem;
import cn.zenvoria.gpsy.util.HttpRequest;
import cn.zenvoria.gpsy.util.StreamUtil;
import cn.zenvoria.gpsy.util.TextHolder;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;

public class PaiduiTableActivity extends AppCompatActivity implements View.OnClickListener{

    /**
     * Back finishes the activity, and Add opens the editor. Exceptions are caught and dropped, so
     * a failed launch does nothing visible.
     */
    public void onClick(View v) {
        try{
            if(v.getId() == R.id.img_back) {
                finish();
            } else if(v.getId() == R.id.paidui_btn_add) {
                Intent intent = new Intent(this, MemViewActivity.class);
                Bundle bundle = new Bundle();
                // The editor receives "PaiduiTableInfo" under GUBUM and "0" under ID, both as
                // serializable strings.
                bundle.putSerializable("GUBUM", "PaiduiTableInfo");
                bundle.putSerializable("ID", "0");
                intent.putExtras(bundle); //传递key,value对
                // Request code 1 has to match the check in onActivityResult, or the reload after
                // an add never happens.
                startActivityForResult(intent, 1);
            }
        } catch (Exception e) {
            String err = e.getMessage();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A reload happens only for request 1 with result code 2 and an int extra "msg" equal to
        // 1. The editor must then return a non-null Intent, because data is read without a null
        // check.
        if (resultCode == 2 && requestCode == 1) {
            int iMsg = data.getIntExtra("msg", 0);
            if(iMsg == 1) {
                ListView listView = (ListView) findViewById(R.id.list_cart);
                // The adapter is cleared before the background reload, so the old rows disappear
                // until the new list arrives.
                listView.setAdapter(null);
                new Thread(loadTablesRunnable).start();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paidui_table);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ((ImageView) findViewById(R.id.img_back)).setOnClickListener(this);
        ((Button) findViewById(R.id.paidui_btn_add)).setOnClickListener(this);
        // The first load happens here. There is no onResume reload, so later refreshes come only
        // from onActivityResult.
        new Thread(loadTablesRunnable).start();
    }

    /**
     * Fetches the table list for shopId. It sends code 1 with the response text, or code 101 with
     * the exception message.
     */
    Runnable loadTablesRunnable = new Runnable() {
        public void run() {
            HttpRequest request = new HttpRequest( "https://www." + MainApplication.getInstance().domain + "/Shops/APP/PaiduiTables/0?shopID=" + MainApplication.getInstance().shopId);
            TextHolder holder = new TextHolder();
            try {
                HttpURLConnection conn = (HttpURLConnection)new URL(request.url).openConnection();
                MainApplication.applyRequestConfig(conn, "GET", request);
                conn.connect();
                holder.text  = StreamUtil.readString(conn.getInputStream(), conn.getHeaderField("Content-Encoding"), request.charset);
                conn.getHeaderField("Set-Cookie");
                conn.disconnect();
                Message msg = Message.obtain();
                msg.what = 1;
                msg.obj = holder.text;
                tableHandler.sendMessage(msg);
            } catch (Exception ex) {
                Message msg = Message.obtain();
                msg.what = 101;
                msg.obj = ex.getMessage();
                tableHandler.sendMessage(msg);
            }
        }
    };

    /**
     * Bound to the main thread because it is created during activity construction. Every message
     * dismisses the loading indicator first.
     */
    public Handler tableHandler = new Handler()	{
        @Override
        public void handleMessage(Message msg) {
            MainApplication.getInstance().dismissLoading();
            switch (msg.what) {
                case 1:
                    List<PaiduiTableItem> paiduiTableItems = new LinkedList<PaiduiTableItem>();
                    // The response "0" means there are no tables, so one placeholder row is added
                    // instead.
                    if(msg.obj.toString().equals("0")) {
                        paiduiTableItems.add(new PaiduiTableItem("0", " 未发现餐位信息", "0"));
                    } else {
                        // Uses the same ↓ record and ↑ field separators as the queue list. For
                        // example, "1↑A↑4↓2↑B↑6" yields the rows (1,A,4) and (2,B,6). Records with
                        // fewer than three fields make the indexing throw.
                        String[] records = msg.obj.toString().split("[\\↓]");
                        if(records.length > 0) {
                            for(int i=0; i< records.length; i++) {
                                String[] fields = records[i].split("[\\↑]");
                                paiduiTableItems.add(new PaiduiTableItem(fields[0], fields[1], fields[2]));
                            }
                        }
                    }
                    PaiduiTableAdapter adapter = new PaiduiTableAdapter(PaiduiTableActivity.this, paiduiTableItems);
                    ListView listView = (ListView)findViewById(R.id.list_cart);
                    listView.setAdapter(adapter);
                    break;
                // Only 101 is sent from this class; 301 shares the same failure toast.
                case 101:
                case 301:
                    MainApplication.getInstance().showToast("获取餐位信息失败");
                    break;
            }

            super.handleMessage(msg);
        }
    };
}
