/*
 * Runs the table checkout screen. It loads the table's ordered items, applies an optional discount
 * scheme, a coupon or service-ring deduction, a member-card payment and a deposit, then settles
 * the bill in cash, through a WeChat or Alipay QR code, or with a scanned payment code. Network
 * work runs on worker threads, which report back to resultHandler with a numeric msg.what code;
 * the handler then updates the shared amount fields and views on the main thread. When printCount
 * is 1, requests go straight to HTTPS endpoints; otherwise a socket to the host in orderNo is
 * tried first, with HTTPS as the fallback.
 */
package cn.zenvoria.gpsy;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v7.widget.GridLayout;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.zenvoria.gpsy.adapter.BillGoodsAdapter;
import cn.zenvoria.gpsy.adapter.CartItem;
import cn.zenvoria.gpsy.google.zxing.activity.CaptureActivity;
import cn.zenvoria.gpsy.print.ReceiptPrinter;
import cn.zenvoria.gpsy.util.DateUtil;
import cn.zenvoria.gpsy.util.HttpRequest;
import cn.zenvoria.gpsy.util.NumberUtil;
import cn.zenvoria.gpsy.util.StreamUtil;
import cn.zenvoria.gpsy.util.TextHolder;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

/**
 * All clicks, on the screen and on its bottom dialogs, go to the single onClick method. The
 * dialog-opening branches reuse the dialog and dialogView fields, so only the views of the most
 * recently inflated dialog can be reached through dialogView.
 */
public class CheckOutActivity extends Activity implements View.OnClickListener {
    /**
     * Container of the discount-choice rows. It is filled while the bill_dazhe_con dialog is built
     * and is not read afterwards.
     */
    LinearLayout discountContainer;
    Resources resources;
    TextView discountItemView;
    /**
     * Shared by several queries in onClick. Each new rawQuery replaces the reference, so a cursor
     * is only valid until the next query that assigns this field.
     */
    Cursor cursor;
    Intent intent;
    /**
     * Local SQLite file opened in onCreate. It is read for discount schemes (TBDiscountType,
     * TBDiscountRange) and service rings (TBServiceRing) and is never written here.
     */
    private SQLiteDatabase database;

    /**
     * Sum of price × quantity × multiple over the cart, rebuilt by handler code 7. Items whose
     * multiple is 0 add nothing, so this is what the table owes before any deduction.
     */
    private double payableTotal;
    /**
     * Sum of price × quantity over the cart. Items with multiple 0 are counted at full price here,
     * which is what makes giftAmount non-zero.
     */
    private double totalAmount;
    /**
     * totalAmount minus payableTotal, which is the value of the multiple-0 items. The receipt
     * prints it only when it is non-zero.
     */
    private double giftAmount;
    /**
     * Replaced by a new list each time a consumption reply arrives. Discount calculation, the bill
     * list adapter and printReceipt all read it.
     */
    private List<CartItem> cartItems = new LinkedList<CartItem>();

    /**
     * Deposit already held for the table. It comes from the first field of the consumption reply
     * and is subtracted from the amount due.
     */
    private double depositAmount;
    /**
     * Label of the chosen coupon or service ring, sent with checkout and printed beside
     * ticketAmount. An empty value means none is chosen.
     */
    private String couponName;
    /**
     * Number of the electronic coupon. It stays empty for service rings and after the ticket
     * choice is cleared.
     */
    private String couponNo;
    /**
     * Decides where onActivityResult sends a scan: 0 fills the coupon number field, 1 starts a
     * WeChat code payment, and 2 starts an Alipay code payment.
     */
    private int scanTarget;
    /**
     * The last scanned payment code. microPayRunnable and aliBarcodeRunnable read it after
     * onActivityResult stores it.
     */
    private String scanResult;

    /**
     * Amount taken off by the chosen discount scheme, rounded by NumberUtil.roundValue. It is
     * recalculated whenever a scheme is clicked or the default scheme is applied.
     */
    private double discountAmount;
    /**
     * Coupon or service-ring amount confirmed in the ticket dialog. It is rounded and is 0 when no
     * ticket is chosen.
     */
    private double ticketAmount;

    private TextView ticketOkView;
    /**
     * Root view of whichever bottom dialog was inflated last. Coupon replies, scans and
     * confirmations find their fields through it, so they depend on the matching dialog being the
     * latest one.
     */
    View dialogView;
    private EditText memNumInput;
    private Button memCashButton;
    private Button memPointButton;
    private Button memQueryButton;
    private TextView memOkView;
    private EditText memPriceInput;
    private EditText depositInput;
    private TextView depositOkView;
    ImageView memScanView;
    /**
     * The current bottom dialog. Confirm actions hide it rather than dismiss it, and the next
     * opening branch replaces it with a new Dialog.
     */
    private Dialog dialog;

    /**
     * Card number recorded after a successful member lookup. It is cleared at the start of each
     * new lookup and printed on the receipt when a member payment exists.
     */
    private String memberNo;
    /**
     * Member code from the lookup reply. Empty means no valid lookup, and the member confirm
     * button then refuses to continue.
     */
    private String memberCode;
    /**
     * Set to 1 once a member payment is confirmed through applyMemberPayment and reset to 0 at
     * each lookup. It is sent as part of the checkout and print data.
     */
    private int memberFlag;
    /**
     * Card password taken from the lookup reply. The password prompt compares the typed text
     * against it before applying a cash or points payment.
     */
    private String memberPassword;
    /**
     * Member payment source: 0 means no card payment, 1 the cash balance and 2 the points balance.
     * The two toggle buttons switch between these values and the dialog highlights to match.
     */
    private int memberPayMode;
    /**
     * Amount paid from the member card. It is rounded, checked against the balance for the current
     * mode, and subtracted from the amount due.
     */
    private double memberPayAmount;
    /**
     * Points balance parsed from the lookup reply. Payments in mode 2 may not exceed it.
     */
    private double memberPoints;
    /**
     * Cash balance parsed from the lookup reply. Payments in mode 1 may not exceed it.
     */
    private double memberCash;
    /**
     * Payment method sent with checkout and used to label the receipt: "0" for cash, "6" for the
     * WeChat paths and "7" for the Alipay paths.
     */
    private String payType;

    /**
     * Starts every amount at zero and the member pay mode at 1, so the first member dialog opens
     * with the cash-balance button highlighted. Empty strings mark no member, coupon or scan
     * result.
     */
    public CheckOutActivity() {
        memberNo = "";
        memberCode = "";
        memberFlag = 0;
        memberPassword = "";
        memberPayMode = 1;
        memberPayAmount = 0;
        memberPoints = 0;
        memberCash = 0;
        payType = "0";

        discountAmount = 0;
        ticketAmount = 0;

        payableTotal = 0;
        totalAmount = 0;
        giftAmount = 0;
        depositAmount = 0;

        couponNo = "";
        couponName = "";

        scanTarget = 0;
        scanResult = "";

    }

    /**
     * Sets up the screen, opens the local database and wires the click listeners, then starts
     * fetchConsumRunnable. All amounts stay zero until its reply arrives as handler code 7 and
     * fills the cart and totals.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_check_out);
        // Opens record.db in the app's files directory. CREATE_IF_NECESSARY creates the file when
        // it is missing; nothing here creates tables.
        database = SQLiteDatabase.openDatabase(this.getFilesDir() + "/record.db", null, SQLiteDatabase.CREATE_IF_NECESSARY);

        ((ImageView) findViewById(R.id.img_back)).setOnClickListener(this);
        ((RelativeLayout) findViewById(R.id.bill_dazhe_con)).setOnClickListener(this);
        ((RelativeLayout) findViewById(R.id.bill_gengduo_con)).setOnClickListener(this);
        ((RelativeLayout) findViewById(R.id.bill_mem_con)).setOnClickListener(this);

        ((TextView) findViewById(R.id.bill_btn_xianjin)).setOnClickListener(this);
        ((TextView) findViewById(R.id.bill_btn_weixin)).setOnClickListener(this);
        ((TextView) findViewById(R.id.bill_btn_zhifubao)).setOnClickListener(this);
        ((Button) findViewById(R.id.bill_print)).setOnClickListener(this);
        ((Button) findViewById(R.id.bill_yajin_biao)).setOnClickListener(this);

        ((TextView) findViewById(R.id.txt_tableName)).setText(MainApplication.getInstance().tableName + "  结账");

        // The consumption fetch does socket or HTTPS I/O, so it runs on its own thread and posts
        // its result to resultHandler.
        Thread thread = new Thread(fetchConsumRunnable);
        thread.start();
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Hides any loading indicator that is still shown, so the screen is usable while the
        // consumption list loads in the background.
        MainApplication.getInstance().dismissLoading();
    }

    /**
     * 以西方方式获取指定日期是周几
     */
    private int getDayWeekFromDate(String datetime) throws ParseException {
        // Parses a yyyy-MM-dd string and turns Calendar.DAY_OF_WEEK (Sunday = 1 … Saturday = 7)
        // into 0 … 6. That matches the Sunday-first order of the first seven columns in the
        // TBDiscountType queries. For a Wednesday, DAY_OF_WEEK is 4, which gives index 3, the
        // Wednesday column.
        Date date = (new SimpleDateFormat("yyyy-MM-dd")).parse(datetime);
        Calendar cal = Calendar.getInstance();
        // An identity table: the value returned always equals dayIndex.
        int[] weekDays = {0, 1, 2, 3, 4, 5, 6};
        try {
            cal.setTime(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        int dayIndex = cal.get(Calendar.DAY_OF_WEEK) - 1;
        // DAY_OF_WEEK is never below 1, so this clamp only guards the array access.
        if (dayIndex < 0)
            dayIndex = 0;
        return weekDays[dayIndex];
    }

    /**
     * Checks the clicked view against every known id and tag as a chain of separate if statements,
     * without returning after a match. Branches that open a dialog only build dialog and
     * dialogView; the shared block at the end sizes and shows it. Several branches first refuse to
     * act when expireDate is earlier than today.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.img_back) {
            this.finish();
        }
        // Discount rows carry the tag "dicount" plus a DiscountID. "dicount0" is plain consumption
        // and "dicount10" is member-price discounting. Any tag containing "dicount" lands in this
        // branch.
        if (v.getTag() != null && v.getTag().toString().indexOf("dicount") > -1) {
            // DateUtil.compareDates returning a negative value means expireDate is before today's
            // date. The feature is then refused with a toast and no state changes.
            if (DateUtil.compareDates(MainApplication.getInstance().expireDate, DateUtil.currentDate()) < 0) {
                MainApplication.getInstance().showToast("网络认证失效，无法使用此功能");
                return;
            }
            // replaceAll removes the prefix, so the tag "dicount7" gives discountId "7". That
            // value is sent later with checkout and print data.
            this.discountId = v.getTag().toString().replaceAll("dicount", "");
            if (v.getTag().toString().equals("dicount0")) {
                ((TextView) findViewById(R.id.bill_dazhe_txt)).setText("普通消费");
                ((TextView) findViewById(R.id.bill_dazhe_price)).setText("优惠:0.00元");
                // Plain consumption clears the discount; the label and price text are reset to
                // their defaults.
                discountAmount = 0;
            } else if (v.getTag().toString() == "dicount10") {
                discountAmount = 0;
                ((TextView) findViewById(R.id.bill_dazhe_txt)).setText("按会员价格打折");
                ((TextView) findViewById(R.id.bill_dazhe_txt)).setTag("10");
                // Member-price discounting adds up getProfit() over every cart item. It does not
                // read the database.
                for (int j = 0; j < cartItems.size(); j++) {
                    discountAmount += cartItems.get(j).getProfit();
                }
            } else {
                // Column order matters: 0–6 are the day flags (Sunday first), 7 the id, 8 the
                // name, 9 DiscountFlag, and 10 and 11 the MMdd start and end. Index-based reads
                // below rely on this order.
                String sql = "select Sunday,Monday,Tuesday,Wednesday,Thursday,Friday,Saturday,DiscountID,DiscountName,DiscountFlag,StrDate,EndDate,IsDefault from TBDiscountType where DiscountID=?";
                cursor = database.rawQuery(sql, new String[]{discountId});
                cursor.moveToFirst();
                // Reset before the scheme is tested, so a scheme that does not apply today leaves
                // a zero discount.
                discountAmount = 0;
                boolean applies = false;
                // A DiscountFlag of "0" means the scheme applies on every day.
                if (cursor.getString(9).equals("0")) {
                    applies = true;
                } else if (cursor.getString(9).equals("1")) {
                    // A DiscountFlag of "1" is a weekday scheme. weekIndex picks today's day
                    // column. If getDayWeekFromDate throws, weekIndex stays 9, the DiscountFlag
                    // column itself, which holds "1" in this branch, so the scheme counts as
                    // applying.
                    int weekIndex = 9;
                    String datetime;
                    Date curDate = new Date();//获取当前时间
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                    datetime = formatter.format(curDate);
                    try {
                        weekIndex = getDayWeekFromDate(datetime);
                    } catch (Throwable ex) {
                        ex.printStackTrace();
                    }
                    if (cursor.getString(weekIndex).equals("1"))
                        applies = true;
                } else if (cursor.getString(9).equals("2")) {
                    int startDate;
                    int endDate;
                    Date curDate = new Date();//获取当前时间
                    SimpleDateFormat formatter = new SimpleDateFormat("MMdd");
                    // A DiscountFlag of "2" is a date range. Today's month and day become an
                    // integer: MMdd "0412" gives 412. StrDate and EndDate are parsed the same way,
                    // so with "0301" and "0515" the test passes because 301 ≤ 412 ≤ 515. A range
                    // whose start number is larger than its end matches no day.
                    int today = Integer.parseInt(formatter.format(curDate));
                    endDate = Integer.parseInt(cursor.getString(11));
                    startDate = Integer.parseInt(cursor.getString(10));
                    if (endDate >= today && startDate <= today) {
                        applies = true;
                    }
                }
                // Only a scheme that applies changes the label, its tag and the amount. Otherwise
                // the label keeps its earlier text while the price shows 0.00.
                if (applies) {
                    ((TextView) findViewById(R.id.bill_dazhe_txt)).setText(cursor.getString(8));
                    ((TextView) findViewById(R.id.bill_dazhe_txt)).setTag(cursor.getString(7));
                    discountAmount = 0;
                    // Each TBDiscountRange row pairs a ClassID with a DiscountValue multiplier. A
                    // cart item whose code equals the ClassID adds totalPrice × (1 − value): a
                    // 50.00 item at 0.8 adds 10.00. An item matched by several rows adds once per
                    // row.
                    sql = "select ClassID,DiscountValue from TBDiscountRange where DiscountID=?";
                    cursor = database.rawQuery(sql, new String[]{discountId});
                    while (cursor.moveToNext()) {
                        for (int j = 0; j < cartItems.size(); j++) {
                            if (cartItems.get(j).getCode().equals(cursor.getString(0))) {
                                discountAmount += cartItems.get(j).getTotalPrice() * (1 - cursor.getDouble(1));
                            }
                        }
                    }
                }
            }
            // Rounded before it is shown and subtracted, so the displayed discount and the
            // recalculated amount due agree.
            discountAmount = NumberUtil.roundValue(discountAmount);
            ((TextView) findViewById(R.id.bill_dazhe_price)).setText("优惠:" + NumberUtil.formatValue(discountAmount) + "元");
            ((EditText) findViewById(R.id.bill_txt_ss)).setText(NumberUtil.formatValue(payableTotal - ticketAmount - discountAmount - memberPayAmount - depositAmount));
            // The amount due written just above is payableTotal − ticketAmount − discountAmount −
            // memberPayAmount − depositAmount. With 200, 20, 10, 50 and 30 it shows 90.00. Every
            // branch that changes one of these amounts rewrites bill_txt_ss with the same formula.
            dialog.hide();
        } else if (v.getTag() != null && v.getTag().toString().indexOf("tikect") > -1) {
            ((TextView) findViewById(R.id.bill_gengduo_txt)).setTag(((RelativeLayout) findViewById(R.id.bill_gengduo_con)).getTag());
            // Ticket buttons carry "tikect" plus a RingID, with "tikect0" for the electronic
            // coupon. bill_gengduo_con's tag holds the pending choice, and "A" means none. The
            // choice takes effect only when beizhu_ok is clicked.
            Button ticketButton = (Button) v;

            GridLayout grid = (GridLayout) dialogView.findViewById(R.id.beizhu_grid);
            // Clears the highlight on every ticket button first; the clicked one is highlighted
            // again below unless it is being deselected.
            for (int i = 0; i < grid.getChildCount(); i++) {
                if (grid.getChildAt(i).getTag().toString().indexOf("tikect") > -1) {
                    grid.getChildAt(i).setBackgroundResource(R.drawable.btn_beizhu0);
                }
            }

            // Clicking the ring that is already pending deselects it: the tag becomes "A" and the
            // coupon-number area is hidden.
            if (((RelativeLayout) findViewById(R.id.bill_gengduo_con)).getTag().toString().equals(v.getTag().toString().replaceAll("tikect", ""))) {
                ((RelativeLayout) findViewById(R.id.bill_gengduo_con)).setTag("A");
                ticketButton.setBackgroundResource(R.drawable.btn_beizhu0);
                ((LinearLayout) dialogView.findViewById(R.id.bill_dianzi_con)).setVisibility(View.GONE);
            } else {
                ((RelativeLayout) findViewById(R.id.bill_gengduo_con)).setTag(v.getTag().toString().replaceAll("tikect", ""));
                ticketButton.setBackgroundResource(R.drawable.btn_beizhu1);
                // Only the electronic coupon shows the area for entering or scanning a coupon
                // number; any ring hides it.
                if (v.getTag().toString().equals("tikect0")) {
                    ((LinearLayout) dialogView.findViewById(R.id.bill_dianzi_con)).setVisibility(View.VISIBLE);
                } else {
                    ((LinearLayout) dialogView.findViewById(R.id.bill_dianzi_con)).setVisibility(View.GONE);
                }
            }
        }

        // Builds the ticket dialog: a fixed electronic-coupon button, followed by one button per
        // TBServiceRing row. The button whose id equals the label's tag is highlighted, and the
        // scan icon and confirm text route back to this onClick.
        if (v.getId() == R.id.bill_gengduo_con) {
            dialog = new Dialog(this, R.style.BottomDialog);
            dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_bill_tikect, null);
            GridLayout grid = (GridLayout) dialogView.findViewById(R.id.beizhu_grid);
            ticketOkView = (TextView) dialogView.findViewById(R.id.beizhu_ok);
            ticketOkView.setOnClickListener(this);
            ((ImageView) dialogView.findViewById(R.id.img_scan)).setOnClickListener(this);
            // Empties the grid so that only the buttons added below are shown.
            grid.removeAllViews();

            Button ticketButton = new Button(this);
            ticketButton.setTag("tikect0");
            resources = this.getBaseContext().getResources();
            ticketButton.setTextColor(resources.getColorStateList(R.color.grey));
            ticketButton.setBackgroundResource(R.drawable.btn_beizhu0);
            // A label tag of "0" means the electronic coupon is currently chosen, so its button is
            // highlighted and the number area is shown at once.
            if (((TextView) findViewById(R.id.bill_gengduo_txt)).getTag().toString().equals("0")) {
                ticketButton.setBackgroundResource(R.drawable.btn_beizhu1);
                ((LinearLayout) dialogView.findViewById(R.id.bill_dianzi_con)).setVisibility(View.VISIBLE);
            }
            ticketButton.setText("电子卡券");
            GridLayout.LayoutParams params = new GridLayout.LayoutParams(
                    GridLayout.spec(GridLayout.UNDEFINED, GridLayout.FILL, 1f),
                    GridLayout.spec(GridLayout.UNDEFINED, GridLayout.FILL, 1f));
            params.setMargins(5, 5, 5, 5);
            // Margins and height are raw pixel values passed straight to the layout params.
            params.height = 80;
            ticketButton.setLayoutParams(params);
            ticketButton.setOnClickListener(this);
            grid.addView(ticketButton);

            // Every service ring gets its own button. Its tag suffix is the RingID that beizhu_ok
            // later looks up by id.
            cursor = database.rawQuery("SELECT RingID,RingName FROM TBServiceRing ", null);
            while (cursor.moveToNext()) {
                ticketButton = new Button(this);
                ticketButton.setTag("tikect" + cursor.getString(0));
                resources = this.getBaseContext().getResources();
                ticketButton.setTextColor(resources.getColorStateList(R.color.grey));
                ticketButton.setBackgroundResource(R.drawable.btn_beizhu0);
                if (((TextView) findViewById(R.id.bill_gengduo_txt)).getTag().toString().equals(cursor.getString(0))) {
                    ticketButton.setBackgroundResource(R.drawable.btn_beizhu1);
                }
                ticketButton.setText(cursor.getString(1));
                params = new GridLayout.LayoutParams(
                        GridLayout.spec(GridLayout.UNDEFINED, GridLayout.FILL, 1f),
                        GridLayout.spec(GridLayout.UNDEFINED, GridLayout.FILL, 1f));
                params.setMargins(5, 5, 5, 5);
                params.height = 80;
                ticketButton.setLayoutParams(params);
                ticketButton.setOnClickListener(this);
                grid.addView(ticketButton);
            }
            // Prefills the amount field with the confirmed ticket amount, so reopening the dialog
            // shows the current value.
            if (this.ticketAmount != 0) {
                ((EditText) dialogView.findViewById(R.id.bill_tikect_price)).setText(NumberUtil.formatValue(this.ticketAmount));
            }
        }
        // The cash-balance button toggles between mode 1 and mode 0. Choosing it also clears the
        // points highlight, because only one source can be active.
        if (v.getId() == R.id.txt_mem_price) {
            if (memberPayMode == 1) {
                memCashButton.setBackgroundResource(R.drawable.btn_beizhu0);
                memPointButton.setBackgroundResource(R.drawable.btn_beizhu0);
                memberPayMode = 0;
            } else {
                memCashButton.setBackgroundResource(R.drawable.btn_beizhu1);
                memPointButton.setBackgroundResource(R.drawable.btn_beizhu0);
                memberPayMode = 1;
            }
        }
        // The points button toggles between mode 2 and mode 0, mirroring the cash button.
        if (v.getId() == R.id.txt_mem_point) {
            if (memberPayMode == 2) {
                memCashButton.setBackgroundResource(R.drawable.btn_beizhu0);
                memPointButton.setBackgroundResource(R.drawable.btn_beizhu0);
                memberPayMode = 0;
            } else {
                memCashButton.setBackgroundResource(R.drawable.btn_beizhu0);
                memPointButton.setBackgroundResource(R.drawable.btn_beizhu1);
                memberPayMode = 2;
            }
        }

        // Pre-bill printing. With printCount 1, a worker thread prints locally with bill number
        // "0", which printReceipt treats as a single copy without payment rows. Otherwise
        // printRunnable sends the bill data to the socket host. Printer and socket I/O stay off
        // the main thread.
        if (v.getId() == R.id.bill_print) {
            if (DateUtil.compareDates(MainApplication.getInstance().expireDate, DateUtil.currentDate()) < 0) {
                MainApplication.getInstance().showToast("网络认证失效，无法使用此功能");
                return;
            }
            if (MainApplication.getInstance().printCount == 1) {
                new Thread(new Runnable() { // 打印机的连接不在界面线程上
                    @Override
                    public void run() {
                        printReceipt("0");
                    }
                }).start();
                return;
            }
            Thread thread = new Thread(printRunnable);
            thread.start();
        }
        // Opens the member dialog. It restores the last card number and payment amount, or the
        // current amount due when no member payment exists. It shows both balances and highlights
        // the button for memberPayMode.
        if (v.getId() == R.id.bill_mem_con) {

            dialog = new Dialog(this, R.style.BottomDialog);
            dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_bill_mem, null);
            memOkView = (TextView) dialogView.findViewById(R.id.btn_mem_ok);
            memOkView.setOnClickListener(this);
            memNumInput = (EditText) dialogView.findViewById(R.id.bill_mem_num);
            memPriceInput = (EditText) dialogView.findViewById(R.id.bill_mem_price);
            memScanView = (ImageView) dialogView.findViewById(R.id.img_mem_scan);
            memScanView.setOnClickListener(this);
            if (memberNo != "")
                ((EditText) dialogView.findViewById(R.id.bill_mem_num)).setText(memberNo);
            // With no member payment yet, the payment field starts at the full amount due, so
            // confirming without editing pays everything from the card.
            if (memberPayAmount != 0)
                ((EditText) dialogView.findViewById(R.id.bill_mem_price)).setText(NumberUtil.formatValue(memberPayAmount));
            else
                ((EditText) dialogView.findViewById(R.id.bill_mem_price)).setText(((EditText) findViewById(R.id.bill_txt_ss)).getText());

            memCashButton = (Button) dialogView.findViewById(R.id.txt_mem_price);
            memCashButton.setOnClickListener(this);
            memCashButton.setText("  现金余额：" + NumberUtil.formatValue(memberCash) + "  ");
            memPointButton = (Button) dialogView.findViewById(R.id.txt_mem_point);
            memPointButton.setOnClickListener(this);
            memPointButton.setText("  积分余额：" + NumberUtil.formatValue(memberPoints) + "  ");
            memQueryButton = (Button) dialogView.findViewById(R.id.txt_mem_query);
            memQueryButton.setOnClickListener(this);
            // Mode 0 leaves both buttons unhighlighted; any value other than 0 or 1 highlights
            // points.
            if (memberPayMode == 0) {
                memCashButton.setBackgroundResource(R.drawable.btn_beizhu0);
                memPointButton.setBackgroundResource(R.drawable.btn_beizhu0);
            } else if (memberPayMode == 1) {
                memCashButton.setBackgroundResource(R.drawable.btn_beizhu1);
                memPointButton.setBackgroundResource(R.drawable.btn_beizhu0);
            } else {
                memCashButton.setBackgroundResource(R.drawable.btn_beizhu0);
                memPointButton.setBackgroundResource(R.drawable.btn_beizhu1);
            }

        }
        // Cash settlement is refused when no user is logged in or versionFlag is "1". Otherwise
        // payType becomes "0" and checkoutRunnable records the bill at once.
        if (v.getId() == R.id.bill_btn_xianjin) {
            if (MainApplication.getInstance().userId.equals("") || MainApplication.getInstance().versionFlag.equals("1")) {
                MainApplication.getInstance().showToast("权限不够，无法结算");
                return;
            }
            MainApplication.getInstance().showLoading(this);
            payType = "0";
            Thread thread = new Thread(checkoutRunnable);
            thread.start();
        }
        if (v.getId() == R.id.bill_btn_weixin) {
            if (MainApplication.getInstance().userId.equals("") || MainApplication.getInstance().versionFlag.equals("1")) {
                MainApplication.getInstance().showToast("权限不够，无法结算");
                return;
            }
            if (DateUtil.compareDates(MainApplication.getInstance().expireDate, DateUtil.currentDate()) < 0) {
                MainApplication.getInstance().showToast("网络认证失效，无法使用此功能");
                return;
            }
            // With flag 1, the cashier scans the customer's payment code (scanTarget 1) and
            // microPayRunnable charges it. Otherwise wxPayRunnable fetches a QR image for the
            // customer to scan, and checkout waits for btn_qrcode_pay.
            if (MainApplication.getInstance().flag == 1) {
                this.scanTarget = 1;
                MainApplication.getInstance().scanHint = "请扫客人微信支付码";
                startScan();
                return;
            } else {
                MainApplication.getInstance().showLoading(this);
                payType = "6";
                new Thread(wxPayRunnable).start();
            }
        }
        if (v.getId() == R.id.bill_btn_zhifubao) {
            if (MainApplication.getInstance().userId.equals("") || MainApplication.getInstance().versionFlag.equals("1")) {
                MainApplication.getInstance().showToast("权限不够，无法结算");
                return;
            }
            if (DateUtil.compareDates(MainApplication.getInstance().expireDate, DateUtil.currentDate()) < 0) {
                MainApplication.getInstance().showToast("网络认证失效，无法使用此功能");
                return;
            }
            // Alipay mirrors the WeChat branch: scanTarget 2 and aliBarcodeRunnable when flag is
            // 1, otherwise the QR image from aliPayQrRunnable.
            if (MainApplication.getInstance().flag == 1) {
                this.scanTarget = 2;
                MainApplication.getInstance().scanHint = "请扫客人支付宝支付码";
                startScan();
                return;
            } else {
                MainApplication.getInstance().showLoading(this);
                payType = "7";
                new Thread(this.aliPayQrRunnable).start();
            }
        }

        // The scan icon in the ticket dialog reads an electronic coupon code. onActivityResult
        // writes it into the number field and asks the server for its value.
        if (v.getId() == R.id.img_scan) {
            this.scanTarget = 0;
            MainApplication.getInstance().scanHint = "请扫电子优惠券二维码";
            startScan();
        }

        // Member confirmation requires an unexpired licence date and a successful lookup, meaning
        // memberCode is non-empty.
        if (v.getId() == R.id.btn_mem_ok) {
            if (DateUtil.compareDates(MainApplication.getInstance().expireDate, DateUtil.currentDate()) < 0) {
                MainApplication.getInstance().showToast("网络认证失效，无法使用此功能");
                return;
            }
            if (memberCode.equals("")) {
                MainApplication.getInstance().showToast("请正确查询会员信息");
                return;
            }
            // Cash or points payment asks for the card password unless the stored password equals
            // the fixed literal. A wrong entry only shows a toast and leaves the member dialog
            // open. Mode 0 skips the prompt.
            if (!memberPassword.equals("000000") && (memberPayMode == 1 || memberPayMode == 2)) {
                final EditText passwordInput = new EditText(this);
                passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                new AlertDialog.Builder(this).setTitle("请输入密码")
                        .setIcon(android.R.drawable.ic_dialog_info).setView(
                        passwordInput)
                        .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (memberPassword.equals(passwordInput.getText().toString())) {
                                    applyMemberPayment();
                                } else {
                                    MainApplication.getInstance().showToast("密码错误");
                                }
                            }
                        })
                        .setNegativeButton("取消", null).show();
            } else {
                applyMemberPayment();
            }
        }
        // This button appears in the QR dialog only when flag is not 1. It confirms that the
        // customer paid by the shown code. checkoutRunnable then runs with the payType set when
        // the QR was requested.
        if (v.getId() == R.id.btn_qrcode_pay) {
            MainApplication.getInstance().showLoading(this);
            Thread thread = new Thread(checkoutRunnable);
            thread.start();
        }
        // Member lookup needs payMode 2 or higher and a non-empty card number.
        if (v.getId() == R.id.txt_mem_query) {
            if (MainApplication.getInstance().payMode < 2) {
                MainApplication.getInstance().showToast("免费版或专业版无法使用此功能");
                return;
            }
            if (memNumInput.getText().toString().equals("")) {
                MainApplication.getInstance().showToast("请输入会员卡号");
                return;
            }
            // Clears any previous member, balances and member payment before the lookup, and
            // recalculates the amount due. A failed lookup therefore leaves no member applied.
            memberFlag = 0;
            memberCode = "";
            memberCash = 0;
            memberPoints = 0;
            memCashButton.setText("  现金余额：0.00  ");
            memPointButton.setText("  积分余额：0.00  ");
            memberPayMode = 1;
            memCashButton.setBackgroundResource(R.drawable.btn_beizhu1);
            memPointButton.setBackgroundResource(R.drawable.btn_beizhu0);

            memberNo = "";
            memberPayAmount = 0;
            ((TextView) findViewById(R.id.bill_mem_price)).setText("支付:0.00元");
            ((EditText) findViewById(R.id.bill_txt_ss)).setText(NumberUtil.formatValue(payableTotal - ticketAmount - discountAmount - memberPayAmount - depositAmount));

            MainApplication.getInstance().showLoading(this);
            Thread thread;
            // The HTTPS lookup is used when printCount or sortOrder is 1. Otherwise the socket
            // lookup runs, and it has no HTTPS fallback.
            if (MainApplication.getInstance().printCount == 1 || MainApplication.getInstance().sortOrder == 1) {
                thread = new Thread(memberQueryRunnable);
                thread.start();
            } else {
                thread = new Thread(memberQuerySocketRunnable);
                thread.start();
            }
        }
        // Opens the deposit dialog. Its confirm text routes back to onClick as btn_yajin_ok.
        if (v.getId() == R.id.bill_yajin_biao) {
            dialog = new Dialog(this, R.style.BottomDialog);
            dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_checkout_yajin, null);
            depositInput = (EditText) dialogView.findViewById(R.id.checkout_yajin_price);
            depositOkView = (TextView) dialogView.findViewById(R.id.btn_yajin_ok);
            depositOkView.setOnClickListener(this);
        }
        if (v.getId() == R.id.btn_yajin_ok) {
            // Empty or non-positive deposit amounts are rejected before any request is made.
            if (depositInput.getText().toString().equals("") || Double.parseDouble(depositInput.getText().toString()) <= 0) {
                MainApplication.getInstance().showToast("请输入押金金额");
                return;
            }
            MainApplication.getInstance().showLoading(this);
            // depositRunnable reads depositInput on its own thread and reports through handler
            // code 8.
            Thread thread = new Thread(depositRunnable);
            thread.start();
        }

        // Commits the ticket dialog. Tag "A" clears the coupon state. Tag "0" needs both an amount
        // and a coupon number. Any other tag looks up the ring's name by id. The amount is then
        // rounded and subtracted from the amount due.
        if (v.getId() == R.id.beizhu_ok) {
            if (DateUtil.compareDates(MainApplication.getInstance().expireDate, DateUtil.currentDate()) < 0) {
                MainApplication.getInstance().showToast("网络认证失效，无法使用此功能");
                return;
            }
            // "A" means the pending choice was deselected, so every ticket field returns to its
            // empty default.
            if (((RelativeLayout) findViewById(R.id.bill_gengduo_con)).getTag().toString().equals("A")) {
                ((TextView) findViewById(R.id.bill_gengduo_txt)).setText("更多支付");
                ((TextView) findViewById(R.id.bill_gengduo_price)).setText("支付:0.00元");
                ((TextView) findViewById(R.id.bill_gengduo_txt)).setTag("A");
                couponName = "";
                couponNo = "";
                ticketAmount = 0;
            } else {
                // Every real choice needs an amount. For the electronic coupon it is normally
                // filled in by the coupon reply under handler code 1.
                if (((EditText) dialogView.findViewById(R.id.bill_tikect_price)).getText().toString().equals("")) {
                    MainApplication.getInstance().showToast("请输入优惠券金额");
                    return;
                }
                if (((RelativeLayout) findViewById(R.id.bill_gengduo_con)).getTag().toString().equals("0")) {
                    if (((EditText) dialogView.findViewById(R.id.bill_dianzi_num)).getText().toString().equals("")) {
                        MainApplication.getInstance().showToast("请输入优惠券号码");
                        return;
                    }
                    couponName = "电子优惠券";
                    couponNo = ((EditText) dialogView.findViewById(R.id.bill_dianzi_num)).getText().toString();
                    ((TextView) findViewById(R.id.bill_gengduo_txt)).setText("电子优惠券");
                    ((TextView) findViewById(R.id.bill_gengduo_txt)).setTag("0");
                } else {
                    // Reads the ring's name and id back from the database, so the label shows the
                    // stored name and its tag holds the RingID.
                    cursor = database.rawQuery("SELECT RingID,RingName FROM TBServiceRing where RingID=?", new String[]{((RelativeLayout) findViewById(R.id.bill_gengduo_con)).getTag().toString()});
                    cursor.moveToFirst();
                    ((TextView) findViewById(R.id.bill_gengduo_txt)).setText(cursor.getString(1));
                    ((TextView) findViewById(R.id.bill_gengduo_txt)).setTag(cursor.getString(0));
                    couponName = cursor.getString(1);
                    couponNo = "";
                }
                // Rounded as it is stored, so the price label, the amount due and the receipt all
                // use the same value.
                this.ticketAmount = NumberUtil.roundValue(Double.valueOf(((EditText) dialogView.findViewById(R.id.bill_tikect_price)).getText().toString()));
                ((TextView) findViewById(R.id.bill_gengduo_price)).setText("支付:" + NumberUtil.formatValue(this.ticketAmount) + "元");
            }
            ((EditText) findViewById(R.id.bill_txt_ss)).setText(NumberUtil.formatValue(payableTotal - ticketAmount - discountAmount - memberPayAmount - depositAmount));
            // Hiding the dialog ends the confirmation; the next ticket click builds a fresh
            // dialog.
            dialog.hide();
        }

        // Lists plain consumption first, then every TBDiscountType that has range rows, ordered by
        // OrderID, and finally member-price discounting. Each row's tag sends its click back to
        // the discount branch at the top of onClick.
        if (v.getId() == R.id.bill_dazhe_con) {
            dialog = new Dialog(this, R.style.BottomDialog);
            dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_bill_count, null);
            discountContainer = (LinearLayout) dialogView.findViewById(R.id.bill_discount_con);

            discountItemView = new TextView(this);
            discountItemView.setText("普通消费");
            discountItemView.setClickable(true);
            discountItemView.setTag("dicount0");
            resources = this.getBaseContext().getResources();
            discountItemView.setTextColor(resources.getColorStateList(R.color.grey));
            discountItemView.setHeight(110);
            discountItemView.setPadding(5, 25, 5, 5);//left,top,right,bottom
            discountItemView.setBackgroundResource(R.drawable.gengduo_item_back1);
            discountItemView.setOnClickListener(this);
            discountContainer.addView(discountItemView);

            // The subquery keeps out schemes without any TBDiscountRange rows, since those could
            // never produce a discount amount.
            cursor = database.rawQuery("select DiscountID,DiscountName from TBDiscountType where DiscountID in (select DiscountID from TBDiscountRange) order by OrderID", null);
            while (cursor.moveToNext()) {
                discountItemView = new TextView(this);
                discountItemView.setText(cursor.getString(1));
                discountItemView.setClickable(true);
                discountItemView.setTag("dicount" + cursor.getString(0));
                // Relies on resources having been set just above, before the loop.
                discountItemView.setTextColor(this.resources.getColorStateList(R.color.grey));
                discountItemView.setHeight(110);
                discountItemView.setPadding(5, 25, 5, 5);//left,top,right,bottom
                discountItemView.setBackgroundResource(R.drawable.gengduo_item_back1);
                discountItemView.setOnClickListener(this);
                discountContainer.addView(discountItemView);
            }

            discountItemView = new TextView(this);
            discountItemView.setText("按会员价打折");
            discountItemView.setClickable(true);
            discountItemView.setTag("dicount10");
            resources = this.getBaseContext().getResources();
            discountItemView.setTextColor(resources.getColorStateList(R.color.grey));
            discountItemView.setHeight(110);
            discountItemView.setPadding(5, 25, 5, 5);//left,top,right,bottom
            discountItemView.setBackgroundResource(R.drawable.gengduo_item_back1);
            discountItemView.setOnClickListener(this);
            discountContainer.addView(discountItemView);
        }

        // 弹出底部对话框
        if (v.getId() == R.id.bill_dazhe_con || v.getId() == R.id.bill_gengduo_con
                || v.getId() == R.id.bill_mem_con || v.getId() == R.id.bill_yajin_biao) {
            // Shared display for the four dialog-opening branches: the dialog gets the full screen
            // width, sits at the bottom and uses the bottom animation style.
            dialog.setContentView(dialogView);
            ViewGroup.LayoutParams layoutParams = dialogView.getLayoutParams();
            // Forces the inflated root to the screen width in pixels; dialogView's layout params
            // exist once setContentView has attached it.
            layoutParams.width = getResources().getDisplayMetrics().widthPixels;
            dialogView.setLayoutParams(layoutParams);
            dialog.getWindow().setGravity(Gravity.BOTTOM);
            dialog.getWindow().setWindowAnimations(R.style.BottomDialog_Animation);
            dialog.show();
        }
    }

    /**
     * 启动二维码扫描
     */
    public void startScan() {
        // A result of 2 only shows a toast pointing to the system permission settings. A result of
        // 1 requests the camera permission with code 11031, and onRequestPermissionsResult calls
        // startScan again once it is granted. Any other value opens the scanner.
        int permission = MainApplication.getInstance().checkPermission(this, Manifest.permission.CAMERA);
        if (permission == 2) {
            MainApplication.getInstance().showToast("请至系统权限管理,打开拍照权限");
            return;
        }
        if (permission == 1) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 11031);
            return;
        }

        Intent intent = new Intent(this, CaptureActivity.class);
        // The scanner's result comes back in onActivityResult under request code 11002.
        startActivityForResult(intent, 11002);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 11002 && resultCode == Activity.RESULT_OK) {
            Bundle bundle = data.getExtras();
            // This local variable shadows the field. Only the two payment branches copy it into
            // the field that the pay runnables read.
            String scanResult = bundle.getString("qr_scan_result");
            if (this.scanTarget == 0) {
                ((EditText) dialogView.findViewById(R.id.bill_dianzi_num)).setText(scanResult);
                final String url = "https://www." + MainApplication.getInstance().domain + "/Shops/APP/GetDianziCoupon/0?var_data=" + MainApplication.getInstance().shopId + "\u224c" + scanResult + "&price=" + NumberUtil.formatValue(payableTotal - ticketAmount - discountAmount - memberPayAmount - depositAmount);
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            HttpRequest httpRequest = new HttpRequest(url);
                            TextHolder reply = new TextHolder();
                            URL reqURL = new URL(url);
                            HttpURLConnection conn = (HttpURLConnection) reqURL.openConnection();
                            applyRequestConfig(conn, "GET", httpRequest);
                            conn.connect();
                            reply.text = StreamUtil.readString(conn.getInputStream(), conn.getHeaderField("Content-Encoding"), httpRequest.charset);
                            conn.getHeaderField("Set-Cookie");
                            conn.disconnect();
                            Message msg = Message.obtain();
                            msg.what = 1;
                            msg.obj = reply.text;
                            resultHandler.sendMessage(msg);

                        } catch (Exception e) {
                            // A failed request only shows a generic error toast on the main
                            // thread; the amount field is left as it was.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    MainApplication.getInstance().showToast("系统发生错误");
                                }
                            });
                        }
                    }
                }).start();
            } else if (this.scanTarget == 1) {
                this.scanResult = scanResult;
                MainApplication.getInstance().showLoading(this);
                payType = "6";
                // The WeChat code charge runs off the main thread with payType "6". Success comes
                // back as handler code 5.
                new Thread(this.microPayRunnable).start();
            } else if (this.scanTarget == 2) {
                this.scanResult = scanResult;
                MainApplication.getInstance().showLoading(this);
                payType = "7";
                // The Alipay code charge runs with payType "7" and reports the same way as the
                // WeChat one.
                new Thread(this.aliBarcodeRunnable).start();
            }
        }
    }

    /**
     * Shared settings for GET requests: a 5 s connect timeout, a 10 s read timeout, fixed Accept,
     * language and user-agent headers, and optional headers taken from the HttpRequest fields that
     * are not empty.
     */
    private static void applyRequestConfig(HttpURLConnection httpConn, String method, HttpRequest request) throws ProtocolException {
        httpConn.setRequestMethod(method);
        httpConn.setConnectTimeout(5 * 1000);
        httpConn.setReadTimeout(10 * 1000);
        httpConn.setRequestProperty("Accept", "*/*");
        httpConn.setRequestProperty("Accept-Language", "zh-cn,zh;q=0.8,en-us;q=0.5,en;q=0.3");
        httpConn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:33.0) Gecko/20100101 Firefox/33.0");
        // Because gzip is advertised, callers pass the Content-Encoding header to
        // StreamUtil.readString, which decodes the body.
        httpConn.setRequestProperty("Accept-Encoding", "gzip, deflate");
        if (!request.contentType.equals("")) {
            httpConn.setRequestProperty("Content-Type", request.contentType);
        }
        if (!request.requestedWith.equals("")) {
            httpConn.setRequestProperty("X-Requested-With", request.requestedWith);
        }
        if (!request.referer.equals("")) {
            httpConn.setRequestProperty("Referer", request.referer);
        }
        if (!request.cookie.equals("")) {
            httpConn.setRequestProperty("Cookie", request.cookie);
        }
    }

    /**
     * Checks the amount typed in the member dialog against the balance for the current mode,
     * rounds it, shows it, recalculates the amount due and marks the member payment as applied.
     * Example: cash balance 100 and input 120 give the insufficient-balance toast, and
     * memberPayAmount stays 0. Mode 0 applies a zero payment and still sets memberFlag.
     */
    void applyMemberPayment() {
        // Reset first, so any rejection below leaves no member payment counted, even if one had
        // been applied before.
        memberPayAmount = 0;
        try {
            if (memberPayMode == 0) {
                // 不使用会员卡支付
            } else if (memberPayMode == 1) {
                if (Double.valueOf(memPriceInput.getText().toString()) > this.memberCash) {
                    MainApplication.getInstance().showToast("会员卡现金余额不足");
                    return;
                } else {
                    // A balance-sufficient amount is rounded and must still be positive; 0 or a
                    // negative value gives the incorrect-amount toast.
                    memberPayAmount = NumberUtil.roundValue(Double.valueOf(memPriceInput.getText().toString()));
                    if (memberPayAmount <= 0) {
                        MainApplication.getInstance().showToast("会员卡支付金额不正确");
                        return;
                    }
                }
            } else {
                // The points mode compares against memberPoints and applies the same positivity
                // rule.
                if (Double.valueOf(memPriceInput.getText().toString()) > this.memberPoints) {
                    MainApplication.getInstance().showToast("会员卡积分余额不足");
                    return;
                } else {
                    memberPayAmount = NumberUtil.roundValue(Double.valueOf(memPriceInput.getText().toString()));
                    if (memberPayAmount <= 0) {
                        MainApplication.getInstance().showToast("会员卡支付金额不正确");
                        return;
                    }
                }
            }
        } catch (NumberFormatException e) {
            // Non-numeric input from Double.valueOf lands here and shows the incorrect-amount
            // toast.
            MainApplication.getInstance().showToast("会员卡支付金额不正确");
            return;
        }
        ((TextView) findViewById(R.id.bill_mem_price)).setText("支付:" + NumberUtil.formatValue(memberPayAmount) + "元");
        ((EditText) findViewById(R.id.bill_txt_ss)).setText(NumberUtil.formatValue(payableTotal - ticketAmount - discountAmount - memberPayAmount - depositAmount));
        // Marks a confirmed member payment; the dialog is hidden only on this success path.
        memberFlag = 1;
        dialog.hide();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only code 11031, the camera request from startScan, is handled. A granted result reopens
        // the scan flow with the scanTarget that was already set.
        if (requestCode == 11031 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { // 权限被用户同意
            startScan();
        }
    }

    /**
     * 上传数据，并获取成功结果
     */
    Runnable checkoutRunnable = new Runnable() {

        @Override
        public void run() {
            // The gengduo_chk_zanjie checkbox becomes the last field: "1" when checked, "0"
            // otherwise.
            boolean iszanjie = ((CheckBox) findViewById(R.id.gengduo_chk_zanjie)).isChecked();
            String flagzanjie = iszanjie ? "1" : "0";

            // Pipe-joined checkout fields, in order: staffName, totalAmount, payableTotal, the
            // typed amount due, discountId, discountAmount, couponName, couponNo, ticketAmount,
            // memberFlag, memberCode, memberNo, memberPayMode, memberPayAmount, userId, payType,
            // depositAmount and the checkbox flag. The receiver depends on positions, so a new
            // field must go in the same place in printRunnable.
            String queryString;
            queryString = MainApplication.getInstance().staffName + "|";
            queryString += totalAmount + "|";//消费总额
            queryString += payableTotal + "|";//应收总额
            // The amount actually charged is whatever bill_txt_ss holds, which the cashier may
            // have edited below the calculated amount due.
            queryString += ((EditText) findViewById(R.id.bill_txt_ss)).getText().toString() + "|";//收款 （需支付）
            queryString += discountId + "|";//打折方式 discountId
            queryString += discountAmount + "|";//discount
            queryString += couponName + "|";//coupon name
            queryString += couponNo + "|";//couponNo
            queryString += ticketAmount + "|";//ticketMoney
            queryString += String.valueOf(memberFlag) + "|";
            queryString += memberCode + "|";
            queryString += memberNo + "|";//memberNo
            queryString += String.valueOf(memberPayMode) + "|";//memberPayMode
            queryString += memberPayAmount + "|";

            queryString += MainApplication.getInstance().userId + "|";

            queryString += payType + "|";// payType

            queryString += String.valueOf(depositAmount) + "|";     //deposit amount

            queryString += flagzanjie;

            // With printCount 1, the fields go straight to the HTTPS endpoint. The pipe-joined
            // string is URL-encoded, and "|2" is appended outside the encoding.
            if (MainApplication.getInstance().printCount == 1) {
                try {
                    queryString = URLEncoder.encode(queryString, "UTF-8");
                } catch (UnsupportedEncodingException encodingError) {
                    encodingError.printStackTrace();
                }
                String url = "https://www." + MainApplication.getInstance().domain + "/Shops/APP/CheckoutInfoSByAPP/0?userID=" + MainApplication.getInstance().userId + "&shopID=" + MainApplication.getInstance().shopId + "&data=" + queryString + "|2";
                try {
                    HttpRequest httpRequest = new HttpRequest(url);
                    TextHolder reply = new TextHolder();

                    URL reqURL = new URL(url);
                    HttpURLConnection conn = (HttpURLConnection) reqURL.openConnection();
                    applyRequestConfig(conn, "GET", httpRequest);
                    conn.connect();
                    reply.text = StreamUtil.readString(conn.getInputStream(), conn.getHeaderField("Content-Encoding"), httpRequest.charset);
                    conn.getHeaderField("Set-Cookie");
                    conn.disconnect();

                    Message msg = Message.obtain();
                    // A reply starting with "1" means success, and the rest is the bill number
                    // sent as handler code 31. Any other reply becomes code 501. An empty reply
                    // makes substring throw, and the catch turns that into 501 as well.
                    if (reply.text.substring(0, 1).equals("1")) {
                        msg.what = 31;
                        msg.obj = reply.text.substring(1);
                        resultHandler.sendMessage(msg);

                    } else {
                        msg.what = 501;
                        msg.obj = reply.text;
                        resultHandler.sendMessage(msg);
                    }
                } catch (Exception ex) {
                    Message msg = Message.obtain();
                    msg.what = 501;
                    msg.obj = ex.getMessage();
                    resultHandler.sendMessage(msg);
                }
                return;
            }
            // Not printCount 1: the socket host is tried first, and the catch below repeats the
            // HTTPS request if connecting or writing fails.
            Socket socket = new Socket();
            try {
                // Connects to the host in orderNo on the application's port with a 3-second
                // timeout.
                socket.connect(new InetSocketAddress(MainApplication.getInstance().orderNo, MainApplication.getInstance().port), 3000);
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                OutputStream out = socket.getOutputStream();

                // Socket protocol: the command prefix F0005, then the same unencoded fields, ended
                // by CRLF.
                out.write(("F0005" + queryString + "\r\n").getBytes("utf-8"));
                out.flush();
                // Gives this worker thread a Looper. quitSafely is called before loop(), so loop()
                // returns at once and the thread goes on to close the socket.
                Looper.prepare();
                try {
                    String line;
                    // Each reply line is judged separately, using the same leading-"1" rule as the
                    // HTTPS reply. Reading ends when the host closes the connection.
                    while ((line = in.readLine()) != null) {
                        Message msg = Message.obtain();

                        if (line.substring(0, 1).equals("1")) {
                            msg.what = 31;
                            msg.obj = line.substring(1);
                            resultHandler.sendMessage(msg);
                        } else {
                            msg.what = 501;
                            msg.obj = line;
                            resultHandler.sendMessage(msg);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                Looper.myLooper().quitSafely();
                Looper.loop();
                socket.close();
            } catch (Exception e) {
                // 局域网连接失败时改用网络接口
                try {
                    // At this point the string was never encoded, because only the socket path
                    // used it, so it is encoded once for the fallback URL.
                    queryString = URLEncoder.encode(queryString, "UTF-8");
                } catch (UnsupportedEncodingException encodingError) {
                    encodingError.printStackTrace();
                }
                String url = "https://www." + MainApplication.getInstance().domain + "/Shops/APP/CheckoutInfoSByAPP/0?userID=" + MainApplication.getInstance().userId + "&shopID=" + MainApplication.getInstance().shopId + "&data=" + queryString + "|2";
                try {
                    HttpRequest httpRequest = new HttpRequest(url);
                    TextHolder reply = new TextHolder();

                    URL reqURL = new URL(url);
                    HttpURLConnection conn = (HttpURLConnection) reqURL.openConnection();
                    applyRequestConfig(conn, "GET", httpRequest);
                    conn.connect();
                    reply.text = StreamUtil.readString(conn.getInputStream(), conn.getHeaderField("Content-Encoding"), httpRequest.charset);
                    conn.getHeaderField("Set-Cookie");
                    conn.disconnect();

                    Message msg = Message.obtain();
                    if (reply.text.substring(0, 1).equals("1")) {
                        msg.what = 31;
                        msg.obj = reply.text.substring(1);
                        resultHandler.sendMessage(msg);

                    } else {
                        msg.what = 501;
                        msg.obj = reply.text;
                        resultHandler.sendMessage(msg);
                    }
                } catch (Exception ex) {
                    Message msg = Message.obtain();
                    msg.what = 501;
                    msg.obj = ex.getMessage();
                    resultHandler.sendMessage(msg);
                }
            }
        }
    };

    /**
     * Id of the chosen discount scheme, with "0" for plain consumption. It is set by discount
     * clicks and by the default-scheme lookup, and sent with the checkout and print data.
     */
    String discountId = "0";

    /**
     * Looks up the typed card number over HTTPS. The raw reply goes to handler code 3 and any
     * exception to code 301.
     */
    Runnable memberQueryRunnable = new Runnable() {

        @Override
        public void run() {
            HttpRequest httpRequest;
            TextHolder reply = new TextHolder();
            String url = "https://www." + MainApplication.getInstance().domain + "/Shops/APP/GetMemberInfoByAPP/0?shopID=" + MainApplication.getInstance().shopId + "&memID=" + memNumInput.getText().toString();
            try {
                httpRequest = new HttpRequest(url);
                URL reqURL = new URL(url);
                HttpURLConnection conn = (HttpURLConnection) reqURL.openConnection();
                applyRequestConfig(conn, "GET", httpRequest);

                conn.connect();
                reply.text = StreamUtil.readString(conn.getInputStream(), conn.getHeaderField("Content-Encoding"), httpRequest.charset);
                conn.getHeaderField("Set-Cookie");
                conn.disconnect();

                // 发送消息
                Message msg = Message.obtain();
                msg.what = 3;
                msg.obj = reply.text;
                resultHandler.sendMessage(msg);
            } catch (Exception e) {
                Message msg = Message.obtain();
                msg.what = 301;
                msg.obj = e.getMessage();
                resultHandler.sendMessage(msg);
            }
        }
    };

    /**
     * Socket member lookup: sends C0001 plus the card number. Each reply line is handled as code
     * 3, and connection or read failures become 301.
     */
    Runnable memberQuerySocketRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                Socket socket = new Socket();
                socket.connect(new InetSocketAddress(MainApplication.getInstance().orderNo, MainApplication.getInstance().port), 3000);
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                OutputStream out = socket.getOutputStream();

                String queryString;

                queryString = "C0001" + memNumInput.getText().toString() + "\r\n";
                out.write(queryString.getBytes("utf-8"));
                out.flush();
                Looper.prepare();
                try {
                    String line;
                    while ((line = in.readLine()) != null) {
                        Message msg = Message.obtain();
                        msg.what = 3;
                        msg.obj = line;
                        resultHandler.sendMessage(msg);
                    }
                } catch (Exception ex) {
                    Message msg = Message.obtain();
                    msg.what = 301;
                    msg.obj = ex.getMessage();
                    resultHandler.sendMessage(msg);
                }
                Looper.myLooper().quitSafely();
                Looper.loop();
                socket.close();
            } catch (Exception e) {
                Message msg = Message.obtain();
                msg.what = 301;
                msg.obj = e.getMessage();
                resultHandler.sendMessage(msg);
            }
        }
    };

    /**
     * Sends the same field list as checkoutRunnable, prefixed with F0007, to the socket host
     * without reading any reply. Only a connection failure is reported, as a toast on the main
     * thread.
     */
    Runnable printRunnable = new Runnable() {

        @Override
        public void run() {
            boolean iszanjie = ((CheckBox) findViewById(R.id.gengduo_chk_zanjie)).isChecked();
            String flagzanjie = iszanjie ? "1" : "0";
            String queryString;
            queryString = MainApplication.getInstance().staffName + "|";
            queryString += totalAmount + "|";//消费总额
            queryString += payableTotal + "|";//应收总额
            queryString += ((EditText) findViewById(R.id.bill_txt_ss)).getText().toString() + "|";//收款 （需支付）
            queryString += discountId + "|";//打折方式 discountId
            queryString += discountAmount + "|";//discount
            queryString += couponName + "|";//coupon name
            queryString += couponNo + "|";//couponNo
            queryString += ticketAmount + "|";//ticketMoney
            queryString += String.valueOf(memberFlag) + "|";
            queryString += memberCode + "|";
            queryString += memberNo + "|";//memberNo
            // memberPayMode and memberPayAmount sit in the same positions as in the checkout
            // string.
            queryString += String.valueOf(memberPayMode) + "|" + String.valueOf(memberPayAmount) + "|";//memberPayMode

            queryString += MainApplication.getInstance().userId + "|";
            queryString += payType + "|";// payType

            queryString += depositAmount + "|";     //deposit amount

            queryString += flagzanjie;
            Socket socket = new Socket();
            try {
                socket.connect(new InetSocketAddress(MainApplication.getInstance().orderNo, MainApplication.getInstance().port), 3000);
                new BufferedReader(new InputStreamReader(socket.getInputStream()));
                OutputStream out = socket.getOutputStream();

                queryString = "F0007" + queryString + "\r\n";
                out.write(queryString.getBytes("utf-8"));
                out.flush();
            } catch (Exception e) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        MainApplication.getInstance().showToast("服务器连接失败");
                    }
                });
            }
        }
    };

    /**
     * 上传数据，并获取成功结果
     */
    Runnable depositRunnable = new Runnable() {

        // Records a deposit for the table. It uses HTTPS GukeYajin with staffName as tid and the
        // typed amount, or socket command F0006 with staffName and the amount joined by ↑, falling
        // back to HTTPS when the socket fails. Replies go to handler code 8.
        @Override
        public void run() {
            String url;
            if (MainApplication.getInstance().printCount == 1) {
                url = "https://www." + MainApplication.getInstance().domain + "/Shops/APP/GukeYajin/0?shopID=" + MainApplication.getInstance().shopId + "&tid=" + MainApplication.getInstance().staffName + "&price=" + depositInput.getText().toString();
                HttpRequest httpRequest = new HttpRequest(url);
                TextHolder reply = new TextHolder();
                try {
                    URL reqURL = new URL(httpRequest.url);
                    HttpURLConnection conn = (HttpURLConnection) reqURL.openConnection();
                    applyRequestConfig(conn, "GET", httpRequest);
                    conn.connect();
                    reply.text = StreamUtil.readString(conn.getInputStream(), conn.getHeaderField("Content-Encoding"), httpRequest.charset);
                    conn.getHeaderField("Set-Cookie");
                    conn.disconnect();
                    Message msg = Message.obtain();
                    msg.what = 8;
                    msg.obj = reply.text;
                    resultHandler.sendMessage(msg);
                } catch (Exception ex) {
                    Message msg = Message.obtain();
                    msg.what = 801;
                    msg.obj = ex.getMessage();
                    resultHandler.sendMessage(msg);
                }
                return;
            }
            Socket socket = new Socket();
            try {
                socket.connect(new InetSocketAddress(MainApplication.getInstance().orderNo, MainApplication.getInstance().port), 3000);
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                OutputStream out = socket.getOutputStream();
                // The socket form joins staffName and the amount with ↑ after the F0006 prefix,
                // ending in CRLF.
                out.write(("F0006" + MainApplication.getInstance().staffName + "↑" + depositInput.getText().toString() + "\r\n").getBytes("utf-8"));
                out.flush();
                Looper.prepare();
                try {
                    String line;
                    while ((line = in.readLine()) != null) {
                        Message msg = Message.obtain();
                        msg.what = 8;
                        msg.obj = line;
                        resultHandler.sendMessage(msg);
                    }
                } catch (Exception ex) {
                    Message msg = Message.obtain();
                    msg.what = 801;
                    msg.obj = ex.getMessage();
                    resultHandler.sendMessage(msg);
                }
                Looper.myLooper().quitSafely();
                Looper.loop();
                socket.close();
            } catch (Exception e) {
                url = "https://www." + MainApplication.getInstance().domain + "/Shops/APP/GukeYajin/0?shopID=" + MainApplication.getInstance().shopId + "&tid=" + MainApplication.getInstance().staffName + "&price=" + depositInput.getText().toString();
                HttpRequest httpRequest = new HttpRequest(url);
                TextHolder reply = new TextHolder();
                try {
                    URL reqURL = new URL(httpRequest.url);
                    HttpURLConnection conn = (HttpURLConnection) reqURL.openConnection();
                    applyRequestConfig(conn, "GET", httpRequest);
                    conn.connect();
                    reply.text = StreamUtil.readString(conn.getInputStream(), conn.getHeaderField("Content-Encoding"), httpRequest.charset);
                    conn.getHeaderField("Set-Cookie");
                    conn.disconnect();
                    Message msg = Message.obtain();
                    msg.what = 8;
                    msg.obj = reply.text;
                    resultHandler.sendMessage(msg);
                } catch (Exception ex) {
                    Message msg = Message.obtain();
                    msg.what = 801;
                    msg.obj = ex.getMessage();
                    resultHandler.sendMessage(msg);
                }
            }
        }
    };

    /**
     * Created on the main thread while the activity is constructed, so every message is handled
     * there. It dispatches on msg.what. An exception in any branch is caught, and codes 1, 3, 5
     * and 6 then get their own recovery below.
     */
    public Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                // 更新UI
                String[] orders;
                if (msg.what == 1) {
                    MainApplication.getInstance().dismissLoading();
                    // An empty reply means the coupon is invalid, "DT" expired, "XF" already used,
                    // and "MIN" a total below the minimum; each clears the amount field. Any other
                    // text is taken as the coupon amount and placed in the field. The cashier
                    // still confirms it with beizhu_ok.
                    if (msg.obj.toString().equals("")) {
                        ((EditText) dialogView.findViewById(R.id.bill_tikect_price)).setText("");
                        MainApplication.getInstance().showToast("电子卡券号码无效");
                        return;
                    } else if (msg.obj.toString().equals("DT")) {
                        ((EditText) dialogView.findViewById(R.id.bill_tikect_price)).setText("");
                        MainApplication.getInstance().showToast("电子卡券有效期已过");
                        return;
                    } else if (msg.obj.toString().equals("XF")) {
                        ((EditText) dialogView.findViewById(R.id.bill_tikect_price)).setText("");
                        MainApplication.getInstance().showToast("电子卡券已经消费");
                        return;
                    } else if (msg.obj.toString().equals("MIN")) {
                        ((EditText) dialogView.findViewById(R.id.bill_tikect_price)).setText("");
                        MainApplication.getInstance().showToast("消费总额小于最低消费额");
                        return;
                    } else {
                        ((EditText) dialogView.findViewById(R.id.bill_tikect_price)).setText(msg.obj.toString());
                    }
                } else if (msg.what == 2) {
                    MainApplication.getInstance().dismissLoading();
                } else if (msg.what == 3) {
                    // Member reply: "0" is an unknown card, "1" a disabled card and "3" an expired
                    // card. Anything else is parsed as member data.
                    MainApplication.getInstance().dismissLoading();
                    if (msg.obj.toString().equals("0")) {
                        MainApplication.getInstance().showToast("会员卡号不正确");
                    } else if (msg.obj.toString().equals("1")) {
                        MainApplication.getInstance().showToast("会员卡号被停用");
                    } else if (msg.obj.toString().equals("3")) {
                        MainApplication.getInstance().showToast("会员卡号过期");
                    } else {
                        // A successful reply is ↑-separated: index 1 is the member code, 2 the
                        // cash balance, 3 the points balance and 4 the password. For example
                        // "x↑M01↑120.5↑300↑pw" gives cash 120.5 and points 300. Fewer fields, or a
                        // non-number, throw into the catch, which shows the member-card error
                        // toast.
                        orders = msg.obj.toString().split("[↑]");
                        memberCode = orders[1];
                        memCashButton.setText("  现金余额:" + orders[2] + "  ");
                        memberCash = Double.valueOf(orders[2]);
                        memPointButton.setText("  积分余额:" + orders[3] + "  ");
                        memberPoints = Double.valueOf(orders[3]);
                        // memberNo is taken from the input box only after a successful reply;
                        // confirming the payment happens later through btn_mem_ok.
                        memberNo = memNumInput.getText().toString();
                        memberPassword = orders[4];
                    }
                    MainApplication.getInstance().dismissLoading();
                } else if (msg.what == 31) {
                    // Checkout succeeded, and msg.obj is the bill number. A receipt is printed on
                    // a worker thread when printCount is 1 and expireDate is not before today. The
                    // screen then returns to MainActivity.
                    if (MainApplication.getInstance().printCount == 1 && DateUtil.compareDates(MainApplication.getInstance().expireDate, DateUtil.currentDate()) >= 0) {
                        final String billNo = msg.obj.toString();
                        new Thread(new Runnable() { // 打印机的连接不在界面线程上
                            @Override
                            public void run() {
                                printReceipt(billNo);
                            }
                        }).start();
                    }
                    MainApplication.getInstance().dismissLoading();
                    MainApplication.getInstance().showToast("结账成功");
                    intent = new Intent(CheckOutActivity.this, MainActivity.class);
                    // Starts MainActivity as a new task and clears the existing task, so this
                    // checkout screen cannot be reached with Back.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                } else if (msg.what == 301) {
                    MainApplication.getInstance().showToast("获取会员信息失败");
                    MainApplication.getInstance().dismissLoading();
                } else if (msg.what == 8) {
                    MainApplication.getInstance().dismissLoading();
                    // "OK" confirms the deposit, and the consumption list is fetched again so
                    // depositAmount and the amount due are rebuilt from the server. Any other
                    // reply is shown as the toast text.
                    if (msg.obj.toString().equals("OK")) {
                        MainApplication.getInstance().showToast("押金成功");
                        Thread thread = new Thread(fetchConsumRunnable);
                        thread.start();
                    } else {
                        MainApplication.getInstance().showToast(msg.obj.toString());
                    }
                    dialog.hide();
                } else if (msg.what == 7) {
                    MainApplication.getInstance().dismissLoading();
                    // Consumption reply: every total and the cart are reset first, so each reply
                    // rebuilds the bill from scratch rather than adding to it.
                    payableTotal = 0;
                    depositAmount = 0;
                    totalAmount = 0;
                    giftAmount = 0;
                    cartItems = new LinkedList<CartItem>();

                    // The reply is "deposit|items", and a second field of "0" means a deposit with
                    // no items. If the reply has no bar, index 1 throws into the outer catch. That
                    // catch has no branch for code 7, so the totals stay at the zeros just set.
                    if (msg.obj.toString().trim().split("[|]")[1].equals("0")) {
                        depositAmount = Double.valueOf(msg.obj.toString().split("[|]")[0]);
                        ((TextView) findViewById(R.id.bill_yajin_price)).setText(depositAmount + "元");
                    } else {
                        depositAmount = Double.valueOf(msg.obj.toString().split("[|]")[0]);
                        ((TextView) findViewById(R.id.bill_yajin_price)).setText(depositAmount + "元");

                        // Items are separated by ↓ and fields by ↑: specification, goods id, code,
                        // quantity, multiple, name, price, unit and an optional cost price at
                        // index 8.
                        orders = msg.obj.toString().split("[|]")[1].split("[↓]");
                        if (orders.length > 0) {


                            for (int i = 0; i < orders.length; i++) {
                                String[] orderDetail = orders[i].split("[↑]");

                                CartItem cartItem = new CartItem();
                                cartItem.setSpecification(orderDetail[0]);
                                cartItem.setGoodsId(orderDetail[1]);
                                cartItem.setCode(orderDetail[2]);
                                cartItem.setQuantity(Double.valueOf(orderDetail[3]));
                                cartItem.setMultiple(Integer.valueOf(orderDetail[4]));
                                cartItem.setName(orderDetail[5]);
                                cartItem.setPrice(orderDetail[6]);
                                if (orderDetail.length > 8) {
                                    cartItem.setCostPrice(orderDetail[8]);
                                }
                                cartItem.setUnit(orderDetail[7]);
                                cartItem.setRemark("");
                                // The item amount is quantity × multiple × price, so for a
                                // multiple-0 item it is 0.
                                cartItem.setAmount(Double.valueOf(orderDetail[3]) * Double.valueOf(orderDetail[4]) * Double.valueOf(orderDetail[6]));
                                cartItems.add(cartItem);
                                // A multiple of 0 marks a gift. It counts in totalAmount at
                                // quantity × price but adds nothing to payableTotal. Two items at
                                // 10 with multiple 1, plus one at 15 with multiple 0, give total
                                // 35 and payable 20.
                                if (Double.valueOf(orderDetail[4]) == 0) {
                                    totalAmount += Double.valueOf(orderDetail[3]) * Double.valueOf(orderDetail[6]);
                                } else {
                                    totalAmount += Double.valueOf(orderDetail[3]) * Double.valueOf(orderDetail[6]) * Double.valueOf(orderDetail[4]);
                                }
                                payableTotal += Double.parseDouble(cartItems.get(i).getPrice()) * cartItems.get(i).getQuantity() * cartItems.get(i).getMultiple();
                            }
                        }
                    }

                    totalAmount = NumberUtil.roundValue(totalAmount);

                    payableTotal = NumberUtil.roundValue(payableTotal);

                    // Using the example above, giftAmount is 35 − 20 = 15. Both sides were rounded
                    // first, so the difference carries no extra decimals from the sums.
                    giftAmount = totalAmount - payableTotal;
                    ((TextView) findViewById(R.id.bill_txt_ze)).setText("消费总额:" + NumberUtil.formatValue(totalAmount) + "元");
                    ((TextView) findViewById(R.id.bill_txt_ys)).setText("应收总额:" + NumberUtil.formatValue(payableTotal) + "元");
                    ((TextView) findViewById(R.id.bill_txt_ss)).setText(NumberUtil.formatValue(payableTotal - ticketAmount - discountAmount - memberPayAmount - depositAmount));

                    ((ListView) findViewById(R.id.list_cart)).setAdapter(new BillGoodsAdapter(CheckOutActivity.this, cartItems));

                    ((TextView) findViewById(R.id.bill_goods_title)).setText("消费明细(" + cartItems.size() + "份)");

                    // Once expireDate has passed, the default discount is skipped; the bill is
                    // still shown.
                    if (DateUtil.compareDates(MainApplication.getInstance().expireDate, DateUtil.currentDate()) < 0) {
                        return;
                    }
                    Cursor cursor = null;
                    try {
                        // Looks for the default scheme (IsDefault = '1') and applies it with the
                        // same day, weekday and date-range tests as the discount click branch.
                        cursor = database.rawQuery("select Sunday,Monday,Tuesday,Wednesday,Thursday,Friday,Saturday,DiscountID,DiscountName,DiscountFlag,StrDate,EndDate,IsDefault from TBDiscountType where IsDefault='1'", null);
                        if (cursor.moveToFirst()) {
                            ((TextView) findViewById(R.id.bill_dazhe_txt)).setText(cursor.getString(8));
                            ((TextView) findViewById(R.id.bill_dazhe_txt)).setTag(cursor.getString(7));
                            // discountId and the label come from the default row even when the
                            // scheme does not apply today; only the amount depends on the test.
                            discountId = cursor.getString(7);
                            discountAmount = 0;
                            boolean applies = false;
                            if (cursor.getString(9).equals("0")) {
                                applies = true;
                            } else if (cursor.getString(9).equals("1")) {
                                int weekIndex = 9;
                                String datetime;
                                Date curDate = new Date();//获取当前时间
                                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                                datetime = formatter.format(curDate);
                                try {
                                    weekIndex = getDayWeekFromDate(datetime);
                                } catch (Throwable ex) {
                                    ex.printStackTrace();
                                }
                                if (cursor.getString(weekIndex).equals("1"))
                                    applies = true;
                            } else if (cursor.getString(9).equals("2")) {
                                int startDate;
                                int endDate;
                                Date curDate = new Date();//获取当前时间
                                SimpleDateFormat formatter = new SimpleDateFormat("MMdd");
                                int today = Integer.parseInt(formatter.format(curDate));
                                endDate = Integer.parseInt(cursor.getString(11));
                                startDate = Integer.parseInt(cursor.getString(10));
                                if (endDate >= today && startDate <= today) {
                                    applies = true;
                                }
                            }
                            if (applies) {
                                ((TextView) findViewById(R.id.bill_dazhe_txt)).setText(cursor.getString(8));
                                ((TextView) findViewById(R.id.bill_dazhe_txt)).setTag(cursor.getString(7));
                                discountAmount = 0;
                                String sql = "select ClassID,DiscountValue from TBDiscountRange where DiscountID=?";
                                // The argument reads column 7 from the TBDiscountType cursor
                                // before the assignment replaces it with the range query.
                                cursor = database.rawQuery(sql, new String[]{cursor.getString(7)});
                                while (cursor.moveToNext()) {
                                    for (int i = 0; i < cartItems.size(); i++) {
                                        if (cartItems.get(i).getCode().equals(cursor.getString(0))) {
                                            discountAmount += cartItems.get(i).getTotalPrice() * (1 - cursor.getDouble(1));
                                        }
                                    }
                                }
                                discountAmount = NumberUtil.roundValue(discountAmount);
                                ((TextView) findViewById(R.id.bill_dazhe_price)).setText("优惠:" + NumberUtil.formatValue(discountAmount) + "元");
                                ((EditText) findViewById(R.id.bill_txt_ss)).setText(NumberUtil.formatValue(payableTotal - ticketAmount - discountAmount - memberPayAmount - depositAmount));
                            }
                        }

                    } finally {
                        // Closes whichever cursor the variable holds last, normally the range
                        // query when the scheme applied.
                        if (cursor != null) {
                            cursor.close();// 关闭记录集
                        }
                    }
                } else if (msg.what == 701) {
                    MainApplication.getInstance().showToast("获取订单信息失败");
                    MainApplication.getInstance().dismissLoading();
                } else if (msg.what == 501) {
                    MainApplication.getInstance().showToast("订单结帐发生错误");
                    MainApplication.getInstance().dismissLoading();
                } else if (msg.what == 6) {
                    MainApplication.getInstance().dismissLoading();
                    // QR payment dialog. It is built here rather than in onClick because its image
                    // arrives with this message.
                    dialog = new Dialog(CheckOutActivity.this, R.style.BottomDialog);
                    dialogView = LayoutInflater.from(CheckOutActivity.this).inflate(R.layout.dialog_bill_qrcode, null);
                    final ImageView qrCodeView = (ImageView) dialogView.findViewById(R.id.img_qrcode);
                    // With flag 1, msg.obj is the image URL returned by the server. The image is
                    // downloaded on a worker thread and set through qrCodeView.post. The confirm
                    // button is hidden because completion does not come from the cashier here.
                    if (MainApplication.getInstance().flag == 1) {
                        ((Button) dialogView.findViewById(R.id.btn_qrcode_pay)).setVisibility(Button.GONE);
                        final Object qrUrl = msg.obj;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                URL url;
                                try {
                                    url = new URL(String.valueOf(qrUrl));
                                    //打开连接
                                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                                    conn.setConnectTimeout(5 * 1000);
                                    conn.setRequestMethod("GET");
                                    if (conn.getResponseCode() == 200) {
                                        InputStream inputStream = conn.getInputStream();
                                        final Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                                        qrCodeView.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                qrCodeView.setImageBitmap(bitmap);
                                            }
                                        });
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }).start();
                    } else {
                        ((Button) dialogView.findViewById(R.id.btn_qrcode_pay)).setVisibility(Button.VISIBLE);
                        ((Button) dialogView.findViewById(R.id.btn_qrcode_pay)).setOnClickListener(CheckOutActivity.this);
                        // Otherwise msg.obj is a Bitmap from the HTTPS image endpoint or a byte
                        // array read from the socket, which is decoded here. The confirm button
                        // lets the cashier record payment by static code.
                        if (msg.obj instanceof Bitmap) {
                            qrCodeView.setImageBitmap((Bitmap) msg.obj);
                        } else {
                            byte[] imageBytes = (byte[]) msg.obj;
                            Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
                            qrCodeView.setImageBitmap(bitmap);
                        }
                    }
                    dialog.setContentView(dialogView);
                    ViewGroup.LayoutParams layoutParams = dialogView.getLayoutParams();
                    layoutParams.width = getResources().getDisplayMetrics().widthPixels;
                    dialogView.setLayoutParams(layoutParams);
                    dialog.getWindow().setGravity(Gravity.BOTTOM);
                    dialog.getWindow().setWindowAnimations(R.style.BottomDialog_Animation);
                    dialog.show();
                } else if (msg.what == 601) {
                    MainApplication.getInstance().showToast("获取二维码发生错误");
                    MainApplication.getInstance().dismissLoading();
                } else if (msg.what == 5) {
                    MainApplication.getInstance().dismissLoading();
                    // "PAY_OK" comes from microPayRunnable or aliBarcodeRunnable after a
                    // successful code charge and starts checkoutRunnable to record the bill. Any
                    // other text is shown as a toast.
                    if (msg.obj.toString().equals("PAY_OK")) {
                        MainApplication.getInstance().showLoading(CheckOutActivity.this);
                        Thread thread = new Thread(checkoutRunnable);
                        thread.start();
                    } else {
                        MainApplication.getInstance().showToast(msg.obj.toString());
                    }
                    if (dialog != null) {
                        dialog.hide();
                    }

                }
            } catch (Exception ex) {
                // Recovery after an exception in the matching branch. Code 5 repeats the normal
                // handling so a successful payment still leads to checkout.
                if (msg.what == 1) {
                    MainApplication.getInstance().showToast("获取电子卡券发生错误");
                    MainApplication.getInstance().dismissLoading();
                } else if (msg.what == 3) {
                    MainApplication.getInstance().showToast("获取会员卡发生错误");
                    MainApplication.getInstance().dismissLoading();
                } else if (msg.what == 5) {
                    MainApplication.getInstance().dismissLoading();
                    if (msg.obj.toString().equals("PAY_OK")) {
                        MainApplication.getInstance().showLoading(CheckOutActivity.this);
                        Thread thread = new Thread(checkoutRunnable);
                        thread.start();
                    } else {
                        MainApplication.getInstance().showToast(msg.obj.toString());
                    }
                    dialog.hide();
                } else if (msg.what == 6) {
                    MainApplication.getInstance().showToast("获取支付码发生错误");
                    MainApplication.getInstance().dismissLoading();
                }
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Gets a WeChat QR code. With flag 1, it posts shopId, deviceKey and the amount due in cents
     * to GetWxPayQrCode and passes the returned text to code 6. With flag 0 and printCount 1, it
     * downloads the shop's stored WeChat image. Otherwise it sends E0001 to the socket host and
     * reads back raw image bytes.
     */
    Runnable wxPayRunnable = new Runnable() {
        @Override
        public void run() {
            if (MainApplication.getInstance().flag == 1) {
                Message msg;
                HttpURLConnection conn;
                TextHolder reply = new TextHolder();
                try {

                    // Stores this handler in the shared application object before the request is
                    // sent.
                    MainApplication.getInstance().mainHandler = resultHandler;
                    URL reqURL = new URL("https://www." + MainApplication.getInstance().domain + "/NativePay/GetWxPayQrCode/0");
                    String postString = "var_data=A\u224c" + MainApplication.getInstance().shopId + "\u224c" + MainApplication.getInstance().deviceKey + "\u224c" + NumberUtil.formatInteger(Double.valueOf(((EditText) findViewById(R.id.bill_txt_ss)).getText().toString()) * 100);

                    conn = (HttpURLConnection) reqURL.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("contentType", "application/x-www-form-urlencoded");
                    conn.setRequestProperty("Content-Length", String.valueOf(postString.getBytes().length));
                    conn.setDoOutput(true);
                    // Writing the body opens the connection, so the later connect() call has no
                    // further effect. The body must be written before the response is read.
                    conn.getOutputStream().write(postString.getBytes());

                    conn.connect();
                    reply.text = StreamUtil.readString(conn.getInputStream(), conn.getHeaderField("Content-Encoding"), "UTF-8");
                    conn.getHeaderField("Set-Cookie");
                    conn.disconnect();
                    msg = Message.obtain();
                    msg.what = 6;
                    msg.obj = reply.text;
                    resultHandler.sendMessage(msg);
                } catch (Exception e) {
                    msg = Message.obtain();
                    msg.what = 601;
                    System.out.println(e.getMessage().toString());
                    msg.obj = e.getMessage().toString();
                    resultHandler.sendMessage(msg);
                }
            } else {
                // The stored image is fetched only on this branch; any other flag value, or
                // printCount other than 1, uses the socket.
                if (MainApplication.getInstance().flag == 0 && MainApplication.getInstance().printCount == 1) {
                    try {
                        HttpURLConnection conn = (HttpURLConnection) new URL("https://www." + MainApplication.getInstance().domain + "/Shops/APP/GetPayTypeImage/0?shopId=" + MainApplication.getInstance().shopId + "&fileName=WEIXIN_ZHIFU_QRCODE.jpg").openConnection();
                        conn.setConnectTimeout(5 * 1000);
                        conn.setRequestMethod("GET");
                        if (conn.getResponseCode() == 200) {
                            InputStream inputStream = conn.getInputStream();
                            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                            Message msg = Message.obtain();
                            msg.what = 6;
                            msg.obj = bitmap;
                            resultHandler.sendMessage(msg);
                        } else {
                            Message msg = Message.obtain();
                            msg.what = 601;
                            msg.obj = "获取微信支付二维码失败";
                            resultHandler.sendMessage(msg);
                        }
                    } catch (Exception ex) {
                        Message msg = Message.obtain();
                        msg.what = 601;
                        msg.obj = ex.getMessage().toString();
                        resultHandler.sendMessage(msg);
                    }
                    return;
                }
                Socket socket = new Socket();
                try {
                    socket.connect(new InetSocketAddress(MainApplication.getInstance().orderNo, MainApplication.getInstance().port), 3000);
                    BufferedInputStream in = new BufferedInputStream(socket.getInputStream());

                    OutputStream out = socket.getOutputStream();
                    out.write("E0001\r\n".getBytes("utf-8"));
                    out.flush();
                    Looper.prepare();
                    try {
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        byte[] buffer = new byte[1024];
                        int len = 0;
                        // Reads until the host closes the stream, so the whole image has to arrive
                        // over this one connection.
                        while ((len = in.read(buffer)) != -1) {
                            stream.write(buffer, 0, len);
                        }
                        byte[] imageBytes = stream.toByteArray();
                        stream.flush();
                        stream.close();
                        if (imageBytes.length > 0)
                            System.out.println(imageBytes.length);
                        Message msg = new Message();
                        msg.what = 6;
                        // Sent even when the byte array is empty. Handler code 6 then decodes it,
                        // and a failed decode leaves the image view blank.
                        msg.obj = imageBytes;
                        resultHandler.sendMessage(msg);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    Looper.myLooper().quitSafely();
                    Looper.loop();
                    socket.close();
                } catch (Exception e) {
                    Message msg = Message.obtain();
                    msg.what = 601;
                    msg.obj = e.getMessage();
                    resultHandler.sendMessage(msg);
                    e.printStackTrace();
                }
            }
        }
    };


    /**
     * Charges a scanned WeChat payment code when flag is 1. It posts shopId, a nonce, the amount
     * due in cents and the code. A reply containing "错误" becomes code 501; any other reply becomes
     * code 5 with "PAY_OK", which starts checkout.
     */
    Runnable microPayRunnable = new Runnable() {
        @Override
        public void run() {
            Message msg;
            if (MainApplication.getInstance().flag == 1) {
                TextHolder reply = new TextHolder();
                try {

                    MainApplication.getInstance().mainHandler = resultHandler;
                    URL reqURL = new URL("https://www." + MainApplication.getInstance().domain + "/MicroPay/Run/0");
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
                    // The nonce is the current date digits followed by a random number from 0 to
                    // 9999, without padding, so its length varies.
                    String nonce = dateFormat.format(new Date()) + new Random().nextInt(10000);
                    String postString = "var_data=2\u224c" + MainApplication.getInstance().shopId + "\u224c" + nonce + "\u224c" + NumberUtil.formatInteger(Double.valueOf(((EditText) findViewById(R.id.bill_txt_ss)).getText().toString()) * 100) + "\u224c" + scanResult;

                    HttpURLConnection conn = (HttpURLConnection) reqURL.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("contentType", "application/x-www-form-urlencoded");
                    conn.setRequestProperty("Content-Length", String.valueOf(postString.getBytes().length));
                    conn.setDoOutput(true);
                    conn.getOutputStream().write(postString.getBytes());

                    conn.connect();
                    reply.text = StreamUtil.readString(conn.getInputStream(), conn.getHeaderField("Content-Encoding"), "UTF-8");
                    conn.getHeaderField("Set-Cookie");
                    conn.disconnect();
                    msg = Message.obtain();
                    if (reply.text.indexOf("错误") > -1) {
                        msg.what = 501;
                        msg.obj = reply.text;
                    } else {
                        msg.what = 5;
                        msg.obj = "PAY_OK";
                    }
                    resultHandler.sendMessage(msg);
                } catch (Exception e) {
                    msg = Message.obtain();
                    msg.what = 501;
                    System.out.println(e.getMessage().toString());
                    msg.obj = e.getMessage().toString();
                    resultHandler.sendMessage(msg);
                }
            }
        }
    };

    /**
     * The Alipay counterpart of wxPayRunnable: PreCreate/AliPayQrCode when flag is 1, the stored
     * Alipay image when flag is 0 and printCount is 1, and socket command E0002 otherwise.
     */
    Runnable aliPayQrRunnable = new Runnable() {
        @Override
        public void run() {
            if (MainApplication.getInstance().flag == 1) {
                Message msg;
                HttpURLConnection conn;
                TextHolder reply = new TextHolder();
                try {

                    MainApplication.getInstance().mainHandler = resultHandler;
                    URL reqURL = new URL("https://www." + MainApplication.getInstance().domain + "/PreCreate/AliPayQrCode/0");
                    // Unlike the WeChat request, the amount is sent as a formatted decimal through
                    // formatValue, not as cents.
                    String postString = "var_data=A\u224c" + MainApplication.getInstance().shopId + "\u224c" + MainApplication.getInstance().deviceKey + "\u224c" + NumberUtil.formatValue(Double.valueOf(((EditText) findViewById(R.id.bill_txt_ss)).getText().toString()));

                    conn = (HttpURLConnection) reqURL.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("contentType", "application/x-www-form-urlencoded");
                    conn.setRequestProperty("Content-Length", String.valueOf(postString.getBytes().length));
                    conn.setDoOutput(true);
                    conn.getOutputStream().write(postString.getBytes());

                    conn.connect();
                    reply.text = StreamUtil.readString(conn.getInputStream(), conn.getHeaderField("Content-Encoding"), "UTF-8");
                    conn.getHeaderField("Set-Cookie");
                    conn.disconnect();
                    msg = Message.obtain();
                    msg.what = 6;
                    msg.obj = reply.text;
                    resultHandler.sendMessage(msg);
                } catch (Exception e) {
                    msg = Message.obtain();
                    msg.what = 601;
                    System.out.println(e.getMessage().toString());
                    msg.obj = e.getMessage().toString();
                    resultHandler.sendMessage(msg);
                }
            } else {
                if (MainApplication.getInstance().flag == 0 && MainApplication.getInstance().printCount == 1) {
                    try {
                        HttpURLConnection conn = (HttpURLConnection) new URL("https://www." + MainApplication.getInstance().domain + "/Shops/APP/GetPayTypeImage/0?shopId=" + MainApplication.getInstance().shopId + "&fileName=ZHIFUBAO_ZHIFU_QRCODE.jpg").openConnection();
                        conn.setConnectTimeout(5 * 1000);
                        conn.setRequestMethod("GET");
                        if (conn.getResponseCode() == 200) {
                            InputStream inputStream = conn.getInputStream();
                            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                            Message msg = Message.obtain();
                            msg.what = 6;
                            msg.obj = bitmap;
                            resultHandler.sendMessage(msg);
                        } else {
                            Message msg = Message.obtain();
                            msg.what = 601;
                            msg.obj = "获取微信支付二维码失败";
                            resultHandler.sendMessage(msg);
                        }
                    } catch (Exception ex) {
                        Message msg = Message.obtain();
                        msg.what = 601;
                        msg.obj = ex.getMessage().toString();
                        resultHandler.sendMessage(msg);
                    }
                    return;
                }
                Socket socket = new Socket();
                try {
                    socket.connect(new InetSocketAddress(MainApplication.getInstance().orderNo, MainApplication.getInstance().port), 3000);
                    BufferedInputStream in = new BufferedInputStream(socket.getInputStream());

                    OutputStream out = socket.getOutputStream();
                    // E0002 asks the socket host for the Alipay image, which is read with the same
                    // read-until-close loop as the WeChat path.
                    out.write("E0002\r\n".getBytes("utf-8"));
                    out.flush();
                    Looper.prepare();
                    try {
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        byte[] buffer = new byte[1024];
                        int len = 0;
                        while ((len = in.read(buffer)) != -1) {
                            stream.write(buffer, 0, len);
                        }
                        byte[] imageBytes = stream.toByteArray();
                        stream.flush();
                        stream.close();
                        if (imageBytes.length > 0)
                            System.out.println(imageBytes.length);
                        Message msg = new Message();
                        msg.what = 6;
                        msg.obj = imageBytes;
                        resultHandler.sendMessage(msg);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    Looper.myLooper().quitSafely();
                    Looper.loop();
                    socket.close();
                } catch (Exception e) {
                    Message msg = Message.obtain();
                    msg.what = 601;
                    msg.obj = e.getMessage();
                    resultHandler.sendMessage(msg);
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * The Alipay counterpart of microPayRunnable. It posts the same fields to
     * BarcodePay/AliPayBarCode and maps the reply to codes 501 and 5 by the same rule.
     */
    Runnable aliBarcodeRunnable = new Runnable() {
        @Override
        public void run() {
            Message msg;
            if (MainApplication.getInstance().flag == 1) {
                TextHolder reply = new TextHolder();
                try {

                    MainApplication.getInstance().mainHandler = resultHandler;
                    URL reqURL = new URL("https://www." + MainApplication.getInstance().domain + "/BarcodePay/AliPayBarCode/0");
                    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
                    String nonce = dateFormat.format(new Date()) + new Random().nextInt(10000);
                    // The amount is in cents, matching the WeChat code payment rather than the
                    // Alipay QR request.
                    String postString = "var_data=2\u224c" + MainApplication.getInstance().shopId + "\u224c" + nonce + "\u224c" + NumberUtil.formatInteger(Double.valueOf(((EditText) findViewById(R.id.bill_txt_ss)).getText().toString()) * 100) + "\u224c" + scanResult;

                    HttpURLConnection conn = (HttpURLConnection) reqURL.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("contentType", "application/x-www-form-urlencoded");
                    conn.setRequestProperty("Content-Length", String.valueOf(postString.getBytes().length));
                    conn.setDoOutput(true);
                    conn.getOutputStream().write(postString.getBytes());

                    conn.connect();
                    reply.text = StreamUtil.readString(conn.getInputStream(), conn.getHeaderField("Content-Encoding"), "UTF-8");
                    conn.getHeaderField("Set-Cookie");
                    conn.disconnect();
                    msg = Message.obtain();
                    if (reply.text.indexOf("错误") > -1) {
                        msg.what = 501;
                        msg.obj = reply.text;
                    } else {
                        msg.what = 5;
                        msg.obj = "PAY_OK";
                    }
                    resultHandler.sendMessage(msg);
                } catch (Exception e) {
                    msg = Message.obtain();
                    msg.what = 501;
                    System.out.println(e.getMessage().toString());
                    msg.obj = e.getMessage().toString();
                    resultHandler.sendMessage(msg);
                }
            }
        }
    };


    /**
     * 查询消费信息
     */
    Runnable fetchConsumRunnable = new Runnable() {

        // Fetches the table's consumption list. It uses HTTPS GetZhengcanConsumList with staffName
        // as tbID when printCount is 1; otherwise it sends socket command F0004 plus staffName and
        // falls back to HTTPS if the socket fails. Replies go to handler code 7 and failures to
        // 701.
        @Override
        public void run() {
            String url;
            if (MainApplication.getInstance().printCount == 1) {
                url = "https://www." + MainApplication.getInstance().domain + "/Shops/APP/GetZhengcanConsumList/0?shopID=" + MainApplication.getInstance().shopId + "&tbID=" + MainApplication.getInstance().staffName;
                HttpRequest httpRequest = new HttpRequest(url);
                TextHolder reply = new TextHolder();
                try {
                    URL reqURL = new URL(httpRequest.url);
                    HttpURLConnection conn = (HttpURLConnection) reqURL.openConnection();
                    applyRequestConfig(conn, "GET", httpRequest);
                    conn.connect();
                    reply.text = StreamUtil.readString(conn.getInputStream(), conn.getHeaderField("Content-Encoding"), httpRequest.charset);
                    conn.getHeaderField("Set-Cookie");
                    conn.disconnect();
                    // 发送消息
                    Message msg = Message.obtain();
                    msg.what = 7;
                    msg.obj = reply.text;
                    resultHandler.sendMessage(msg);
                } catch (Exception e) {
                    Message msg = Message.obtain();
                    msg.what = 701;
                    msg.obj = e.getMessage();
                    resultHandler.sendMessage(msg);
                }
                return;
            }
            Socket socket = new Socket();
            try {
                socket.connect(new InetSocketAddress(MainApplication.getInstance().orderNo, MainApplication.getInstance().port), 3000);
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                OutputStream out = socket.getOutputStream();
                out.write(("F0004" + MainApplication.getInstance().staffName + "\r\n").getBytes("utf-8"));
                out.flush();
                Looper.prepare();
                try {
                    String line;
                    // Each line triggers a full rebuild in handler code 7, so when several lines
                    // arrive, the last one decides what the screen shows.
                    while ((line = in.readLine()) != null) {
                        Message msg = Message.obtain();
                        msg.what = 7;
                        msg.obj = line;
                        resultHandler.sendMessage(msg);
                    }
                } catch (Exception ex) {
                    Message msg = Message.obtain();
                    msg.what = 701;
                    msg.obj = ex.getMessage();
                    resultHandler.sendMessage(msg);
                }
                Looper.myLooper().quitSafely();
                Looper.loop();
                socket.close();

            } catch (Exception ex) {
                url = "https://www." + MainApplication.getInstance().domain + "/Shops/APP/GetZhengcanConsumList/0?shopID=" + MainApplication.getInstance().shopId + "&tbID=" + MainApplication.getInstance().staffName;
                HttpRequest httpRequest = new HttpRequest(url);
                TextHolder reply = new TextHolder();
                try {
                    URL reqURL = new URL(httpRequest.url);
                    HttpURLConnection conn = (HttpURLConnection) reqURL.openConnection();
                    applyRequestConfig(conn, "GET", httpRequest);
                    conn.connect();
                    reply.text = StreamUtil.readString(conn.getInputStream(), conn.getHeaderField("Content-Encoding"), httpRequest.charset);
                    conn.getHeaderField("Set-Cookie");
                    conn.disconnect();
                    // 发送消息
                    Message msg = Message.obtain();
                    msg.what = 7;
                    msg.obj = reply.text;
                    resultHandler.sendMessage(msg);
                } catch (Exception e) {
                    Message msg = Message.obtain();
                    msg.what = 701;
                    msg.obj = e.getMessage();
                    resultHandler.sendMessage(msg);
                }
            }
        }
    };

    /**
     * Prints the bill once per copy. It returns at once unless printCount is 1, a printer name is
     * set and checkoutPrintCount is positive. A billNo of "0" marks a pre-bill: a single copy with
     * the shop name, item list and totals, but no bill number, table, payment rows or footer.
     */
    private void printReceipt(String billNo) {
        if (MainApplication.getInstance().printCount != 1 || MainApplication.getInstance().receiptPrinterName.equals("") || MainApplication.getInstance().checkoutPrintCount <= 0) return;
        ReceiptPrinter printer = null;
        try {
            if (MainApplication.getInstance().receiptPrinterAddress.indexOf("\ufe4f") > -1) {
                if (NumberUtil.pingHost(MainApplication.getInstance().receiptPrinterAddress.split("[\ufe4f]")[0]) == 0) {
                    printer = new ReceiptPrinter(CheckOutActivity.this, MainApplication.getInstance().receiptPrinterAddress.split("[\ufe4f]")[0], Integer.valueOf(MainApplication.getInstance().receiptPrinterAddress.split("[\ufe4f]")[1]));
                }
            } else {
                printer = new ReceiptPrinter(CheckOutActivity.this, MainApplication.getInstance().receiptPrinterAddress);
                printer.connectQuietly();
            }

            int pageCount = MainApplication.getInstance().checkoutPrintCount;
            // Pre-bills always print one copy, whatever checkoutPrintCount is.
            if (billNo.equals("0") && pageCount > 0) {
                pageCount = 1;
            }
            if (printer != null) {
                // The paper width is a static on ReceiptPrinter, so it is set before any column
                // formatting for this print job.
                ReceiptPrinter.paperWidth = MainApplication.getInstance().checkoutPrintWidth;
                for (int copy = 0; copy < pageCount; copy++) {
                    printer.writeBytes(printer.RESET);
                    printer.writeBytes(printer.LINE_SPACING);
                    printer.writeBytes(printer.ALIGN_CENTER);

                    printer.writeBytes(printer.DOUBLE_SIZE);
                    printer.printText(MainApplication.getInstance().shopName + "\n\n");

                    printer.writeBytes(printer.NORMAL_SIZE);
                    printer.writeBytes(printer.ALIGN_LEFT);

                    if (!billNo.equals("0")) {
                        printer.printText(printer.formatTwoColumns("账单号", billNo + "\n"));
                        printer.printText(printer.formatTwoColumns("餐台号", MainApplication.getInstance().tableName + "\n"));
                    }

                    // A width setting of 0 uses the shorter divider line and any other value the
                    // longer one; each divider below follows the same rule.
                    if (MainApplication.getInstance().checkoutPrintWidth == 0)
                        printer.printText("--------------------------------\n");
                    else
                        printer.printText("-----------------------------------------------\n");
                    printer.writeBytes(printer.BOLD_ON);
                    printer.printText(printer.formatThreeColumns("项目", "数量", "金额\n"));
                    if (MainApplication.getInstance().checkoutPrintWidth == 0)
                        printer.printText("--------------------------------\n");
                    else
                        printer.printText("-----------------------------------------------\n");
                    printer.writeBytes(printer.BOLD_OFF);

                    String row;
                    for (int i = 0; i < cartItems.size(); i++) {
                        // Gift items (multiple 0) get the "(赠)" suffix, and their total price is
                        // printed as it is, normally 0.
                        if (cartItems.get(i).getMultiple() == 0) {
                            row = printer.formatThreeColumns(cartItems.get(i).getName() + "(赠)", String.valueOf(cartItems.get(i).getQuantity()), cartItems.get(i).getTotalPrice() + "\n");

                        } else {
                            row = printer.formatThreeColumns(cartItems.get(i).getName(), String.valueOf(cartItems.get(i).getQuantity()), cartItems.get(i).getTotalPrice() + "\n");
                        }
                        printer.printText(row);
                    }
                    if (MainApplication.getInstance().checkoutPrintWidth == 0)
                        printer.printText("--------------------------------\n");
                    else
                        printer.printText("-----------------------------------------------\n");
                    // totalAmount is printed with Double's default text, for example 35.0, while
                    // the other amounts go through formatValue.
                    row = printer.formatTwoColumns("消费总额", totalAmount + "\n");
                    printer.printText(row);

                    if (giftAmount != 0) {
                        row = printer.formatTwoColumns("赠送总额", NumberUtil.formatValue(giftAmount) + "\n");
                        printer.printText(row);
                    }

                    if (!billNo.equals("0")) {
                        if (discountAmount != 0) {
                            row = printer.formatTwoColumns(((TextView) findViewById(R.id.bill_dazhe_txt)).getText().toString(), NumberUtil.formatValue(discountAmount) + "\n");
                            printer.printText(row);
                        }
                        if (ticketAmount != 0) {
                            row = printer.formatTwoColumns(couponName.toString(), NumberUtil.formatValue(ticketAmount) + "\n");
                            printer.printText(row);
                        }
                        // If the rounded calculated amount due exceeds what the cashier entered,
                        // the difference is printed as the rounding-off amount. For example, a
                        // calculated 90.50 with an entered 90 prints 0.50.
                        if (NumberUtil.roundValue(payableTotal - ticketAmount - discountAmount - memberPayAmount - depositAmount) > Double.valueOf(((EditText) findViewById(R.id.bill_txt_ss)).getText().toString())) {
                            row = printer.formatTwoColumns("抹零金额", NumberUtil.formatValue(payableTotal - ticketAmount - discountAmount - memberPayAmount - depositAmount - Double.valueOf(((EditText) findViewById(R.id.bill_txt_ss)).getText().toString())) + "\n");
                            printer.printText(row);
                        }
                        // The payment row appears only when something was charged beyond the
                        // deductions, and its label follows payType.
                        if (Double.valueOf(((EditText) findViewById(R.id.bill_txt_ss)).getText().toString()) > 0) {
                            if (payType == "0") {
                                row = printer.formatTwoColumns("现金支付", NumberUtil.formatValue(Double.valueOf(((EditText) findViewById(R.id.bill_txt_ss)).getText().toString())) + "\n");
                                printer.printText(row);
                            } else if (payType == "6") {
                                row = printer.formatTwoColumns("微信支付", NumberUtil.formatValue(Double.valueOf(((EditText) findViewById(R.id.bill_txt_ss)).getText().toString())) + "\n");
                                printer.printText(row);
                            } else if (payType == "7") {
                                row = printer.formatTwoColumns("支付宝支付", NumberUtil.formatValue(Double.valueOf(((EditText) findViewById(R.id.bill_txt_ss)).getText().toString())) + "\n");
                                printer.printText(row);
                            }
                        }
                        // Member payments print both the amount and the card number.
                        if (memberPayAmount != 0) {
                            row = printer.formatTwoColumns("会员卡支付", NumberUtil.formatValue(memberPayAmount) + "\n");
                            printer.printText(row);
                            row = printer.formatTwoColumns("会员卡号", memberNo + "\n");
                            printer.printText(row);
                        }
                        if (MainApplication.getInstance().checkoutPrintWidth == 0)
                            printer.printText("--------------------------------\n");
                        else
                            printer.printText("-----------------------------------------------\n");

                        row = printer.formatTwoColumns("收银员", MainApplication.getInstance().userDisplayName + "\n");
                        printer.printText(row);
                        row = printer.formatTwoColumns("收银时间", DateUtil.currentDateTime() + "\n");
                        printer.printText(row);
                        if (MainApplication.getInstance().checkoutPrintWidth == 0)
                            printer.printText("--------------------------------\n");
                        else
                            printer.printText("-----------------------------------------------\n");

                        printer.writeBytes(printer.ALIGN_CENTER);
                        //打印二维码
                        try {
                            // Prints a 240 × 240 QR code linking to the shop's mobile page. If it
                            // fails, the exception message is printed in its place.
                            printer.printQrCode("https://m." + MainApplication.getInstance().domain + "/Android/ShopExplain?ShopID=" + MainApplication.getInstance().shopId, 240, 240);

                        } catch (Exception e) {
                            printer.printText(e.getMessage() + "\n");
                        }
                        // The company info and announcement lines appear only when their text is
                        // not empty.
                        if (!MainApplication.getInstance().companyInfo.equals(""))
                            printer.printText(MainApplication.getInstance().companyInfo + "\n");
                        if (!MainApplication.getInstance().announcement.equals(""))
                            printer.printText(MainApplication.getInstance().announcement + "\n");
                    }

                    // Four dot lines are printed before the cut command on every copy.
                    printer.printText(".\n");
                    printer.printText(".\n");
                    printer.printText(".\n");
                    printer.printText(".\n");

                    printer.writeBytes(printer.CUT_PAPER);
                }
                printer.close();
            }
        } catch (Exception e) {
            // On any printing error, the printer is closed and the loading indicator is hidden on
            // the main thread; no message is shown to the cashier.
            if (printer != null)
                printer.close();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MainApplication.getInstance().dismissLoading();
                }
            });
        }
    }

}
