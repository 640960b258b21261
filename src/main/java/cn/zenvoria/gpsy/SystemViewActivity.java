/*
 * Shows a web page for one of four page types in a WebView and maps the header buttons and the
 * back key onto page navigation. onCreate reads the page type and an ID from the launching
 * intent's extras, then sets the title and which header button shows. It configures the WebView
 * and loads a URL built from the domain and shopId held by MainApplication. onClick and onKeyDown
 * share the mode flag: the add button opens a writing page and sets mode 1, and back from mode 1
 * returns to the list page instead of leaving. The screen ends with result code 2, carrying msg 0
 * when the user backs out and msg 1 when the page's script calls WebViewResult.
 */
package cn.zenvoria.gpsy;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

public class SystemViewActivity extends AppCompatActivity implements View.OnClickListener {
    private WebView webView = null;

    /**
     * 0 while browsing, and 1 after the add button has opened the writing page, so that the next
     * back reloads the list page instead of leaving or stepping back in history.
     */
    int mode = 0;
    /**
     * Page type taken from the GUBUM extra; it picks the title, the visible button and the start
     * URL, and for AppHelp it also changes what the header back button does.
     */
    String pageType="";

    @Override
    public void onClick(View v) {
        String url = null;
        switch (v.getId()) {
            case R.id.img_back:
                if (mode == 0) {
                    Intent resultIntent;
                    if (webView.canGoBack()) {
                        if (webView.getUrl().indexOf("BBSList") > 0)
                            resultIntent = new Intent();
                        else if(pageType.equals("AppHelp"))
                            resultIntent = new Intent();
                        else
                        {
                            webView.goBack();
                            return;
                        }
                    } else {
                        resultIntent = new Intent();
                    }
                    // Code 2 with msg 0 tells the caller the user simply backed out;
                    // finishWithMessage sends msg 1 instead.
                    resultIntent.putExtra("msg", 0);
                    setResult(2, resultIntent);
                    finish();
                } else if (mode == 1) {
                    mode = 0;
                    // Back from the writing page reloads the list page for the same shop and
                    // returns mode to 0.
                    url = "https://m." + MainApplication.getInstance().domain + "/Android/BBSList/0?shopId=" + MainApplication.getInstance().shopId;
                }
                break;
            case R.id.shop_btn_add:
                mode = 1;
                url = "https://m." + MainApplication.getInstance().domain + "/Android/BBSWrit/0?shopId=" + MainApplication.getInstance().shopId;
                break;
            case R.id.shop_btn_menu:
                // A javascript: URL runs the page's showLeftMenu function inside the loaded
                // document instead of navigating.
                url = "javascript:showLeftMenu()";
                break;
            default:
                break;
        }
        // url stays null after the leave and go-back paths and for unknown views, so nothing is
        // loaded for them.
        if (url != null)
            webView.loadUrl(url);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is handled here only when the WebView has history; with none, the default handling
        // closes the screen, even in mode 1. There is no AppHelp case here, so the back key on an
        // AppHelp page steps back through history.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) {
            if (mode == 0) {
                Intent resultIntent;
                if (webView.canGoBack()) {
                    if (webView.getUrl().indexOf("BBSList") > 0)
                        resultIntent = new Intent();
                    else {
                        webView.goBack();
                        return true;
                    }
                } else {
                    resultIntent = new Intent();
                }
                resultIntent.putExtra("msg", 0);
                setResult(2, resultIntent);
                finish();
            } else if (mode == 1) {
                mode = 0;
                webView.loadUrl("https://m." + MainApplication.getInstance().domain + "/Android/BBSList/0?shopId=" + MainApplication.getInstance().shopId);
            }
            // Returning true consumes the key, so the default back handling does not also close
            // the screen.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_view);

        ImageView btnBack = (ImageView) findViewById(R.id.img_back);
        btnBack.setOnClickListener(this);

        Button addButton = (Button) findViewById(R.id.shop_btn_add);
        addButton.setOnClickListener(this);

        ImageView menuButton = (ImageView) findViewById(R.id.shop_btn_menu);
        menuButton.setOnClickListener(this);


        // Both extras are required: getExtras() and pageType are dereferenced below without null
        // checks.
        pageType = (String)getIntent().getExtras().getSerializable("GUBUM");
        String id = (String)getIntent().getExtras().getSerializable("ID");

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // AppHelp shows only the menu button, BBSList only the add button, and the two policy
        // pages show neither. Any other type keeps the layout's defaults for title and buttons.
        if(pageType.equals("AppHelp")) {
            TextView textView = (TextView) findViewById(R.id.count_view_title);
            textView.setText("操作说明");
            addButton = (Button) findViewById(R.id.shop_btn_add);
            addButton.setVisibility(View.GONE);
            menuButton = (ImageView) findViewById(R.id.shop_btn_menu);
            menuButton.setVisibility(View.VISIBLE);
        }else if(pageType.equals("BBSList")) {
            TextView textView = (TextView) findViewById(R.id.count_view_title);
            textView.setText("意见反馈");
            menuButton = (ImageView) findViewById(R.id.shop_btn_menu);
            menuButton.setVisibility(View.GONE);
            addButton = (Button) findViewById(R.id.shop_btn_add);
            addButton.setVisibility(View.VISIBLE);
        }else if(pageType.equals("Xieyi")) {
            TextView textView = (TextView) findViewById(R.id.count_view_title);
            textView.setText("示例应用隐私政策");
            menuButton = (ImageView) findViewById(R.id.shop_btn_menu);
            menuButton.setVisibility(View.GONE);
            addButton = (Button) findViewById(R.id.shop_btn_add);
            addButton.setVisibility(View.GONE);
        }else if(pageType.equals("Xieyi1")) {
            TextView textView = (TextView) findViewById(R.id.count_view_title);
            textView.setText("示例应用用户协议");
            menuButton = (ImageView) findViewById(R.id.shop_btn_menu);
            menuButton.setVisibility(View.GONE);
            addButton = (Button) findViewById(R.id.shop_btn_add);
            addButton.setVisibility(View.GONE);
        }


        // On API 24 and above, a VM policy built with no detections replaces whatever VM policy
        // was in force.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
        }


        webView = (WebView) findViewById(R.id.webView);
        // JavaScript must be on for the javascript: menu URL and for pages to reach the Android
        // bridge.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP){
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }
        webView.getSettings().setBlockNetworkImage(false);

        WebSettings websettings = webView.getSettings();
        websettings.setUseWideViewPort(true);
        websettings.setLoadWithOverviewMode(true);
        websettings.setJavaScriptEnabled(true);

        websettings.setSupportZoom(true);

        // The bridge is registered before the first load, so the very first page can already call
        // it.
        webView.addJavascriptInterface(new JsBridge(), "Android");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(webView,url);
                // Each load shows the app's loading indicator in onPageStarted and disables the
                // WebView until this point, so taps are ignored mid-load.
                MainApplication.getInstance().dismissLoading();
                view.setEnabled(true);
            }
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                MainApplication.getInstance().showLoading(SystemViewActivity.this);

                view.setEnabled(false);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return false;
            }
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });


        if(!pageType.equals("Xieyi")&&!pageType.equals("Xieyi1"))
            webView.loadUrl("https://m." + MainApplication.getInstance().domain + "/Android/"+pageType+"/0?shopId=" + MainApplication.getInstance().shopId+"&pg=101");
        else if(pageType.equals("Xieyi"))
            webView.loadUrl("https://www." + MainApplication.getInstance().domain + "/Shops/APP/"+pageType+"/0");
        else if(pageType.equals("Xieyi1"))
            webView.loadUrl("https://www." + MainApplication.getInstance().domain + "/Shops/APP/"+pageType+"/0");
    }

    /**
     * Ends the screen with result code 2 and msg 1, the value that differs from the back paths'
     * msg 0. The caller receives the fixed 1 whatever text the page passed.
     */
    public void finishWithMessage(String msg) {
        Intent data = new Intent();
        data.putExtra("msg", 1);
        setResult(2, data);
        finish();
    }

    // 供网页通过 Android.WebViewResult() 回调
    class JsBridge {
        @JavascriptInterface
        public void WebViewResult(String msg) {

            finishWithMessage(msg);
        }
    }
}
