/*
 * Shows the current shop's staff list and opens the detail screen to add a user. loadTask fetches
 * the list on a new thread, using the request settings from MainApplication.applyRequestConfig,
 * and posts the body to handler. handler parses ↓-separated rows of ↑-separated cells into
 * UserItems and installs a new UserListAdapter on list_cart. The list loads once in onCreate and
 * again whenever the detail screen returns code 2 with msg 1.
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
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import cn.zenvoria.gpsy.adapter.UserListAdapter;
import cn.zenvoria.gpsy.model.UserItem;
import cn.zenvoria.gpsy.util.HttpRequest;
import cn.zenvoria.gpsy.util.StreamUtil;
import cn.zenvoria.gpsy.util.TextHolder;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;

public class UserActivity extends AppCompatActivity implements View.OnClickListener {

    private List<UserItem> users;
    private BaseAdapter adapter;

    /**
     * Only posts what 1 with the body, or what 101 with the exception message; all view work is
     * left to handler on the main thread.
     */
    Runnable loadTask=new Runnable() {
        @Override
        public void run() {

            HttpRequest request=new HttpRequest("https://www." + MainApplication.getInstance().domain + "/Shops/APP/GetUserList/0?shopID=" + MainApplication.getInstance().shopId);
            TextHolder holder=new TextHolder();
            try
            {
                HttpURLConnection connection = (HttpURLConnection)new URL(request.url).openConnection();
                MainApplication.getInstance().applyRequestConfig(connection, "GET", request);

                connection.connect();

                holder.text = StreamUtil.readString(connection.getInputStream(), connection.getHeaderField("Content-Encoding"), request.charset);
                connection.getHeaderField("Set-Cookie");

                connection.disconnect();

                Message msg = Message.obtain();
                msg.what = 1;
                msg.obj = holder.text;
                handler.sendMessage(msg);

            } catch (Exception ex) {
                Message msg = Message.obtain();
                msg.what = 101;
                msg.obj = ex.getMessage();
                handler.sendMessage(msg);
            }
        }
    };

    public Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            // Every message, failures included, dismisses the app's loading indicator; what 101
            // then does nothing more, so the old list stays.
            MainApplication.getInstance().dismissLoading();

            if (msg.what == 1) {
                users =new LinkedList<>();

                UserItem userItem;

                String reply=msg.obj.toString();
                // A reply of exactly 0 stands for no staff and becomes one placeholder row.
                if(reply.equals("0")){
                    userItem = new UserItem("0","未发现员工信息","","");
                    users.add(userItem);
                }else{
                    String[] rows = reply.split("[↓]");
                    if(rows.length>0){
                        String[] cells;
                        for(int i=0;i<rows.length;i++) {
                            // 保留末尾的空字段
                            cells = rows[i].split("[↑]",-1);
                            // Each row still needs at least three ↑ separators for cells[3] to
                            // exist; e.g. "5↑A↑↑" yields 5, A, "" and "".
                            userItem = new UserItem(cells[0], cells[1], cells[2], cells[3]);
                            users.add(userItem);
                        }
                    }
                }

                // The list and adapter are rebuilt on every successful load instead of being
                // updated in place.
                adapter = new UserListAdapter(UserActivity.this, users);
                ListView listView = (ListView) findViewById(R.id.list_cart);
                listView.setAdapter(adapter);
            }

            super.handleMessage(msg);
        }
    };

    @Override
    protected void onActivityResult(int requestCode,int resultCode,Intent data)
    {
        super.onActivityResult(requestCode,resultCode,data);
        if((resultCode==2)&&(requestCode==1))
        {
            // Only msg 1 from the detail screen triggers a reload.
            if(data.getIntExtra("msg",0)==1)
                new Thread(loadTask).start();
        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.img_back:
                finish();
                break;
            case R.id.img_new_user:
                Intent intent= new Intent(UserActivity.this, MemViewActivity.class);
                Bundle  bundle = new Bundle();
                // Type UserInfo with ID 0 opens the detail screen; its result comes back through
                // onActivityResult under request code 1.
                bundle.putSerializable("GUBUM", "UserInfo");
                bundle.putSerializable("ID", "0");

                intent.putExtras(bundle);
                startActivityForResult(intent, 1);

                break;
        }

    }

    @Override
        protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user);
        ImageView btnBack = (ImageView) findViewById(R.id.img_back);
        btnBack.setOnClickListener(this);

        ImageView btnNewUser = (ImageView) findViewById(R.id.img_new_user);
        btnNewUser.setOnClickListener(this);

        new Thread(loadTask).start();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

}
