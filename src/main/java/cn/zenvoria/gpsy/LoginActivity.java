/*
 * Signs a user in from two text fields and, on success, saves the credentials and restarts the
 * background connection service. A button tap validates the fields on the UI thread, then runs
 * loginRunnable on a new thread. That runnable either calls the HTTP LoginCheck endpoint or first
 * tries a raw socket exchange and falls back to HTTP. Every outcome is posted to handler on the
 * main thread: what 1 carries the server reply, what 101 an exception message.
 */
package cn.zenvoria.gpsy;

import android.content.Intent;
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

import cn.zenvoria.gpsy.socket.ConnectService;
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

public class LoginActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Runs on a worker thread started by onClick; it reads the two fields directly and reaches the
     * UI only through handler messages.
     */
    Runnable loginRunnable = new Runnable() {
        public void run() {

            String url = "";
            HttpRequest request = null;
            HttpURLConnection conn = null;
            TextHolder respBodyHolder = new TextHolder();
            try {
                Message msg = null;
                // A printCount of 1 goes straight to HTTP; any other value tries the socket first.
                if (MainApplication.getInstance().printCount == 1) {
                    // URLEncoder turns spaces into '+', so replacing '+' yields %20; for example
                    // "a b" becomes "a+b" and then "a%20b", while a typed '+' was already encoded
                    // as %2B and is unaffected.
                    url = "https://www." + MainApplication.getInstance().domain + "/Shops/APP/LoginCheck/0?shopId=" + MainApplication.getInstance().shopId + "&userId=" + URLEncoder.encode(((EditText) findViewById(R.id.login_txt_id)).getText().toString(), "UTF-8").replace("+", "%20") + "&pw=" + URLEncoder.encode(((EditText) findViewById(R.id.login_txt_pw)).getText().toString(), "UTF-8").replace("+", "%20");
                    request = new HttpRequest(url);
                    URL requestUrl = new URL(url);
                    conn = (HttpURLConnection) requestUrl.openConnection();
                    // 加入其它Http属性
                    MainApplication.getInstance().applyRequestConfig(conn, "GET", request);
                    conn.connect();
                    // The body is decoded using the response's Content-Encoding header and the
                    // charset held by HttpRequest; the whole body becomes the reply passed to
                    // handler.
                    respBodyHolder.text = StreamUtil.readString(conn.getInputStream(), conn.getHeaderField("Content-Encoding"), request.charset);

                    conn.getHeaderField("Set-Cookie");
                    conn.disconnect();
                    msg = Message.obtain();
                    msg.what = 1;
                    msg.obj = respBodyHolder.text;
                    handler.sendMessage(msg);
                } else {
                    Socket socket = new Socket();

                    try {
                        // orderNo serves as the host and the connect times out after 3000 ms; any
                        // failure in this block, including the timeout or the write, drops into
                        // the HTTP fallback below.
                        socket.connect(new InetSocketAddress(MainApplication.getInstance().orderNo, MainApplication.getInstance().port), 3000);
                        BufferedReader br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                        OutputStream os = socket.getOutputStream();

                        // The request line is G0003 followed by the id and password separated by
                        // '|' and ended with CRLF, sent as UTF-8.
                        os.write(("G0003" + ((EditText) findViewById(R.id.login_txt_id)).getText().toString() + "|" + ((EditText) findViewById(R.id.login_txt_pw)).getText().toString() + "\r\n").getBytes("utf-8"));
                        os.flush();
                        Looper.prepare();
                        try {
                            String data;
                            // Each line the server sends is posted as its own what 1 message, so
                            // handler treats every line as a separate reply; the loop ends when
                            // the server closes the stream.
                            while ((data = br.readLine()) != null) {

                                msg = Message.obtain();
                                msg.what = 1;
                                msg.obj = data;
                                handler.sendMessage(msg);

                            }

                        } catch (Exception readError) {
                            // Read errors are only logged, so they neither trigger the HTTP
                            // fallback nor post a failure message.
                            readError.printStackTrace();
                        }

                        // Quit is requested before loop, so loop returns once pending messages are
                        // handled instead of blocking the thread.
                        Looper.myLooper().quitSafely();
                        Looper.loop();
                        socket.close();//关闭scoket
                    } catch (Exception socketError) {
                        // 套接字连接失败时改用Http登录
                        url = "https://www." + MainApplication.getInstance().domain + "/Shops/APP/LoginCheck/0?shopId=" + MainApplication.getInstance().shopId + "&userId=" + URLEncoder.encode(((EditText) findViewById(R.id.login_txt_id)).getText().toString(), "UTF-8").replace("+", "%20") + "&pw=" + URLEncoder.encode(((EditText) findViewById(R.id.login_txt_pw)).getText().toString(), "UTF-8").replace("+", "%20");
                        // The same request as the printCount 1 branch, built again because the
                        // socket attempt failed.
                        request = new HttpRequest(url);
                        URL requestUrl = new URL(url);
                        conn = (HttpURLConnection) requestUrl.openConnection();

                        // 加入其它Http属性
                        MainApplication.getInstance().applyRequestConfig(conn, "GET", request);

                        conn.connect();

                        respBodyHolder.text = StreamUtil.readString(conn.getInputStream(), conn.getHeaderField("Content-Encoding"), request.charset);

                        conn.getHeaderField("Set-Cookie");
                        conn.disconnect();
                        msg = Message.obtain();
                        msg.what = 1;
                        msg.obj = respBodyHolder.text;
                        handler.sendMessage(msg);
                    }
                }

            } catch (Exception e) {
                // Failures in URL building, the direct HTTP request or the fallback end here and
                // are reported as what 101 with the exception message, which may be null.
                Message msg = Message.obtain();
                msg.what = 101;
                msg.obj = e.getMessage();
                handler.sendMessage(msg);
            }
        }
    };

    /**
     * 读取接口回调的数据
     */
    public Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Runs on the main thread, since the handler is created there during activity
            // construction.
            try {
                // The loading indicator is hidden for every message, success or failure.
                MainApplication.getInstance().dismissLoading();

                if (msg.what == 1) {
                    String reply = msg.obj.toString();

                    // Only a reply equal to this literal counts as a rejected login; any other
                    // text, including an empty line, is taken as success and stored as the display
                    // name.
                    if(!reply.equals("　")){
                        MainApplication.getInstance().userId=((EditText) findViewById(R.id.login_txt_id)).getText().toString();
                        MainApplication.getInstance().userPassword=((EditText) findViewById(R.id.login_txt_pw)).getText().toString();
                        MainApplication.getInstance().userDisplayName=msg.obj.toString();
                        // record.db lives in the app's files directory and is created if absent.
                        SQLiteDatabase db = SQLiteDatabase.openDatabase(getFilesDir() + "/record.db",null, SQLiteDatabase.CREATE_IF_NECESSARY  );

                        // With no WHERE clause, every row of TBSystemConfig receives the new
                        // credentials.
                        db.execSQL("update TBSystemConfig set UserID=?,UserPW=?,UserName=?",
                                new Object[]{MainApplication.getInstance().userId,
                                        MainApplication.getInstance().userPassword,
                                        MainApplication.getInstance().userDisplayName});
                        // Stopping a running instance first means startService below begins a
                        // fresh service rather than delivering a start to the existing one.
                        if(MainActivity.isServiceRunning(MainApplication.getInstance().appContext,"ConnectService")) {
                            Intent intent = new Intent(MainApplication.getInstance().appContext, ConnectService.class);
                            stopService(intent);
                        }

                        Intent intent = new Intent(MainApplication.getInstance().appContext, ConnectService.class);
                        startService(intent);

                        MainApplication.getInstance().showToast("系统登录成功");
                        // Closes the login screen once the credentials are saved and the service
                        // is started.
                        finish();
                    }else{
                        MainApplication.getInstance().showToast("系统登录失败");
                    }



                } else if (msg.what == 101) {
                    MainApplication.getInstance().showToast("系统登录失败");
                }


            } catch (Exception ex) {
                // Any exception while handling the reply, such as a failed database update, shows
                // the same failure toast.
                MainApplication.getInstance().showToast("系统登录失败");
            }
            super.handleMessage(msg);
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        ((ImageView) findViewById(R.id.img_back)).setOnClickListener(LoginActivity.this);
        ((Button) findViewById(R.id.login_btn)).setOnClickListener(LoginActivity.this);
        //强制为竖屏
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        //保持屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_back:
                finish();
                break;
            case R.id.login_btn:
                // The check uses trimmed text, so input of only spaces is rejected, but
                // loginRunnable sends the untrimmed text.
                if (((EditText) findViewById(R.id.login_txt_id)).getText().toString().trim().equals("")) {
                    MainApplication.getInstance().showToast("请输入工号");
                    return;
                }
                if (((EditText) findViewById(R.id.login_txt_pw)).getText().toString().trim().equals("")) {
                    MainApplication.getInstance().showToast("请输入密码");
                    return;
                }
                // Each valid tap starts another thread; nothing here blocks a second login while
                // one is still running.
                new Thread(loginRunnable).start();
                break;
        }
    }
}
