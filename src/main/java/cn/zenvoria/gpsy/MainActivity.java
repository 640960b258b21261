/*
 * Hosts five tab pages as child activities inside one container. At startup it loads shop and user
 * settings from a local SQLite table into the shared application object. It also turns messages
 * posted to its handler into sounds and red tab icons. onCreate opens or creates record.db, copies
 * the TBSystemConfig row into MainApplication, wires the tab clicks, reopens the last chosen tab
 * and publishes its handler as uiHandler. The handler is the hub: what=1 carries text whose first
 * character picks a beep, a ring, a voice download or an order report, while the two Runnables run
 * on worker threads and answer with what=3 (voice bytes) or what=301 (error text). One mediaPlayer
 * field is shared by every alert, and permission results are routed back to whichever child
 * activity is current.
 */
package cn.zenvoria.gpsy;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.ActivityGroup;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.zenvoria.gpsy.socket.ConnectService;
import cn.zenvoria.gpsy.util.DateUtil;
import cn.zenvoria.gpsy.util.PrefsUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Extends ActivityGroup so each tab's activity runs inside this one through
 * getLocalActivityManager, and handles clicks on the five tab bars itself.
 */
public class MainActivity extends ActivityGroup implements OnClickListener {
    /**
     * The five tab bars are compared by identity in updateTabs to decide which page to open;
     * container below receives the chosen child's window view.
     */
    private LinearLayout tabDiancai;
    private LinearLayout tabHujiao;
    private LinearLayout tabPaidui;
    private LinearLayout tabWaimai;
    private LinearLayout tabGengduo;
    private LinearLayout container;

    /**
     * Passed as extras to every child intent in openTab; onCreate puts tag=MainActivity into it
     * before the first tab is opened, so every child sees that value.
     */
    private Bundle extras = new Bundle();

    /**
     * Opened in onCreate from record.db in the app's files directory and read there for the config
     * row.
     */
    SQLiteDatabase database;

    /**
     * Downloads a voice clip for the current shop and staff code and hands the raw bytes to the
     * handler as what=3. A non-200 answer posts nothing, and any exception posts what=301 with its
     * message. It does network I/O, so the handler's E branch starts it on a new Thread rather
     * than on the main thread.
     */
    public Runnable hujiaoRequest = new Runnable() {
        public void run() {
            String urlString = "https://www."
                    + MainApplication.getInstance().domain
                    + "/Shops/APP/GetHujiaoLing/0?shopid="
                    + MainApplication.getInstance().shopId
                    + "&yid="
                    + MainApplication.getInstance().staffCode;
            try {
                URL url = new URL(urlString);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(5000);
                // getResponseCode performs the request; the 5000 ms limit set above covers
                // connecting only, not reading the body.
                int code = conn.getResponseCode();
                if (code == 200) {
                    InputStream is = conn.getInputStream();
                    // The whole body is read into memory; handleMessage case 3 writes it to a temp
                    // file for playback.
                    byte[] audio = FaxianActivity.readStreamToBytes(is);
                    Message message = Message.obtain();
                    message.what = 3;
                    message.obj = audio;
                    // Posting through handler moves the result onto the main thread, where
                    // MediaPlayer, views and toasts are touched.
                    handler.sendMessage(message);
                }
                conn.disconnect();
            } catch (Exception e) {
                // Failures use what=301, which the handler turns into a playback-failure toast.
                Message message = Message.obtain();
                message.what = 301;
                message.obj = e.getMessage();
                handler.sendMessage(message);
            }
        }
    };

    /**
     * Reports pushedOrderId to the server. On any status, nothing is posted back to the handler; only
     * an exception posts what=301.
     */
    public Runnable orderInfoRequest = new Runnable() {
        public void run() {
            // pushedOrderId must be set before this runs; the F/G branch of the handler writes it
            // just before starting the thread, and it goes out as the yid parameter.
            String urlString = "https://www."
                    + MainApplication.getInstance().domain
                    + "/Shops/APP/SetOrderInfo/0?shopid="
                    + MainApplication.getInstance().shopId
                    + "&yid="
                    + MainApplication.getInstance().pushedOrderId;
            try {
                URL url = new URL(urlString);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(5000);
                int code = conn.getResponseCode();
                if (code == 200) {
                    System.out.println("aaaaaaaaaaaaaaaaaaaqqqqqqqqqqqqqqqqqqqqqqqqqq");
                }
                conn.disconnect();
            } catch (Exception e) {
                Message message = Message.obtain();
                message.what = 301;
                message.obj = e.getMessage();
                handler.sendMessage(message);
            }
        }
    };


    /**
     * Counts Back presses in the current 3-second window: 0 means none yet, and 1 means the next
     * press sends the app to the background. A Timer thread resets it to 0.
     */
    private int backPressCount = 0;

    /**
     * Resets every tab label and icon to black, opens the page for the clicked bar v and paints
     * that tab green (#006400). A v that matches no tab only resets colors.
     */
    private void updateTabs(View v) {
        ((TextView) findViewById(R.id.id_txt_diancai)).setTextColor(Color.BLACK);
        ((TextView) findViewById(R.id.id_icon_diancai)).setTextColor(Color.BLACK);
        ((TextView) findViewById(R.id.id_txt_hujiao)).setTextColor(Color.BLACK);
        // The hujiao, waimai and paidui icons are reset only when they are green. A red alert
        // color set by the handler therefore survives switching to other tabs and clears only when
        // its own tab is opened and painted green.
        if (((TextView) findViewById(R.id.id_icon_hujiao)).getCurrentTextColor() == Color.parseColor("#006400"))
            ((TextView) findViewById(R.id.id_icon_hujiao)).setTextColor(Color.BLACK);
        ((TextView) findViewById(R.id.id_txt_waimai)).setTextColor(Color.BLACK);
        if (((TextView) findViewById(R.id.id_icon_waimai)).getCurrentTextColor() == Color.parseColor("#006400"))
            ((TextView) findViewById(R.id.id_icon_waimai)).setTextColor(Color.BLACK);
        ((TextView) findViewById(R.id.id_txt_paidui)).setTextColor(Color.BLACK);
        if (((TextView) findViewById(R.id.id_icon_paidui)).getCurrentTextColor() == Color.parseColor("#006400"))
            ((TextView) findViewById(R.id.id_icon_paidui)).setTextColor(Color.BLACK);
        ((TextView) findViewById(R.id.id_txt_gengduo)).setTextColor(Color.BLACK);
        ((TextView) findViewById(R.id.id_icon_gengduo)).setTextColor(Color.BLACK);

        // loginState comes from the diancanTP column at startup: 0 opens ZhengcanActivity, and any
        // other value opens KuaicanActivity, both under the same tab.
        if (v == tabDiancai) {
            if (MainApplication.getInstance().loginState == 0) {
                // The tag is the current time formatted, so opening the tab at a different time
                // uses a tag not seen before in the local activity manager.
                String tag = DateUtil.formatNow("yyyyMMddHHssmm");
                openTab(tag, ZhengcanActivity.class);
            } else {
                String tag = DateUtil.formatNow("yyyyMMddHHssmm");
                openTab(tag, KuaicanActivity.class);
            }

            ((TextView) findViewById(R.id.id_txt_diancai)).setTextColor(Color.parseColor("#006400"));
            ((TextView) findViewById(R.id.id_icon_diancai)).setTextColor(Color.parseColor("#006400"));
        } else if (v == tabHujiao) {
            String tag = DateUtil.formatNow("yyyyMMddHHssmm");
            openTab(tag, FaxianActivity.class);

            ((TextView) findViewById(R.id.id_txt_hujiao)).setTextColor(Color.parseColor("#006400"));
            ((TextView) findViewById(R.id.id_icon_hujiao)).setTextColor(Color.parseColor("#006400"));

            // Opening the hujiao tab stops and releases any alert sound in progress; the waimai
            // tab below does the same.
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } else if (v == tabPaidui) {
            String tag = DateUtil.formatNow("yyyyMMddHHssmm");
            openTab(tag, PaiduiActivity.class);
            ((TextView) findViewById(R.id.id_txt_paidui)).setTextColor(Color.parseColor("#006400"));
            ((TextView) findViewById(R.id.id_icon_paidui)).setTextColor(Color.parseColor("#006400"));
        } else if (v == tabWaimai) {
            String tag = DateUtil.formatNow("yyyyMMddHHssmm");
            openTab(tag, WaimaiActivity.class);
            ((TextView) findViewById(R.id.id_txt_waimai)).setTextColor(Color.parseColor("#006400"));
            ((TextView) findViewById(R.id.id_icon_waimai)).setTextColor(Color.parseColor("#006400"));

            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } else if (v == tabGengduo) {
            // Unlike the other tabs, gengduo uses the fixed tag "gengduo", so the local activity
            // manager can reuse the same child for it.
            openTab("gengduo", GengduoActivity.class);
            ((TextView) findViewById(R.id.id_txt_gengduo)).setTextColor(Color.parseColor("#006400"));
            ((TextView) findViewById(R.id.id_icon_gengduo)).setTextColor(Color.parseColor("#006400"));
        }
    }

    /**
     * 判断名为 serviceName 的服务是否正在运行
     *
     * @return true代表正在运行，false代表服务没有正在运行
     */
    public static boolean isServiceRunning(Context context, String serviceName) {
        boolean isRunning = false;
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        // Integer.MAX_VALUE asks for every running service the system reports; an empty list
        // leaves the result false.
        List<ActivityManager.RunningServiceInfo> serviceList = activityManager.getRunningServices(Integer.MAX_VALUE);

        for (ActivityManager.RunningServiceInfo serviceInfo : serviceList) {
            // Matches on the suffix "." + serviceName, so "ConnectService" matches
            // "cn.zenvoria.gpsy.socket.ConnectService" but not a class named "XConnectService".
            if (serviceInfo.service.getClassName().endsWith("." + serviceName)) {
                isRunning = true;
                break;
            }
        }
        return isRunning;
    }

    /**
     * Starts or brings up the child activity under tag with the shared extras. It then replaces
     * whatever the container showed with that child's decor view, stretched to fill it. Clearing
     * first keeps exactly one page in the container.
     */
    private void openTab(String tag, Class<?> activityClass) {
        Intent intent = new Intent(this, activityClass).putExtras(extras);
        container.removeAllViews();
        Window childWindow = getLocalActivityManager().startActivity(tag, intent);
        View currentView = childWindow.getDecorView();
        currentView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT));
        container.addView(currentView);
    }

    /**
     * Maps a caller code to a system request code: 1 is storage (11004), 2 is camera (11031), 3 is
     * microphone (11006) and 4 is camera (11032). The two camera codes differ so
     * onRequestPermissionsResult can tell which child asked. Any other value requests nothing.
     */
    public void requestPermission(int requestCode) {
        if (requestCode == 1) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    11004);
        } else if (requestCode == 2) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    11031);
        } else if (requestCode == 3) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    11006);
        } else if (requestCode == 4) {
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.CAMERA},
                    11032);
        }
    }

    /**
     * Worked sequence: the first Back at t=0 shows the toast, schedules a reset at t=3 s and
     * leaves the count at 1. A second Back before t=3 s sends the task to the background and
     * raises the count to 2, so further presses do nothing until the timer sets it back to 0.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int keyCode = event.getKeyCode();
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                if (backPressCount == 0) {
                    Toast.makeText(this, "再次按返回键退出", Toast.LENGTH_SHORT).show();
                    // A new Timer is created for each first press; its thread writes
                    // backPressCount after 3000 ms.
                    new Timer().schedule(new TimerTask() {
                        @Override
                        public void run() {
                            backPressCount = 0;
                        }
                    }, 3000);
                } else if (backPressCount == 1) {
                    // moveTaskToBack keeps this activity and its children alive instead of
                    // finishing them.
                    this.moveTaskToBack(true);
                }
                backPressCount++;
                // Returning true consumes the key-down, so the default Back handling does not run
                // for it.
                return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Records the chosen tab index in the application object before updating the tabs, so onCreate
     * can reopen it; clicks from any other view return without change.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.id_tab_diancai) {
            MainApplication.getInstance().tabIndex = 0;
        } else if (v.getId() == R.id.id_tab_hujiao) {
            MainApplication.getInstance().tabIndex = 1;
        } else if (v.getId() == R.id.id_tab_paidui) {
            MainApplication.getInstance().tabIndex = 2;
        } else if (v.getId() == R.id.id_tab_waimai) {
            MainApplication.getInstance().tabIndex = 3;
        } else if (v.getId() == R.id.id_tab_gengduo) {
            MainApplication.getInstance().tabIndex = 4;
        } else {
            return;
        }

        updateTabs(v);
    }

    /**
     * The single player for alert sounds, shared by every handler case and by the tab clicks that
     * silence it. Each alert first stops and releases whatever it holds, and the completion
     * listeners that test it set it back to null.
     */
    MediaPlayer mediaPlayer;

    /**
     * Startup order matters: the database config is loaded before any tab opens because updateTabs
     * reads loginState. The handler is published to the application object before ConnectService
     * starts.
     */
    @SuppressLint("InvalidWakeLockTag")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);


        // Existence is checked before opening because opening with CREATE_IF_NECESSARY creates the
        // file. A new file gets createTables, and an existing one gets upgradeDatabase.
        File dbFile = new File(getFilesDir() + "/" + "record.db");
        if (!dbFile.exists()) {
            this.database = SQLiteDatabase.openDatabase(getFilesDir() + "/" + "record.db", null,
                    SQLiteDatabase.CREATE_IF_NECESSARY);
            DatabaseSchema databaseSchema = new DatabaseSchema();
            databaseSchema.createTables(this.database);

        } else {
            this.database = SQLiteDatabase.openDatabase(getFilesDir() + "/" + "record.db", null,
                    SQLiteDatabase.CREATE_IF_NECESSARY);
            DatabaseSchema databaseSchema = new DatabaseSchema();
            databaseSchema.upgradeDatabase(this.database);
        }

        // Reads the config row; values are taken by their position in this select list, e.g. index
        // 1 (ShopID) goes to shopId, 3 (diancanTP) to loginState and 14 (UserID) to userId.
        Cursor cursor = this.database.rawQuery("select ServerIP,ShopID,ServerUrl,diancanTP," +
                "systemTP,ISCHAIN,JezhangQrCode,ShopName,Address,Guanggao,PrintCnt,PrintNM,PrintAdd,ShopPW," +
                "UserID,UserPW,UserName,Login_Gubum,System_Date,WebOrder,gubum,checkout,version from " +
                "TBSystemConfig "
                , null);
        // Only the first row is used; the getters below need a current row, so TBSystemConfig is
        // expected to hold at least one.
        cursor.moveToFirst();
        // Column 0, ServerIP, fills orderNo; match each field to its column by index, not by name.
        MainApplication.getInstance().orderNo = cursor.getString(0);
        MainApplication.getInstance().shopId = cursor.getString(1);
        MainApplication.getInstance().loginState = cursor.getInt(3);
        MainApplication.getInstance().printCount = cursor.getInt(4);
        MainApplication.getInstance().menuType = cursor.getInt(5);
        MainApplication.getInstance().flag = cursor.getInt(6);
        MainApplication.getInstance().shopName = cursor.getString(7);
        MainApplication.getInstance().companyInfo = cursor.getString(8);
        MainApplication.getInstance().announcement = cursor.getString(9);
        MainApplication.getInstance().checkoutPrintCount = cursor.getInt(10);
        MainApplication.getInstance().receiptPrinterName = cursor.getString(11);
        MainApplication.getInstance().receiptPrinterAddress = cursor.getString(12);
        MainApplication.getInstance().shopPassword = cursor.getString(13);
        MainApplication.getInstance().userId = cursor.getString(14);
        MainApplication.getInstance().userPassword = cursor.getString(15);
        MainApplication.getInstance().userDisplayName = cursor.getString(16);
        MainApplication.getInstance().payMode = cursor.getInt(17);
        MainApplication.getInstance().expireDate = cursor.getString(18);
        MainApplication.getInstance().webOrder = cursor.getString(19);

        // Index 20 (gubum) fills token and index 21 (checkout) fills versionFlag.
        MainApplication.getInstance().token = cursor.getString(20);
        MainApplication.getInstance().versionFlag = cursor.getString(21);

        // Icon labels use the font from assets so their text renders as glyphs; updateTabs and the
        // handler recolor these same TextViews.
        Typeface typeface = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");
        ((TextView) findViewById(R.id.id_icon_diancai)).setTypeface(typeface);
        ((TextView) findViewById(R.id.id_icon_paidui)).setTypeface(typeface);
        ((TextView) findViewById(R.id.id_icon_hujiao)).setTypeface(typeface);
        ((TextView) findViewById(R.id.id_icon_waimai)).setTypeface(typeface);
        ((TextView) findViewById(R.id.id_icon_gengduo)).setTypeface(typeface);

        container = (LinearLayout) findViewById(R.id.ll_container);

        tabDiancai = (LinearLayout) findViewById(R.id.id_tab_diancai);
        tabHujiao = (LinearLayout) findViewById(R.id.id_tab_hujiao);
        tabGengduo = (LinearLayout) findViewById(R.id.id_tab_gengduo);
        tabWaimai = (LinearLayout) findViewById(R.id.id_tab_waimai);
        tabPaidui = (LinearLayout) findViewById(R.id.id_tab_paidui);

        tabDiancai.setOnClickListener(this);
        tabHujiao.setOnClickListener(this);
        tabGengduo.setOnClickListener(this);
        tabWaimai.setOnClickListener(this);
        tabPaidui.setOnClickListener(this);

        extras.putString("tag", "MainActivity");

        // tabIndex holds the index of the last tab chosen in onClick (0 to 4) and lives in the
        // application object, so a recreated activity reopens that tab. Any other value opens no
        // tab at all.
        if (MainApplication.getInstance().tabIndex == 0) {
            updateTabs(tabDiancai);
        } else if (MainApplication.getInstance().tabIndex == 1) {
            updateTabs(tabHujiao);
        } else if (MainApplication.getInstance().tabIndex == 2) {
            updateTabs(tabPaidui);
        } else if (MainApplication.getInstance().tabIndex == 3) {
            updateTabs(tabWaimai);
        } else if (MainApplication.getInstance().tabIndex == 4) {
            updateTabs(tabGengduo);
        }

        // Publishes this handler and activity through the application object so code outside this
        // class can post what=1 messages here. This runs after the tabs are built because the
        // handler touches their views.
        MainApplication.getInstance().uiHandler = handler;
        MainApplication.getInstance().appContext = this;

        // The connection service is started only when a user id was stored; userId comes from
        // column 14 and must be non-null for equals.
        if (!MainApplication.getInstance().userId.equals("")) {
            Intent serviceIntent = new Intent();
            serviceIntent.setClass(MainActivity.this, ConnectService.class);
            startService(serviceIntent);
        }

        // The privacy dialog is shown on each start until the preference "zhengce" holds a
        // non-empty value.
        if (PrefsUtil.getString(getBaseContext(), "zhengce").equals("")) {
            PrivacyDialog privacyDialog = new PrivacyDialog(MainActivity.this);
            privacyDialog.show();
        }

        //禁止横屏
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Keeps the screen on while this window is visible.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Each request code is routed to the child that asked, taken from the local activity manager's
     * current activity and cast to the expected type. The cast relies on that child still being
     * the one on screen. Empty or denied results do nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Both 11004 (storage) and 11006 (microphone) lead to the same intercom dialog in
        // FaxianActivity.
        if (requestCode == 11004) {
            if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                // 获得权限
                FaxianActivity faxianActivity = (FaxianActivity) getLocalActivityManager().getCurrentActivity();
                faxianActivity.showIntercomDialog();
            }

        } else if (requestCode == 11031) {
            // Camera code 11031 belongs to ZhengcanActivity's scan; 11032 below belongs to
            // GengduoActivity.
            if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                // 获得权限
                ZhengcanActivity zhengcanActivity = (ZhengcanActivity) getLocalActivityManager().getCurrentActivity();
                zhengcanActivity.startCameraScan();
            }
        } else if (requestCode == 11006) {
            if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                // 获得权限
                FaxianActivity faxianActivity = (FaxianActivity) getLocalActivityManager().getCurrentActivity();
                faxianActivity.showIntercomDialog();
            }
        } else if (requestCode == 11032) {
            if (grantResults.length > 0 && grantResults[0] == android.content.pm.PackageManager.PERMISSION_GRANTED) {
                // 获得权限
                GengduoActivity gengduoActivity = (GengduoActivity) getLocalActivityManager().getCurrentActivity();
                gengduoActivity.startScanner();
            }
        }
    }

    /**
     * Runs on the main thread that created it. It receives what=1 text from outside, what=3 voice
     * bytes from hujiaoRequest and what=301 error text from either Runnable.
     */
    public Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    System.out.println(msg.obj.toString());

                    // The text is trimmed before testing: "0" plays the beep, and otherwise the
                    // first character picks the branch. For example, "F↑123" sets pushedOrderId to
                    // "123". A string matching no branch is only printed.
                    if (msg.obj.toString().trim().equals("0")) {
                        if (mediaPlayer != null) {
                            mediaPlayer.stop();
                            mediaPlayer.release();
                            mediaPlayer = null;//置空
                        }
                        // A fresh player is built for each alert. The raw resource is opened as a
                        // descriptor with its offset and length, prepared asynchronously, and
                        // started from onPrepared so the main thread does not wait.
                        mediaPlayer = new MediaPlayer();
                        //初始化音频文件，提前设置音频数据源，然后直接异步准备，prepareAsync()
                        final AssetFileDescriptor afd = MainActivity.this.getResources()
                                .openRawResourceFd(R.raw.beep);//要播放的音频文件
                        try {
                            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd
                                    .getStartOffset(), afd.getLength());
                        } catch (IOException e) {
                            mediaPlayer = null;
                        }
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        mediaPlayer.prepareAsync();

                        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mp) {
                                //准备播放
                                mp.start();
                            }
                        });
                        // Releases and clears the field when playback ends, so the next alert or
                        // tab switch finds null.
                        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                //音频播放完毕
                                if (mediaPlayer != null) {
                                    mediaPlayer.stop();
                                    mediaPlayer.release();
                                    mediaPlayer = null;//置空
                                }
                            }
                        });
                    } else if (msg.obj.toString().trim().substring(0, 1).equals("D")) {
                        ((TextView) findViewById(R.id.id_icon_hujiao)).setTextColor(Color.RED);

                        //是D
                        if (mediaPlayer != null) {
                            mediaPlayer.stop();
                            mediaPlayer.release();
                            mediaPlayer = null;//置空
                        }
                        // The D branch plays the ring resource instead of the beep, and has just
                        // marked the hujiao icon red; the icon stays red until that tab is opened.
                        mediaPlayer = new MediaPlayer();
                        //初始化音频文件，提前设置音频数据源，然后直接异步准备，prepareAsync()
                        final AssetFileDescriptor afd = MainActivity.this.getResources()
                                .openRawResourceFd(R.raw.ling);//要播放的音频文件
                        try {
                            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd
                                    .getStartOffset(), afd.getLength());
                        } catch (IOException e) {
                            mediaPlayer = null;
                        }
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        mediaPlayer.prepareAsync();

                        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mp) {
                                //准备播放
                                mp.start();
                            }
                        });
                        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                //音频播放完毕
                                if (mediaPlayer != null) {
                                    mediaPlayer.stop();
                                    mediaPlayer.release();
                                    mediaPlayer = null;//置空
                                }
                            }
                        });
                    } else if (msg.obj.toString().trim().substring(0, 1).equals("E")) {
                        //是E
                        //获取语音
                        new Thread(hujiaoRequest).start();
                    } else if (msg.obj.toString().trim().substring(0, 1).equals("F") ||
                            msg.obj.toString().trim().substring(0, 1).equals("G")) {
                        //是F、G
                        MainApplication.getInstance().pushedOrderId = msg.obj.toString().trim().split("↑")[1];
                        // pushedOrderId was written just above, before this thread starts, so
                        // orderInfoRequest sends the second field split on "↑"; e.g. "G↑88" sends
                        // 88.
                        new Thread(orderInfoRequest).start();


                        ((TextView) findViewById(R.id.id_icon_waimai)).setTextColor(Color.RED);
                        // F and G also mark the waimai icon red and play the ring; opening the
                        // waimai tab clears both.
                        if (mediaPlayer != null) {
                            mediaPlayer.stop();
                            mediaPlayer.release();
                            mediaPlayer = null;//置空
                        }
                        mediaPlayer = new MediaPlayer();
                        //初始化音频文件，提前设置音频数据源，然后直接异步准备，prepareAsync()
                        final AssetFileDescriptor afd = MainActivity.this.getResources()
                                .openRawResourceFd(R.raw.ling);//要播放的音频文件
                        try {
                            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd
                                    .getStartOffset(), afd.getLength());
                        } catch (IOException e) {
                            mediaPlayer = null;
                        }
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        mediaPlayer.prepareAsync();

                        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mp) {
                                //准备播放
                                mp.start();
                            }
                        });
                        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                //音频播放完毕
                                if (mediaPlayer != null) {
                                    mediaPlayer.stop();
                                    mediaPlayer.release();
                                    mediaPlayer = null;//置空
                                }
                            }
                        });

                    }
                    break;
                // Reached after an E message, once hujiaoRequest has fetched the voice bytes on a
                // worker thread.
                case 3:

                    if (mediaPlayer != null) {
                        mediaPlayer.stop();
                        mediaPlayer.release();
                        mediaPlayer = null;//置空
                    }
                    // A beep player is built and prepared synchronously with prepare(), before the
                    // voice player is set up.
                    mediaPlayer = new MediaPlayer();
                    //初始化音频文件，提前设置音频数据源，然后直接异步准备，prepareAsync()
                    final AssetFileDescriptor afd = MainActivity.this.getResources()
                            .openRawResourceFd(R.raw.beep);//要播放的音频文件
                    try {
                        mediaPlayer.setDataSource(afd.getFileDescriptor(), afd
                                .getStartOffset(), afd.getLength());
                    } catch (IOException e) {
                        mediaPlayer = null;
                    }
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    try {
                        mediaPlayer.prepare();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            //准备播放
                            mp.start();
                        }
                    });
                    // This listener releases mp itself because the field is reassigned to the
                    // voice player below, leaving the beep player reachable only through mp.
                    mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            //提示音播放完毕，释放提示音的播放器
                            mp.release();
                        }
                    });
                    // The voice bytes are written to a temp file in the cache directory and played
                    // through that file's descriptor, since MediaPlayer takes a path or descriptor
                    // rather than a byte array.
                    mediaPlayer = new MediaPlayer();
                    File file = null;
                    try {
                        file = File.createTempFile("kurchina", "amr", MainActivity.this.getCacheDir());
                        // deleteOnExit removes the file only when the VM exits.
                        file.deleteOnExit();
                        FileOutputStream fos = new FileOutputStream(file);
                        // For what=3, msg.obj is the byte array from hujiaoRequest; other what
                        // values carry strings.
                        fos.write((byte[]) msg.obj);
                        fos.close();
                        FileInputStream fis = new FileInputStream(file);
                        mediaPlayer.setDataSource(fis.getFD());

                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                        mediaPlayer.prepareAsync();
                        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mp) {
                                //准备播放
                                mp.start();
                            }
                        });

                        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                //音频播放完毕
                                if (mediaPlayer != null) {
                                    mediaPlayer.stop();
                                    mediaPlayer.release();
                                    mediaPlayer = null;//置空
                                }
                            }
                        });
                    } catch (IOException e) {
                        // Any file or player error leaves the field null and shows the same
                        // failure toast as case 301.
                        mediaPlayer = null;
                        MainApplication.getInstance().showToast("播放语音失败");
                    }
                    break;
                case 301:
                    // what=301 comes from the exception path of either Runnable, so a failed order
                    // report also shows this voice-failure toast.
                    MainApplication.getInstance().showToast("播放语音失败");
                    break;
            }
            super.handleMessage(msg);
        }
    };
}
