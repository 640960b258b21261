/*
 * Fetches a list of records from the shop server, lets a reverse checkout or a reprint run against
 * a chosen record, and prints the reprinted receipt on a configured printer. Every network call
 * runs on a plain thread, and each ends by posting a Message to messageHandler; its what code
 * picks the step on the main thread: 1 fills the list, 2 reports a reverse checkout, 3 starts
 * printing, and 100, 101, 201 and 401 show error toasts. The tabs and onResume write dateRange
 * into the application before starting fetchListTask, and the other two tasks read selectedId, so
 * these shared values must be set before each thread starts. The list adapter is rebuilt on each
 * fetch and gets the database handle opened in onCreate.
 */
package cn.zenvoria.gpsy;

import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;

import cn.zenvoria.gpsy.adapter.FanjiezhangAdapter;
import cn.zenvoria.gpsy.model.FanjiezhangItem;
import cn.zenvoria.gpsy.print.ReceiptPrinter;
import cn.zenvoria.gpsy.util.HttpRequest;
import cn.zenvoria.gpsy.util.NumberUtil;
import cn.zenvoria.gpsy.util.StreamUtil;
import cn.zenvoria.gpsy.util.TextHolder;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.LinkedList;
import java.util.List;

public class FanjiezhangActivity extends AppCompatActivity implements TabLayout.OnTabSelectedListener, View.OnClickListener {
    private Toolbar toolbar;
    SQLiteDatabase database;

    /**
     * Prints a receipt from a '$'-separated reply that must have at least 16 fields. A missing or
     * non-numeric field throws, and the catch below turns that into a toast. Does nothing, and
     * shows no progress, unless printCount (the mode) is 1.
     */
    private void printReceipt(String reply) {
        DecimalFormat decimalFormat;
        ReceiptPrinter receiptPrinter = null;
        if (MainApplication.getInstance().printCount == 1) {
            // printReceipt runs on a worker thread started by the handler, so the loading dialog
            // has to be shown through runOnUiThread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MainApplication.getInstance().showLoading(FanjiezhangActivity.this);
                }
            });
            // A limit of -1 keeps trailing empty fields, so "A$B$" gives three fields ("A", "B",
            // "") rather than two, and the fixed indexes below stay lined up.
            String[] fields = reply.split("[$]", -1);
            try {
                // A network printer is configured as host and port joined by the separator
                if (MainApplication.getInstance().receiptPrinterAddress.indexOf("\ufe4f") > -1) {
                    // Only a result of 0 from pingHost creates a printer. Any other result leaves
                    // receiptPrinter null, so nothing prints, no toast appears, and the loading
                    // dialog is still dismissed. A non-numeric port makes parseInt throw into the
                    // catch, which shows the toast.
                    if (NumberUtil.pingHost(MainApplication.getInstance().receiptPrinterAddress.split("[\ufe4f]")[0]) == 0) {
                        receiptPrinter = new ReceiptPrinter(this, MainApplication.getInstance().receiptPrinterAddress.split("[\ufe4f]")[0], Integer.parseInt(MainApplication.getInstance().receiptPrinterAddress.split("[\ufe4f]")[1]));
                    }
                } else {
                    // Without the separator, the whole address string is the single argument, and
                    // connect() is called here. A connect failure lands in the catch, which closes
                    // the printer and shows the toast.
                    receiptPrinter = new ReceiptPrinter(this, MainApplication.getInstance().receiptPrinterAddress);
                    receiptPrinter.connect();
                }
                if (receiptPrinter != null) {
                    DecimalFormat wholeNumberFormat = new DecimalFormat("0");
                    // decimalPlaces picks 0, 1 or 2 decimal places, and any other value falls back to
                    // none. For example 3.456 prints as "3", "3.5" or "3.46".
                    if (MainApplication.getInstance().decimalPlaces == 0) {
                        decimalFormat = new DecimalFormat("0");
                    } else if (MainApplication.getInstance().decimalPlaces == 1) {
                        decimalFormat = new DecimalFormat("0.0");
                    } else if (MainApplication.getInstance().decimalPlaces == 2) {
                        decimalFormat = new DecimalFormat("0.00");
                    } else {
                        decimalFormat = wholeNumberFormat;
                    }
                    // The text and command calls below are static on ReceiptPrinter, while
                    // printQrCode and close go through the instance. paperWidth is static too, so
                    // it is set before any column helper formats a line.
                    ReceiptPrinter.paperWidth = MainApplication.getInstance().checkoutPrintWidth;
                    ReceiptPrinter.writeBytes(ReceiptPrinter.RESET);
                    ReceiptPrinter.writeBytes(ReceiptPrinter.LINE_SPACING);
                    ReceiptPrinter.writeBytes(ReceiptPrinter.ALIGN_CENTER);
                    ReceiptPrinter.writeBytes(ReceiptPrinter.DOUBLE_SIZE);
                    ReceiptPrinter.printText(MainApplication.getInstance().shopName + "\n\n");
                    ReceiptPrinter.writeBytes(ReceiptPrinter.NORMAL_SIZE);
                    ReceiptPrinter.writeBytes(ReceiptPrinter.ALIGN_LEFT);
                    ReceiptPrinter.printText(ReceiptPrinter.formatTwoColumns("\u8d26\u5355\u53f7", fields[0] + "\n"));
                    ReceiptPrinter.printText(ReceiptPrinter.formatTwoColumns("\u9910\u53f0\u53f7", fields[1] + "\n"));
                    // A checkoutPrintWidth of 0 draws the shorter dashed rule, and any other value
                    // draws the longer one. The same choice repeats for each rule below.
                    if (MainApplication.getInstance().checkoutPrintWidth == 0) {
                        ReceiptPrinter.printText("--------------------------------\n");
                    } else {
                        ReceiptPrinter.printText("-----------------------------------------------\n");
                    }
                    // Bold is switched on only for the header row and its rule, then switched off
                    // before the item lines.
                    ReceiptPrinter.writeBytes(ReceiptPrinter.BOLD_ON);
                    ReceiptPrinter.printText(ReceiptPrinter.formatThreeColumns("\u9879\u76ee", "\u6570\u91cf", "\u91d1\u989d\n"));
                    if (MainApplication.getInstance().checkoutPrintWidth == 0) {
                        ReceiptPrinter.printText("--------------------------------\n");
                    } else {
                        ReceiptPrinter.printText("-----------------------------------------------\n");
                    }
                    ReceiptPrinter.writeBytes(ReceiptPrinter.BOLD_OFF);
                    // fields[15] holds the item records joined by one separator, and each record
                    // splits on another into a flag, a name and two numbers. An empty fields[15]
                    // still yields one record "", whose single subfield makes itemFields[1] throw,
                    // and the outer catch turns that into the failure toast.
                    for (String itemRecord : fields[15].split("[\u22a5]")) {
                        String[] itemFields = itemRecord.split("[\u2261]");
                        // A flag of exactly "0" adds a suffix to the item name. Both numbers go
                        // through decimalFormat, so with decimalPlaces 1 the value "2.25" prints
                        // as "2.2" under DecimalFormat's default half-even rounding.
                        if ("0".equals(itemFields[0])) {
                            ReceiptPrinter.printText(ReceiptPrinter.formatThreeColumns(itemFields[1] + "(\u8d60)", decimalFormat.format(Double.valueOf(itemFields[2])), decimalFormat.format(Double.valueOf(itemFields[3])) + "\n"));
                        } else {
                            ReceiptPrinter.printText(ReceiptPrinter.formatThreeColumns(itemFields[1], decimalFormat.format(Double.valueOf(itemFields[2])), decimalFormat.format(Double.valueOf(itemFields[3])) + "\n"));
                        }
                    }
                    if (MainApplication.getInstance().checkoutPrintWidth == 0) {
                        ReceiptPrinter.printText("--------------------------------\n");
                    } else {
                        ReceiptPrinter.printText("-----------------------------------------------\n");
                    }
                    // Fields 2, 3, 5, 7, 8, 10 and 12 must parse as doubles, or the catch runs.
                    // Each line after the total prints only when its value is non-zero; "0.00" and
                    // "-0" both compare equal to 0.0 and are skipped. Fields 4 and 6 supply the
                    // labels for 5 and 7.
                    ReceiptPrinter.printText(ReceiptPrinter.formatTwoColumns("\u6d88\u8d39\u603b\u989d", decimalFormat.format(Double.valueOf(fields[2])) + "\n"));
                    if (Double.parseDouble(fields[3]) != 0.0d) {
                        ReceiptPrinter.printText(ReceiptPrinter.formatTwoColumns("\u8d60\u9001\u603b\u989d", decimalFormat.format(Double.valueOf(fields[3])) + "\n"));
                    }
                    if (Double.parseDouble(fields[5]) != 0.0d) {
                        ReceiptPrinter.printText(ReceiptPrinter.formatTwoColumns(fields[4], decimalFormat.format(Double.valueOf(fields[5])) + "\n"));
                    }
                    if (Double.parseDouble(fields[7]) != 0.0d) {
                        ReceiptPrinter.printText(ReceiptPrinter.formatTwoColumns(fields[6], decimalFormat.format(Double.valueOf(fields[7])) + "\n"));
                    }
                    if (Double.parseDouble(fields[8]) != 0.0d) {
                        ReceiptPrinter.printText(ReceiptPrinter.formatTwoColumns("\u62b9\u96f6\u91d1\u989d", decimalFormat.format(Double.valueOf(fields[8])) + "\n"));
                    }
                    // fields[9] chooses the label for the amount in fields[10]. Only "0", "6" and
                    // "7" print a line, so any other code prints nothing even when the amount is
                    // non-zero.
                    if (Double.parseDouble(fields[10]) != 0.0d) {
                        if (fields[9].equals("0")) {
                            ReceiptPrinter.printText(ReceiptPrinter.formatTwoColumns("\u73b0\u91d1\u652f\u4ed8", decimalFormat.format(Double.valueOf(fields[10])) + "\n"));
                        } else if (fields[9].equals("6")) {
                            ReceiptPrinter.printText(ReceiptPrinter.formatTwoColumns("\u5fae\u4fe1\u652f\u4ed8", decimalFormat.format(Double.valueOf(fields[10])) + "\n"));
                        } else if (fields[9].equals("7")) {
                            ReceiptPrinter.printText(ReceiptPrinter.formatTwoColumns("\u652f\u4ed8\u5b9d\u652f\u4ed8", decimalFormat.format(Double.valueOf(fields[10])) + "\n"));
                        }
                    }
                    // The value in fields[11] is printed only together with a non-zero amount in
                    // fields[12].
                    if (Double.parseDouble(fields[12]) != 0.0d) {
                        ReceiptPrinter.printText(ReceiptPrinter.formatTwoColumns("\u4f1a\u5458\u5361\u652f\u4ed8", decimalFormat.format(Double.valueOf(fields[12])) + "\n"));
                        ReceiptPrinter.printText(ReceiptPrinter.formatTwoColumns("\u4f1a\u5458\u5361\u53f7", fields[11] + "\n"));
                    }
                    if (MainApplication.getInstance().checkoutPrintWidth == 0) {
                        ReceiptPrinter.printText("--------------------------------\n");
                    } else {
                        ReceiptPrinter.printText("-----------------------------------------------\n");
                    }
                    ReceiptPrinter.printText(ReceiptPrinter.formatTwoColumns("\u6536\u94f6\u5458", fields[13] + "\n"));
                    ReceiptPrinter.printText(ReceiptPrinter.formatTwoColumns("\u6536\u94f6\u65f6\u95f4", fields[14] + "\n"));
                    if (MainApplication.getInstance().checkoutPrintWidth == 0) {
                        ReceiptPrinter.printText("--------------------------------\n");
                    } else {
                        ReceiptPrinter.printText("-----------------------------------------------\n");
                    }
                    ReceiptPrinter.writeBytes(ReceiptPrinter.ALIGN_CENTER);
                    // A QR failure is caught on its own, so its message is printed on the receipt
                    // and the rest still prints. A null message prints as "null".
                    try {
                        receiptPrinter.printQrCode("https://m." + MainApplication.getInstance().domain + "/Android/ShopExplain?ShopID=" + MainApplication.getInstance().shopId, 240, 240);
                    } catch (Exception e) {
                        ReceiptPrinter.printText(e.getMessage() + "\n");
                    }
                    // An empty companyInfo or announcement adds no line at all rather than a blank
                    // one.
                    if (!MainApplication.getInstance().companyInfo.equals("")) {
                        ReceiptPrinter.printText(MainApplication.getInstance().companyInfo + "\n");
                    }
                    if (!MainApplication.getInstance().announcement.equals("")) {
                        ReceiptPrinter.printText(MainApplication.getInstance().announcement + "\n");
                    }
                    // Four dot lines advance the paper before the cut command is written.
                    ReceiptPrinter.printText(".\n");
                    ReceiptPrinter.printText(".\n");
                    ReceiptPrinter.printText(".\n");
                    ReceiptPrinter.printText(".\n");
                    ReceiptPrinter.writeBytes(ReceiptPrinter.CUT_PAPER);
                    receiptPrinter.close();
                }
                // Reached both after a finished print and when no printer was created, so the
                // dialog is dismissed in either case.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MainApplication.getInstance().dismissLoading();
                    }
                });
            } catch (Exception e) {
                // If close throws here, the exception leaves printReceipt and is swallowed by the
                // thread that the handler's what=3 branch starts.
                if (receiptPrinter != null) {
                    receiptPrinter.close();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MainApplication.getInstance().showToast("\u6253\u5370\u5931\u8d25\uff01");
                        MainApplication.getInstance().dismissLoading();
                    }
                });
            }
        }
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        Thread thread;
        // Tab 0 sets dateRange to "1" and tab 1 sets it to "2". Any other position returns without
        // fetching. The value is written before the thread starts because fetchListTask reads it
        // when it runs.
        if (tab.getPosition() == 0) {
            MainApplication.getInstance().dateRange = "1";
            thread = new Thread(this.fetchListTask);
        } else if (tab.getPosition() == 1) {
            MainApplication.getInstance().dateRange = "2";
            thread = new Thread(this.fetchListTask);
        } else {
            return;
        }
        thread.start();
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    @Override
    public void onClick(View view) {
        // Only the back image has this activity as its click listener, so this is the only id
        // checked.
        if (view.getId() == R.id.img_back) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fanjiezhang);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Matches the first tab, which TabLayout selects when it is added.
        MainApplication.getInstance().dateRange = "1";
        this.toolbar = (Toolbar) findViewById(R.id.tl_head);
        setSupportActionBar(this.toolbar);
        // Opens the file read-write and creates it if absent. The handle is passed to every list
        // adapter.
        this.database = SQLiteDatabase.openDatabase(getFilesDir() + "/record.db", null, SQLiteDatabase.CREATE_IF_NECESSARY);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_title);
        TabLayout.Tab firstTab = tabLayout.newTab();
        firstTab.setText("3\u5c0f\u65f6\u5185");
        tabLayout.addTab(firstTab);
        TabLayout.Tab secondTab = tabLayout.newTab();
        secondTab.setText("24\u5c0f\u65f6\u5185");
        tabLayout.addTab(secondTab);
        // The listener is attached after both tabs exist. Selecting the first tab on add therefore
        // fires no fetch, and the first list load comes from onResume.
        tabLayout.addOnTabSelectedListener(this);
        ((ImageView) findViewById(R.id.img_back)).setOnClickListener(this);
    }

    Runnable fetchListTask = new Runnable() {
        @Override
        public void run() {
            // The URL is built each time the task runs, so it uses the domain, shopId and
            // dateRange current at that moment.
            HttpRequest httpRequest = new HttpRequest("https://www." + MainApplication.getInstance().domain + "/Shops/APP/getFanjiezhangList/0?shopID=" + MainApplication.getInstance().shopId + "&date=" + MainApplication.getInstance().dateRange);
            TextHolder textHolder = new TextHolder();
            try {
                HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(httpRequest.url).openConnection();
                MainApplication.applyRequestConfig(httpURLConnection, "GET", httpRequest);
                httpURLConnection.connect();
                // The body is decoded using the response's Content-Encoding header and the
                // request's charset. An error status makes getInputStream throw, so it is reported
                // as what=101 and not as a list.
                textHolder.text = StreamUtil.readString(httpURLConnection.getInputStream(), httpURLConnection.getHeaderField("Content-Encoding"), httpRequest.charset);
                httpURLConnection.getHeaderField("Set-Cookie");
                httpURLConnection.disconnect();
                // On success, the raw reply goes to the handler as what=1. The handler splits it
                // on the main thread.
                Message msg = Message.obtain();
                msg.what = 1;
                msg.obj = textHolder.text;
                FanjiezhangActivity.this.messageHandler.sendMessage(msg);
            } catch (Exception e) {
                Message msg = Message.obtain();
                msg.what = 101;
                msg.obj = e.getMessage();
                FanjiezhangActivity.this.messageHandler.sendMessage(msg);
            }
        }
    };

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return true;
    }

    /**
     * Reads selectedId from the application when it runs, so that must be set before the thread
     * starts. It posts 2 with the reply, or 100 with the exception message.
     */
    public Runnable reverseCheckoutTask = new Runnable() {
        @Override
        public void run() {
            try {
                String url = "https://www." + MainApplication.getInstance().domain + "/Shops/APP/FanJiezhang/0?shopID=" + MainApplication.getInstance().shopId + "&InputID=" + MainApplication.getInstance().selectedId;
                HttpRequest httpRequest = new HttpRequest(url);
                TextHolder textHolder = new TextHolder();
                HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(url).openConnection();
                MainApplication.applyRequestConfig(httpURLConnection, "GET", httpRequest);
                httpURLConnection.connect();
                textHolder.text = StreamUtil.readString(httpURLConnection.getInputStream(), httpURLConnection.getHeaderField("Content-Encoding"), httpRequest.charset);
                httpURLConnection.getHeaderField("Set-Cookie");
                httpURLConnection.disconnect();
                Message msg = Message.obtain();
                msg.what = 2;
                msg.obj = textHolder.text;
                FanjiezhangActivity.this.messageHandler.sendMessage(msg);
            } catch (Exception e) {
                Message msg = Message.obtain();
                msg.what = 100;
                msg.obj = e.getMessage();
                FanjiezhangActivity.this.messageHandler.sendMessage(msg);
            }
        }
    };
    /**
     * A Handler built with no Looper argument binds to the thread that creates it. This field is
     * set up with the activity on the main thread, so handleMessage may touch views and show
     * toasts.
     */
    public Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            FanjiezhangItem fanjiezhangItem;
            // Runs for every message, including those that follow no showLoading call.
            MainApplication.getInstance().dismissLoading();
            if (message.what == 1) {
                List<FanjiezhangItem> items = new LinkedList<>();
                // A reply of exactly "0" shows a single placeholder item instead of an empty list.
                if (message.obj.equals("0")) {
                    fanjiezhangItem = new FanjiezhangItem("\u672a\u53d1\u73b0\u8ba2\u5355\u4fe1\u606f", "0", "0", "", "");
                    items.add(fanjiezhangItem);
                } else {
                    // Records are separated by an arrow, fields within a record by '$'
                    String[] records = message.obj.toString().split("[\u2191]");
                    if (records.length <= 0 || records.equals("")) {
                        fanjiezhangItem = new FanjiezhangItem("\u672a\u53d1\u73b0\u8ba2\u5355\u4fe1\u606f", "0", "0", "", "");
                        items.add(fanjiezhangItem);
                    } else {
                        for (int i = 0; i < records.length; i++) {
                            String[] fields = records[i].split("[$]", -1);
                            // Only records with exactly five fields become items, and the rest are
                            // dropped silently. For example "a$b$c$d" gives four fields and is
                            // skipped. A reply made only of such records leaves the list empty,
                            // with no placeholder.
                            if (fields.length == 5) {
                                items.add(new FanjiezhangItem(fields[0], fields[1], fields[2], fields[3], fields[4]));
                            }
                        }
                    }
                }
                ((ListView) FanjiezhangActivity.this.findViewById(R.id.list_cart)).setAdapter(new FanjiezhangAdapter(FanjiezhangActivity.this, items, FanjiezhangActivity.this.database));
            } else if (message.what == 2) {
                // A reply of "0" means the reverse checkout succeeded, and the list is then
                // fetched again with the current dateRange. Any other reply is shown as the toast
                // text.
                if (message.obj.toString().equals("0")) {
                    MainApplication.getInstance().showToast("\u53cd\u7ed3\u8d26\u6210\u529f");
                    new Thread(FanjiezhangActivity.this.fetchListTask).start();
                } else {
                    MainApplication.getInstance().showToast(message.obj.toString());
                }
            } else if (message.what == 3) {
                // Printing runs on a thread of its own (the printer is on the network), and
                // anything printReceipt throws is swallowed there.
                final String reply = message.obj.toString();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            FanjiezhangActivity.this.printReceipt(reply);
                        } catch (Exception e) {
                        }
                    }
                }).start();
            } else if (message.what == 101 || message.what == 100) {
                // Failures from fetchListTask (101) and from the two order tasks (100) share one
                // message prefix followed by the exception text.
                MainApplication.getInstance().showToast("\u53d1\u751f\u9519\u8bef\uff0c" + message.obj);
            } else if (message.what == 201) {
                MainApplication.getInstance().showToast("\u53d1\u751f\u9519\u8bef\uff0c" + message.obj);
            } else if (message.what == 401) {
                MainApplication.getInstance().showToast("\u53d6\u9910\u901a\u77e5\u53d1\u9001\u5931\u8d25\uff0c" + message.obj);
            }
            super.handleMessage(message);
        }
    };

    @Override
    protected void onResume() {
        System.out.println("======onResumeonResumeonResumeonResumeonResume==============================");
        super.onResume();
        // dateRange is reset before the fetch below so the list matches tab 0.
        MainApplication.getInstance().dateRange = "1";
        ((TabLayout) findViewById(R.id.tab_title)).getTabAt(0).select();
        new Thread(this.fetchListTask).start();
    }

    /**
     * Fetches the receipt text for selectedId and posts it as what=3, which the handler passes to
     * printReceipt. Failures post 100.
     */
    public Runnable reprintTask = new Runnable() {
        @Override
        public void run() {
            try {
                String url = "https://www." + MainApplication.getInstance().domain + "/Shops/APP/RePrint/0?shopID=" + MainApplication.getInstance().shopId + "&InputID=" + MainApplication.getInstance().selectedId;
                HttpRequest httpRequest = new HttpRequest(url);
                TextHolder textHolder = new TextHolder();
                HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(url).openConnection();
                MainApplication.applyRequestConfig(httpURLConnection, "GET", httpRequest);
                httpURLConnection.connect();
                textHolder.text = StreamUtil.readString(httpURLConnection.getInputStream(), httpURLConnection.getHeaderField("Content-Encoding"), httpRequest.charset);
                httpURLConnection.getHeaderField("Set-Cookie");
                httpURLConnection.disconnect();
                Message msg = Message.obtain();
                // Unlike the other tasks, this one sends the reply as what=3, so the handler
                // prints it and does not show it.
                msg.what = 3;
                msg.obj = textHolder.text;
                FanjiezhangActivity.this.messageHandler.sendMessage(msg);
            } catch (Exception e) {
                Message msg = Message.obtain();
                msg.what = 100;
                msg.obj = e.getMessage();
                FanjiezhangActivity.this.messageHandler.sendMessage(msg);
            }
        }
    };
}
