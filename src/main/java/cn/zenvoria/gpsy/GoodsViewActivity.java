/*
 * Hosts a shop web page in a WebView and connects it to native image picking. onCreate builds the
 * page address from the intent's extras and app-wide settings. It installs a WebViewClient that
 * shows a loading dialog per page and hands links outside the app's domain to other apps. When the
 * page asks for a file, onShowFileChooser stores the page's callback and openCameraChooser starts
 * a camera-or-gallery chooser. onActivityResult then routes by request code through
 * handleChooserResult or startCrop and finally answers the stored callback. The page can close the
 * screen through the bridge's WebViewResult call, and the back button closes it too; both return
 * result code 2.
 */
package cn.zenvoria.gpsy;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@SuppressLint("NewApi")
@TargetApi(Build.VERSION_CODES.KITKAT)
public class GoodsViewActivity extends android.support.v7.app.AppCompatActivity implements View.OnClickListener {

    class WebResultBridge {
        @JavascriptInterface
        public void WebViewResult(String resultString) {
            GoodsViewActivity.this.finishWithReload(resultString);
        }
    }

    /**
     * Set whenever the page opens a file chooser and kept until an answer is sent. A camera shot
     * defers the answer to the crop result (request 1), so the callback must survive the first
     * result.
     */
    private ValueCallback<Uri[]> filePathCallback;
    private WebView webView;
    /**
     * Target file for the camera shot, new for each chooser; the crop reads from and writes back
     * to the same URI, so after a crop it points at the cropped picture.
     */
    private Uri cameraUri;
    /**
     * Single-URI callback; when filePathCallback is null, requests 1 and 3 answer through this one
     * instead.
     */
    private ValueCallback<Uri> uploadCallback;
    /**
     * Created in onPageStarted and closed in onPageFinished; while it is shown the WebView is
     * disabled.
     */
    private ProgressDialog loadingDialog;

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void handleChooserResult(int requestCode, int resultCode, Intent data) {
        if(requestCode == 3 && filePathCallback != null) {
            // Reset so URIs from an earlier chooser are never sent again.
            pickedUris = null;

            if (resultCode == RESULT_OK) {
                if (data == null) {
                    // No data returned: the camera wrote to cameraUri, so crop it
                    startCrop();
                    return;
                }

                String dataString = data.getDataString();
                ClipData clipData = data.getClipData();

                if (clipData != null) {
                    pickedUris = new Uri[clipData.getItemCount()];
                    for(int i = 0; i < clipData.getItemCount(); i++)
                    {
                        ClipData.Item item = clipData.getItemAt(i);
                        Uri uri = item.getUri();
                        pickedUris[i] = uri;
                    }
                }

                if(dataString != null)
                    pickedUris = new Uri[] { Uri.parse(dataString) };

                // Answer and clear the callback here so the fallback below does not answer it a
                // second time.
                if (pickedUris != null){
                    filePathCallback.onReceiveValue(pickedUris);
                    filePathCallback = null;
                }
            }
            // Cancelled, or a result with no picture: answered empty, so the page can choose again.
            if (filePathCallback != null) {
                filePathCallback.onReceiveValue(null);
                filePathCallback = null;
            }
        }


    }

    /**
     * Last URIs handed to the page; shared by the chooser and crop paths.
     */
    Uri[] pickedUris = null;

    /**
     * Builds one chooser with the gallery's GET_CONTENT intent as the main choice and one capture
     * intent per installed camera app as extra choices. Every capture intent writes to cameraUri,
     * which is why handleChooserResult sends an empty camera result to startCrop.
     */
    private void openCameraChooser() {
        // Shots are saved in a GPSYApp folder under the public Pictures directory, which is
        // created on first use.
        File pictureDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),"GPSYApp");
        if (!pictureDir.exists()){
            pictureDir.mkdirs();
        }

        // The millisecond timestamp gives each shot its own file name, IMG_ followed by the
        // current time and .jpg.
        File imageFile = new File(pictureDir + File.separator + "IMG_"+String.valueOf(System.currentTimeMillis())+".jpg");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            cameraUri = FileProvider.getUriForFile(GoodsViewActivity.this,"cn.zenvoria.gpsy.fileprovider",imageFile);
        }else {
            cameraUri = Uri.fromFile(imageFile);
        }

        List<Intent> cameraIntents = new ArrayList<>();
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        final PackageManager packageManager = getPackageManager();
        final List<ResolveInfo> cameraApps = packageManager.queryIntentActivities(captureIntent, 0);
        // Each intent is pinned to one camera activity and carries EXTRA_OUTPUT, so the photo
        // lands at cameraUri.
        for(ResolveInfo cameraApp : cameraApps) {
            final String packageName = cameraApp.activityInfo.packageName;
            final Intent intent = new Intent(captureIntent);
            intent.setComponent(new ComponentName(cameraApp.activityInfo.packageName,cameraApp.activityInfo.name));
            intent.setPackage(packageName);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
            cameraIntents.add(intent);
        }

        Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
        galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
        galleryIntent.setType("image/*");

        // The camera intents appear beside the gallery as extra targets in the same chooser.
        Intent chooserIntent = Intent.createChooser(galleryIntent, "Image Chooser");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[]{}));

        // Request code 3 marks the chooser result in onActivityResult.
        startActivityForResult(chooserIntent, 3);
    }

    /**
     * True only for https URLs whose host is the configured domain or a subdomain of it, ignoring
     * case. With domain d, the hosts d and m.d pass, xd fails because a dot is required before the
     * domain, and any http URL fails.
     */
    private boolean isAppUrl(String url) {
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        String domain = MainApplication.getInstance().domain;
        if (host == null || domain == null || !"https".equalsIgnoreCase(uri.getScheme())) {
            return false;
        }
        host = host.toLowerCase();
        domain = domain.toLowerCase();
        return host.equals(domain) || host.endsWith("." + domain);
    }

    /**
     * Shows a reload toast and returns result code 2 with msg extra 1. The back button uses the
     * same code with msg 0, so the caller tells the two apart by the extra.
     */
    public void finishWithReload(String msg) {
        MainApplication.getInstance().showToast("请重新下载基础数据");

        Intent result = new Intent();
        result.putExtra("msg", 1);
        setResult(2, result);
        finish();
    }

    /**
     * Asks a crop activity to cut cameraUri to a square 200x200 JPEG written back over the same
     * URI, with no bitmap in the result. Each app that can handle the crop intent is first granted
     * read and write on that URI, since a FileProvider content URI is otherwise closed to other
     * apps. The result arrives as request 1.
     */
    public void startCrop(){
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(cameraUri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 200);
        intent.putExtra("outputY", 200);
        intent.putExtra("output",cameraUri);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());//返回格式
        intent.putExtra("return-data", false);

        PackageManager packageManager = getPackageManager();
        List<ResolveInfo> cropApps = packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : cropApps) {
            this.grantUriPermission(resolveInfo.activityInfo.packageName, cameraUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION| Intent.FLAG_GRANT_READ_URI_PERMISSION);//注意授权才可以通信
        }

        startActivityForResult(intent, 1);
    }

    /**
     * Routes by request code: 3 is the chooser, 1 is the crop, and 0 crops on success.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 1:
                // On a failed or cancelled crop both callbacks are dropped and the page gets null,
                // so it can choose again.
                if(resultCode != RESULT_OK) {
                    MainApplication.getInstance().showToast("获取图片失败");
                    uploadCallback = null;
                    if (filePathCallback != null)
                        filePathCallback.onReceiveValue(null);
                } else {
                    // On success the cropped cameraUri goes to whichever callback is waiting.
                    if (filePathCallback == null) {
                        uploadCallback.onReceiveValue(cameraUri);
                        uploadCallback = null;
                    } else {
                        pickedUris = new Uri[]{cameraUri};
                        filePathCallback.onReceiveValue(pickedUris);
                    }
                }

                // Cleared on both branches so a later chooser starts fresh.
                filePathCallback = null;
                break;
            case 0:
                if (resultCode == RESULT_OK) {
                    startCrop();
                }else{
                    MainApplication.getInstance().showToast("获取图片失败");
                    uploadCallback = null;
                    if (filePathCallback != null)
                        filePathCallback.onReceiveValue(null);
                    filePathCallback = null;
                }
                break;
            case 3:
                // With no callback waiting, the result has nowhere to go.
                if (uploadCallback == null && filePathCallback == null)
                    return;

                // Single URI for the one-value callback; it is null on cancel or when the result
                // carries no data.
                Uri result = (data == null || resultCode != RESULT_OK) ? null : data.getData();

                if (filePathCallback != null) {
                    handleChooserResult(requestCode, resultCode, data);
                }else {
                    if (uploadCallback == null) return;

                    if (result != null) {
                        uploadCallback.onReceiveValue(result);
                        uploadCallback = null;
                    } else {
                        // A null result, including a cancelled chooser, goes down the crop path
                        // with cameraUri.
                        startCrop();
                    }
                }

                break;
        }
    }

    @Override
    public void onClick(View view) {
        // The back button returns result code 2 with msg 0 to the caller.
        switch(view.getId()) {
            case R.id.img_back:
                Intent result = new Intent();
                result.putExtra("msg", 0);
                setResult(2, result);
                finish();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goods_view);

        ((ImageView) findViewById(R.id.img_back)).setOnClickListener(this);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Both extras must be present as Strings: GUBUM names the web page used in the URL path,
        // and ID is sent as pid. Missing extras make onCreate throw.
        String page = (String)getIntent().getExtras().getSerializable("GUBUM");
        String id = (String)getIntent().getExtras().getSerializable("ID");

        if (page.equals("GoodsInfo")){
            ((TextView) findViewById(R.id.count_view_title)).setText("商品管理");
        }

        // From Android N, an empty VM policy is installed, which replaces any VM checks set
        // earlier in the process.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
        }

        webView = (WebView) findViewById(R.id.webView);
        WebSettings webSettings = webView.getSettings();
        //支持javascript
        webView.getSettings().setJavaScriptEnabled(true);
        webSettings.setRenderPriority(WebSettings.RenderPriority.HIGH);

        // Mixed-content mode is set only above LOLLIPOP; in compatibility mode an https page may
        // still load some http resources.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP){
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        }

        webView.getSettings().setBlockNetworkImage(false);
        // 设置可以支持缩放
        webSettings.setUseWideViewPort(true); //将图片调整到适合webview的大小
        webSettings.setLoadWithOverviewMode(true); // 缩放至屏幕的大小
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        // Scripts reach WebResultBridge as window.Android.
        webView.addJavascriptInterface(new WebResultBridge(), "Android");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // Dismisses the dialog only if it is still showing, and then re-enables the view
                // that onPageStarted disabled.
                super.onPageFinished(webView, url);
                if (loadingDialog != null && loadingDialog.isShowing()){
                    loadingDialog.dismiss();
                    loadingDialog = null;
                    view.setEnabled(true);
                }
            }
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // A start before the last one finished closes that one's dialog first.
                if (loadingDialog != null)
                    loadingDialog.dismiss();
                // One dialog per page start; the view stays disabled until onPageFinished.
                loadingDialog = new ProgressDialog(GoodsViewActivity.this);
                loadingDialog.setMessage("数据加载中...");
                loadingDialog.show();
                view.setEnabled(false);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links outside the app domain go to another app through ACTION_VIEW, and the
                // WebView does not load them.
                if (!isAppUrl(url)) {
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    } catch (Exception ex) {
                        // no application can open this link
                    }
                    return true;
                }

                // Links inside the app domain are loaded by this WebView.
                view.loadUrl(url);

                return false;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // Stores the page's callback for onActivityResult; returning true tells the
                // WebView the chooser is handled, so it waits for that callback.
                GoodsViewActivity.this.filePathCallback = filePathCallback;

                    openCameraChooser();

                return true;
            }
        });

        // The page address is www plus the configured domain, then /Shops/APP/, the page name and
        // /0, followed by shopId and pid query values.
        webView.loadUrl("https://www." + MainApplication.getInstance().domain + "/Shops/APP/" + page + "/" + "0?shopId=" + MainApplication.getInstance().shopId + "&pid=" + id);
    }
}
