package cn.zenvoria.gpsy;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class CountViewActivity extends AppCompatActivity implements View.OnClickListener {
    private WebView webView;
    private String category="";
    private IWXAPI wxApi; //微信API
    private String buildTransactionId(String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) :  (type + System.currentTimeMillis());
    }
    public void handleWebResult(String webpageUrl) {
         if(category.equals("ApplayWXPay")) {  //提交微信支付资料，做微信支付
             try {
                 WXWebpageObject webpage = new WXWebpageObject();
                 webpage.webpageUrl = webpageUrl;
                 WXMediaMessage msg = new WXMediaMessage(webpage);
                 msg.title = "请打开此网站，签约微信支付 ";
                 msg.description = "商户申请人签约微信支付";
                 SendMessageToWX.Req req = new SendMessageToWX.Req();
                 req.transaction = buildTransactionId("webpage");
                 req.message = msg;
                 req.scene = SendMessageToWX.Req.WXSceneTimeline;
                  MainApplication.getInstance().staffName = "2"; //在微信预留一个标识
                  wxApi.sendReq(req);
             }catch (Exception ex){

                 ex.printStackTrace();
             }
        }else{
              Intent intent = new Intent();
              intent.putExtra("msg", 1);
              this.setResult(2, intent);
              finish();
        }
    }
    class JsBridge{
        @JavascriptInterface //api17以上要加这个
        public void WebViewResult(String result){
            handleWebResult(result);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_count_view);
       ((ImageView)findViewById(R.id.img_back)).setOnClickListener(this);
        category =  (String) this.getIntent().getExtras().getSerializable("GUBUM");
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if(category.equals("TodayConsum")) {
            ((TextView) findViewById(R.id.count_view_title)).setText("现营业额查询");
        }else if(category.equals("CountConsum")){
            ((TextView) findViewById(R.id.count_view_title)).setText("收银分析");
        }else if(category.equals("GoodsConsum")){
            ((TextView) findViewById(R.id.count_view_title)).setText("商品销售查询");
        }else if(category.equals("StockInfo")){
            ((TextView) findViewById(R.id.count_view_title)).setText("库存分析");
        }else if(category.equals("EndWork")){
            ((TextView) findViewById(R.id.count_view_title)).setText("查看日结");
        }else if(category.equals("MemCardCount")){
            ((TextView) findViewById(R.id.count_view_title)).setText("会员卡统计");
        }else if(category.equals("MemChongzhi")){
            ((TextView) findViewById(R.id.count_view_title)).setText("会员充值");
        }else if(category.equals("MemChangeCard")){
            ((TextView) findViewById(R.id.count_view_title)).setText("会员换卡");
        }else if(category.equals("TableQRCode")){
            ((TextView) findViewById(R.id.count_view_title)).setText("餐台二维码制作");
        }    else if(category.equals("MenuQRCode")){
            ((TextView) findViewById(R.id.count_view_title)).setText("菜谱二维码制作");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
        }
        this.webView = this.findViewById(R.id.webView);
        this.webView.getSettings().setJavaScriptEnabled(true); //设置WebView属性，能够执行Javascript脚本
        this.webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
            this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW); //android 5.0以后，http与https混合使用的问题
        }
        this.webView.getSettings().setBlockNetworkImage(false); //解决图片不显示
        WebSettings webSettings = this.webView.getSettings();
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        this.webView.addJavascriptInterface(new JsBridge(), "Android");

       this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(webView, url);
                MainApplication.getInstance().dismissLoading();
                view.setEnabled(true);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                MainApplication.getInstance().showLoading(CountViewActivity.this);

                view.setEnabled(false);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return false;
            }
        });
        webView.loadUrl("https://www."+ MainApplication.getInstance().domain+ "/Shops/APP/" + category + "/0?shopId="+  MainApplication.getInstance().shopId);
        this.wxApi = WXAPIFactory.createWXAPI(this,MainApplication.getInstance().wechatAppId ,true);
        this.wxApi.registerApp( MainApplication.getInstance().wechatAppId);
        this.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                wxApi.registerApp(MainApplication.getInstance().wechatAppId );
            }
        }, new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
    }

    @Override
    public void onClick(View v) {
        if(v.getId()==R.id.img_back){
            Intent intent = new Intent();
            intent.putExtra("msg", 0);
            this.setResult(2, intent);
            finish();
        }
    }
}
