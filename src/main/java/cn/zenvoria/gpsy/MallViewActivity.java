/*
 * Shows a shop web page inside a WebView, building its URL from the "GUBUM" page type extra and
 * the shop domain and id held by the application singleton. The page can end the screen through a
 * JavaScript bridge named "Android", which reports "msg" = 1. The back icon and back key either
 * step back in the web history or finish with "msg" = 0. Both ways set result code 2. While each
 * page loads, the shared loading dialog is shown and the WebView is disabled, and both are
 * reversed when the page finishes.
 */
package cn.zenvoria.gpsy;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

public class MallViewActivity extends android.support.v7.app.AppCompatActivity implements View.OnClickListener {

  /**
   * Set in onCreate and used by the click and key handlers to inspect and navigate the history.
   */
  private WebView webView;

  /**
   * Result code 2 with int extra "msg" = 1 is how the caller tells that the page ended the screen,
   * as opposed to 0 for a back exit; the msg argument is not placed in the intent.
   */
  public void finishWithResult(String msg) {

    final Intent intent = new Intent();
    intent.putExtra("msg", 1);
    MallViewActivity.this.setResult(2, intent);
    MallViewActivity.this.finish();
  }

  /**
   * Exposed to page script under the name "Android", so the page ends the screen by calling
   * Android.WebViewResult(...).
   */
  class JsBridge {

    @JavascriptInterface
    public void WebViewResult(String msg) {

      finishWithResult(msg);
    }
  }

  /**
   * The activity closes with "msg" = 0 when there is no history or when the current URL contains
   * "MallHomeAPP"; any other page steps back one entry.
   */
  @Override
  public void onClick(View view) {

    switch (view.getId()) {
      case R.id.img_back:
        if (webView.canGoBack()) {
          if (webView.getUrl().indexOf("MallHomeAPP") > 0) {
            Intent intent = new Intent();
            intent.putExtra("msg", 0);
            MallViewActivity.this.setResult(2, intent);
            MallViewActivity.this.finish();
          } else {
            webView.goBack();
          }
        } else {
          Intent intent = new Intent();
          intent.putExtra("msg", 0);
          MallViewActivity.this.setResult(2, intent);
          MallViewActivity.this.finish();
        }
        break;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_mall_view);

    ImageView btnBack = (ImageView) findViewById(R.id.img_back);
    btnBack.setOnClickListener(this);

    // Both extras must be present, or getExtras() or equals() below fails; the page type becomes a
    // path segment of the URL and picks the title.
    String pageType = (String) this.getIntent().getExtras().getSerializable("GUBUM");
    String id = (String) this.getIntent().getExtras().getSerializable("ID");
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    // Only the mall home page gets this title; other page types keep the layout's title.
    if (pageType.equals("MallHomeAPP")) {
      TextView titleText = (TextView) findViewById(R.id.count_view_title);
      titleText.setText("示例微商城");
    }

    // On API 24+ this installs a VM policy built with no checks, which replaces whatever VM policy
    // was active.
    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
      StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
      StrictMode.setVmPolicy(builder.build());
    }

    webView = (WebView) MallViewActivity.this.findViewById(R.id.webView);
    // webview set property settings
    WebSettings webSettings = webView.getSettings();
    // JavaScript must be on for the page to reach the "Android" bridge.
    webSettings.setJavaScriptEnabled(true);
    webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
      // On API 22+ this lets an https page load some http resources instead of blocking them.
      webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
    }
    webSettings.setBlockNetworkImage(false);
    // This returns the same settings object as above, so these calls add to the earlier
    // configuration.
    WebSettings settings = webView.getSettings();  // fit the page to the screen and allow zoom
    settings.setUseWideViewPort(true);
    settings.setLoadWithOverviewMode(true);
    settings.setJavaScriptEnabled(true);
    settings.setSupportZoom(true);
    webView.addJavascriptInterface(new MallViewActivity.JsBridge(), "Android");
    webView.setWebViewClient(new WebViewClient() {
      // Hides the shared dialog and re-enables input that onPageStarted turned off.
      @Override
      public void onPageFinished(WebView view, String url) {

        super.onPageFinished(webView, url);
        MainApplication.getInstance().dismissLoading();
        view.setEnabled(true);
      }

      // Each page start asks for the dialog, but showLoading ignores the call while one is already
      // open.
      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {

        super.onPageStarted(view, url, favicon);
        MainApplication.getInstance().showLoading(MallViewActivity.this);
        view.setEnabled(false);
      }

      @Override
      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

        super.onReceivedError(view, errorCode, description, failingUrl);
      }

      // Loading the URL here and returning false keeps link navigation inside this WebView, so the
      // back handling can walk its history.
      @Override
      public boolean shouldOverrideUrlLoading(WebView view, String url) {

        view.loadUrl(url);  // keep navigation inside the WebView
        return false;
      }
    });
    String url = "https://m." + MainApplication.getInstance().domain + "/Android/" + pageType + "/0?shopId=" + MainApplication.getInstance().shopId + "&AtAPP=1";
    webView.loadUrl(url);
  }

  /**
   * Only handles the back key while the WebView has history, with the same rules as the back icon;
   * other keys, and back with no history, go to the default handling.
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {

    if ((keyCode == KeyEvent.KEYCODE_BACK) && webView.canGoBack()) { // web page back navigation
      if (webView.canGoBack()) {
        if (webView.getUrl().indexOf("MallHomeAPP") > 0) {
          // back to app
          Intent intent = new Intent();
          intent.putExtra("msg", 0);
          MallViewActivity.this.setResult(2, intent);
          MallViewActivity.this.finish();
          return true;
        } else {
          webView.goBack();
          return true;
        }
      } else {
        Intent intent = new Intent();
        intent.putExtra("msg", 0);
        MallViewActivity.this.setResult(2, intent);
        MallViewActivity.this.finish();
        return true;
      }
    }
    return super.onKeyDown(keyCode, event);
  }
}
