/*
 * Shows a shop's mobile site in a WebView and shares shop links to the WeChat timeline. The share
 * button runs logoFetchTask on a worker thread, which fetches the logo address and posts it as
 * message 1 to messageHandler. The handler picks a link and title from the current page, and a
 * second thread downloads the logo, makes a thumbnail and sends the request through wxApi. Page
 * script can also call Android.WebViewResult, which shares a prize link with a bundled image, but
 * only while pageUrl is on the shop domain. The domain, shop id, name and mode all come from the
 * MainApplication singleton.
 */
package cn.zenvoria.gpsy.yuyan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;

import cn.zenvoria.gpsy.MainApplication;
import cn.zenvoria.gpsy.R;
import cn.zenvoria.gpsy.util.BitmapUtil;
import cn.zenvoria.gpsy.util.HttpRequest;
import cn.zenvoria.gpsy.util.StreamUtil;
import cn.zenvoria.gpsy.util.TextHolder;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/*
    微店
 */
public class WeiShopActivity extends AppCompatActivity implements View.OnClickListener {

    private WebView webView;
    private IWXAPI wxApi;
    /**
     * Last URL reported by onPageStarted. It is volatile because it is written on the UI thread
     * and read by WebJsBridge on the WebView's script thread.
     */
    private volatile String pageUrl;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wei_shop);
        ImageView img_back = (ImageView) findViewById(R.id.img_back);//返回按钮
        img_back.setOnClickListener(this);

        Button btn_fenxiang = (Button) findViewById(R.id.wei_btn_fenxiang);//分享按钮
        btn_fenxiang.setOnClickListener(this);

        // wxApi is created and registered with the app id before any share can run, and the
        // receiver below registers it again whenever WeChat broadcasts its refresh action.
        wxApi = WXAPIFactory.createWXAPI(this, MainApplication.getInstance().wechatAppId, true);
        wxApi.registerApp(MainApplication.getInstance().wechatAppId);
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                wxApi.registerApp(MainApplication.getInstance().wechatAppId);
            }
        }, new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));

        // 重置虚拟机的StrictMode策略
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From Android N up, an empty builder installs a VM policy with no checks, replacing
            // any VM policy set earlier in the process.
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
        }

        webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        WebSettings webSettings = webView.getSettings();
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            // Applies from API 22 up. Compatibility mode lets an https page load some http
            // content, such as images.
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        webView.getSettings().setBlockNetworkImage(false);

        // Exposes WebJsBridge to page script as window.Android, so the page can call
        // Android.WebViewResult(text).
        webView.addJavascriptInterface(new WebJsBridge(), "Android");       //添加js监听 这样html就能调用客户端
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(webView, url);
                MainApplication.getInstance().dismissLoading();
                view.setEnabled(true);      //设置可用的
            }

            /**
             * 网页开始加载
             *
             * @param view
             */
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Records the URL before the page loads, so isShopPage checks bridge calls against
                // the page that started most recently.
                pageUrl = url;
                MainApplication.getInstance().showLoading(WeiShopActivity.this);
                // The view stays disabled and the loading dialog stays up from page start until
                // onPageFinished enables it and dismisses the dialog.
                view.setEnabled(false);      //设置不可用的
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            /**
             * 点击网页中的链接时在当前WebView中加载
             *
             * @param view
             * @param url
             */
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);

                return false;
            }
        });

        // shopMode must be non-null. The value "2" opens the GongZhongHao index, and any other
        // value opens ShopExplain with AtAPP=1.
        if ( MainApplication.getInstance().shopMode.equals("2")) {
            webView.loadUrl("https://m." + MainApplication.getInstance().domain + "/GongZhongHao/Index/0?shopID=" + MainApplication.getInstance().shopId);
        } else{
            webView.loadUrl("https://m." + MainApplication.getInstance().domain + "/Android/ShopExplain/0?ShopID=" + MainApplication.getInstance().shopId + "&AtAPP=1");
        }


        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        //屏幕不锁屏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    }

    /**
     * Built without a Looper argument, the Handler binds to the thread creating the activity, the
     * main thread, so handleMessage runs on the UI thread and may read webView.
     */
    public Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Runs for every message, including the failure message 101, which does nothing else.
            MainApplication.getInstance().dismissLoading();
            //关闭提示进度条-------------------------
            if (msg.what == 1) {
                try {
                    //分享到朋友圈
                    //初始化WXWebpageObject对象
                    WXWebpageObject webpage = new WXWebpageObject();
                    //填写网页的url
                    String title = ""; // 分享标题
                    String description = "";
                    // If the current page URL contains "ShopOrder", the order page is shared with
                    // the 在线订餐 prefix; otherwise the shop explain page is shared with the 微店分享
                    // prefix.
                    if (webView.getUrl().indexOf("ShopOrder") > -1) {
                        webpage.webpageUrl = "https://m." + MainApplication.getInstance().domain + "/Android/ShopOrder?ShopID=" + MainApplication.getInstance().shopId;
                        title = "【在线订餐】" + MainApplication.getInstance().shopName;
                    } else {
                        webpage.webpageUrl = "https://m." + MainApplication.getInstance().domain + "/Android/ShopExplain?ShopID=" + MainApplication.getInstance().shopId;
                        title = "【微店分享】" + MainApplication.getInstance().shopName;
                    }

                    description = title;
                    //分享位图
                    final URL url = new URL(msg.obj.toString());
                    final String shareTitle = title;
                    final String shareDescription = description;
                    // msg.obj is the response text from logoFetchTask, used as the logo address.
                    // The image is downloaded on a worker thread, which then sends the share.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                Bitmap bmp = BitmapFactory.decodeStream(url.openStream());
                                // The logo is scaled to a fixed 150 by 150 whatever its aspect
                                // ratio, and the full-size bitmap is then recycled to release its
                                // pixels.
                                Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 150, 150, true);
                                bmp.recycle();
                                // 构造 WXMediaMessage对象,这个对象才是微信分享出去要用到的
                                WXMediaMessage wxMessage = new WXMediaMessage(webpage);
                                wxMessage.title = shareTitle;
                                wxMessage.description = shareDescription;
                                wxMessage.thumbData = BitmapUtil.toPngBytes(thumbBmp, true);
                                // 构造分享时所用到的Req
                                SendMessageToWX.Req req = new SendMessageToWX.Req();
                                req.transaction = buildTransactionId("webpage");
                                req.message = wxMessage;
                                req.scene = SendMessageToWX.Req.WXSceneTimeline; // WXSceneTimeline分享到朋友圈，如果想直接分享给微信好友，则应该使用WXSceneSession
                                // Both share paths set this same value just before sendReq.
                                MainApplication.getInstance().staffName = "2";
                                wxApi.sendReq(req);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                }
            }
            super.handleMessage(msg);
        }
    };

    private boolean isShopPage(String url) {
        if (url == null) {
            return false;
        }
        String host = Uri.parse(url).getHost();
        String domain = MainApplication.getInstance().domain;
        if (host == null || domain == null || domain.isEmpty()) {
            return false;
        }
        host = host.toLowerCase();
        domain = domain.toLowerCase();
        return host.equals(domain) || host.endsWith("." + domain);
    }

    private String buildTransactionId(String type) {
        // Appends the current milliseconds to the type, so type "webpage" at 1234 ms gives
        // "webpage1234". A null type gives only the milliseconds.
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

    /*
        转盘抢红包分享
    */
    public void shareFromWeb(String pageResult) {
        WXWebpageObject webpage = new WXWebpageObject();
        //填写网页的url
        String title = "";
        String description = "";
        // Always links to the ShopOrder page, using the lowercase shopId parameter, whatever page
        // is showing.
        webpage.webpageUrl = "https://m." + MainApplication.getInstance().domain + "/Android/ShopOrder/0?shopId=" + MainApplication.getInstance().shopId;
        WXMediaMessage wxMessage = new WXMediaMessage(webpage);
        // pageResult must contain '↑'. The text between the first and second arrow becomes the
        // prize name, so "a↑Cup↑b" gives "Cup". Without an arrow, index 1 throws
        // ArrayIndexOutOfBoundsException.
        title = "疯抢【" + pageResult.split("[↑]")[1] + "】" + MainApplication.getInstance().shopName;
        description = "疯抢【" + pageResult.split("[↑]")[1] + "】" + MainApplication.getInstance().shopName;
        // The thumbnail is the bundled zhuanpan image rather than the shop logo, so this path
        // makes no network request.
        Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.zhuanpan);
        Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, 150, 150, true);
        bmp.recycle();
        wxMessage.title = title;
        wxMessage.description = description;
        wxMessage.thumbData = BitmapUtil.toPngBytes(thumbBmp, true);
        // 构造分享时所用到的Req
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = buildTransactionId("webpage");
        req.message = wxMessage;
        req.scene = SendMessageToWX.Req.WXSceneTimeline; // WXSceneTimeline分享到朋友圈，如果想直接分享给微信好友，则应该使用WXSceneSession
        MainApplication.getInstance().staffName = "2";
        wxApi.sendReq(req);
    }

    /*
    按钮点击事件
    */
    @Override
    public void onClick(View v) {
        //----------返回按钮---------
        if (v.getId() == R.id.img_back) {
            // Returns result code 2 with extra "msg" set to 0 to the caller's onActivityResult
            // before closing.
            Intent intent = new Intent();
            intent.putExtra("msg", 0);
            setResult(2, intent);
            finish();
        } else if (v.getId() == R.id.wei_btn_fenxiang) {//分享
            // Each tap starts a new thread, so repeated taps send repeated fetches and shares.
            new Thread(logoFetchTask).start();  //取出商户logo图片
        }
    }

    /*
      线程获取商户logo图
    */
    Runnable logoFetchTask = new Runnable() {
        public void run() {
            try {
                // The logo endpoint is on the www host, while the shared pages are on the m host.
                String url = "https://www." + MainApplication.getInstance().domain + "/Shops/APP/GetShopsLogo/0?shopid=" + MainApplication.getInstance().shopId;
                // The HttpRequest is used only to configure the connection and to supply the
                // charset for decoding.
                HttpRequest request = new HttpRequest(url);
                TextHolder reply = new TextHolder();
                URL requestUrl = new URL(url);
                HttpURLConnection conn = (HttpURLConnection) requestUrl.openConnection();
                MainApplication.applyRequestConfig(conn, "GET", request);
                conn.connect();
                // The body is decoded according to the Content-Encoding header and the request
                // charset, and the whole text is taken as the logo address.
                reply.text = StreamUtil.readString(conn.getInputStream(), conn.getHeaderField("Content-Encoding"), request.charset);
                conn.getHeaderField("Set-Cookie");
                conn.disconnect();
                Message msg = Message.obtain();
                msg.what = 1;
                msg.obj = reply.text;
                messageHandler.sendMessage(msg);
            } catch (Exception e) {
                // Any failure, from connecting to reading, is reported as message 101 carrying the
                // exception text.
                Message msg = Message.obtain();
                msg.what = 101;
                msg.obj = e.getMessage();
                messageHandler.sendMessage(msg);
            }
        }
    };

    // js通信接口
    class WebJsBridge {
        /**
         * Called from page script on a WebView thread. It ignores the call unless the most
         * recently started page is on the shop domain.
         */
        @JavascriptInterface
        public void WebViewResult(String pageResult) {
            if (!isShopPage(pageUrl)) {
                return;
            }
            shareFromWeb(pageResult);
        }
    }

}
