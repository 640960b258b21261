/*
 * Opens a table for service: the screen collects a deposit and a person count, sends an open-table
 * request on a worker thread and shows the outcome. reserveState starts from the GUBUM extra,
 * decides whether the reservation row is shown, and is sent with the request. submitTask uses
 * HTTPS when printCount is 1. Otherwise it sends a single line over a raw socket to a configured
 * host and port, falling back to HTTPS. Both paths post their replies to resultHandler, which
 * reads them on the main thread; a reply of OK restarts MainActivity in a cleared task.
 */
package cn.zenvoria.gpsy;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.zenvoria.gpsy.util.HttpRequest;
import cn.zenvoria.gpsy.util.NumberUtil;
import cn.zenvoria.gpsy.util.StreamUtil;
import cn.zenvoria.gpsy.util.TextHolder;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.URL;

public class KaitaiActivity extends android.support.v7.app.AppCompatActivity implements View.OnClickListener{
    /**
     * Reservation flag, sent as yuyue or as the last socket field. At confirm, a value of 3
     * becomes 1 when the reservation box is unchecked, and that change persists for later taps.
     */
    String reserveState = "0";

    /**
     * Sets the method, a 5 s connect and 10 s read timeout, and fixed browser-like headers. The
     * optional headers are added only when the request field is not an empty string, and each
     * field must be non-null because equals is called on it.
     */
    private static void applyRequestHeaders(HttpURLConnection connection, String method, HttpRequest request) throws ProtocolException {
        connection.setRequestMethod(method);
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(10000);
        connection.setRequestProperty("Accept", "*/*");
        connection.setRequestProperty("Accept-Language", "zh-cn,zh;q=0.8,en-us;q=0.5,en;q=0.3");
        connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:33.0) Gecko/20100101 Firefox/33.0");
        connection.setRequestProperty("Accept-Encoding", "gzip, deflate");
        if (!request.contentType.equals("")) connection.setRequestProperty("Content-Type", request.contentType);
        if (!request.requestedWith.equals("")) connection.setRequestProperty("X-Requested-With", request.requestedWith);
        if (!request.referer.equals("")) connection.setRequestProperty("Referer", request.referer);
        if (!request.cookie.equals("")) connection.setRequestProperty("Cookie", request.cookie);
    }

    /**
     * Reassigned on each press of the count button, which builds a new dialog every time.
     */
    Dialog personsDialog = null;

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.img_back:
                finish();
                break;
            case R.id.kaitai_btn_renshu:
                // Person-count picker: each button's tag ("4位") is taken below.
                personsDialog = new Dialog(this, R.style.BottomDialog);
                ViewGroup rows = (ViewGroup) getLayoutInflater().inflate(R.layout.dialog_kaitai_renshu, null);
                // The layout is rows of buttons, and every button gets this activity as its
                // listener so a pick comes back to onClick.
                for (int i = 0; i < rows.getChildCount(); i++) {
                    ViewGroup row = (ViewGroup) rows.getChildAt(i);
                    for (int j = 0; j < row.getChildCount(); j++) {
                        row.getChildAt(j).setOnClickListener(this);
                    }
                }
                personsDialog.setContentView(rows);
                personsDialog.show();
                break;
            case R.id.kaitai_btn_ok:
                //开台

                if (MainApplication.getInstance().userId.equals("")){
                    MainApplication.getInstance().showToast("权限不够，无法开台");
                }else {
                    // The deposit must pass NumberUtil.isNumeric before any request is sent; the
                    // person count is not checked here.
                    if (NumberUtil.isNumeric(((EditText) findViewById(R.id.kaitai_txt_yajin)).getText().toString())) {
                        if (reserveState.equals("3")) {
                            if (!((CheckBox) findViewById(R.id.kaitai_chk_yuyue)).isChecked()){
                                reserveState = "1";
                            }
                        }

                        // Network work runs off the UI thread, and the result comes back through
                        // resultHandler.
                        new Thread(submitTask).start();
                    } else {
                        MainApplication.getInstance().showToast("押金只能是数字");
                    }
                }

                break;
        }

        // Runs after the switch for every click, including back and confirm. Only views whose tag
        // contains 位, which are the count buttons, set the count text and hide the dialog.
        if (view.getTag() != null){
            if (view.getTag().toString().indexOf("位") > -1){
                ((TextView) findViewById(R.id.kaitai_txt_renshu)).setText(view.getTag().toString());

                if (personsDialog != null) {
                    personsDialog.hide();
                }
            }
        }

    }

    Runnable submitTask = new Runnable() {
        @Override
        public void run() {
            // A printCount of 1 selects the HTTPS request alone.
            if(MainApplication.getInstance().printCount == 1) {
                HttpRequest request;
                URL url;
                HttpURLConnection connection;

                // The query carries shop, table (staffName), deposit, user, reservation state and
                // person count; these fields are read from the views on this worker thread.
                request = new HttpRequest("https://www." + MainApplication.getInstance().domain + "/Shops/APP/ZhengcanKaitai1/0?shopID=" + MainApplication.getInstance().shopId
                        + "&tbID=" + MainApplication.getInstance().staffName + "&yajin=" + ((EditText) findViewById(R.id.kaitai_txt_yajin)).getText().toString()
                        + "&uid=" + MainApplication.getInstance().userId + "&yuyue=" + reserveState+ "&renshu=" + ((EditText) findViewById(R.id.kaitai_txt_renshu)).getText().toString());
                TextHolder content = new TextHolder();

                try {
                    url = new URL(request.url);
                    connection = (HttpURLConnection) url.openConnection();

                    applyRequestHeaders(connection, "GET", request);

                    connection.connect();

                    // The body is decoded using the Content-Encoding header and the request's
                    // charset, and the whole body becomes one reply for resultHandler.
                    content.text = StreamUtil.readString(connection.getInputStream(), connection.getHeaderField("Content-Encoding"), request.charset);
                    connection.getHeaderField("Set-Cookie");

                    connection.disconnect();

                    Message msg = Message.obtain();
                    msg.what = 1;
                    msg.obj = content.text;
                    resultHandler.sendMessage(msg);
                }catch (Exception ex){
                    Message msg = Message.obtain();
                    msg.what = 101;
                    msg.obj = ex.getMessage();
                    resultHandler.sendMessage(msg);
                }
                return;
            }

            Socket socket = new Socket();

            try{
                // The host comes from orderNo and the port from port. Connecting gives up after
                // 3000 ms, and then the HTTPS fallback below runs.
                socket.connect(new InetSocketAddress(MainApplication.getInstance().orderNo, MainApplication.getInstance().port), 3000);

                final BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                final OutputStream out = socket.getOutputStream();

                // One line: F0002 and the table name, then count, deposit, user id and reservation
                // state separated by ↑, ended by CRLF and sent as UTF-8.
                String command = "F0002" + MainApplication.getInstance().staffName + "↑" + ((EditText) findViewById(R.id.kaitai_txt_renshu)).getText().toString() + "↑" + ((EditText) findViewById(R.id.kaitai_txt_yajin)).getText().toString() + "↑" + MainApplication.getInstance().userId + "↑" + reserveState + "\r\n";
                out.write(command.getBytes("utf-8"));
                out.flush();

                // Gives this worker thread a Looper. Calling quitSafely right before loop() makes
                // loop() return once the queue is empty, so socket.close is reached.
                Looper.prepare();

                String reply = "";

                try {
                    // Every line the server sends until it closes the stream becomes its own
                    // message 1, so each line is shown as a separate result.
                    while ((reply = reader.readLine()) != null) {
                        Message msg = Message.obtain();
                        msg.what = 1;
                        msg.obj = reply;
                        resultHandler.sendMessage(msg);
                    }
                }catch (Exception ex){
                    Message msg = Message.obtain();
                    msg.what = 101;
                    msg.obj = ex.getMessage();
                    resultHandler.sendMessage(msg);
                }

                Looper.myLooper().quitSafely();
                Looper.loop();
                socket.close();
            }catch (Exception ex){
                // Socket failed: fall back to the HTTP request
                HttpRequest request;
                URL url;
                HttpURLConnection connection;

                // Same request as the printCount path. Any exception from the socket block,
                // including ones thrown after the command was written, sends the request again
                // over HTTPS.
                request = new HttpRequest("https://www." + MainApplication.getInstance().domain + "/Shops/APP/ZhengcanKaitai1/0?shopID=" + MainApplication.getInstance().shopId
                    + "&tbID=" + MainApplication.getInstance().staffName + "&yajin=" + ((EditText) findViewById(R.id.kaitai_txt_yajin)).getText().toString()
                    + "&uid=" + MainApplication.getInstance().userId + "&yuyue=" + reserveState + "&renshu=" + ((EditText) findViewById(R.id.kaitai_txt_renshu)).getText().toString());
                TextHolder content = new TextHolder();

                try {
                    url = new URL(request.url);
                    connection = (HttpURLConnection) url.openConnection();

                    applyRequestHeaders(connection, "GET", request);

                    connection.connect();

                    content.text = StreamUtil.readString(connection.getInputStream(), connection.getHeaderField("Content-Encoding"), request.charset);
                    connection.getHeaderField("Set-Cookie");

                    connection.disconnect();

                    Message msg = Message.obtain();
                    msg.what = 1;
                    msg.obj = content.text;
                    resultHandler.sendMessage(msg);
                }catch (Exception e){
                    Message msg = Message.obtain();
                    msg.what = 101;
                    msg.obj = e.getMessage();
                    resultHandler.sendMessage(msg);
                }
            }
        }
    };

    /**
     * Created on the main thread with the no-argument constructor, so it is bound to that thread's
     * Looper and runs UI work there. Every message first dismisses the app's loading indicator.
     */
    public Handler resultHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            MainApplication.getInstance().dismissLoading();

            switch (msg.what){
                case 1:
                    // Reply codes: 0 means the table data is wrong, 1 means the table is not idle,
                    // and OK means success; anything else counts as an error.
                    if (msg.obj.toString().equals("0")){
                        MainApplication.getInstance().showToast("餐台信息有误");
                    }else if (msg.obj.toString().equals("1")){
                        MainApplication.getInstance().showToast("只能对待用中的餐台进行开台");
                    }else if(msg.obj.toString().equals("OK")){
                        MainApplication.getInstance().showToast("开台成功");

                        Intent intent = new Intent(KaitaiActivity.this, MainActivity.class);
                        // NEW_TASK together with CLEAR_TASK empties the task, so this screen and
                        // the ones beneath it are gone when MainActivity starts.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        KaitaiActivity.this.startActivity(intent);
                    }else {
                        MainApplication.getInstance().showToast("开台发生错误");
                    }

                    break;
                case 101:
                    MainApplication.getInstance().showToast("开台发生错误");
                    break;
            }

            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_kaitai);

        ((ImageView) findViewById(R.id.img_back)).setOnClickListener(this);
        ((Button)findViewById(R.id.kaitai_btn_ok)).setOnClickListener(this);
        findViewById(R.id.kaitai_btn_renshu).setOnClickListener(this);
        MainApplication.getInstance().dismissLoading();

        // The GUBUM extra must be present as a String; a value of 1 hides the reservation row, and
        // any other value shows it.
        reserveState = (String)getIntent().getExtras().getSerializable("GUBUM");
        if (reserveState.equals("1")){
            ((RelativeLayout) findViewById(R.id.kaitai_lr_yuyue)).setVisibility(View.GONE);
        }else{
            ((RelativeLayout) findViewById(R.id.kaitai_lr_yuyue)).setVisibility(View.VISIBLE);
        }

        ((TextView)findViewById(R.id.kaitai_txt_tid)).setText(MainApplication.getInstance().tableName);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

}
