/*
 * Shows one record-management web page inside a WebView, chosen by the GUBUM and ID string extras
 * the caller supplies. onCreate sets the header title from GUBUM, configures the WebView and loads
 * a server URL. That URL is built from the shop domain, GUBUM as the path segment, the shop id,
 * and ID as pid. The page can call Android.WebViewResult through JsBridge, which finishes with
 * result code 2 and msg 1. The back image finishes with result code 2 and msg 0, letting the
 * caller decide whether to reload.
 */
package cn.zenvoria.gpsy;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

public class MemViewActivity extends android.support.v7.app.AppCompatActivity implements View.OnClickListener {

	private WebView webView;

	/**
	 * Ignores its argument: it shows a toast, sets result 2 with msg 1 and finishes this screen.
	 */
	public void requestReload(String result) {
		MainApplication.getInstance().showToast("请重新下载基础数据");
		Intent intent=new Intent();
		intent.putExtra("msg", 1);
		setResult(2, intent);
		finish();
	}

	@Override
	public void onClick(View v) {
		if (v.getId()== R.id.img_back) {
			Intent intent=new Intent();
			intent.putExtra("msg", 0);
			setResult(2, intent);
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_mem_view);

		ImageView imgBack=(ImageView) findViewById(R.id.img_back);
		imgBack.setOnClickListener(this);

		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Both extras must be present as Strings. A GUBUM that matches none of the branches leaves
		// the layout's title text unchanged.
		String gubum = (String) getIntent().getExtras().getSerializable("GUBUM");
		String id = (String) getIntent().getExtras().getSerializable("ID");
		if (gubum.equals("MemInfo")) {
			((TextView)findViewById(R.id.count_view_title)).setText("会员信息管理");
		} else if(gubum.equals("MemTypeInfo")) {
			((TextView)findViewById(R.id.count_view_title)).setText("会员类型管理");
		} else if(gubum.equals("UnitInfo")) {
			((TextView)findViewById(R.id.count_view_title)).setText("计量单位管理");
		} else if(gubum.equals("RemarkInfo")) {
			((TextView)findViewById(R.id.count_view_title)).setText("点/退单备注管理");
		} else if(gubum.equals("ClassInfo")) {
			((TextView)findViewById(R.id.count_view_title)).setText("菜品分类管理");
		} else if(gubum.equals("GoodsInfo")) {
			((TextView)findViewById(R.id.count_view_title)).setText("菜品信息管理");
		} else if(gubum.equals("DazheInfo")) {
			((TextView)findViewById(R.id.count_view_title)).setText("打折管理");
		} else if(gubum.equals("PayOptionInfo")) {
			((TextView)findViewById(R.id.count_view_title)).setText("选项管理");
		} else if(gubum.equals("PayTypeInfo")) {
			((TextView)findViewById(R.id.count_view_title)).setText("会员卡统计");
		} else if(gubum.equals("CantaiInfo")) {
			((TextView)findViewById(R.id.count_view_title)).setText("餐台信息管理");
		} else if(gubum.equals("PaiduiTableInfo")) {
			((TextView)findViewById(R.id.count_view_title)).setText("排队餐位管理");
		} else if(gubum.equals("UserInfo")) {
			((TextView)findViewById(R.id.count_view_title)).setText("员工信息管理");
		}

		// On API 24 and later the VM policy is replaced with one built from an empty builder,
		// which enables no checks.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
			StrictMode.setVmPolicy(builder.build());
		}

		webView=(WebView) findViewById(R.id.webView);
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		// Mixed content is blocked on API levels above LOLLIPOP.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		}

		webView.getSettings().setBlockNetworkImage(false);
		WebSettings mWebSettings = webView.getSettings();
		mWebSettings.setUseWideViewPort(true);
		mWebSettings.setLoadWithOverviewMode(true);
		mWebSettings.setJavaScriptEnabled(true);
		mWebSettings.setSupportZoom(true);
		// Exposes JsBridge to page scripts under the name Android; only its annotated
		// WebViewResult method can be called.
		webView.addJavascriptInterface(new JsBridge(), "Android");

		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(webView, url);
				MainApplication.getInstance().dismissLoading();
				view.setEnabled(true);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				MainApplication.getInstance().showLoading(MemViewActivity.this);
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

		// For example, GUBUM "MemTypeInfo" with ID "0" requests the path /Shops/APP/MemTypeInfo/0
		// with pid=0.
		webView.loadUrl("https://www." + MainApplication.getInstance().domain + "/Shops/APP/" + gubum + "/0?shopId=" +
				MainApplication.getInstance().shopId + "&pid=" + id);
	}

	class JsBridge {
		@JavascriptInterface
		public void WebViewResult(String value) {
			requestReload(value);
		}
	}

}
