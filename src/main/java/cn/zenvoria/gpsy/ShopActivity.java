/*
 * Screen for managing a shop's activation: it shows the current shop number and name, fetches and
 * displays a payment QR code, takes agent applications with SMS confirmation, binds a different
 * shop through a bottom dialog, and shares to WeChat Moments. Every network call runs on a
 * background thread and posts its result to `handler` as a Message whose `what` code selects the
 * UI update; failures post codes 201, 601 or 701. The fields `smsCode`, `payAmount`, `shareType`,
 * `dialog` and `dialogView` carry state between clicks, radio choices, tasks and the handler. The
 * bind dialog must be opened before its bind button or `bindShopTask` can read `dialogView`.
 */
package cn.zenvoria.gpsy;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.zenvoria.gpsy.util.BitmapUtil;
import cn.zenvoria.gpsy.util.HttpRequest;
import cn.zenvoria.gpsy.util.StreamUtil;
import cn.zenvoria.gpsy.util.TextHolder;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * One `onClick` serves the back image, the SMS button, the dialog-open button, the bind button
 * inside the dialog and the dual-purpose `shop_btn_daili`, and the switch tells them apart by view
 * id.
 */
public class ShopActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Inflated only when `shop_btn_bd` is clicked, so it is null until then; the bind click,
     * `bindShopTask` and handler case 8 all read its two EditTexts.
     */
    View dialogView;
    /**
     * A new dialog is built on each `shop_btn_bd` click, and handler cases 7 and 8 hide it on
     * success.
     */
    Dialog dialog;
    /**
     * Handle to `record.db`, opened in `onCreate` and written only by handler case 8.
     */
    SQLiteDatabase database;

    private IWXAPI wxApi;

    /**
     * The text the server returned from the SMS request (handler case 2); empty means no code has
     * been fetched. Choosing radio_3 clears it, and it must match the typed code before
     * `agentPayTask` runs.
     */
    String smsCode="";
    /**
     * Sent unchanged as the last `var_data` field by `payQrTask`; radio choices set it to "18800",
     * "38800" or "3", and the agent apply click sets "89900".
     */
    String payAmount="18800";
    /**
     * Within this class it is never reassigned, so the share branch of `onClick` always picks
     * `shareImageToWx`.
     */
    String shareType="1";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be set before any `findViewById` call below, or those calls return
        // null.
        setContentView(R.layout.activity_shop);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ((ImageView) findViewById(R.id.img_back)).setOnClickListener(this);
        ((Button) findViewById(R.id.shop_zhuce_yzm)).setOnClickListener(this);
        ((Button) findViewById(R.id.shop_btn_bd)).setOnClickListener(this);
        ((RadioGroup)findViewById(R.id.radioGroup_id)).setOnCheckedChangeListener(radioListener);
        // Opens the database file under the app's private files directory, creating it if absent.
        database = SQLiteDatabase.openDatabase(this.getFilesDir()+"/record.db",null,SQLiteDatabase.CREATE_IF_NECESSARY);
        // The loading indicator shown here stays up until `payQrTask` reports through handler case
        // 6 or 601.
        MainApplication.getInstance().showLoading(this);
        ((TextView) findViewById(R.id.txt_shop_id)).setText("当前店铺编号："+MainApplication.getInstance().shopId);
        ((TextView) findViewById(R.id.txt_shop_nm)).setText("当前店铺名称："+MainApplication.getInstance().shopName);

        // The API is created with signature checking on and then registered under the same app id.
        wxApi = WXAPIFactory.createWXAPI(this, MainApplication.getInstance().wechatAppId, true);
        wxApi.registerApp(MainApplication.getInstance().wechatAppId);

        // Re-registers the app whenever WeChat broadcasts its refresh action, so that sharing
        // keeps working after WeChat restarts or updates.
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // 将该app注册到微信
                wxApi.registerApp(MainApplication.getInstance().wechatAppId);
            }
        }, new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));

        // The first QR fetch uses the default `payAmount` of "18800".
        new Thread(payQrTask).start();
    }

    /**
     * Appends the current time in milliseconds to the tag, e.g. "img" at 12345 ms gives
     * "img12345"; a null tag yields only the digits. Used as the WeChat transaction id so each
     * request is distinct.
     */
    private String makeUniqueTag(String tag) {
        return (tag == null) ? String.valueOf(System.currentTimeMillis()) : tag + System.currentTimeMillis();
    }

    /**
     * Downloads the share QR image and posts it to WeChat Moments as an image message. The
     * download runs on a new thread because Android forbids network access on the main thread.
     */
    public void shareImageToWx() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String url = "https://www." + MainApplication.getInstance().domain + "/Shops/APP/GetFenxiangQRImage/0";
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    conn.setRequestMethod("GET");
                    // Only the connect timeout is set, so the read uses the default timeout; a
                    // non-200 status skips sharing without any message to the user.
                    conn.setConnectTimeout(5 * 1000); //超时时间
                    //请求成功的话
                    if (conn.getResponseCode() == 200) {
                        Bitmap bmp =  BitmapFactory.decodeStream(conn.getInputStream());

                        // The full-size bitmap becomes the image payload, and a scaled copy below
                        // becomes the thumbnail.
                        WXImageObject imageObj = new WXImageObject(bmp);
                        WXMediaMessage msg = new WXMediaMessage();
                        msg.mediaObject = imageObj;

                        // The 150x150 copy is taken before `bmp.recycle()`, because scaling needs
                        // the source pixels and a recycled bitmap cannot be read.
                        Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 150, 150, true);
                        bmp.recycle();
                        msg.thumbData = BitmapUtil.toPngBytes(thumbBmp,true);

                        SendMessageToWX.Req req = new SendMessageToWX.Req();
                        req.transaction = makeUniqueTag("img");
                        req.message = msg;
                        // Timeline sends the message to WeChat Moments rather than to a chat.
                        req.scene = SendMessageToWX.Req.WXSceneTimeline;

                        // Set on the shared application object just before the request is sent.
                        MainApplication.getInstance().staffName="1";

                        wxApi.sendReq(req);
                    }
                } catch (MalformedURLException e) {
                    // Errors are only printed; the user gets no toast from this path.
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Shares a link card to the join page with fixed title and description; it does no network
     * I/O, so it runs on the calling thread.
     */
    public void shareWebpageToWx() {
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = "https://m."+ MainApplication.getInstance().domain+"/Android/ShopJoin";
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title = "终身免费的收银系统，饭店、超市老板的第一选";
        msg.description = "云帆收银系统终身免费使用，终身免费升级，支持电脑版和手机版，功能强大！使用方便。";
        // The bundled logo is scaled to a 150x150 thumbnail and then recycled, the same way as in
        // `shareImageToWx`.
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.logo200);
        // 转换后的图片
        Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 150, 150, true);
        bmp.recycle();
        msg.thumbData = BitmapUtil.toPngBytes(thumbBmp,true);


        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = makeUniqueTag("webpage");
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneTimeline;

        MainApplication.getInstance().staffName="1";

        wxApi.sendReq(req);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_back:
                finish();
                break;
            // The bind button sits inside the dialog, so `dialogView` is already set here. Both
            // fields must be non-empty before the request starts; the result comes back as code 8,
            // or 701 on failure.
            case R.id.btn_shop_bangding:
                if(((EditText)dialogView.findViewById(R.id.shop_shop_id)).getText().toString().equals("")){
                    MainApplication.getInstance().showToast("请输入店铺编号");
                    return;
                }
                if(((EditText)dialogView.findViewById(R.id.shop_shop_pw)).getText().toString().equals("")){
                    MainApplication.getInstance().showToast("请输入店铺密码");
                    return;
                }
                MainApplication.getInstance().showLoading(ShopActivity.this);
                new Thread(bindShopTask).start();
                break;
            case R.id.shop_btn_bd:
                // Each open creates a fresh dialog and view, replacing the previous ones, so later
                // reads see only the newest dialog's fields.
                dialog = new Dialog(this,R.style.BottomDialog);
                dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_bangding,null);
                ((Button) dialogView.findViewById(R.id.btn_shop_bangding)).setOnClickListener(this);
                dialog.setContentView(dialogView);
                // The layout params exist only after `setContentView` has attached the view;
                // widening them to the screen width makes the bottom sheet span the full display.
                ViewGroup.LayoutParams params = dialogView.getLayoutParams();
                params.width = getResources().getDisplayMetrics().widthPixels;
                dialogView.setLayoutParams(params);
                dialog.getWindow().setGravity(Gravity.BOTTOM);
                dialog.getWindow().setWindowAnimations(R.style.BottomDialog_Animation);
                dialog.show();
                break;
            // The same button serves two roles, chosen by its label: radio_3 sets it to "确认申请"
            // (apply as agent), and handler case 3 relabels it for sharing.
            case R.id.shop_btn_daili:
                if(((Button) findViewById(R.id.shop_btn_daili)).getText().equals("确认申请")) {
                    if(((EditText) findViewById(R.id.shop_daili_tel)).getText().toString().equals("")){
                        MainApplication.getInstance().showToast("请输入代理商编号");
                        return;
                    }
                    if(((EditText)findViewById(R.id.shop_txt_yzm)).getText().toString().equals("")) {
                        MainApplication.getInstance().showToast("请输入短信验证码");
                        return;
                    }
                    // The checks run in a fixed order: agent number and typed code first, then
                    // whether a code was ever fetched, then whether the two codes match. Each
                    // failure shows a toast and stops.
                    if (smsCode.equals("")) {
                        MainApplication.getInstance().showToast("请获取短信验证码");
                        return;
                    }
                    if (!smsCode.equals(((EditText) findViewById(R.id.shop_txt_yzm)).getText().toString())) {
                        MainApplication.getInstance().showToast("验证码不正确");
                        return;
                    }
                    MainApplication.getInstance().showLoading(ShopActivity.this);
                    // Stored for later `payQrTask` runs; the agent request itself sends only
                    // `shopId` and `agentId`.
                    payAmount = "89900";
                    new Thread(agentPayTask).start();
                }else{
                    // Types 1, 3 and 5 share the downloaded QR image, and any other type shares
                    // the webpage card.
                    if(shareType.equals("1")||shareType.equals("3")||shareType.equals("5")){
                        shareImageToWx();
                    }else {
                        shareWebpageToWx();
                    }
                }
                break;
            case R.id.shop_zhuce_yzm:
                // The SMS request uses the same input field as the agent number; its result
                // arrives as code 2, or 201 on failure.
                if(((EditText) findViewById(R.id.shop_daili_tel)).getText().toString().equals("")){
                    MainApplication.getInstance().showToast("请输入代理商编号");
                    return;
                }
                MainApplication.getInstance().showLoading(ShopActivity.this);
                new Thread(smsTask).start();
                break;
            default:
                break;
        }
    }

    /**
     * Sends the shop number and password typed in the dialog as query parameters. The response
     * text is passed to handler case 8, where "0" and "1" are errors and anything else means
     * success.
     */
    Runnable bindShopTask = new Runnable() {
        @Override
        public void run() {
            String webbind = "https://www." + MainApplication.getInstance().domain + "/Shops/APP/BindingShop/0?shopId="+((EditText) dialogView.findViewById(R.id.shop_shop_id)).getText().toString()+"&pw="+((EditText) dialogView.findViewById(R.id.shop_shop_pw)).getText().toString();
            try {
                HttpRequest httpRequest = new HttpRequest(webbind);
                TextHolder holder = new TextHolder();
                URL url = new URL(webbind);

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // The request method and connection settings come from the application object and
                // the `HttpRequest` built from the same URL.
                MainApplication.getInstance().applyRequestConfig(conn,"GET",httpRequest);
                conn.connect();
                // The body is decoded using the response's Content-Encoding header and the charset
                // chosen by `HttpRequest`.
                holder.text = StreamUtil.readString(conn.getInputStream(), conn.getHeaderField("Content-Encoding"), httpRequest.charset);
                conn.getHeaderField("Set-Cookie");
                conn.disconnect();
                Message msg = Message.obtain();
                // Code 8 carries the raw response text; 701 is shared with `agentPayTask`, and the
                // handler shows a generic error for it.
                msg.what = 8;
                msg.obj = holder.text;
                handler.sendMessage(msg);
            } catch (Exception e) {
                Message msg = Message.obtain();
                msg.what = 701;
                msg.obj = e.getMessage();
                handler.sendMessage(msg);
            }
        }
    };

    /**
     * Posts code 3 at once with no network request, so handler case 3 switches the screen to the
     * share view and loads the share QR image.
     */
    Runnable shareTask = new Runnable() {
        @Override
        public void run() {
            String webbind = "https://www." + MainApplication.getInstance().domain + "/Shops/APP/GetFenxiangAPP/0?shopID="+MainApplication.getInstance().shopId;
            try {
                Message msg = Message.obtain();
                msg.what = 3;
                msg.obj = "1";
                handler.sendMessage(msg);
            } catch (Exception e) {
                Message msg = Message.obtain();
                msg.what = 301;
                msg.obj = e.getMessage();
                handler.sendMessage(msg);
            }
        }
    };

    /**
     * Asks the server to charge the application to the agent number typed on screen. The reply
     * goes to handler case 7, where "1", "2" and "3" are errors and anything else is success.
     */
    Runnable agentPayTask = new Runnable() {
        @Override
        public void run() {
            String webbind = "https://www." + MainApplication.getInstance().domain + "/Shops/Haocanyin/SetAgentPay/0?shopId="+MainApplication.getInstance().shopId+"&agentId="+((EditText) findViewById(R.id.shop_daili_tel)).getText().toString();
            try {
                HttpRequest httpRequest = new HttpRequest(webbind);
                TextHolder holder = new TextHolder();
                URL url = new URL(webbind);

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                MainApplication.getInstance().applyRequestConfig(conn,"GET",httpRequest);
                conn.connect();
                holder.text = StreamUtil.readString(conn.getInputStream(), conn.getHeaderField("Content-Encoding"), httpRequest.charset);
                conn.getHeaderField("Set-Cookie");
                conn.disconnect();
                Message msg = Message.obtain();
                msg.what = 7;
                msg.obj = holder.text;
                handler.sendMessage(msg);
            } catch (Exception e) {
                Message msg = Message.obtain();
                msg.what = 701;
                msg.obj = e.getMessage();
                handler.sendMessage(msg);
            }
        }
    };

    /**
     * Reacts to the plan choice. radio_1 and radio_2 refetch the payment QR with their amount,
     * radio_3 shows the agent form, and radio_4 shows the share view.
     */
    private RadioGroup.OnCheckedChangeListener radioListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            group.getCheckedRadioButtonId();
            switch (group.getCheckedRadioButtonId()) {
                case R.id.radio_1:
                    // The loading indicator is dismissed before the new fetch starts, and none is
                    // shown again for it.
                    MainApplication.getInstance().dismissLoading();
                    payAmount="18800";
                    new Thread(payQrTask).start();
                    break;
                case R.id.radio_2:
                    MainApplication.getInstance().dismissLoading();
                    payAmount="38800";
                    new Thread(payQrTask).start();
                    break;
                // Hides the QR and shows the agent form, and arms `shop_btn_daili` for applying.
                // Clearing `smsCode` means a code fetched earlier must be fetched again.
                case R.id.radio_3:
                    payAmount="3";
                    smsCode="";
                    ((ImageView) findViewById(R.id.img_qrcode)).setVisibility(View.GONE);
                    ((TextView) findViewById(R.id.shop_qr_tt)).setVisibility(View.GONE);
                    ((LinearLayout) findViewById(R.id.shop_daili_con)).setVisibility(View.VISIBLE);
                    ((LinearLayout) findViewById(R.id.shop_daili_yzm)).setVisibility(View.VISIBLE);
                    ((Button) findViewById(R.id.shop_btn_daili)).setVisibility(View.VISIBLE);
                    ((Button) findViewById(R.id.shop_btn_daili)).setText("确认申请");
                    ((Button) findViewById(R.id.shop_btn_daili)).setOnClickListener(ShopActivity.this);
                    break;
                // Only starts `shareTask`; the view changes happen when its code 3 reaches the
                // handler.
                case R.id.radio_4:
                    new Thread(shareTask).start();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * POSTs the shop's payment details and receives the QR image URL as plain text, which it
     * passes to handler case 6.
     */
    Runnable payQrTask = new Runnable() {
        @Override
        public void run() {
            TextHolder holder = new TextHolder();
            try {
                // Publishes this activity's handler on the application object so code holding that
                // object can post to it.
                MainApplication.getInstance().mainHandler =handler;
                URL url;
                url = new URL("https://www." + MainApplication.getInstance().domain + "/NativePay/GetWxPayQrCode/0");
                // Fields are joined with the character U+224C; for shopId 12, deviceKey "k" and
                // amount 18800 the body is "var_data=C≌12≌k≌18800".
                String data="var_data="+"C"+"\u224C"+ MainApplication.getInstance().shopId+"\u224C"+MainApplication.getInstance().deviceKey+"\u224C"+payAmount;
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setRequestProperty("contentType", "application/x-www-form-urlencoded");
                // The length is counted from the same default-charset bytes that are written
                // below, so the header matches the body.
                conn.setRequestProperty("Content-Length", String.valueOf(data.getBytes().length));
                conn.setDoOutput(true);
                // Getting the output stream opens the connection, so the later `connect()` has no
                // further effect.
                OutputStream os = conn.getOutputStream();
                os.write(data.getBytes());
                conn.connect();
                // The response is decoded as UTF-8 regardless of the server's charset.
                holder.text = StreamUtil.readString(conn.getInputStream(), conn.getHeaderField("Content-Encoding"), "UTF-8");
                conn.getHeaderField("Set-Cookie");
                conn.disconnect();
                Message msg = Message.obtain();
                msg.what = 6;
                msg.obj = holder.text;
                handler.sendMessage(msg);
            } catch (Exception e) {
                Message msg = Message.obtain();
                msg.what = 601;
                System.out.println(e.getMessage());
                msg.obj = e.getMessage();
                handler.sendMessage(msg);
            }
        }
    };

    /**
     * Requests an SMS code for the number typed in the agent field; the server's reply text is the
     * code itself, and handler case 2 stores it in `smsCode` for local comparison.
     */
    Runnable smsTask = new Runnable() {
        @Override
        public void run() {
            String webbind = "https://www." + MainApplication.getInstance().domain + "/Shops/APP/SMSYanzheng/0?tel="+((EditText) findViewById(R.id.shop_daili_tel)).getText().toString();
            try {
                HttpRequest httpRequest = new HttpRequest(webbind);
                TextHolder holder = new TextHolder();
                URL url = new URL(webbind);

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                MainApplication.getInstance().applyRequestConfig(conn,"GET",httpRequest);

                conn.connect();
                holder.text = StreamUtil.readString(conn.getInputStream(), conn.getHeaderField("Content-Encoding"), httpRequest.charset);
                conn.getHeaderField("Set-Cookie");
                conn.disconnect();
                Message msg = Message.obtain();
                msg.what = 2;
                msg.obj = holder.text;
                handler.sendMessage(msg);
            } catch (Exception e) {
                Message msg = Message.obtain();
                msg.what = 201;
                msg.obj = e.getMessage();
                handler.sendMessage(msg);
            }
        }
    };

    /**
     * Created while the activity is constructed on the main thread, so it runs on the main looper
     * and can touch views. The whole body sits inside a catch-all, so an exception in any case is
     * silently dropped and `super.handleMessage` still runs.
     */
    public Handler handler = new Handler() {
        @SuppressLint("ResourceAsColor")
        @Override
        public void handleMessage(Message msg) {
            try {
                if (msg.what == 1) {
                    MainApplication.getInstance().dismissLoading();
                } else if (msg.what == 2) {
                    MainApplication.getInstance().dismissLoading();
                    smsCode = msg.obj.toString();
                    MainApplication.getInstance().showToast("验证码已发送");
                    ((Button) findViewById(R.id.shop_zhuce_yzm)).setEnabled(false);
                    ((Button) findViewById(R.id.shop_zhuce_yzm)).setTextColor(getResources().getColor(R.color.grey));
                } else if (msg.what == 3) {
                    ((LinearLayout) findViewById(R.id.shop_daili_con)).setVisibility(View.GONE);
                    ((LinearLayout) findViewById(R.id.shop_daili_yzm)).setVisibility(View.GONE);
                    ((Button) findViewById(R.id.shop_btn_daili)).setVisibility(View.VISIBLE);
                    ((Button) findViewById(R.id.shop_btn_daili)).setText("马上分享");

                    ((ImageView) findViewById(R.id.img_qrcode)).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.shop_qr_tt)).setVisibility(View.VISIBLE);
                    ((Button) findViewById(R.id.shop_btn_daili)).setOnClickListener(ShopActivity.this);

                    ((TextView) findViewById(R.id.shop_qr_tt)).setText("微信朋友圈分享1次，免费享受当天日期起一个月认证");
                    // Case 3 shows the share view, sets the share button's role, then downloads
                    // the share QR image on a worker thread and posts the bitmap back with
                    // `runOnUiThread`.
                    final String url2 = "https://www." + MainApplication.getInstance().domain + "/Shops/APP/GetFenxiangQRImage/0";

                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            URL url;
                            try {
                                 url = new URL(url2);
                                 HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                                 conn.setRequestMethod("GET");
                                 conn.setConnectTimeout(5 * 1000);
                                 //请求成功的话
                                 if (conn.getResponseCode() == 200) {
                                     InputStream inputStream = conn.getInputStream();
                                     final Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                                     runOnUiThread(new Runnable() {
                                         @Override
                                         public void run() {
                                             ((ImageView) findViewById(R.id.img_qrcode)).setImageBitmap(bitmap);
                                         }
                                     });
                                 }
                                 // The connection is closed whether or not the status was 200.
                                 conn.disconnect();
                             } catch (MalformedURLException e) {
                                 e.printStackTrace();
                             } catch (IOException e) {
                                 e.printStackTrace();
                             }
                        }
                    }).start();
                } else if (msg.what == 5) {
                    // No task in this class posts code 5; only the exact text "PAY_OK" shows the
                    // success toast.
                    MainApplication.getInstance().dismissLoading();
                    if (msg.obj.toString().equals("PAY_OK")) {
                        MainApplication.getInstance().showToast("申请网络认证成功");
                    }
                } else if (msg.what == 6) {
                    // Case 6 hides the agent controls, shows the QR area and downloads the image
                    // whose URL `payQrTask` returned.
                    MainApplication.getInstance().dismissLoading();

                    ((LinearLayout) findViewById(R.id.shop_daili_con)).setVisibility(View.GONE);
                    ((LinearLayout) findViewById(R.id.shop_daili_yzm)).setVisibility(View.GONE);
                    ((Button) findViewById(R.id.shop_btn_daili)).setVisibility(View.GONE);

                    ((ImageView) findViewById(R.id.img_qrcode)).setVisibility(View.VISIBLE);
                    ((TextView) findViewById(R.id.shop_qr_tt)).setVisibility(View.VISIBLE);

                    ((TextView) findViewById(R.id.shop_qr_tt)).setText("通过微信扫下方二维码激活店铺");

                    // The message object is the raw response body, used directly as the image URL;
                    // a malformed URL surfaces as an IOException below.
                    final String qrUrl = String.valueOf(msg.obj);
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            URL url;
                            try {
                                url = new URL(qrUrl);
                                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                                conn.setConnectTimeout(5 * 1000);
                                conn.setRequestMethod("GET");
                                if (conn.getResponseCode() == 200) {
                                    InputStream inputStream = conn.getInputStream();
                                    final Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            ((ImageView) findViewById(R.id.img_qrcode)).setImageBitmap(bitmap);
                                        }
                                    });
                                }
                            } catch (IOException e) {
                                e.getMessage();
                                e.printStackTrace();
                            }
                        }
                    }).start();

                } else if (msg.what == 7) {
                    // Agent result codes: "1" means a bad agent number, "2" not enough agent
                    // stock, "3" a bad shop number, and any other text counts as success.
                    MainApplication.getInstance().dismissLoading();
                    if (msg.obj.toString().equals("1")) {
                        MainApplication.getInstance().showToast("代理商编号有误");
                    }else if (msg.obj.toString().equals("2")) {
                        MainApplication.getInstance().showToast("代理商编剩余库存不足");
                    }else if (msg.obj.toString().equals("3")) {
                        MainApplication.getInstance().showToast("商家编号有误");
                    }else {
                        MainApplication.getInstance().showToast("申请网络认证成功");
                        dialog.hide();
                    }
                } else if (msg.what == 8) {
                    // Bind result: "0" means a bad shop number, "1" a bad password, and any other
                    // text counts as success.
                    MainApplication.getInstance().dismissLoading();
                    if (msg.obj.toString().equals("0")) {
                        MainApplication.getInstance().showToast("店铺编号有误");
                    }else if (msg.obj.toString().equals("1")) {
                        MainApplication.getInstance().showToast("店铺密码有误");
                    }else {
                        // The update has no WHERE clause, so it rewrites ShopID in every row of
                        // TBSystemConfig; the in-memory `shopId` is set next so both agree.
                        database.execSQL("update TBSystemConfig set ShopID=?", new Object[]{((EditText)dialogView.findViewById(R.id.shop_shop_id)).getText().toString()});
                        MainApplication.getInstance().shopId=((EditText)dialogView.findViewById(R.id.shop_shop_id)).getText().toString();
                        MainApplication.getInstance().showToast("店铺绑定成功");
                        dialog.hide();
                    }
                } else if (msg.what == 601 || msg.what == 201 || msg.what == 701) {
                    MainApplication.getInstance().dismissLoading();
                    MainApplication.getInstance().showToast(msg.what == 601 ? "获取二维码发生错误" : "系统发生错误");
                }
            } catch (Exception e) {
            }
            super.handleMessage(msg);
        }
    };
}
