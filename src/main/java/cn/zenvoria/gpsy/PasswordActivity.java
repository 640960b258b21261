/*
 * Lets the logged-in user change their password. The old one is checked locally and the new one is
 * sent to the server. The request travels over HTTPS when printCount is 1, and otherwise as a line
 * over a raw TCP socket. Replies go to passwordHandler, which treats a trimmed "OK" as success. On
 * success it updates the in-memory password and the UserPW column in the local record.db SQLite
 * database.
 */
package cn.zenvoria.gpsy;

import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.zenvoria.gpsy.util.HttpRequest;
import cn.zenvoria.gpsy.util.StreamUtil;
import cn.zenvoria.gpsy.util.TextHolder;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;

public class PasswordActivity extends AppCompatActivity implements View.OnClickListener{

    /**
     * The checks run in order, and the first one that fails shows its toast and stops.
     */
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.img_back:
                finish();
                break;
            case R.id.password_btn:
                // An empty userId means no user is logged in, so the change is refused before any
                // input is checked.
                if(MainApplication.getInstance().userId.equals("")) {
                    MainApplication.getInstance().showToast("无权限使用此功能");
                    return;
                }
                // Trimming makes a whitespace-only entry count as blank for both password fields.
                if(((EditText)findViewById(R.id.password_txt_pw1)).getText().toString().trim().equals("")) {
                    MainApplication.getInstance().showToast("请输入原密码");
                    return;
                }
                if(((EditText)findViewById(R.id.password_txt_pw2)).getText().toString().trim().equals("")) {
                    MainApplication.getInstance().showToast("请输入新密码");
                    return;
                }
                // The old password is compared after trimming against the stored userPassword. The
                // new password, in contrast, is sent and stored without trimming.
                if(((EditText)findViewById(R.id.password_txt_pw1)).getText().toString().trim().equals(MainApplication.getInstance().userPassword)) {
                    MainApplication.getInstance().showLoading(PasswordActivity.this);
                    new Thread(changePasswordRunnable).start();
                } else {
                    MainApplication.getInstance().showToast("原密码不正确");
                }
                break;
        }
    }

    /**
     * Runs on a worker thread. It reads the new password straight from the EditText and reports
     * each reply as code 1, or code 101 on failure.
     */
    Runnable changePasswordRunnable = new Runnable() {
        public void run() {
            // A printCount of exactly 1 selects the HTTPS endpoint; every other value uses the
            // socket.
            if(MainApplication.getInstance().printCount == 1) {
                try{
                    // The new password is URL-encoded as UTF-8, so characters such as & or spaces
                    // cannot break the query string.
                    String url = "https://www." + MainApplication.getInstance().domain + "/Shops/APP/ChangeUserPassword/0?shopId=" + MainApplication.getInstance().shopId + "&userId=" +
                            MainApplication.getInstance().userId + "&pw=" + URLEncoder.encode(((EditText)findViewById(R.id.password_txt_pw2)).getText().toString(), "utf-8");
                    HttpRequest request = new HttpRequest(url);
                    TextHolder holder = new TextHolder();
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    MainApplication.applyRequestConfig(conn, "GET", request);
                    conn.connect();
                    holder.text = StreamUtil.readString(conn.getInputStream(), conn.getHeaderField("Content-Encoding"), request.charset);
                    conn.getHeaderField("Set-Cookie");
                    conn.disconnect();
                    Message msg = Message.obtain();
                    msg.what = 1;
                    msg.obj = holder.text;
                    passwordHandler.sendMessage(msg);
                } catch (Exception ex) {
                    Message msg = Message.obtain();
                    msg.what = 101;
                    msg.obj = ex.getMessage();
                    passwordHandler.sendMessage(msg);
                }
            } else {
                Socket socket = new Socket();
                try {
                    // The connect times out after 3000 ms, with the host from orderNo and the port
                    // from port. A connection failure is reported as 101.
                    socket.connect(new InetSocketAddress(MainApplication.getInstance().orderNo, MainApplication.getInstance().port), 3000);
                    BufferedReader br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    OutputStream outputStream = socket.getOutputStream();
                    // The line sent is the prefix, then userId and the new password separated by
                    // "|", ended with CRLF.
                    String content = "G0002" + MainApplication.getInstance().userId + "|" +  ((EditText)findViewById(R.id.password_txt_pw2)).getText().toString() + "\r\n";
                    outputStream.write(content.getBytes("utf-8"));
                    outputStream.flush();
                    Looper.prepare();
                    try {
                        // Every line the server sends back becomes a separate code 1 message, so a
                        // multi-line reply is judged line by line. The loop ends when the server
                        // closes the stream.
                        while ((content = br.readLine()) != null) {
                            Message msg = Message.obtain();
                            msg.what = 1;
                            msg.obj = content;
                            passwordHandler.sendMessage(msg);
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    Looper.myLooper().quitSafely();
                    Looper.loop();
                    socket.close();
                } catch (Exception ex) {
                    Message msg = Message.obtain();
                    msg.what = 101;
                    msg.obj = ex.getMessage();
                    passwordHandler.sendMessage(msg);
                }
            }
        }
    };
    /**
     * Created on the main thread, so the UI and database updates below run there.
     */
    public Handler passwordHandler = new Handler()	{
        @Override
        public void handleMessage(Message msg) {
            try {
                MainApplication.getInstance().dismissLoading();
                // Success requires both code 1 and a trimmed body of exactly "OK"; any other reply
                // shows the failure toast. A null obj from an exception without a message throws
                // here and is caught below as a failure.
                if (msg.what == 1 && msg.obj.toString().trim().equals("OK")) {
                    MainApplication.getInstance().userPassword  = ((EditText)findViewById(R.id.password_txt_pw2)).getText().toString();
                    // The UPDATE has no WHERE clause, so it sets UserPW on every row of
                    // TBSystemConfig. This keeps the stored password in line with userPassword.
                    SQLiteDatabase db = SQLiteDatabase.openDatabase(getFilesDir() + "/record.db", null, SQLiteDatabase.CREATE_IF_NECESSARY);
                    db.execSQL("update TBSystemConfig set UserPW=?", new Object[]{MainApplication.getInstance().userPassword});
                    MainApplication.getInstance().showToast("密码修改成功");
                } else {
                    MainApplication.getInstance().showToast("密码修改失败");
                }
            } catch (Exception e) {
                // Any error, including a database failure, is shown the same way as a rejected
                // change.
                MainApplication.getInstance().showToast("密码修改失败");
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_password);
        ((ImageView) findViewById(R.id.img_back)).setOnClickListener(this);
        ((Button) findViewById(R.id.password_btn)).setOnClickListener(this);
        ((TextView)findViewById(R.id.txt_user_id)).setText("当前用户编号：" + MainApplication.getInstance().userId);
        ((TextView)findViewById(R.id.txt_user_nm)).setText("当前用户名称：" + MainApplication.getInstance().userDisplayName);
        // The screen is locked to portrait and kept on while this activity is visible.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
