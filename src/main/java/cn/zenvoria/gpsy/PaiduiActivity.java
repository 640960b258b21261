/*
 * Shows the shop's waiting queue and lets staff open a QR code that customers scan to take a queue
 * number. Each network call runs on a background Runnable and reports back through queueHandler
 * with a numeric code: 1 carries the queue text, 2 means a check-in finished, and 101, 201 and 301
 * mark failures. The handler runs on the main thread, builds the list adapter and triggers
 * reloads. The queue is fetched again every time the activity resumes, and after each check-in.
 */
package cn.zenvoria.gpsy;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.zenvoria.gpsy.adapter.PaiduiAdapter;
import cn.zenvoria.gpsy.model.PaiduiItem;
import cn.zenvoria.gpsy.util.DateUtil;
import cn.zenvoria.gpsy.util.HttpRequest;
import cn.zenvoria.gpsy.util.StreamUtil;
import cn.zenvoria.gpsy.util.TextHolder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;

/**
 * Acts as the click listener for its own two buttons; onCreate registers them.
 */
public class PaiduiActivity extends AppCompatActivity implements View.OnClickListener{
    Dialog qrDialog;

    /**
     * Sends the call-number request for the current staffCode over HTTPS. The response text is
     * stored in holder but not posted, so a success sends no message to queueHandler.
     */
    public Runnable callNumberRunnable = new Runnable() {
        public void run() {
            HttpRequest request = new HttpRequest( "https://www." + MainApplication.getInstance().domain + "/Shops/Haocanyin/Jiaohao/0?tid=" + MainApplication.getInstance().staffCode);
            TextHolder holder = new TextHolder();
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(request.url).openConnection();
                MainApplication.applyRequestConfig(conn, "GET", request);
                conn.connect();
                holder.text = StreamUtil.readString(conn.getInputStream(), conn.getHeaderField("Content-Encoding"), request.charset);
                conn.getHeaderField("Set-Cookie");
                conn.disconnect();

                // Only when printCount is 0 does the call also go out over a raw TCP socket. The
                // host comes from orderNo and the port from port.
                if(MainApplication.getInstance().printCount == 0) {
                    Socket socket = new Socket();
                    // The connect times out after 3000 ms. A timeout or refused connection falls
                    // into the catch below and is reported as 201.
                    socket.connect(new InetSocketAddress(MainApplication.getInstance().orderNo, MainApplication.getInstance().port), 3000);
                    BufferedReader br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    OutputStream outputStream = socket.getOutputStream();
                    // The line is the fixed prefix followed by staffName, ended with CRLF and
                    // written as UTF-8. The socket closes right after the flush, without reading a
                    // reply.
                    String command = "B0004" + MainApplication.getInstance().staffName + "\r\n";
                    outputStream.write(command.getBytes("utf-8"));
                    outputStream.flush();
                    socket.close();
                }
            } catch (Exception ex) {
                // Code 201 makes the handler show the generic failure toast; the exception text in
                // obj is not displayed.
                Message msg = Message.obtain();
                msg.what = 201;
                msg.obj = ex.getMessage();
                queueHandler.sendMessage(msg);
            }
        }
    };

    /**
     * Posts the check-in request for staffCode. On success it sends code 2 with the response text,
     * and the handler answers by clearing the list and reloading the queue.
     */
    public Runnable checkInRunnable = new Runnable() {
        public void run() {
            HttpRequest request = new HttpRequest( "https://www." + MainApplication.getInstance().domain + "/Shops/Haocanyin/Ruzuo/0?tid=" + MainApplication.getInstance().staffCode);
            TextHolder holder = new TextHolder();
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(request.url).openConnection();
                MainApplication.applyRequestConfig(conn, "GET", request);
                conn.connect();
                holder.text = StreamUtil.readString(conn.getInputStream(), conn.getHeaderField("Content-Encoding"), request.charset);
                conn.getHeaderField("Set-Cookie");
                conn.disconnect();
                Message msg = Message.obtain();
                msg.what = 2;
                msg.obj = holder.text;
                queueHandler.sendMessage(msg);
            } catch (Exception ex) {
                Message msg = Message.obtain();
                msg.what = 201;
                msg.obj = ex.getMessage();
                queueHandler.sendMessage(msg);
            }
        }
    };

    /**
     * Handles both buttons. Any exception thrown here, including while building the dialog, is
     * turned into code 301 so the user sees the failure toast instead of a crash.
     */
    public void onClick(View v) {
        try {
            if (v.getId() == R.id.paidui_btn_table) {
                Intent intent = new Intent(this, PaiduiTableActivity.class);
                startActivity(intent);
            } else if(v.getId() == R.id.paidui_btn_paihao) {
                // When compareDates gives a negative result for expireDate against today's date,
                // the QR dialog is refused and only a toast is shown.
                if(DateUtil.compareDates(MainApplication.getInstance().expireDate, DateUtil.currentDate()) < 0) {
                    MainApplication.getInstance().showToast("网络认证失效，无法使用此功能");
                } else {
                    // The loading indicator is dismissed as soon as the dialog is shown, further
                    // down. It does not wait for the QR image, which arrives later from the thread
                    // below.
                    MainApplication.getInstance().showLoading(PaiduiActivity.this);
                    qrDialog = new Dialog(PaiduiActivity.this, R.style.BottomDialog);
                    View contentView = LayoutInflater.from(PaiduiActivity.this).inflate(R.layout.dialog_bill_qrcode, null);
                    final ImageView imgQRCode = (ImageView)contentView.findViewById(R.id.img_qrcode);
                    Button btnPay = (Button) contentView.findViewById(R.id.btn_qrcode_pay);
                    // The QR dialog layout also has a pay button; it is hidden here because this
                    // dialog is only for taking a number.
                    btnPay.setVisibility(View.GONE);
                    TextView title = (TextView)contentView.findViewById(R.id.bill_title);
                    title.setText("微信扫码取号");
                    // Downloads the QR image off the main thread so the dialog can open right away
                    // with an empty image view.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                URL url = new URL("https://www." + MainApplication.getInstance().domain + "/Shops/Haocanyin/GetPaiduiQRCode/0?shopID=" + MainApplication.getInstance().shopId);
                                HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                                // The connect timeout is 5 seconds. A non-200 response leaves the
                                // image empty without any message, and an IOException is only
                                // printed.
                                conn.setConnectTimeout(5 * 1000);
                                conn.setRequestMethod("GET");
                                int responseCode = conn.getResponseCode();
                                if (responseCode == HttpURLConnection.HTTP_OK) {
                                    final Bitmap bitmap = BitmapFactory.decodeStream(conn.getInputStream());
                                    // ImageView.post runs the bitmap update on the UI thread,
                                    // because views cannot be touched from this worker thread. If
                                    // decodeStream could not decode the data, the bitmap is null
                                    // and the image stays blank.
                                    imgQRCode.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            imgQRCode.setImageBitmap(bitmap);
                                        }
                                    });
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();

                    qrDialog.setContentView(contentView);
                    // This must come after setContentView. A view inflated with a null parent has
                    // no layout params until the dialog attaches it, so reading them earlier would
                    // give null.
                    ViewGroup.LayoutParams layoutParams = contentView.getLayoutParams();
                    layoutParams.width = getResources().getDisplayMetrics().widthPixels;
                    contentView.setLayoutParams(layoutParams);
                    // Anchors the dialog to the bottom of the screen at full screen width, with
                    // the bottom-sheet animation style.
                    qrDialog.getWindow().setGravity(Gravity.BOTTOM);
                    qrDialog.getWindow().setWindowAnimations(R.style.BottomDialog_Animation);
                    qrDialog.show();
                    MainApplication.getInstance().dismissLoading();
                }
            }
        } catch (Exception e) {
            // Reported as 301, which queueHandler handles the same way as the network failures.
            String err = e.getMessage();
            Message msg = Message.obtain();
            msg.what = 301;
            msg.obj = err;
            queueHandler.sendMessage(msg);
        }
    }

    /**
     * Created on the main thread during construction, so handleMessage always runs on the UI
     * thread, even for messages sent from worker threads.
     */
    public Handler queueHandler = new Handler()	{
        @Override
        public void handleMessage(Message msg) {
            // Every message clears the loading indicator first, whether it reports success or
            // failure.
            MainApplication.getInstance().dismissLoading();
            switch (msg.what) {
                case 1:
                    List<PaiduiItem> paiduiItems = new LinkedList<PaiduiItem>();
                    // A body of exactly "0" means there is no queue. A single placeholder row with
                    // position 0 is shown so the list is never empty.
                    if(msg.obj.toString().equals("0")) {
                        paiduiItems.add(new PaiduiItem("0", "未发现排队信息", "0", 0));
                    } else {
                        // Records are separated by ↓ and fields by ↑. For example, "a↑b↑c↓d↑e↑f"
                        // gives two items, (a,b,c) at position 1 and (d,e,f) at position 2. Each
                        // record must have at least three fields, or the indexing below throws.
                        String[] records = msg.obj.toString().split("[\\↓]");
                        if(records.length > 0) {
                            for(int i=0; i< records.length; i++) {
                                String[] fields = records[i].split("[\\↑]");
                                // The position passed to each item is the record's index plus one,
                                // so the first queued record is numbered 1.
                                paiduiItems.add(new PaiduiItem(fields[0], fields[1], fields[2], i+1));
                            }
                        }
                    }
                    PaiduiAdapter adapter = new PaiduiAdapter(PaiduiActivity.this, paiduiItems);
                    ListView listView = (ListView)findViewById(R.id.list_cart);
                    listView.setAdapter(adapter);
                    break;
                case 2:
                    // Clears the current adapter before the reload, so rows that may be stale are
                    // not shown while the request is pending.
                    ListView queueList = (ListView)findViewById(R.id.list_cart);
                    queueList.setAdapter(null);
                    new Thread(loadQueueRunnable).start();
                    break;
                // Covers the failures of the queue load (101), the call-number and check-in
                // requests (201) and the click handling (301). All three share one toast.
                case 101:
                case 201:
                case 301:
                    MainApplication.getInstance().showToast("获取排队信息失败");
                    break;
            }

            super.handleMessage(msg);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paidui);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ((Button) findViewById(R.id.paidui_btn_table)).setOnClickListener(this);
        ((Button) findViewById(R.id.paidui_btn_paihao)).setOnClickListener(this);
    }

    /**
     * Fetches the whole queue for shopId as delimited text and sends it as code 1, or code 101 on
     * failure.
     */
    Runnable loadQueueRunnable = new Runnable() {
        public void run() {
            HttpRequest request = new HttpRequest( "https://www." + MainApplication.getInstance().domain + "/Shops/APP/GetPaiduiList/0?shopID=" + MainApplication.getInstance().shopId);
            TextHolder holder = new TextHolder();
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(request.url).openConnection();
                MainApplication.applyRequestConfig(conn, "GET", request);
                conn.connect();
                holder.text = StreamUtil.readString(conn.getInputStream(), conn.getHeaderField("Content-Encoding"), request.charset);
                conn.getHeaderField("Set-Cookie");
                conn.disconnect();
                Message msg = Message.obtain();
                msg.what = 1;
                msg.obj = holder.text;
                queueHandler.sendMessage(msg);
            } catch (Exception ex) {
                Message msg = Message.obtain();
                msg.what = 101;
                msg.obj = ex.getMessage();
                queueHandler.sendMessage(msg);
            }
        }
    };

    @Override
    protected void onPause() {
        System.out.println("======onPauseonPauseonPauseonPause==============================");
        super.onPause();
    }

    @Override
    protected void onRestart() {
        System.out.println("======onRestartonRestartonRestart==============================");
        super.onRestart();
    }

    @Override
    protected void onResume() {
        System.out.println("======onResumeonResumeonResumeonResumeonResume==============================");
        super.onResume();
        // Reloads on every resume, including the first start and returns from PaiduiTableActivity,
        // so the list reflects any changes made elsewhere.
        new Thread(loadQueueRunnable).start();
    }

}
