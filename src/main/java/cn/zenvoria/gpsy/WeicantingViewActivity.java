/*
 * Hosts one shop-management or payment-application web page in a WebView, chosen by the "GUBUM"
 * extra. onCreate sets the title, builds the page URL from MainApplication's domain and shopId,
 * and wires three hooks. A WebViewClient tracks the current URL and toggles a loading dialog, a
 * bridge named Android receives values from the page, and a WebChromeClient answers the page's
 * file inputs. Image picking runs as a chain of activity results: the chooser (request 3) returns
 * a gallery pick directly, or a camera shot saved to photoUri goes through a square crop (request
 * 1) whose output is handed to the page. Bridge values are accepted only while an https page on
 * the app's domain is loaded; they either switch the stored shop and clear local tables, or are
 * shared as text through IWXAPI.
 */
package cn.zenvoria.gpsy;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@SuppressLint("NewApi")
@TargetApi(Build.VERSION_CODES.KITKAT)
public class WeicantingViewActivity extends AppCompatActivity implements View.OnClickListener {
    private WebView webView;
    /**
     * Single-Uri answer path, used by onActivityResult only when filePathCallback is null. It is
     * nulled after each answer.
     */
    private ValueCallback<Uri> uploadCallback;
    /**
     * Pending answer for the page's current file input, set by onShowFileChooser. It is nulled
     * right after each onReceiveValue call so a later result cannot answer it a second time.
     */
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * Starts empty so the equals checks have a non-null receiver until onCreate reads the extra.
     */
    private String pageType = "";
    /**
     * Shared target of the camera shot and the crop output. openImageChooser sets it and
     * launchCrop and request result 1 read it, so the chooser must run before crop.
     */
    private Uri photoUri;
    private IWXAPI wxApi;
    Uri[] fileUris=null;
    /**
     * Volatile because the WebView client writes it on the UI thread, while JavascriptInterface
     * methods run on a WebView background thread.
     */
    private volatile String currentPageUrl;
    /**
     * Opened in onCreate on record.db in the app's files folder. handleWebResult writes to it.
     */
    SQLiteDatabase database;

    private boolean isAppPage(String url) {
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        String host = uri.getHost();
        String domain = MainApplication.getInstance().domain;
        if (host == null || domain == null || domain.isEmpty()
                || !"https".equalsIgnoreCase(uri.getScheme())) {
            return false;
        }
        host = host.toLowerCase(Locale.ROOT);
        domain = domain.toLowerCase(Locale.ROOT);
        return host.equals(domain) || host.endsWith("." + domain);
    }

    private String appendTimestamp(String baseValue) {
        // Appends the current millisecond time, so a base of "text" at time 1234 gives "text1234".
        // A null base gives just the digits.
        return baseValue == null ? String.valueOf(System.currentTimeMillis()) : (baseValue + System.currentTimeMillis());
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void handleFileChooserResult(int requestCode, int resultCode, Intent intent) {
        // Only the chooser's request code is handled here. onActivityResult routes the other codes
        // itself.
        if (requestCode == 3 && filePathCallback != null) {
            fileUris = null;
            if (resultCode == RESULT_OK) {
                if (intent == null) {
                    // A camera app given EXTRA_OUTPUT writes to photoUri and usually returns no
                    // data Intent, so a null intent is treated as a camera shot and sent to crop.
                    // The callback stays pending until request 1 answers it.
                    launchCrop();
                } else {
                    String dataString = intent.getDataString();
                    ClipData clipData = intent.getClipData();
                    if (clipData != null) {
                        fileUris = new Uri[clipData.getItemCount()];
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            ClipData.Item item = clipData.getItemAt(i);
                            fileUris[i] = item.getUri();
                        }
                    }
                    // A pick can fill both ClipData and the data string; the data string then
                    // replaces the ClipData array. For example, two ClipData items plus a data
                    // string yield a single Uri.
                    if (dataString != null) {
                        fileUris = new Uri[]{Uri.parse(dataString)};
                    }
                }
                // When fileUris is still null and intent is null, crop has been started, so
                // neither branch answers yet.
                if (fileUris != null) {
                    filePathCallback.onReceiveValue(fileUris);
                    filePathCallback = null;
                } else if (intent != null) {
                    // A result with no picture: answered empty, so the page can choose again.
                    filePathCallback.onReceiveValue(null);
                    filePathCallback = null;
                }
            } else {
                // Cancelled: answered empty, so the page can choose again.
                filePathCallback.onReceiveValue(null);
                filePathCallback = null;
            }
        }
    }

    /**
     * Only checks permissions and never asks for them. If either is missing, a toast is shown,
     * nothing opens and the page's chooser is answered empty.
     */
    private void openImageChooser() {
        // Camera is checked first, so with both permissions missing only the camera toast is
        // shown.
        if (ContextCompat.checkSelfPermission(WeicantingViewActivity.this,Manifest.permission.CAMERA) !=
                PackageManager.PERMISSION_GRANTED) {
            MainApplication.getInstance().showToast("请至系统权限管理,打开拍照权限");
            filePathCallback.onReceiveValue(null);
            filePathCallback = null;
            return;
        }
        if (ContextCompat.checkSelfPermission(WeicantingViewActivity.this,Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            MainApplication.getInstance().showToast("请至系统权限管理,打开文件权限");
            filePathCallback.onReceiveValue(null);
            filePathCallback = null;
            return;
        }

        // Photos go to Pictures/GPSYApp in public external storage; mkdirs creates any missing
        // parent folders.
        String imageStorageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES).toString();
        File pictureDir = new File(imageStorageDir, "GPSYApp");
        if (!pictureDir.exists()) {
            pictureDir.mkdirs();
        }
        // The millisecond time gives each call a new name, such as IMG_1234.jpg at time 1234.
        File photoFile = new File(pictureDir + File.separator + "IMG_" + String.valueOf(System.currentTimeMillis()) + ".jpg");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
        {
            photoUri = FileProvider.getUriForFile(this,"cn.zenvoria.gpsy.fileprovider",photoFile);
        } else
            photoUri = Uri.fromFile(photoFile);
        List<Intent> cameraIntents = new ArrayList<Intent>();
        Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        PackageManager packageManager = getPackageManager();
        List<ResolveInfo> cameraApps = packageManager.queryIntentActivities(captureIntent, 0);
        // Builds one explicit intent per camera activity, each told to write to photoUri, so
        // whichever camera is picked saves where launchCrop later reads.
        for (ResolveInfo cameraApp : cameraApps) {
            String packageName = cameraApp.activityInfo.packageName;
            Intent intent = new Intent(captureIntent);
            intent.setComponent(new ComponentName(cameraApp.activityInfo.packageName, cameraApp.activityInfo.name));
            intent.setPackage(packageName);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
            cameraIntents.add(intent);
        }
        Intent galleryIntent = new Intent(Intent.ACTION_GET_CONTENT);
        galleryIntent.addCategory(Intent.CATEGORY_OPENABLE);
        galleryIntent.setType("image/*");
        // Gallery is the chooser's main intent and the cameras are added as EXTRA_INITIAL_INTENTS,
        // so both appear in one list. The result comes back as request 3.
        Intent chooserIntent = Intent.createChooser(galleryIntent, "Image Chooser");
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[]{}));
        startActivityForResult(chooserIntent, 3);
    }


    /**
     * Precondition: wxApi is created only when pageType is ApplayWXPay, and handleWebResult calls
     * this method only in that case. The text is sent as a plain message to the timeline scene.
     */
    public void sendTextToWeChat(String text) {
        WXTextObject textObject = new WXTextObject();
        textObject.text = text;
        WXMediaMessage msg = new WXMediaMessage();
        msg.mediaObject = textObject;
        msg.description = text;
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = appendTimestamp("text"); // transaction用于唯一标识一个请求
        req.message = msg;
        req.scene = SendMessageToWX.Req.WXSceneTimeline;
        wxApi.sendReq(req);
    }
    /**
     * 处理网页返回值
     */
    public void handleWebResult(String value) {
        // For ShopBase the value is an id and a name separated by one arrow character. The id is
        // compared with the stored shopId.
        if(pageType.equals("ShopBase"))
        {
            // The regex class [↑] matches that single character, so "12↑Cafe" gives id "12" and
            // name "Cafe". If the id equals the stored shopId, nothing happens.
            if(!MainApplication.getInstance().shopId.equals(value.split("[↑]")[0]))
            {
                MainApplication.getInstance().shopId = value.split("[↑]")[0];
                MainApplication.getInstance().shopName = value.split("[↑]")[1];
                database.execSQL("update TBSystemConfig set shopid=?,ShopName=?",
                        new Object[]{MainApplication.getInstance().shopId, MainApplication.getInstance().shopName});

                // Empties five local tables but keeps TBSystemConfig, which now holds the new
                // shop. The toast then asks the user to download the base data again.
                database.execSQL("delete from TBTableList");
                database.execSQL("delete from TBMenuClass");
                database.execSQL("delete from TBMenuList");
                database.execSQL("delete from TBRemark");
                database.execSQL("delete from TBMenuCompose");

                MainApplication.getInstance().showToast("请重新下载基础数据");
            }
        }
        else if(pageType.equals("ApplayWXPay"))
        {
            sendTextToWeChat(value);
        }
    }

    /**
     * Asks a crop activity to cut photoUri to a 1:1 square and write a JPEG back over the same
     * Uri, returning as request 1. Output is 200x200 for ShopBase and 400x400 otherwise.
     */
    public void launchCrop() {
        Intent cropIntent = new Intent("com.android.camera.action.CROP");
        cropIntent.setDataAndType(photoUri, "image/*");
        // 设置裁剪
        cropIntent.putExtra("crop","true");
        // aspectX aspectY 是宽高的比例
        cropIntent.putExtra("aspectX", 1);
        cropIntent.putExtra("aspectY", 1);
        // outputX outputY 是裁剪后的图片大小
        if(pageType.equals("ShopBase"))
        {
            cropIntent.putExtra("outputX", 200);
            cropIntent.putExtra("outputY", 200);
        }else
        {
            cropIntent.putExtra("outputX", 400);
            cropIntent.putExtra("outputY", 400);
        }

        cropIntent.putExtra("output", photoUri);
        cropIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        // The bitmap is kept out of the result Intent; the cropped image is read from photoUri
        // instead.
        cropIntent.putExtra("return-data", false);
        // A content Uri is readable only with a grant, so each matching crop package gets read and
        // write access before launch.
        List<ResolveInfo> resInfoList = getPackageManager()
                .queryIntentActivities(cropIntent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            // 授权
            grantUriPermission(packageName, photoUri,
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        startActivityForResult(cropIntent, 1);
    }

    /**
     * Request codes: 3 is the image chooser, 1 is the crop, and 0 is a capture result that is sent
     * on to crop.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case 3: {
                if (uploadCallback != null || filePathCallback != null) {
                    Uri result = null;
                    if (null != intent && resultCode == AppCompatActivity.RESULT_OK)
                    {
                        result = intent.getData();
                    }
                    // When both callbacks are pending, filePathCallback takes precedence, and all
                    // of its handling is in handleFileChooserResult.
                    if (filePathCallback != null) {
                        handleFileChooserResult(requestCode, resultCode, intent);
                        return;
                    }
                    if (uploadCallback == null){
                        return;
                    }
                    // No data Uri, as after a camera shot, means the photo goes to crop before any
                    // answer is sent.
                    if (result == null) {
                        launchCrop();
                        return;
                    }
                    uploadCallback.onReceiveValue(result);
                    uploadCallback = null;
                }
                break;
            }
            case 1: {
                // On success the cropped file at photoUri is answered through whichever callback
                // is pending. The page's callback gets it as a one-element array.
                if (resultCode == RESULT_OK) {
                    if (filePathCallback == null) {
                        uploadCallback.onReceiveValue(photoUri);
                        uploadCallback = null;
                        return;
                    }
                    fileUris = new Uri[]{photoUri};
                    filePathCallback.onReceiveValue(fileUris);
                } else {
                    // A cancelled or failed crop shows a toast and answers the page empty.
                    MainApplication.getInstance().showToast("获取图片失败");
                    uploadCallback = null;
                    if (filePathCallback != null)
                        filePathCallback.onReceiveValue(null);
                }
                filePathCallback = null;
                break;
            }
            case 0: {
                // A successful result under code 0 is treated like a camera shot and cropped;
                // otherwise both callbacks are answered or dropped as in crop failure.
                if (resultCode == RESULT_OK) {
                    launchCrop();
                    return;
                } else {
                    MainApplication.getInstance().showToast("获取图片失败");
                    uploadCallback = null;
                    if (filePathCallback != null)
                        filePathCallback.onReceiveValue(null);
                }
                filePathCallback = null;
                break;
            }
        }
    }


    @Override
    public void onClick(View v) {
        // Back returns result code 2 with "msg" 0 to a caller that used startActivityForResult.
        // The add button hides itself and loads the blank form with id 0 and shopId 0.
        if(v.getId() == R.id.img_back)
        {
            Intent intent = new Intent();
            intent.putExtra("msg", 0);
            setResult(2, intent);
            this.finish();
        }
        else if(v.getId() == R.id.shop_btn_add)
        {
            ((Button)findViewById(R.id.shop_btn_add)).setVisibility(View.GONE);

            webView.loadUrl("https://www." + MainApplication.getInstance().domain
                    + "/Shops/APP/"
                    + pageType + "/0?shopId=0");
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weicanting_view);
        // CREATE_IF_NECESSARY makes a new empty file if record.db does not exist yet.
        database = SQLiteDatabase.openDatabase(this.getFilesDir() + "/record.db", null, SQLiteDatabase.CREATE_IF_NECESSARY);

        //绑定事件
        ((ImageView)findViewById(R.id.img_back)).setOnClickListener(this);
        ((Button)findViewById(R.id.shop_btn_add)).setOnClickListener(this);

        // 获取传递参数
        pageType = (String)getIntent().getExtras().getSerializable("GUBUM");
        // ID is optional; a missing value becomes "", which is not the "0" that the ShopBase form
        // branch below needs.
        String id = (String)getIntent().getExtras().getSerializable("ID");
        if (id == null)
            id = "";

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().addFlags(WindowManager.LayoutParams. FLAG_KEEP_SCREEN_ON);

        if(pageType.equals("ShopBase"))
        {
            ((TextView)findViewById(R.id.count_view_title)).setText("店铺信息管理");
            ((Button)findViewById(R.id.shop_btn_add)).setVisibility(View.VISIBLE);
        }
        else if(pageType.equals("ShopPhoto"))
        {
            ((TextView)findViewById(R.id.count_view_title)).setText("店铺介绍管理");
            ((Button)findViewById(R.id.shop_btn_add)).setVisibility(View.GONE);
        }
        else if(pageType.equals("ShopTakeaway"))
        {
            ((TextView)findViewById(R.id.count_view_title)).setText("外卖配送管理");
            ((Button)findViewById(R.id.shop_btn_add)).setVisibility(View.GONE);
        }
        else if(pageType.equals("StockInfo"))
        {
            ((TextView)findViewById(R.id.count_view_title)).setText("微餐厅");
            ((Button)findViewById(R.id.shop_btn_add)).setVisibility(View.GONE);
        }
        else if(pageType.equals("ApplayWXPay"))
        {
            ((TextView)findViewById(R.id.count_view_title)).setText("微信在线支付申请");
            ((Button)findViewById(R.id.shop_btn_add)).setVisibility(View.GONE);

            // Registers the app id now, and the receiver registers it again whenever the refresh
            // broadcast arrives.
            wxApi = WXAPIFactory.createWXAPI(this, MainApplication.getInstance().wechatAppId, true);
            wxApi.registerApp(MainApplication.getInstance().wechatAppId);
            BroadcastReceiver wxBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent){
                    wxApi.registerApp(MainApplication.getInstance().wechatAppId);
                }
            };
            registerReceiver(wxBroadcastReceiver, new IntentFilter("com.tencent.mm.plugin.openapi.Intent.ACTION_REFRESH_WXAPP"));
        }
        else if(pageType.equals("ApplayAliPay"))
        {
            ((TextView)findViewById(R.id.count_view_title)).setText("支付宝在线支付申请");
            ((Button)findViewById(R.id.shop_btn_add)).setVisibility(View.GONE);
        }

        // From Android N, replaces the VM policy with one built with no checks, so StrictMode VM
        // checks, file Uri exposure among them, no longer run in this process.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
        }

        webView = (WebView) findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        // Applies only above LOLLIPOP, that is API 22 and up. The page then cannot load http
        // subresources.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP)
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        webView.getSettings().setBlockNetworkImage(false);
        WebSettings webSettings = webView.getSettings();
        webSettings.setUseWideViewPort(true); //关键点
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);
        // The page reaches the bridge as window.Android, for example Android.WebViewResult(value).
        webView.addJavascriptInterface(new JsBridge(), "Android");
        // 拦截链接
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // Recorded before the page runs any script, so the bridge checks the URL of the
                // page now loading.
                currentPageUrl = url;
                super.onPageStarted(view, url, favicon);
                MainApplication.getInstance().showLoading(WeicantingViewActivity.this);
                // The WebView stays disabled, under the loading dialog, until onPageFinished turns
                // it back on.
                view.setEnabled(false);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(webView, url);
                MainApplication.getInstance().dismissLoading();
                view.setEnabled(true);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                // return false不处理，由webView处理； return true由应用浏览器处理。
                return false;
            }
        });
        //  判断文件上传
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
                                             WebChromeClient.FileChooserParams fileChooserParams) {
                // Keeps the page's callback for later. Returning true tells the WebView that the
                // app will answer it.
                WeicantingViewActivity.this.filePathCallback = filePathCallback;
                openImageChooser();
                return true;
            }
        });

        // ShopBase with ID "0" opens the blank form at once, as the add button does.
        // WeicantingActivity sends no ID, so this branch is not taken when arriving from there.
        if(pageType.equals("ShopBase") && id.equals("0"))
        {
            ((Button)findViewById(R.id.shop_btn_add)).setVisibility(View.GONE);
            webView.loadUrl("https://www." + MainApplication.getInstance().domain
                    + "/Shops/APP/"
                    + pageType + "/0?shopId=0");
        }
        else if(pageType.equals("ApplayWXPay"))
        {
            // The payment application page takes only the current shopId as a query value.
            webView.loadUrl("https://www." + MainApplication.getInstance().domain +
                    "/WX_TYSH_JJ?shopId=" + MainApplication.getInstance().shopId);
        }
        else
        {
            webView.loadUrl("https://www." + MainApplication.getInstance().domain
                    + "/Shops/APP/"
                    + pageType + "/0?shopId=" + MainApplication.getInstance().shopId);
        }
    }

    /**
     * Methods run on a WebView background thread. Each value is dropped unless the page now
     * loading is an https page on the app's domain.
     */
    class JsBridge {
        @JavascriptInterface
        public void WebViewResult(String value) {
            if (!isAppPage(currentPageUrl)) {
                return;
            }
            handleWebResult(value);
        }
    }
}
