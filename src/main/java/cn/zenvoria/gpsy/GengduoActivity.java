/*
 * Hosts a settings screen that activates the device from a scanned code, switches the operating
 * mode, turns take-away order push on or off, downloads base data into the local SQLite file
 * record.db, and opens other screens. A base data download runs as a chain. onClick sets nextStep
 * to 1 and starts syncBaseDataTask on a new thread, which fetches that step and posts the text to
 * messageHandler with what set to the step number. The handler replaces one table, then sets the
 * next step and starts another thread, through steps 1, 2, 31, 4, 5, 6, 7 and 8. The worker tasks
 * only post Messages, so all database writes and view changes happen on the main thread, and
 * shared settings live in MainApplication fields that this class both reads and writes.
 */
package cn.zenvoria.gpsy;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.zenvoria.gpsy.google.zxing.activity.CaptureActivity;
import cn.zenvoria.gpsy.util.HttpRequest;
import cn.zenvoria.gpsy.util.StreamUtil;
import cn.zenvoria.gpsy.util.TextHolder;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;

public class GengduoActivity extends AppCompatActivity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Opened in onCreate and used on the main thread by the handler, the scan result and the mode
     * buttons; it must be open before any of them runs.
     */
    SQLiteDatabase db;
    /**
     * Built anew on each download click; the handler raises it by one per finished step out of a
     * maximum of 8 and closes it at the last step or on an error.
     */
    ProgressDialog progressDialog;
    /**
     * Kept so the handler can put the box back after a failed push change, detaching its listener
     * while it does so.
     */
    private CheckBox pushCheckBox;
    /**
     * Bottom sheet opened from the mode row; either of its two options hides it again.
     */
    Dialog modeDialog;

    /**
     * Turns a text field into a Long if it can, else a Double, else keeps the text, so that SQLite
     * binds numeric columns as numbers. Parsing uses the trimmed text, but the fallback returns
     * the original string untrimmed. Examples: " 7 " gives Long 7, "3.5" gives Double 3.5, "1e3"
     * gives Double 1000.0 and "abc" gives "abc". A null field throws at trim(), and the handler's
     * outer catch picks that up.
     */
    private static Object number(String value) {
        String trimmed = value.trim();
        try {
            return Long.valueOf(trimmed);
        } catch (NumberFormatException e) {
        }
        try {
            return Double.valueOf(trimmed);
        } catch (NumberFormatException e) {
        }
        return value;
    }

    /**
     * Checks camera permission through MainApplication before it opens the scanner. A result of 2
     * shows a toast and stops. A result of 1 asks the parent MainActivity to request the
     * permission with code 4, which needs this activity to be hosted inside a MainActivity for the
     * cast to work. Any other result launches CaptureActivity with request code 11002, which
     * onActivityResult matches.
     */
    public void startScanner()
    {
        int ok = MainApplication.getInstance().checkPermission(this,Manifest.permission.CAMERA);
        if(ok==2)
        {
            MainApplication.getInstance().showToast("请至系统权限管理,打开拍照权限");
            return;
        }
        else if(ok==1)
        {
            ((MainActivity)this.getParent()).requestPermission(4);
            return;
        }
        else
        {
            Intent intent2 = new Intent(this,CaptureActivity.class);
            startActivityForResult(intent2, 11002);
        }
    }

    /**
     * Handles scanned activation codes. The text is split on '|' into at least seven fields. For
     * example, "A|2|0|d|h|0|1|5" writes ShopID A, Login_Gubum 2, diancanTP 0, ServerUrl d,
     * ServerIP h, ISCHAIN 0 and JezhangQrCode 1 to TBSystemConfig. It then sets shopId A, payMode
     * 2, loginState 0, domain d, orderNo h, menuType 0, flag 1 and sortOrder 5 on MainApplication.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 11002 && resultCode == Activity.RESULT_OK)
        {
          try {
            String scanResult = data.getExtras().getString("qr_scan_result");
            String[] shinei = scanResult.split("[|]");
            // Only codes whose second field is 2 or 3 are accepted; a code such as "A|1|..." shows
            // a toast and changes nothing.
            if(shinei[1].equals("2") || shinei[1].equals("3"))
            {
                String shopid = shinei[0];
                String gubum = shinei[1];
                String diancantp = shinei[2];
                String serverurl = shinei[3];
                String serverip = shinei[4];
                String ischain = shinei[5];
                String qrcode = shinei[6];
                // The update has no WHERE clause, so it rewrites every row of TBSystemConfig.
                db.execSQL("update TBSystemConfig set ShopID=?,Login_Gubum=?,diancanTP=?,ServerUrl=?,ServerIP=?,ISCHAIN=?,JezhangQrCode=?",
                        new Object[]{shopid, gubum, diancantp, serverurl, serverip, ischain, qrcode});
                MainApplication.getInstance().shopId = shinei[0];
                MainApplication.getInstance().payMode = Integer.parseInt(shinei[1]);
                MainApplication.getInstance().loginState = Integer.parseInt(shinei[2]);
                // domain goes into every HTTPS URL in this class, and orderNo is the host that
                // syncBaseDataTask connects to when printCount is 0.
                MainApplication.getInstance().domain = shinei[3];
                MainApplication.getInstance().orderNo = shinei[4];
                MainApplication.getInstance().menuType = Integer.parseInt(shinei[5]);
                MainApplication.getInstance().flag = Integer.parseInt(shinei[6]);
                // The eighth field is optional; when it is absent or not a number, sortOrder keeps
                // its previous value.
                try {
                    MainApplication.getInstance().sortOrder = Integer.parseInt(shinei[7]);
                }catch(Exception ex){
                }
                MainApplication.getInstance().showToast("点菜宝激活成功");
            }
            else
            {
                MainApplication.getInstance().showToast("免费版或专业版无法激活点菜宝");
            }
          } catch (Exception ex) {
            // A code that is not an activation code (too few fields, a field not a number)
            MainApplication.getInstance().showToast("免费版或专业版无法激活点菜宝");
          }
        }
    }

    /**
     * Runs on a worker thread started by onCheckedChanged, after webOrder has already been set to
     * the wanted state. It POSTs to the take-away order endpoint with flg equal to webOrder. It
     * hands the reply to messageHandler as what 9, or the exception text as what 900, and the
     * handler then either saves the change or undoes it.
     */
    Runnable setOrderPushTask = new Runnable(){
        @Override
        public void run() {
            String reqUrl = "https://www."+MainApplication.getInstance().domain+"/Shops/APP/getWaimaiOrder/0?shopID="+MainApplication.getInstance().shopId;
            reqUrl = reqUrl + "&flg=" + MainApplication.getInstance().webOrder;
            try {
                HttpRequest httpRequest = new HttpRequest(reqUrl);
                TextHolder resultHolder = new TextHolder();
                URL url = new URL(reqUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                MainApplication.applyRequestConfig(connection, "POST", httpRequest);
                connection.connect();
                // StreamUtil decodes the body using the response's Content-Encoding header and the
                // request charset; the handler compares this text with "OK".
                resultHolder.text = StreamUtil.readString(connection.getInputStream(), connection.getHeaderField("Content-Encoding"), httpRequest.charset);
                connection.getHeaderField("Set-Cookie");
                connection.disconnect();
                Message msg = Message.obtain();
                msg.what = 9;
                msg.obj = resultHolder.text;
                messageHandler.sendMessage(msg);
            } catch (Exception error) {
                Message msg = Message.obtain();
                msg.what = 900;
                msg.obj = error.getMessage();
                messageHandler.sendMessage(msg);
            }
        }
    };
    /**
     * Step number shared by the click that starts a download, the handler that moves it on and the
     * worker that reads it at run time. It must be set before each thread starts, because the
     * worker uses it both in the request and as the message's what.
     */
    int nextStep = 0;
    /**
     * Fetches the data for the current nextStep and posts it to messageHandler tagged with that
     * step; any failure posts what 100 with the exception text. printCount picks the transport: 0
     * opens a TCP socket to orderNo on port with a three-second connect timeout, and any other
     * value uses HTTPS to the shop's domain.
     */
    Runnable syncBaseDataTask = new Runnable() {
        @Override
        public void run() {
            if(MainApplication.getInstance().printCount==0) {
                try {
                    Socket socket = new Socket();
                    socket.connect(new InetSocketAddress(MainApplication.getInstance().orderNo, MainApplication.getInstance().port), 3000);
                    BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    OutputStream os = socket.getOutputStream();
                    // The command is 'B', then the step, then CRLF; for example, step 31 sends
                    // "B31\r\n", and the HTTPS branch sends the same code as flg=B31.
                    String sendCommand = "B" + nextStep + "\r\n";
                    os.write(sendCommand.getBytes("utf-8"));
                    os.flush();
                    // A plain worker thread has no Looper, so prepare() gives it one. Each step
                    // runs on a fresh Thread, so prepare() is called once per thread.
                    Looper.prepare();
                    try {
                        // Reads until the server closes the stream. Each line is posted as its own
                        // message tagged with the step, so a reply of several lines reaches the
                        // handler as several messages.
                        while (true) {
                            String readStr = in.readLine();
                            if (readStr == null) {
                                break;
                            } else {
                                Message msg = Message.obtain();
                                msg.what = nextStep;
                                msg.obj = readStr;
                                messageHandler.sendMessage(msg);
                            }
                        }
                    } catch (Exception error) {
                        Message msg = Message.obtain();
                        msg.what = 100;
                        msg.obj = error.getMessage();
                        messageHandler.sendMessage(msg);
                    }
                    // quitSafely() is called before loop(), so loop() handles only the messages
                    // already due and then returns, which lets the thread go on to close the
                    // socket.
                    Looper.myLooper().quitSafely();
                    Looper.loop();
                    socket.close();

                } catch (IOException e) {
                    Message msg = Message.obtain();
                    msg.what = 100;
                    msg.obj = e.getMessage();
                    messageHandler.sendMessage(msg);
                }
            }
            else {
                // The same step over HTTPS: the step code goes in flg, and the whole body is
                // posted as one message.
                String reqUrl = "https://www."+MainApplication.getInstance().domain+"/Shops/APP/GetBaseDataByAPP/0?shopID="+MainApplication.getInstance().shopId;
                reqUrl = reqUrl + "&flg=B" + nextStep;
                try {
                    HttpRequest httpRequest = new HttpRequest(reqUrl);
                    TextHolder resultHolder = new TextHolder();
                    URL url = new URL(reqUrl);
                    HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                    MainApplication.applyRequestConfig(connection, "POST", httpRequest);
                    connection.connect();
                    resultHolder.text = StreamUtil.readString(connection.getInputStream(), connection.getHeaderField("Content-Encoding"), httpRequest.charset);
                    connection.getHeaderField("Set-Cookie");
                    connection.disconnect();
                    Message msg = Message.obtain();
                    msg.what = nextStep;
                    msg.obj = resultHolder.text;
                    messageHandler.sendMessage(msg);
                } catch (Exception error) {
                    Message msg = Message.obtain();
                    msg.what = 100;
                    msg.obj = error.getMessage();
                    messageHandler.sendMessage(msg);
                }
            }
        }
    };
    /**
     * Created during construction, so it runs on the main thread; every message first hides
     * MainApplication's loading indicator. Each download step follows the same pattern. It empties
     * the target table, and unless the body is "0" it splits the body into records on '↓' and each
     * record into fields on '↑'. It inserts only records with that table's field count, moves the
     * progress bar on, then sets nextStep and starts a new worker.
     */
    public Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                MainApplication.getInstance().dismissLoading();
                if (msg.what == 1) {
                    db.execSQL("delete from TBTableList");
                    // A body of just "0" leaves the table emptied with nothing inserted.
                    if (!msg.obj.toString().trim().equals("0")) {
                        // The limit of -1 keeps trailing empty strings, so a record ending in '↑'
                        // still counts its empty last field; for example, "a↑b↑" gives three
                        // fields.
                        String[] records = msg.obj.toString().split("[\u2193]", -1);
                        if (records.length > 0) {
                            for (int i = 0; i < records.length; i++) {
                                String[] fields = records[i].split("[\u2191]", -1);
                                // Records with any other field count are skipped without notice;
                                // an empty record, for instance, splits into one field and is
                                // dropped.
                                if (fields.length == 12) {
                                    String sql = "INSERT INTO TBTableList VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
                                    // Fields 2, 3, 4, 7, 8 and 11 go through number() so they are
                                    // stored as numbers; the rest stay text.
                                    db.execSQL(sql, new Object[]{fields[0], fields[1], number(fields[2]), number(fields[3]), number(fields[4]),
                                            fields[5], fields[6], number(fields[7]), number(fields[8]), fields[9], fields[10], number(fields[11])});
                                }
                            }
                        }
                    }
                    // The next worker starts only after this step's inserts are done, so the steps
                    // run strictly one after another.
                    progressDialog.setProgress(1);
                    nextStep = 2;
                    Thread syncThread = new Thread(syncBaseDataTask);
                    syncThread.start();
                } else if (msg.what == 2) {
                    db.execSQL("delete from TBMenuClass");
                    if (!msg.obj.toString().trim().equals("0")) {
                        String[] records = msg.obj.toString().split("[\u2193]", -1);
                        if (records.length > 0) {
                            for (int i = 0; i < records.length; i++) {
                                String[] fields = records[i].split("[\u2191]", -1);
                                String sql = "";
                                // Eight-field records store a "0" in the last two text fields as
                                // an empty string; six-field records get '' in those two columns.
                                if (fields.length == 8) {
                                    sql = "INSERT INTO TBMenuClass VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
                                    db.execSQL(sql, new Object[]{number(fields[0]), fields[1], number(fields[2]), number(fields[3]),
                                            number(fields[4]), number(fields[5]),
                                            fields[6].equals("0") ? "" : fields[6],
                                            fields[7].equals("0") ? "" : fields[7]});
                                } else if (fields.length == 6) {
                                    sql = "INSERT INTO TBMenuClass VALUES (?, ?, ?, ?, ?, ?, '', '')";
                                    db.execSQL(sql, new Object[]{number(fields[0]), fields[1], number(fields[2]), number(fields[3]),
                                            number(fields[4]), number(fields[5])});
                                }
                            }
                        }
                    }

                    progressDialog.setProgress(2);
                    // The menu list step is requested with code 31, not 3.
                    nextStep = 31;
                    Thread syncThread = new Thread(syncBaseDataTask);
                    syncThread.start();
                } else if (msg.what == 31) {
                    db.execSQL("delete from TBMenuList");
                    if (!msg.obj.toString().trim().equals("0")) {
                        String[] records = msg.obj.toString().split("[\u2193]", -1);
                        if (records.length > 0) {
                            for (int i = 0; i < records.length; i++) {
                                String[] fields = records[i].split("[\u2191]", -1);
                                String sql = "";
                                // Nine-field records map straight to the columns. Eleven-field
                                // records are reordered so that field 9 lands in column 7 and
                                // fields 6 to 8 move to columns 8 to 10. For example,
                                // [a,b,c,d,e,f,g,h,i,j,k] inserts a,b,c,d,e,f,j,g,h,i,k.
                                if (fields.length == 9) {
                                    sql = "INSERT INTO TBMenuList VALUES (?,?,?,?,?,?,?,?,?)";
                                    db.execSQL(sql, new Object[]{fields[0], fields[1], fields[2], fields[3], fields[4], fields[5], fields[6], fields[7], fields[8]});
                                } else if (fields.length == 11) {
                                    sql = "INSERT INTO TBMenuList VALUES (?,?,?,?,?,?,?,?,?,?,?)";
                                    db.execSQL(sql, new Object[]{fields[0], fields[1], fields[2], fields[3], fields[4], fields[5], fields[9], fields[6], fields[7], fields[8], fields[10]});
                                }
                            }
                        }
                    }

                    // Progress is 3 here, so the bar counts finished steps out of 8 rather than
                    // showing the step code.
                    progressDialog.setProgress(3);
                    nextStep = 4;
                    Thread syncThread = new Thread(syncBaseDataTask);
                    syncThread.start();
                } else if (msg.what == 4) {
                    db.execSQL("delete from TBRemark");
                    if (!msg.obj.toString().trim().equals("0")) {
                        String[] records = msg.obj.toString().split("[\u2193]", -1);
                        if (records.length > 0) {
                            for (int i = 0; i < records.length; i++) {
                                String[] fields = records[i].split("[\u2191]", -1);
                                // Only the first three of the four fields are stored; the fourth
                                // column is always written as ''.
                                if (fields.length == 4) {
                                    String sql = "INSERT INTO TBRemark VALUES (?, ?, ?, '')";
                                    db.execSQL(sql, new Object[]{number(fields[0]), number(fields[1]), fields[2]});
                                }
                            }
                        }
                    }
                    progressDialog.setProgress(4);
                    nextStep = 5;
                    Thread syncThread = new Thread(syncBaseDataTask);
                    syncThread.start();
                } else if (msg.what == 5) {
                    db.execSQL("delete from TBMenuCompose");
                    if (!msg.obj.toString().trim().equals("0")) {
                        String[] records = msg.obj.toString().split("[\u2193]", -1);
                        if (records.length > 0) {
                            for (int i = 0; i < records.length; i++) {
                                String[] fields = records[i].split("[\u2191]", -1);
                                if (fields.length == 3) {
                                    String sql = "INSERT INTO TBMenuCompose VALUES (?, ?, ?)";
                                    db.execSQL(sql, new Object[]{fields[0], fields[1], fields[2]});
                                }
                            }
                        }
                    }
                    progressDialog.setProgress(5);
                    nextStep = 6;
                    Thread syncThread = new Thread(syncBaseDataTask);
                    syncThread.start();
                } else if (msg.what == 6) {
                    db.execSQL("delete from TBServiceRing");
                    if (!msg.obj.toString().trim().equals("0")) {
                        String[] records = msg.obj.toString().split("[\u2193]", -1);
                        if (records.length > 0) {
                            for (int i = 0; i < records.length; i++) {
                                String[] fields = records[i].split("[\u2191]", -1);
                                if (fields.length == 2) {
                                    String sql = "INSERT INTO TBServiceRing VALUES (?, ?)";
                                    db.execSQL(sql, new Object[]{fields[0], fields[1]});
                                }
                            }
                        }
                    }
                    progressDialog.setProgress(6);
                    nextStep = 7;
                    Thread syncThread = new Thread(syncBaseDataTask);
                    syncThread.start();
                } else if (msg.what == 7) {
                    db.execSQL("delete from TBDiscountType");
                    if (!msg.obj.toString().trim().equals("0")) {
                        String[] records = msg.obj.toString().split("[\u2193]", -1);
                        if (records.length > 0) {
                            for (int i = 0; i < records.length; i++) {
                                String[] fields = records[i].split("[\u2191]", -1);
                                // All sixteen fields are inserted as text, without number().
                                if (fields.length == 16) {
                                    String sql = "INSERT INTO TBDiscountType VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
                                    db.execSQL(sql, new Object[]{fields[0], fields[1], fields[2], fields[3], fields[4], fields[5], fields[6], fields[7],
                                            fields[8], fields[9], fields[10], fields[11], fields[12], fields[13], fields[14], fields[15]});
                                }
                            }
                        }
                    }
                    progressDialog.setProgress(7);
                    nextStep = 8;
                    Thread syncThread = new Thread(syncBaseDataTask);
                    syncThread.start();
                } else if (msg.what == 8) {
                    db.execSQL("delete from TBDiscountRange");
                    if (!msg.obj.toString().trim().equals("0")) {
                        String[] records = msg.obj.toString().split("[\u2193]", -1);
                        if (records.length > 0) {
                            for (int i = 0; i < records.length; i++) {
                                String[] fields = records[i].split("[\u2191]", -1);
                                if (fields.length == 3) {
                                    String sql = "INSERT INTO TBDiscountRange VALUES (?, ?, ?)";
                                    db.execSQL(sql, new Object[]{fields[0], fields[1], fields[2]});
                                }
                            }
                        }
                    }
                    // Step 8 is the last one. The bar reaches its maximum, the progress dialog
                    // closes, a completion dialog is shown and no further thread starts.
                    progressDialog.setProgress(8);
                    progressDialog.dismiss();
                    AlertDialog.Builder builder = new AlertDialog.Builder(GengduoActivity.this);
                    builder.setTitle("下载完成");
                    builder.setMessage("基础数据下载成功");
                    builder.setPositiveButton("确定", null);
                    builder.show();
                } else if (msg.what == 9 || msg.what == 900) {
                    if (msg.what == 9 && msg.obj.toString().trim().equals("OK")) {
                        db.execSQL("update TBSystemConfig set WebOrder=" + MainApplication.getInstance().webOrder);
                        MainApplication.getInstance().showToast("外卖接单状态变更成功");
                    } else {
                        if (MainApplication.getInstance().webOrder.equals("1")) {
                            MainApplication.getInstance().webOrder = "0";
                        } else {
                            MainApplication.getInstance().webOrder = "1";
                        }
                        // The listener is detached while the box is reset, so setChecked does not
                        // call onCheckedChanged and send another request.
                        pushCheckBox.setOnCheckedChangeListener(null);
                        pushCheckBox.setChecked(MainApplication.getInstance().webOrder.equals("1"));
                        pushCheckBox.setOnCheckedChangeListener(GengduoActivity.this);
                        MainApplication.getInstance().showToast("外卖接单状态变更失败");
                    }
                } else if (msg.what == 100) {
                    if (progressDialog.isShowing())
                        progressDialog.dismiss();
                    AlertDialog.Builder builder = new AlertDialog.Builder(GengduoActivity.this);
                    builder.setTitle("下载数据发生数据");
                    builder.setMessage(msg.obj.toString());
                    builder.setPositiveButton("确定", null);
                    builder.show();
                }
            } catch (Exception ex) {
                if (progressDialog.isShowing())
                    progressDialog.dismiss();
                AlertDialog.Builder builder = new AlertDialog.Builder(GengduoActivity.this);
                builder.setTitle("下载数据发生数据");
                builder.setMessage(ex.getMessage());
                builder.setPositiveButton("确定", null);
                builder.show();
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Only userId "0000" may change push. webOrder is set from the box first and then
     * setOrderPushTask runs, so the handler can undo the change on failure. For any other user the
     * box is flipped straight back and a toast is shown.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        try {
            if (MainApplication.getInstance().userId.equals("0000")) {
                MainApplication.getInstance().showLoading(GengduoActivity.this);
                // The box is looked up by the same id that pushCheckBox was found by in onCreate.
                MainApplication.getInstance().webOrder = ((CheckBox) findViewById(R.id.gengduo_chk_tuisong)).isChecked() ? "1" : "0";
                new Thread(setOrderPushTask).start();
            } else {
                // Detach the listener while reverting, so the revert does not trigger this method again
                compoundButton.setOnCheckedChangeListener(null);
                // Inverting the current state restores the value the box had before the tap.
                if (((CheckBox) findViewById(R.id.gengduo_chk_tuisong)).isChecked()) {
                    ((CheckBox) findViewById(R.id.gengduo_chk_tuisong)).setChecked(false);
                } else {
                    ((CheckBox) findViewById(R.id.gengduo_chk_tuisong)).setChecked(true);
                }
                compoundButton.setOnCheckedChangeListener(this);
                MainApplication.getInstance().showToast("只有管理员有权使用此功能");
            }
        } catch (Exception ex) {

        }
    }
    /**
     * Reports the mode chosen in onClick to the server as tp equal to printCount. The reply is
     * read and dropped and errors are ignored, so the local mode stays changed whether or not the
     * request succeeds.
     */
    Runnable setModeTask = new Runnable() {
        @Override
        public void run() {
            String reqUrl = "https://www."+MainApplication.getInstance().domain+"/Shops/APP/SetSystemType/0?shopID="+MainApplication.getInstance().shopId;
            reqUrl = reqUrl + "&tp=" + MainApplication.getInstance().printCount;
            try {
                HttpRequest httpRequest = new HttpRequest(reqUrl);
                TextHolder resultHolder = new TextHolder();
                URL url = new URL(reqUrl);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                MainApplication.applyRequestConfig(connection, "POST", httpRequest);
                connection.connect();
                resultHolder.text = StreamUtil.readString(connection.getInputStream(), connection.getHeaderField("Content-Encoding"), httpRequest.charset);
                connection.getHeaderField("Set-Cookie");
                connection.disconnect();
            } catch (Exception error) {
            }
        }
    };
    /**
     * One listener for every row on the screen and both options of the mode dialog, dispatched by
     * view id; any exception a branch throws is caught and dropped.
     */
    @Override
    public void onClick(View v) {
        try {
            if (v.getId() == R.id.gengduo_lr_jihuo) {
                // With printCount 0 the device is activated by scanning a code; otherwise
                // ShopActivity opens with request code 1.
                if(MainApplication.getInstance().printCount==0)
                {
                    MainApplication.getInstance().scanHint = "请扫收银系统激活二维码";
                    startScanner();
                }
                else
                {
                    Intent intent = new Intent(this, ShopActivity.class);
                    startActivityForResult(intent, 1);
                }
            } else if (v.getId() == R.id.gengduo_lr_down) {
                // A new dialog is built for each download. Its maximum of 8 matches the number of
                // steps, and nextStep 1 starts the chain at the TBTableList step.
                progressDialog = new ProgressDialog(this);
                progressDialog.setTitle("下载基础数据");
                progressDialog.setMessage("正在下载基础数据，请稍候");
                progressDialog.setMax(8);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.show();
                nextStep = 1;
                Thread syncThread = new Thread(syncBaseDataTask);
                syncThread.start();
            } else if (v.getId() == R.id.gengduo_lr_moshi) {
                // Mode switching is limited to userId "0000".
                if(MainApplication.getInstance().userId.equals("0000")) {
                    modeDialog = new Dialog(GengduoActivity.this, R.style.BottomDialog);
                    View root = LayoutInflater.from(this).inflate(R.layout.dialog_gengduo_type, null);
                    ((TextView) root.findViewById(R.id.gengduo_tp_diannei)).setOnClickListener(this);
                    ((TextView) root.findViewById(R.id.gengduo_tp_hulianwang)).setOnClickListener(this);
                    modeDialog.setContentView(root);
                    // root's layout params are read after setContentView has attached it, and the
                    // width is set to the full screen width so the sheet spans the bottom edge.
                    ViewGroup.LayoutParams layoutParams = root.getLayoutParams();
                    layoutParams.width = getResources().getDisplayMetrics().widthPixels;
                    root.setLayoutParams(layoutParams);
                    modeDialog.getWindow().setGravity(Gravity.BOTTOM);
                    modeDialog.getWindow().setWindowAnimations(R.style.BottomDialog_Animation);
                    modeDialog.show();
                }
                else
                {
                    MainApplication.getInstance().showToast("只有管理员有权使用此功能");
                }
            }
            else if (v.getId() == R.id.gengduo_tp_diannei) {
                // Mode 0 sets systemTP and printCount to 0, hides the member, base and fanjiezhang
                // rows, and tells the server on a worker thread. The dialog is hidden rather than
                // dismissed, and a new one is built the next time the row is tapped.
                db.execSQL("update TBSystemConfig set systemTP=0");
                MainApplication.getInstance().printCount = 0;
                ((RelativeLayout)findViewById(R.id.gengduo_lr_member)).setVisibility(View.GONE);
                ((RelativeLayout)findViewById(R.id.gengduo_lr_base)).setVisibility(View.GONE);
                ((RelativeLayout)findViewById(R.id.gengduo_lr_fanjiezhang)).setVisibility(View.GONE);
                ((TextView)findViewById(R.id.gengduo_txt_moshi)).setText("有电脑版收银系统模式");
                Thread syncThread = new Thread(setModeTask);
                syncThread.start();
                modeDialog.hide();
            }
            else if (v.getId() == R.id.gengduo_tp_hulianwang) {
                // Mode 1 mirrors mode 0, with the three rows shown instead of hidden.
                db.execSQL("update TBSystemConfig set systemTP=1");
                MainApplication.getInstance().printCount = 1;
                ((RelativeLayout)findViewById(R.id.gengduo_lr_member)).setVisibility(View.VISIBLE);
                ((RelativeLayout)findViewById(R.id.gengduo_lr_base)).setVisibility(View.VISIBLE);
                ((RelativeLayout)findViewById(R.id.gengduo_lr_fanjiezhang)).setVisibility(View.VISIBLE);
                ((TextView)findViewById(R.id.gengduo_txt_moshi)).setText("无电脑版收银系统模式");
                Thread syncThread = new Thread(setModeTask);
                syncThread.start();
                modeDialog.hide();
            }
            else if(v.getId() == R.id.gengduo_lr_system) {
                Intent intent = new Intent(this, SystemActivity.class);
                startActivity(intent);
            }
            else if (v.getId() == R.id.gengduo_lr_count) {
                Intent intent = new Intent(this, CountActivity.class);
                startActivity(intent);
            } else if (v.getId() == R.id.gengduo_lr_fanjiezhang) {
                Intent intent = new Intent(this, FanjiezhangActivity.class);
                startActivity(intent);
            } else if (v.getId() == R.id.gengduo_lr_member) {
                Intent intent = new Intent(this, MemberActivity.class);
                startActivity(intent);
            } else if (v.getId() == R.id.gengduo_lr_base) {
                Intent intent = new Intent(this, BaseActivity.class);
                startActivity(intent);
            } else if (v.getId() == R.id.gengduo_lr_yingxiao) {
                Intent intent = new Intent(this, YingxiaoActivity.class);
                startActivity(intent);
            } else if(v.getId()==R.id.gengduo_lr_takeaway)
            {
                // The take-away, shop base and shop photo pages open in WeicantingViewActivity
                // with a GUBUM extra naming the page, and only for userId "0000".
                if(MainApplication.getInstance().userId.equals("0000")) {
                    Intent intent = new Intent(this, WeicantingViewActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("GUBUM", "ShopTakeaway");
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
                else
                {
                    MainApplication.getInstance().showToast("只有管理员有权使用此功能");
                }
            }
            else if(v.getId()==R.id.base_lr_base)
            {
                if(MainApplication.getInstance().userId.equals("0000")) {
                    Intent intent = new Intent(this, WeicantingViewActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("GUBUM", "ShopBase");
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
                else
                {
                    MainApplication.getInstance().showToast("只有管理员有权使用此功能");
                }
            }
            else if(v.getId()==R.id.base_lr_jieshao)
            {
                if(MainApplication.getInstance().userId.equals("0000")) {
                    Intent intent = new Intent(this, WeicantingViewActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("GUBUM", "ShopPhoto");
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
                else
                {
                    MainApplication.getInstance().showToast("只有管理员有权使用此功能");
                }
            }
            else if(v.getId()==R.id.base_lr_cantaiQR)
            {
                // The two QR pages use CountViewActivity with the same GUBUM extra and have no
                // user check.
                Intent intent = new Intent(this, CountViewActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("GUBUM", "TableQRCode");
                intent.putExtras(bundle);
                startActivity(intent);
            }
            else if(v.getId()==R.id.base_lr_caipuQR)
            {
                Intent intent = new Intent(this, CountViewActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("GUBUM", "MenuQRCode");
                intent.putExtras(bundle);
                startActivity(intent);
            }
            else if(v.getId()==R.id.base_lr_wxPay)
            {
                // The two payment application pages also open without a user check.
                Intent intent = new Intent(this, WeicantingViewActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("GUBUM", "ApplayWXPay");
                intent.putExtras(bundle);
                startActivity(intent);
            }
            else if(v.getId()==R.id.base_lr_aliPay)
            {
                Intent intent = new Intent(this, WeicantingViewActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("GUBUM", "ApplayAliPay");
                intent.putExtras(bundle);
                startActivity(intent);
            }
            else if(v.getId()==R.id.gengduo_lr_mall)
            {
                Intent intent = new Intent(this, MallViewActivity.class);
                Bundle bundle = new Bundle();
                bundle.putSerializable("GUBUM", "MallHomeAPP");
                intent.putExtras(bundle);
                startActivity(intent);
            }
        } catch (Exception ex) {
            ex.getMessage();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gengduo);
        // The icon TextViews use the Font Awesome font file from assets, so their text shows as
        // glyphs.
        Typeface font = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");
        ((TextView)findViewById(R.id.gengduo_icon_fanjiezhang)).setTypeface(font);
        ((TextView)findViewById(R.id.gengduo_icon_count)).setTypeface(font);
        ((TextView)findViewById(R.id.gengduo_icon_member)).setTypeface(font);
        ((TextView)findViewById(R.id.gengduo_icon_base)).setTypeface(font);
        ((TextView)findViewById(R.id.gengduo_icon_yingxiao)).setTypeface(font);
        ((TextView)findViewById(R.id.gengduo_icon_tuisong)).setTypeface(font);
        ((TextView)findViewById(R.id.gengduo_icon_down)).setTypeface(font);
        ((TextView)findViewById(R.id.gengduo_icon_moshi)).setTypeface(font);
        ((TextView)findViewById(R.id.gengduo_icon_jihuo)).setTypeface(font);
        ((TextView)findViewById(R.id.gengduo_icon_mall)).setTypeface(font);
        ((TextView)findViewById(R.id.gengduo_icon_system)).setTypeface(font);
        ((TextView)findViewById(R.id.gengduo_icon_takeaway)).setTypeface(font);
        ((TextView)findViewById(R.id.base_icon_jieshao)).setTypeface(font);
        ((TextView)findViewById(R.id.base_icon_base)).setTypeface(font);
        ((TextView)findViewById(R.id.base_icon_cantaiQR)).setTypeface(font);
        ((TextView)findViewById(R.id.base_icon_caipuQR)).setTypeface(font);
        ((TextView)findViewById(R.id.base_icon_wxPay)).setTypeface(font);
        ((TextView)findViewById(R.id.base_icon_aliPay)).setTypeface(font);
        // The box's starting state is set before its listener is attached, so opening the screen
        // does not send a push request.
        pushCheckBox = (CheckBox) findViewById(R.id.gengduo_chk_tuisong);
        if (MainApplication.getInstance().webOrder.equals("1")) {
            pushCheckBox.setChecked(true);
        } else {
            pushCheckBox.setChecked(false);
        }
        pushCheckBox.setOnCheckedChangeListener(this);
        ((RelativeLayout) findViewById(R.id.base_lr_caipuQR)).setOnClickListener(this);
        ((RelativeLayout) findViewById(R.id.base_lr_cantaiQR)).setOnClickListener(this);
        ((RelativeLayout)findViewById(R.id.gengduo_lr_fanjiezhang)).setOnClickListener(this);
        ((RelativeLayout)findViewById(R.id.gengduo_lr_count)).setOnClickListener(this);
        ((RelativeLayout)findViewById(R.id.gengduo_lr_member)).setOnClickListener(this);
        ((RelativeLayout)findViewById(R.id.gengduo_lr_base)).setOnClickListener(this);
        ((RelativeLayout)findViewById(R.id.gengduo_lr_yingxiao)).setOnClickListener(this);
        ((RelativeLayout)findViewById(R.id.gengduo_lr_down)).setOnClickListener(this);
        ((RelativeLayout)findViewById(R.id.gengduo_lr_moshi)).setOnClickListener(this);
        ((RelativeLayout)findViewById(R.id.gengduo_lr_jihuo)).setOnClickListener(this);
        ((RelativeLayout)findViewById(R.id.gengduo_lr_mall)).setOnClickListener(this);
        ((RelativeLayout)findViewById(R.id.gengduo_lr_system)).setOnClickListener(this);
        ((RelativeLayout)findViewById(R.id.gengduo_lr_takeaway)).setOnClickListener(this);
        ((RelativeLayout)findViewById(R.id.base_lr_wxPay)).setOnClickListener(this);
        ((RelativeLayout)findViewById(R.id.base_lr_aliPay)).setOnClickListener(this);
        ((RelativeLayout) findViewById(R.id.base_lr_base)).setOnClickListener(this);
        ((RelativeLayout) findViewById(R.id.base_lr_jieshao)).setOnClickListener(this);
        // Opens record.db in the app's files folder, creating it if missing; the handler, the scan
        // result and the mode buttons all rely on it.
        db = SQLiteDatabase.openDatabase(this.getFilesDir() + "/" + "record.db", null, SQLiteDatabase.CREATE_IF_NECESSARY);
        System.out.println(MainApplication.getInstance().printCount);
        // The mode label and the visibility of the three rows follow printCount, the same way the
        // two mode buttons in onClick set them.
        if (MainApplication.getInstance().printCount == 0) {
            ((TextView)findViewById(R.id.gengduo_txt_moshi)).setText("有电脑版收银系统模式");
            ((RelativeLayout)findViewById(R.id.gengduo_lr_member)).setVisibility(View.GONE);
            ((RelativeLayout)findViewById(R.id.gengduo_lr_base)).setVisibility(View.GONE);
            ((RelativeLayout)findViewById(R.id.gengduo_lr_fanjiezhang)).setVisibility(View.GONE);
        } else {
            ((TextView)findViewById(R.id.gengduo_txt_moshi)).setText("无电脑版收银系统模式");
            ((RelativeLayout)findViewById(R.id.gengduo_lr_member)).setVisibility(View.VISIBLE);
            ((RelativeLayout)findViewById(R.id.gengduo_lr_base)).setVisibility(View.VISIBLE);
            ((RelativeLayout)findViewById(R.id.gengduo_lr_fanjiezhang)).setVisibility(View.VISIBLE);
        }
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The screen is kept on while this activity is visible.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    /**
     * Re-applies the mode label and row visibility each time the screen comes back into view, so
     * they match printCount's current value.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (MainApplication.getInstance().printCount == 0) {
            ((TextView)findViewById(R.id.gengduo_txt_moshi)).setText("有电脑版收银系统模式");
            ((RelativeLayout)findViewById(R.id.gengduo_lr_member)).setVisibility(View.GONE);
            ((RelativeLayout)findViewById(R.id.gengduo_lr_base)).setVisibility(View.GONE);
            ((RelativeLayout)findViewById(R.id.gengduo_lr_fanjiezhang)).setVisibility(View.GONE);
        } else {
            ((TextView)findViewById(R.id.gengduo_txt_moshi)).setText("无电脑版收银系统模式");
            ((RelativeLayout)findViewById(R.id.gengduo_lr_member)).setVisibility(View.VISIBLE);
            ((RelativeLayout)findViewById(R.id.gengduo_lr_base)).setVisibility(View.VISIBLE);
            ((RelativeLayout)findViewById(R.id.gengduo_lr_fanjiezhang)).setVisibility(View.VISIBLE);
        }
    }

}
