/*
 * Runs the settings screen, whose rows open the agreement, help, feedback, account and password
 * screens, start a version check, or switch between login and logout. The version check and logout
 * each run on a worker thread and post a code to messageHandler: 1 or 2 on success, 101 or 201 on
 * failure. On the UI thread the handler updates views, clears stored login data and shows toasts.
 * When the server version differs, a dialog can start DownloadService with a DownloadReceiver,
 * which drives progressDialog and at 100 opens the system installer on a fixed file in app
 * storage. The exit row label is recomputed from MainApplication.userId in onCreate, in onRestart
 * and after logout.
 */
package cn.zenvoria.gpsy;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.zenvoria.gpsy.socket.ConnectService;
import cn.zenvoria.gpsy.util.DownloadService;
import cn.zenvoria.gpsy.util.HttpRequest;
import cn.zenvoria.gpsy.util.StreamUtil;
import cn.zenvoria.gpsy.util.TextHolder;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;

public class SystemActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Shared by every screen launch in onClick; each click replaces both values.
     */
    Intent screenIntent;
    Bundle screenBundle;
    /**
     * Created only when the user accepts an update and read by DownloadReceiver, so progress must
     * not arrive before the dialog exists.
     */
    ProgressDialog progressDialog;

    Runnable versionCheckTask =new Runnable() {
        public void run() {
            //合成JSON数据URL
            final String url="https://www."+MainApplication.getInstance().domain+"/Shops/APP/VersionCheck/0?tim="+System.currentTimeMillis();
            try {
                //请求内容装配配置参数header

                HttpRequest request = new HttpRequest(url);
                TextHolder holder = new TextHolder();
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                // Connection setup is delegated to MainApplication and must happen before
                // connect(), as request properties cannot be changed afterwards.
                MainApplication.getInstance().applyRequestConfig(conn, "GET", request);
                conn.connect();
                holder.text = StreamUtil.readString(conn.getInputStream(), conn.getHeaderField("Content-Encoding"), request.charset);
                conn.getHeaderField("Set-Cookie");
                conn.disconnect();
                Message msg = Message.obtain();
                // Code 2 carries the raw reply text, which the handler splits by position into a
                // version and a package name.
                msg.what = 2;
                msg.obj = holder.text;
                messageHandler.sendMessage(msg);
            }catch (Exception ex) {
                Message msg = Message.obtain();
                msg.what = 201;
                msg.obj = ex.getMessage();
                messageHandler.sendMessage(msg);
            }
        }
    };

    /**
     * Tears down the persistent server link before local login data is cleared. It stops
     * ConnectService if it is running, closes serverConnection if it is connected, and then closes
     * any remaining socket. Code 1 is posted only after these steps; any exception other than the
     * socket close posts 101.
     */
    Runnable logoutTask =new Runnable() {
        public void run() {
            try {
                //停止连接服务
                if(MainActivity.isServiceRunning(MainApplication.getInstance().appContext, "ConnectService")){
                    Intent intent=new Intent(MainApplication.getInstance().appContext,ConnectService.class);
                    stopService(intent);
                }
                //关闭socket
                if (MainApplication.getInstance().serverConnection.isConnected()) {
                    MainApplication.getInstance().serverConnection.close();
                }
                // Errors from this final socket close are swallowed, so the logout still reports
                // success with code 1.
                if(MainApplication.getInstance().serverConnection.getSocket()!=null){
                    try{
                        MainApplication.getInstance().serverConnection.getSocket().close();}catch (Exception e){}
                }
                Message msg = Message.obtain();
                msg.what = 1;
                messageHandler.sendMessage(msg);
            }catch (Exception ex) {
                Message msg = Message.obtain();
                msg.what = 101;
                messageHandler.sendMessage(msg);
            }
        }
    };

    /**
     * Built on the main thread, so the no-argument constructor binds it to the main looper and all
     * branches run on the UI thread. An exception in any branch, such as a short version reply,
     * ends in the catch below with the logout failure toast.
     */
    public Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) {
            try {
                MainApplication.getInstance().dismissLoading();
                if (msg.what == 1) {
                    //修改本地账号信息
                    MainApplication.getInstance().userId="";
                    MainApplication.getInstance().userPassword="";
                    MainApplication.getInstance().userDisplayName="";
                    //更新本地账号和密码
                    SQLiteDatabase db = SQLiteDatabase.openDatabase(getFilesDir() + "/record.db", null, SQLiteDatabase.CREATE_IF_NECESSARY);
                    // The update has no WHERE clause, so it clears these columns in every
                    // TBSystemConfig row. The table must already exist, because the open flag
                    // creates only the database file.
                    db.execSQL("update TBSystemConfig set UserID='',UserPW='',UserName=''");
                    //左上文字说明变更
                    TextView txViewExitText = (TextView) findViewById(R.id.system_txt_exit);
                    txViewExitText.setText("系统登录");
                    MainApplication.getInstance().showToast("安全退出成功");
                } else if (msg.what == 2)  //调用版本信息
                {
                    //比较版本信息，判断本地和服务端版本是否相同
                    msg.obj.toString().substring(0,1);
                    // The reply is split by position: indexes 1 to 7 hold the version and
                    // everything from index 8 on is the package name. For example, a1234567build
                    // gives version 1234567 and name build. A reply shorter than 8 characters
                    // throws.
                    String serverVersion=msg.obj.toString().substring(1,8);
                    final String apkName=msg.obj.toString().substring(8);

                    // The strings are compared for equality, so any difference triggers the
                    // prompt, not only a newer server version.
                    if(!MainApplication.getInstance().versionName.equals(serverVersion)){
                        //是否启动下载
                        AlertDialog.Builder builder = new AlertDialog.Builder(SystemActivity.this);
                        builder.setIcon(R.drawable.logo28);
                        builder.setTitle("发现新版本");
                        builder.setMessage("示例软件最新版本来了!");
                        builder.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, int which) {
                                // The dialog starts indeterminate, and DownloadReceiver switches
                                // it to a 0 to 100 bar once progress arrives.
                                progressDialog = new ProgressDialog(SystemActivity.this);
                                progressDialog.setMessage("正在下载...");
                                progressDialog.setIndeterminate(true);
                                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                progressDialog.setCancelable(true);
                                progressDialog.show();


                                final Intent downloadIntent = new Intent(SystemActivity.this, DownloadService.class);
                                // The package name from the reply goes under a fixed path on the
                                // same domain; for the name build, the URL ends in
                                // /CanyinXitong/build.apk.
                                String apkUrl = "https://www." + MainApplication.getInstance().domain + "/CanyinXitong/" + apkName + ".apk";
                                downloadIntent.putExtra("url", apkUrl);
                                // The receiver gets a Handler made here on the UI thread, so its
                                // callbacks run on that thread and may touch progressDialog.
                                downloadIntent.putExtra("receiver", new DownloadReceiver(new Handler()));
                                startService(downloadIntent);
                            }
                        });

                        // Declining only closes the dialog; no download starts.
                        builder.setNegativeButton("稍后再说", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        builder.show();
                    }else{
                        MainApplication.getInstance().showToast("当前版本是最新版本");
                    }
                } else if (msg.what == 101) {
                    MainApplication.getInstance().showToast("安全退出失败");
                } else if (msg.what == 201) {
                    MainApplication.getInstance().showToast("检查版本失败");
                }
            } catch (Exception e) {
                MainApplication.getInstance().showToast("安全退出失败");
            }
            super.handleMessage(msg);
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_back://点击返回按钮
                //点击返回，关闭隐藏界面
                this.finish();
                break;
            case R.id.system_lr_xieyi://点击服务协议
                screenIntent = new Intent(SystemActivity.this, SystemViewActivity.class);
                screenBundle = new Bundle();
                screenBundle.putSerializable("GUBUM", "Xieyi");
                screenIntent.putExtras(screenBundle);
                startActivity(screenIntent);
                break;
            case R.id.system_lr_xieyi1://点击协议说明
                screenIntent = new Intent(SystemActivity.this, SystemViewActivity.class);
                screenBundle = new Bundle();
                screenBundle.putSerializable("GUBUM", "Xieyi1");
                screenIntent.putExtras(screenBundle);
                startActivity(screenIntent);
                break;
            case R.id.system_lr_Permission://点击账号管理
                screenIntent = new Intent(SystemActivity.this, UserActivity.class);
                startActivity(screenIntent);
                break;
            case R.id.system_lr_password://点击修改密码
                screenIntent = new Intent(SystemActivity.this, PasswordActivity.class);
                startActivity(screenIntent);
                break;
            case R.id.system_lr_help://点击帮助说明
                screenIntent = new Intent(SystemActivity.this, SystemViewActivity.class);
                screenBundle = new Bundle();
                screenBundle.putSerializable("GUBUM", "AppHelp");
                screenIntent.putExtras(screenBundle);
                startActivity(screenIntent);
                break;
            case R.id.system_lr_fankui://用户反馈
                screenIntent = new Intent(SystemActivity.this, SystemViewActivity.class);
                screenBundle = new Bundle();
                screenBundle.putSerializable("GUBUM", "BBSList");
                screenIntent.putExtras(screenBundle);
                startActivity(screenIntent);
                break;
            case R.id.system_lr_verson://检测版本
                // The check runs on a worker thread because network calls are not allowed on the
                // main thread; its result comes back through messageHandler.
                new Thread(versionCheckTask).start();
                break;
            //系统登录与退出
            case R.id.system_lr_exit:
                // An empty userId means nobody is logged in, so this row opens LoginActivity with
                // request code 1; otherwise it starts logoutTask.
                if(MainApplication.getInstance().userId.equals("")){//进入登录界面
                    screenIntent = new Intent(SystemActivity.this, LoginActivity.class);
                    startActivityForResult(screenIntent, 1);
                }else{//安全退出
                    //提交Socket服务端处理
                    new Thread(logoutTask).start();
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system);
        //加载字体
        Typeface iconFont = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");
        //图标按钮设置
        TextView permissionIcon = (TextView) this.findViewById(R.id.system_icon_Permission);
        // The icon labels show glyphs from the bundled FontAwesome font, so each icon TextView
        // needs this typeface to render its text as an icon.
        permissionIcon.setTypeface(iconFont);
        TextView passwordIcon = (TextView) this.findViewById(R.id.system_icon_password);
        passwordIcon.setTypeface(iconFont);
        TextView helpIcon = (TextView) this.findViewById(R.id.system_icon_help);
        helpIcon.setTypeface(iconFont);
        TextView fankuiIcon = (TextView) this.findViewById(R.id.system_icon_fankui);
        fankuiIcon.setTypeface(iconFont);
        TextView versionIcon = (TextView) this.findViewById(R.id.system_icon_verson);
        versionIcon.setTypeface(iconFont);
        TextView exitIcon = (TextView) this.findViewById(R.id.system_icon_exit);
        exitIcon.setTypeface(iconFont);
        TextView xieyiIcon = (TextView) this.findViewById(R.id.system_icon_xieyi);
        xieyiIcon.setTypeface(iconFont);
        TextView xieyi1Icon = (TextView) this.findViewById(R.id.system_icon_xieyi1);
        xieyi1Icon.setTypeface(iconFont);

        //返回按钮
        ImageView imgBack = (ImageView) this.findViewById(R.id.img_back);
        imgBack.setOnClickListener(this);
        //控件设定点击事件
        RelativeLayout permissionRelativeLayout = (RelativeLayout) this.findViewById(R.id.system_lr_Permission);
        // Each row sends its clicks to onClick, which dispatches on the view ID.
        permissionRelativeLayout.setOnClickListener(this);
        RelativeLayout pwRelativeLayout = (RelativeLayout) this.findViewById(R.id.system_lr_password);
        pwRelativeLayout.setOnClickListener(this);
        RelativeLayout helpRelativeLayout = (RelativeLayout) this.findViewById(R.id.system_lr_help);
        helpRelativeLayout.setOnClickListener(this);
        RelativeLayout fanKuiRelativeLayout = (RelativeLayout) this.findViewById(R.id.system_lr_fankui);
        fanKuiRelativeLayout.setOnClickListener(this);
        RelativeLayout versionRelativeLayout = (RelativeLayout) this.findViewById(R.id.system_lr_verson);
        versionRelativeLayout.setOnClickListener(this);
        RelativeLayout exitRelativeLayout = (RelativeLayout) this.findViewById(R.id.system_lr_exit);
        exitRelativeLayout.setOnClickListener(this);
        RelativeLayout xieyiRelativeLayout = (RelativeLayout) this.findViewById(R.id.system_lr_xieyi);
        xieyiRelativeLayout.setOnClickListener(this);
        RelativeLayout xieyi1RelativeLayout = (RelativeLayout) this.findViewById(R.id.system_lr_xieyi1);
        xieyi1RelativeLayout.setOnClickListener(this);

        //左上文字说明变更
        if(MainApplication.getInstance().userId.equals(""))
        {
            // The label follows userId: an empty value shows the login text, anything else shows
            // the logout text.
            TextView txViewExitText = (TextView) findViewById(R.id.system_txt_exit);
            txViewExitText.setText("系统登录");
        }else{
            TextView txViewExitText = (TextView) findViewById(R.id.system_txt_exit);
            txViewExitText.setText("安全退出");
        }
        TextView txViewVersion = (TextView) findViewById(R.id.system_txt_verson);
        // Shows the local version name, the same value the version check compares with the server
        // reply.
        txViewVersion.setText("当前版本："+MainApplication.getInstance().versionName);
        //设置为竖屏
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        //保持屏幕常亮
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestart() {
        // Runs on return from another screen, such as LoginActivity, so the exit label reflects
        // any login or logout made while this screen was stopped.
        super.onRestart();
        //左上文字说明变更
        if(MainApplication.getInstance().userId.equals(""))
        {
            TextView txViewExitText = (TextView) findViewById(R.id.system_txt_exit);
            txViewExitText.setText("系统登录");
        }else{
            TextView txViewExitText = (TextView) findViewById(R.id.system_txt_exit);
            txViewExitText.setText("安全退出");
        }
    }

    /**
     * Receives download progress from DownloadService; onReceiveResult runs on the thread of the
     * Handler passed in.
     */
    private class DownloadReceiver extends ResultReceiver {
        public DownloadReceiver(Handler handler) {
            super(handler);
        }
        // 接收下载服务返回的进度
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            super.onReceiveResult(resultCode, resultData);
            // Only result code 8344 is handled; every other code is ignored.
            if(resultCode==8344){
                //更新 UI
                // 获得进度
                int progress = resultData.getInt("progress");
                progressDialog.setIndeterminate(false);
                progressDialog.setProgress(progress);
                // Installation starts only when progress equals exactly 100.
                if (progress == 100) {
                    progressDialog.dismiss();

                    //安装
                    File file = new File(getFilesDir(), "gpsy_new.apk");
                    file.setReadable(true, false);//7.0以下安装程序按路径读取
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    String type = "application/vnd.android.package-archive";
                    Uri data = Uri.fromFile(file);
                    // From Android 7.0 on, passing a file URI to another app throws
                    // FileUriExposedException. Therefore a FileProvider content URI with a read
                    // grant is used, and its MIME type comes from the content resolver.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N){
                        data = FileProvider.getUriForFile(SystemActivity.this,"cn.zenvoria.gpsy.fileprovider",file);
                        type = getContentResolver().getType(data);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    }
                    // NEW_TASK starts the installer in its own task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setDataAndType(data, type);
                    startActivity(intent);
                }
            }
        }
    }

}
