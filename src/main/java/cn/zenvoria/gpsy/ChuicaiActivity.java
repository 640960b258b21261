/*
 * Shows a list of dishes fetched from a server, lets the user tick dishes and pick a request type,
 * and then either prints kitchen tickets or sends the request to the server. When printCount is 1
 * the list comes over HTTPS and sending prints tickets to printers listed in the local record.db
 * table TBMenuClass. Otherwise the list and the request both go over a line-based socket to
 * orderNo:port, and the list falls back to HTTPS if the socket cannot be set up. Worker threads
 * post results to resultHandler, which rebuilds items and the adapter on the UI thread. The items
 * field and urgeType are shared between the UI thread and these workers. onCreate wires the
 * listeners, opens the database and then starts the fetch thread.
 */
package cn.zenvoria.gpsy;

import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import cn.zenvoria.gpsy.adapter.ChuicaiAdapter;
import cn.zenvoria.gpsy.model.ChuicaiItem;
import cn.zenvoria.gpsy.print.ReceiptPrinter;
import cn.zenvoria.gpsy.util.DateUtil;
import cn.zenvoria.gpsy.util.HttpRequest;
import cn.zenvoria.gpsy.util.NumberUtil;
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
import java.util.LinkedList;
import java.util.List;

public class ChuicaiActivity extends AppCompatActivity implements
        View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Rebuilt for every code 1 message and null before the first one, so code that touches it must
     * check for null.
     */
    private BaseAdapter cartAdapter;
    /**
     * Replaced by a new list on each code 1 message rather than changed in place; worker threads
     * read whichever list is current when they run, and each item's checked flag carries the
     * user's selection.
     */
    private List<ChuicaiItem> items = new LinkedList<ChuicaiItem>();
    /**
     * Opened in onCreate and only queried by the printing thread started from onClick.
     */
    SQLiteDatabase database;

    /**
     * Choosing a button in one of these three groups clears the other two, so the five buttons act
     * as a single choice.
     */
    private RadioGroup firstGroup;
    private RadioGroup secondGroup;
    private RadioGroup thirdGroup;
    private RadioButton rbRush;
    private RadioButton rbWaitCall;
    private RadioButton rbStartNow;
    private RadioButton rbStop;
    private RadioButton rbOther;

    /**
     * Runs on its own thread, and every outcome reaches the UI through resultHandler: code 1
     * carries reply text and code 101 carries an exception message.
     */
    Runnable fetchTask =new Runnable() {
        @Override
        public void run() {
            Exception error;

            // With printCount 1 only HTTPS is tried and there is no socket attempt.
            if (MainApplication.getInstance().printCount ==1){
                // tbID is filled from staffName, and the same URL is rebuilt in the fallback
                // branch below.
                HttpRequest request = new HttpRequest("https://www."+ MainApplication.getInstance().domain + "/Shops/APP/GetZhengcanConsumList/0?shopID=" +
                        MainApplication.getInstance().shopId + "&tbID=" + MainApplication.getInstance().staffName);
                TextHolder txtHolder = new TextHolder();

                try {
                    URL requestUrl = new URL(request.url);
                    HttpURLConnection conn = (HttpURLConnection) requestUrl.openConnection();
                    MainApplication.getInstance().applyRequestConfig(conn, "GET", request);
                    conn.connect();

                    // The whole body is read into one string, decoded using the Content-Encoding
                    // header and the request's charset.
                    txtHolder.text = StreamUtil.readString(conn.getInputStream(), conn.getHeaderField("Content-Encoding"), request.charset);

                    conn.getHeaderField("Set-Cookie");

                    conn.disconnect();

                    Message msg = Message.obtain();
                    msg.what = 1;
                    msg.obj = txtHolder.text;

                    // Returning here skips the code 101 report at the end of run().
                    resultHandler.sendMessage(msg);
                    return;
                }catch (Exception ex){
                    error = ex;
                }
            }else {
                Socket socket = new Socket();
                OutputStream os;

                try {
                    // Connecting times out after 3000 ms. A failure here, or while opening the
                    // streams or writing, lands in the outer catch and switches to the HTTPS
                    // request.
                    socket.connect(new InetSocketAddress(MainApplication.getInstance().orderNo, MainApplication.getInstance().port), 3000);
                    BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    os = socket.getOutputStream();
                    // Sends one UTF-8 line: "F0004", then staffName, then CRLF.
                    String sendStr = "F0004" + MainApplication.getInstance().staffName + "\r\n";
                    os.write(sendStr.getBytes("utf-8"));
                    os.flush();
                    Looper.prepare();

                    try {
                        // Each line until the server closes the stream is posted as its own code 1
                        // message. Since the handler rebuilds items from each message, the list
                        // shown is the one built from the last line received.
                        while (true) {
                            String line = reader.readLine();

                            if (line == null)
                                break;

                            Message msg = Message.obtain();
                            msg.what = 1;
                            msg.obj = line;
                            resultHandler.sendMessage(msg);
                        }
                    } catch (Exception ex) {
                        Message msg = Message.obtain();
                        msg.what = 101;
                        msg.obj = ex.getMessage();
                        resultHandler.sendMessage(msg);
                    }

                    // The looper prepared above is told to quit before loop() is entered, so
                    // loop() returns instead of blocking and socket.close() is reached.
                    Looper.myLooper().quitSafely();
                    Looper.loop();
                    socket.close();
                    return;

                } catch (Exception ex) {
                    // Fall back to the web service when the local server is unreachable
                    HttpRequest request = new HttpRequest("https://www."+ MainApplication.getInstance().domain + "/Shops/APP/GetZhengcanConsumList/0?shopID=" +
                            MainApplication.getInstance().shopId + "&tbID=" + MainApplication.getInstance().staffName);
                    TextHolder txtHolder = new TextHolder();

                    try {
                        URL requestUrl = new URL(request.url);
                        HttpURLConnection conn = (HttpURLConnection) requestUrl.openConnection();
                        MainApplication.getInstance().applyRequestConfig(conn, "GET", request);
                        conn.connect();

                        txtHolder.text = StreamUtil.readString(conn.getInputStream(), conn.getHeaderField("Content-Encoding"), request.charset);

                        conn.getHeaderField("Set-Cookie");

                        conn.disconnect();

                        Message msg = Message.obtain();
                        msg.what = 1;
                        msg.obj = txtHolder.text;

                        resultHandler.sendMessage(msg);
                        return;
                    }catch (Exception e){
                        error = e;
                    }
                }
            }

            // Reached only after an HTTPS attempt threw, so error is always set here. getMessage()
            // may be null, but the handler does not read obj for code 101.
            Message msg = Message.obtain();
            msg.what = 101;
            msg.obj = error.getMessage();
            resultHandler.sendMessage(msg);
        }
    };

    /**
     * Built with the no-argument constructor while the activity is created on the main thread, so
     * it runs messages on the UI thread. Every message dismisses the loading indicator, but only
     * code 1 is acted on; codes 2, 101 and 201 do nothing more.
     */
    public Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            MainApplication.getInstance().dismissLoading();

            switch (msg.what) {
                case 1:
                    items = new LinkedList<ChuicaiItem>();
                    // Rows are separated by ↓, columns by ↑
                    String[] data = msg.obj.toString().split("[|]");
                    // Rows come from the text after the first '|'; a reply without it, or with
                    // nothing after it, has no rows. Each row needs at least eight ↑-separated
                    // columns, because index 7 is read.
                    String[] rows = data.length > 1 ? data[1].split("[\u2193]") : new String[0];
                    if (rows.length > 0 && !data[1].trim().equals("0")) { // "押金|0": no dishes yet
                        for (int i = 0; i < rows.length; i++) {
                            String[] fields = rows[i].split("[\u2191]");
                            // Example: the row "a↑b↑c↑d↑e↑f↑g↑h" gives ChuicaiItem("c", "b", "f",
                            // "d/h", true). fields[3] and fields[7] are joined with a slash, and
                            // true is always passed as the last argument.
                            ChuicaiItem item =new ChuicaiItem(fields[2], fields[1], fields[5], fields[3] + "/" + fields[7], true);
                            items.add(item);
                        }
                    }

                    // A fresh adapter over the new list replaces any earlier one on the ListView.
                    cartAdapter = new ChuicaiAdapter(ChuicaiActivity.this, items);
                    ListView orderList = ((ListView) findViewById(R.id.list_cart));
                    orderList.setAdapter(cartAdapter);
                    break;
            }

            super.handleMessage(msg);
        }
    };

    /**
     * Default value; onClick overwrites it from the chosen radio button before sendUrgeTask is
     * started.
     */
    String urgeType="加快";
    /**
     * Runs on its own thread and reads items and urgeType as they are when it starts, not when the
     * button was pressed.
     */
    Runnable sendUrgeTask = new Runnable() {
        @Override
        public void run() {
            String foods="";
            // Example: checked items with menuId 12, quantity 2, and menuId 15, quantity 1, give
            // "12=2↓15=1↓". That is sent as tableName↑urgeType↑12=2↓15=1↓ after the B0003 prefix.
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).checked) {
                    foods +=items.get(i).menuId+"="+items.get(i).count+"↓";
                }
            }
            // tableName is read from the shared application object at send time.
            String param = MainApplication.getInstance().tableName+"↑"+urgeType+"↑"+foods;

            Socket socket = new Socket();
            OutputStream os;

            try {
                // Uses the same host, port and 3000 ms timeout as the fetch socket.
                socket.connect(new InetSocketAddress(MainApplication.getInstance().orderNo, MainApplication.getInstance().port), 3000);
                BufferedReader reader=new BufferedReader(new InputStreamReader(socket.getInputStream()));
                os = socket.getOutputStream();
                // The request line is "B0003" followed by the parameter string and CRLF, encoded
                // as UTF-8.
                String sendStr = "B0003" + param + "\r\n";
                os.write(sendStr.getBytes("utf-8"));
                os.flush();
                Looper.prepare();

                try {
                    while (true) {
                        String line = reader.readLine();

                        if(line==null)
                            break;
                        Message msg = Message.obtain();
                        // Server replies are posted as code 2, which the handler only uses to
                        // dismiss the loading indicator.
                        msg.what = 2;
                        msg.obj = line;
                        resultHandler.sendMessage(msg);
                    }
                }catch (Exception ex){
                    Message msg = Message.obtain();
                    msg.what = 201;
                    msg.obj = ex.getMessage();
                    resultHandler.sendMessage(msg);
                }

                Looper.myLooper().quitSafely();
                Looper.loop();
                socket.close();

            } catch (IOException ex) {
                Message msg = Message.obtain();
                msg.what = 201;
                msg.obj = ex.getMessage();
                resultHandler.sendMessage(msg);
            }
        }
    };

    /**
     * The all-check box flips every current item. The radio cases run for any state change,
     * checked or unchecked.
     */
    @Override
    public void onCheckedChanged(CompoundButton button, boolean isChecked) {
        // items stays empty and cartAdapter null until the first code 1 message arrives.
        switch (button.getId()){
            case R.id.all_chk_chuicai:
                for (int i = 0; i < this.items.size(); i++) {
                    this.items.get(i).checked = isChecked;
                }
                // Setting the flags alone does not redraw the rows; notifyDataSetChanged makes the
                // list show them.
                if (this.cartAdapter != null)
                    this.cartAdapter.notifyDataSetChanged();
                break;
            case R.id.rb3:
            case R.id.rb4:
                firstGroup.clearCheck();
                thirdGroup.clearCheck();
                break;
            case R.id.rb1:
            case R.id.rb2:
                secondGroup.clearCheck();
                thirdGroup.clearCheck();
                break;
            case R.id.rb5:
                firstGroup.clearCheck();
                secondGroup.clearCheck();
                break;
        }
    }

    /**
     * Handles the back image and the send button; any other view does nothing.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.img_back:
            finish();
            break;
            case R.id.cuicai_btn_fasong:

                // The buttons are tested in order rb1 to rb5. If none is checked, urgeType keeps
                // its previous value, which is the default or the last one sent.
                if (((RadioButton)findViewById(R.id.rb1)).isChecked()){
                    urgeType ="加快";
                }else if (((RadioButton)findViewById(R.id.rb2)).isChecked()){
                    urgeType="等叫";
                }else if (((RadioButton)findViewById(R.id.rb3)).isChecked()){
                    urgeType="即起";
                }else if (((RadioButton)findViewById(R.id.rb4)).isChecked()){
                    urgeType="叫停";
                }else if (((RadioButton)findViewById(R.id.rb5)).isChecked()){
                    // For rb5 the free text becomes the request type, and it may be empty.
                    urgeType =((EditText)findViewById(R.id.cuicai_txt_qita)).getText().toString();
                }

                // Only the rb5 text can make urgeType empty, and then nothing is sent.
                if (urgeType.equals("")){
                    MainApplication.getInstance().showToast("请输入其他内容");
                    break;
                }

                // printCount 1 means tickets are printed from this device; any other value sends
                // the request to the socket server.
                if (MainApplication.getInstance().printCount ==1){
                    // The tickets go to the printers off the UI thread; the outcome is shown on it.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Columns 0, 1 and 2 are ClassID, PrintNM and PrintAdd. Rows with an
                            // empty PrintNM are skipped before any printer is opened.
                            Cursor cursor = database.rawQuery("select ClassID,PrintNM,PrintAdd from TBMenuClass where ClassID>1",null);
                            boolean hasPrint=false;

                            while (cursor.moveToNext()){
                                if (cursor.getString(1).equals(""))
                                    continue;
                                ReceiptPrinter printer=null;

                                // A "host﹏port" address means a network printer
                                if (cursor.getString(2).indexOf("﹏")>-1){
                                    try {
                                        // Example: PrintAdd "hostA﹏9100" is pinged as "hostA".
                                        // Only a result of 0 creates a printer on port 9100;
                                        // otherwise printer stays null and this class gets no
                                        // ticket.
                                        int ping = NumberUtil.pingHost(cursor.getString(2).split("[﹏]")[0]);
                                        if (ping == 0) {
                                            printer = new ReceiptPrinter(ChuicaiActivity.this, cursor.getString(2).split("[﹏]")[0], Integer.valueOf(cursor.getString(2).split("[﹏]")[1]));
                                        }
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }else {
                                    // Any PrintAdd without the separator is passed as a single address and
                                    // opened with connectQuietly().
                                    printer = new ReceiptPrinter(ChuicaiActivity.this, cursor.getString(2));
                                    printer.connectQuietly();
                                }

                                // Collects every checked item whose classId equals this row's
                                // ClassID as "name↑count↓". Integer.valueOf throws on a classId
                                // that is not numeric.
                                String ticketDishes="";

                                for (int i = 0; i < items.size(); i++) {
                                    if (items.get(i).checked) {
                                        if (cursor.getInt(0)==Integer.valueOf(items.get(i).classId)){
                                            ticketDishes+=(items.get(i).name+"↑"+items.get(i).count+"↓");
                                        }
                                    }
                                }

                                if(printer!=null){
                                    // paperWidth and the write and print calls below are static
                                    // members of ReceiptPrinter, not calls on the printer
                                    // instance.
                                    ReceiptPrinter.paperWidth=MainApplication.getInstance().kitchenPrintWidth;

                                    System.out.println(ticketDishes);
                                    // An empty ticket prints nothing, but the printer is still
                                    // closed and hasPrint stays as it was.
                                    if(ticketDishes.length()>0){
                                        ReceiptPrinter.paperWidth=MainApplication.getInstance().kitchenPrintWidth;

                                        ReceiptPrinter.writeBytes(ReceiptPrinter.RESET);
                                        ReceiptPrinter.writeBytes(ReceiptPrinter.LINE_SPACING);
                                        ReceiptPrinter.writeBytes(ReceiptPrinter.ALIGN_CENTER);
                                        ReceiptPrinter.writeBytes(ReceiptPrinter.NORMAL_SIZE);
                                        ReceiptPrinter.printText("厨房知会单("+MainApplication.getInstance().tableName+")\n\n");

                                        ReceiptPrinter.writeBytes(ReceiptPrinter.ALIGN_LEFT);
                                        ReceiptPrinter.writeBytes(ReceiptPrinter.DOUBLE_SIZE);

                                        ReceiptPrinter.printText(urgeType+"\n");
                                        ReceiptPrinter.writeBytes(ReceiptPrinter.NORMAL_SIZE);

                                        // kitchenPrintWidth 0 draws a 32-character rule and any other value a
                                        // 47-character one. The same value sets paperWidth.
                                        if (MainApplication.getInstance().kitchenPrintWidth==0)
                                            ReceiptPrinter.printText("--------------------------------\n");
                                        else
                                            ReceiptPrinter.printText("-----------------------------------------------\n");


                                        // Example: "Soup↑2↓Rice↑1↓" splits into "Soup↑2" and
                                        // "Rice↑1", because String.split drops the trailing empty
                                        // piece. Each piece is then printed as two columns with
                                        // the count on the right.
                                        String[] foods=ticketDishes.split("[↓]");
                                        for (int i = 0; i < foods.length; i++) {
                                            ReceiptPrinter.printText(ReceiptPrinter.formatTwoColumns(foods[i].split("[↑]")[0], foods[i].split("[↑]")[1]+"\n"));
                                        }

                                        if (MainApplication.getInstance().kitchenPrintWidth==0)
                                            ReceiptPrinter.printText("--------------------------------\n");
                                        else
                                            ReceiptPrinter.printText("-----------------------------------------------\n");

                                        ReceiptPrinter.printText(ReceiptPrinter.formatTwoColumns("打印时间", DateUtil.currentDateTime() + "\n"));

                                        // Six dot lines are printed before CUT_PAPER is sent.
                                        ReceiptPrinter.printText(".\n");
                                        ReceiptPrinter.printText(".\n");
                                        ReceiptPrinter.printText(".\n");
                                        ReceiptPrinter.printText(".\n");
                                        ReceiptPrinter.printText(".\n");
                                        ReceiptPrinter.printText(".\n");
                                        ReceiptPrinter.writeBytes(ReceiptPrinter.CUT_PAPER);
                                        // Set once any class prints a non-empty ticket; it is
                                        // never reset within this run.
                                        hasPrint=true;
                                    }
                                    printer.close();
                                }
                            }

                            // Copied to a final local so the UI runnable can read it.
                            final boolean printed = hasPrint;
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The toast appears when no ticket printed, whether because no
                                    // printer was reachable or because no checked dish matched a
                                    // class.
                                    if (!printed)
                                    MainApplication.getInstance().showToast("未发现厨房打印机");
                                    MainApplication.getInstance().dismissLoading();
                                }
                            });
                        }
                    }).start();
                }else {
                    // Builds one condition per checked item. Only whether the result is empty
                    // decides what happens next.
                    String menuCondition="";
                    for (int i = 0; i < items.size(); i++) {
                        if (items.get(i).checked) {
                            menuCondition+=" A.MenuID='"+items.get(i).menuId+"' or ";
                        }
                    }

                    // menuCondition is non-empty only if at least one item is checked. Only then does
                    // the send thread start.
                    if (menuCondition.length()>0) {
                        menuCondition.substring(0, menuCondition.length() - 3);
                        Thread sendUrgeThread = new Thread(sendUrgeTask);
                        sendUrgeThread.start();
                    }else {
                        // Shown in the socket path when no item is checked, and no request is
                        // sent.
                        MainApplication.getInstance().showToast("未发现厨房打印机");
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Sets up the screen, listeners and database, then starts loading the list in the background.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chuicai);

        // Dismisses any loading indicator left showing when this screen opens.
        MainApplication.getInstance().dismissLoading();
        ((TextView)findViewById(R.id.cuicai_title)).setText(MainApplication.getInstance().tableName+" 催菜");
        ((ImageView)findViewById(R.id.img_back)).setOnClickListener(this);
        ((Button)findViewById(R.id.cuicai_btn_fasong)).setOnClickListener(this);
        ((CheckBox)findViewById(R.id.all_chk_chuicai)).setOnCheckedChangeListener(this);

        // record.db is kept in the app's files directory and is created if it is missing; only the
        // printing path queries it.
        database = SQLiteDatabase.openDatabase(getFilesDir()+"/record.db", null, SQLiteDatabase.CREATE_IF_NECESSARY);

        firstGroup = (RadioGroup)findViewById(R.id.rg1);
        secondGroup = (RadioGroup)findViewById(R.id.rg2);
        thirdGroup = (RadioGroup)findViewById(R.id.rg3);
        rbRush = (RadioButton) findViewById(R.id.rb1);
        rbWaitCall = (RadioButton) findViewById(R.id.rb2);
        rbStartNow = (RadioButton) findViewById(R.id.rb3);
        rbStop = (RadioButton) findViewById(R.id.rb4);
        rbOther = (RadioButton) findViewById(R.id.rb5);

        rbRush.setOnCheckedChangeListener(this);
        rbWaitCall.setOnCheckedChangeListener(this);
        rbStartNow.setOnCheckedChangeListener(this);
        rbStop.setOnCheckedChangeListener(this);
        rbOther.setOnCheckedChangeListener(this);

        // The fetch starts after all listeners are set. Until its first result arrives, the
        // all-check box and the send button act on an empty list.
        Thread fetchThread = new Thread(fetchTask);
        fetchThread.start();

        // Keeps the screen in portrait and stops it from turning off while this activity is shown.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
