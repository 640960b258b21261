/*
 * Keeps one process-wide instance, assigned in onCreate, whose public fields act as shared
 * settings and session state that activities read and write directly through getInstance().
 * Activities use it for several shared jobs: applyRequestConfig prepares an HttpURLConnection,
 * showLoading/dismissLoading manage a single loading dialog, and showToast shows a centered custom
 * toast. checkPermission folds the runtime check and a stored preference into one code from 0 to
 * 2. onCreate also replaces the thread StrictMode policy with one that permits everything before
 * publishing the instance.
 */
package cn.zenvoria.gpsy;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.StrictMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import cn.zenvoria.gpsy.util.HttpRequest;
import cn.zenvoria.gpsy.util.PrefsUtil;

import cn.zenvoria.gpsy.socket.ServerConnection;

import java.net.HttpURLConnection;
import java.net.ProtocolException;

public class MainApplication extends Application {
	/**
	 * Holds the application object from onCreate on; getInstance() returns null before that point.
	 */
	private static MainApplication instance;

	public int checkoutPrintWidth;
	public String shopPassword;
	public String firmName;
	public ServerConnection serverConnection;
	public Context appContext;
	public int firmTag;
	public Handler mainHandler;
	public Handler uiHandler;
	public int orderId;
	public String linkMail;

	// Dialog for displaying load requests
	private LoadingDialog loadingDialog = null;

	public String wechatAppId = "YOUR_WECHAT_APP_ID";
	public String scanHint = "请扫餐桌二维码";
	public int payMode = 2;
	public int printCount = 1;
	public int status = 0;
	public String deviceKey = "";
	/**
	 * Sent as the shopId/shopID query parameter in the web page and member list URLs.
	 */
	public String shopId = "13800000000";
	public String domain = "shop.example";
	public int port = 5176;
	public int keyboardMode = 1;
	public int type = 0;
	public int tableNo = 0;
	public String deviceName = "";
	public int vipAge = 0;
	public int kitchenPrintMode = 0;
	public int waitCount = 0;
	public int decimalPlaces = 0;
	public String orderNo = "";
	public int reserveCount = 0;
	public int billType = 0;
	public int guestCount = 0;
	public int printerType = 0;
	public int kitchenPrintWidth = 0;
	public int sortOrder = 0;
	public int flag = 0;
	public String staffName = "";
	public String staffCode = "";
	public String webOrder = "1";
	public String deliveryPhone = "";
	public String groupName = "";
	public String receiptPrinterAddress = "";
	public String companyInfo = "示例软件 000-0000000";
	public String announcement = "欢迎使用示例收银系统";
	public String shopName = "示例演示餐厅";
	public String expireDate = "2050-12-30";
	public String token = "";
	public String savePath = "";
	public String domainURL = "";
	public String versionFlag = "0";
	public String versionName = "1.0.3.0";
	public String deliveryAddress = "";
	public String notes = "";
	public String printer = "";
	/**
	 * Page parameter for the member list: 0 requests the first page, and for later pages it is set
	 * to the number of rows the adapter already holds.
	 */
	public int pageIndex = 0;
	public int checkoutPrintCount = 0;
	/**
	 * Raw member search text; the list loader URL-encodes it only when it is non-empty, so an
	 * empty value means no filter.
	 */
	public String searchText = "";
	public Double tempQuantity = 0.0;
	public String tempCode = "";
	public String tempName = "";
	public String pushedOrderId = "";
	public String userId = "";
	public String userPassword = "";
	public String userDisplayName = "";
	public int loginState = 0;
	public int menuType = 0;
	public int tabIndex = 0;
	public String tableName = "";
	public String receiptPrinterName = "";
	public String selectedId = "";
	public String dateRange = "";
	public int roundingMode = 0;
	public String key = "";
	public String shopMode = "";
	public String takeawayOrderData = "";
	public int kitchenPrintCount = 0;
	public int mergeSameItems = 0;
	public int showReturnedItems = 0;
	public String shopConfig = "";
	public String multiShopConfig = "";
	public String deliveryTime = "";
	public String takeoutSwitch = "";
	public String deliveryArea = "";
	public String deliveryFee = "";
	public String minOrderPrice = "";
	public String openTime = "";
	public String prepareTime = "";
	public String closeTime = "";
	public String classPrintConfig = "";

	/**
	 * Callers dereference the result at once, so they depend on onCreate having run first.
	 */
	public static MainApplication getInstance() {

		return instance;
	}

	/**
	 * Must be called before connect(), because the request method and properties can no longer be
	 * changed once the connection is open; an unknown method name raises ProtocolException.
	 */
	public static void applyRequestConfig(HttpURLConnection httpConnection, String httpMethod, HttpRequest request) throws ProtocolException {

		httpConnection.setRequestMethod(httpMethod);
		httpConnection.setConnectTimeout(5000); // Waiting time when connecting to web server
		httpConnection.setReadTimeout(10000);  // Waiting time when reading data from server directly
		httpConnection.setRequestProperty("Accept", "*/*"); // Acceptable file types or object types during HTTP communication, * means any object type
		httpConnection.setRequestProperty("Accept-Language", "zh-cn,zh;q=0.8,en-us;q=0.5,en;q=0.3");
		httpConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:33.0) Gecko/20100101 Firefox/33.0");
		// Compressed replies are possible, so readers have to pass the Content-Encoding header on
		// when decoding the body.
		httpConnection.setRequestProperty("Accept-Encoding", "gzip, deflate");
		// Each optional header is added only when its field is non-empty; equals() is called on
		// every field, so none of them may be null.
		if (!request.contentType.equals("")) {
			httpConnection.setRequestProperty("Content-Type", request.contentType);
		}
		if (!request.requestedWith.equals("")) {
			httpConnection.setRequestProperty("X-Requested-With", request.requestedWith);
		}
		if (!request.referer.equals("")) {
			httpConnection.setRequestProperty("Referer", request.referer);
		}

		if (!request.cookie.equals("")) {
			httpConnection.setRequestProperty("Cookie", request.cookie);
		}
	}

	/**
	 * Returns 0 when the permission is granted; otherwise it returns 1 if nothing is stored in
	 * preferences under the permission name and 2 if something is.
	 */
	public Integer checkPermission(Context context, String permission) {

		Boolean notGranted = false;
		// From API 23 on, an app targeting 23+ gets the runtime-permission check, while older
		// targets or platforms go through PermissionChecker.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			if (context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.M) {
				if (android.support.v4.content.ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
					notGranted = true;
				}
			} else {
				if (android.support.v4.content.PermissionChecker.checkSelfPermission(context, permission)
						!= PackageManager.PERMISSION_GRANTED) {
					notGranted = true;
				}
			}
		} else {
			if (android.support.v4.content.PermissionChecker.checkSelfPermission(context, permission)
					!= PackageManager.PERMISSION_GRANTED) {
				notGranted = true;
			}
		}
		// Return check result
		if (notGranted) {
			// Not granted: 1 if nothing is stored for this permission yet, otherwise 2
			String storedValue = PrefsUtil.getString(context, permission);
			// For example, a denied permission with an empty stored string yields 1, and the same
			// denial with any stored text yields 2.
			return storedValue.equals("") ? 1 : 2;
		} else {
			return 0;  // You can use the permission
		}
	}

	/**
	 * Calling it when no dialog is showing does nothing; the field is cleared so the next
	 * showLoading builds a fresh dialog.
	 */
	public void dismissLoading() {

		if (null != loadingDialog) {
			loadingDialog.hide();
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}

	/**
	 * Only one dialog exists at a time, so repeated calls such as several page starts show one
	 * dialog and a single dismissLoading closes it; the caller's activity context is used to build
	 * it.
	 */
	public void showLoading(Context context) {

		if (loadingDialog == null) {
			loadingDialog = new LoadingDialog(context, R.style.CustomDialog);
			loadingDialog.show();
		}
	}

	/**
	 * Built on the application context, so it can be called from any screen without an activity.
	 */
	public void showToast(String text) {

		Toast toast = new Toast(getApplicationContext());
		toast.setGravity(Gravity.CENTER, 0, 0);
		LayoutInflater inflater = LayoutInflater.from(getApplicationContext());
		View view = inflater.inflate(R.layout.toast_layout, null);
		TextView toastText = (TextView) view
				.findViewById(R.id.tosat_mesage);
		toastText.setText(text);
		toast.setView(view);
		toast.setDuration(Toast.LENGTH_LONG);
		toast.show();
	}

	@Override
	public void onCreate() {

		super.onCreate();
		// On every API level above 9, all thread checks are turned off, so StrictMode does not
		// flag network or disk work on the main thread.
		if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD) {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
		}
		// Assigned after the policy change, so the instance only becomes visible once that setup
		// is done.
		instance = this;

	}

	@Override
	public void onTerminate() {

		super.onTerminate();
	}

}
