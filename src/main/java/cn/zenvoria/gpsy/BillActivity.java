/*
 * Runs the checkout screen for a cart passed in the launching intent. It totals the items, applies
 * a discount scheme read from the local record.db, an optional ticket or electronic coupon, a
 * member-card payment and a delivery fee, then submits one '|'-separated checkout record. Clicks
 * start background Runnables that talk either to the shop's HTTPS endpoints or to a TCP peer at
 * MainApplication's orderNo and port. Each Runnable posts its result as a Message whose what code
 * selects a branch in handler, which updates views on the UI thread. When a checkout succeeds with
 * printCount 1, printReceipt and then printOrder print off the UI thread.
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
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.zenvoria.gpsy.adapter.BillAdapter;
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
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * One listener serves every click and checkbox change here. That includes views built at run time,
 * which have no id and are told apart by tag prefix after the switch in onClick.
 */
public class BillActivity extends Activity implements
        View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Opened in onCreate on files/record.db with CREATE_IF_NECESSARY. Every discount, service-ring
     * and menu-class lookup in this class queries it.
     */
    SQLiteDatabase db;
    /**
     * Cart from the intent's "LIST" extra. The totals, the discount sums, the checkout record and
     * both print routines all read it, and nothing in this class adds to it or removes from it.
     */
    private List<CartItem> cartItems;
    Resources resources;
    /**
     * Cursor field shared by several onClick branches; each new query replaces the previous cursor
     * in place.
     */
    Cursor result;
    /**
     * Only one bottom dialog is tracked at a time. Every branch that opens a dialog overwrites
     * this field and dialogView, and hide() followed by nulling the field marks it closed.
     */
    Dialog dialog;
    /**
     * memId is the card number typed in the member dialog, copied in only after a successful
     * lookup. memberNo is the second field of the lookup reply, and while it is empty btn_mem_ok
     * refuses to settle.
     */
    String memId = "", memberNo = "";
    /**
     * Fifth field of the member lookup reply. The password typed in the prompt opened from
     * btn_mem_ok is compared with it.
     */
    String memPassword = "";
    /**
     * memFlag becomes 1 once settleMember accepts a card payment; a new lookup or checking
     * bill_chk_tuihuo resets it to 0. payMode picks the balance checked in settleMember: 1 checks
     * cashBalance, 2 checks pointsBalance, 0 charges neither.
     */
    int memFlag = 0, payMode = 1;
    /**
     * memPay is the card amount subtracted from the payable total. The two balances come from the
     * lookup reply and are only shown and compared, never reduced here.
     */
    double memPay = 0, pointsBalance = 0, cashBalance = 0;
    /**
     * Written into the checkout record and used by printReceipt to pick the payment line. The cash
     * button sets "4", the WeChat button "6" and the Alipay button "7".
     */
    String payType = "4";
    private Button memQueryButton, cashButton, pointsButton, telButton;
    private TextView memOkView, addsOkView, okView;
    private EditText memNumEdit, memPriceEdit, telEdit, addressEdit, paotuiEdit;
    ImageView memScanView;
    /**
     * Both are subtracted, together with memPay, from totalAmount wherever the payable amount is
     * shown or sent. Example: total 100, ticket 10, discount 5, card 20 gives a payable of 65.
     */
    private double discountAmount = 0, ticketAmount = 0;
    LinearLayout discountContainer;
    TextView discountText;
    /**
     * Root view of whichever dialog was opened last. The handler, onActivityResult and the tag
     * branches look up ids such as bill_tikect_price or bill_dianzi_num in it, so they only work
     * while that dialog is the current one.
     */
    View dialogView;
    /**
     * All three are set once in onCreate from the cart. giftTotal is the share of totalConsume
     * left out of totalAmount by items whose multiple is 0.
     */
    private double totalAmount = 0, totalConsume = 0, giftTotal = 0;
    /**
     * Set in the beizhu_ok branch. ticketCode is the scanned or typed coupon number for an
     * electronic coupon and empty for a service ring.
     */
    String ticketCode = "", ticketName = "";
    /**
     * Fetches the QR image used in the WeChat pay dialog and posts it as message 6, or posts 601
     * on failure. The source depends on MainApplication.flag and printCount: the server's
     * native-pay endpoint, a TCP peer, or a stored shop image.
     */
    Runnable weixinPayTask = new Runnable() {
        public void run() {
            TextHolder reply;
            Message msg;
            URL url;
            HttpURLConnection conn;
            // With flag 1 the server returns text that handler branch 6 treats as a URL of the QR
            // image to download.
            if (MainApplication.getInstance().flag == 1) {
                reply = new TextHolder();
                try {
                    // Publishes this activity's handler through MainApplication.mainHandler, so
                    // code holding that field can post messages to this screen.
                    MainApplication.getInstance().mainHandler = handler;
                    url = new URL("https://www." + MainApplication.getInstance().domain + "/NativePay/GetWxPayQrCode/0");

                    // The amount is sent in cents: the bill_txt_ss text "65.50" becomes 6550.0
                    // before formatInteger. Text that is not a number makes Double.valueOf throw,
                    // and the catch posts 601.
                    String postBody = "var_data=" + "A" + '\u224C'
                            + MainApplication.getInstance().shopId + '\u224C'
                            + MainApplication.getInstance().deviceKey + '\u224C' +
                            NumberUtil.formatInteger((Double.valueOf(((EditText) findViewById(R.id.bill_txt_ss)).getText().toString()) * 100));

                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    // The content type is sent under the header name contentType, exactly as
                    // written; the body is the plain var_data string built above.
                    conn.setRequestProperty("contentType", "application/x-www-form-urlencoded");
                    conn.setRequestProperty("Content-Length",
                            String.valueOf(postBody.getBytes().length));
                    conn.setDoOutput(true);

                    // getOutputStream already opens the connection and writes the body, so the
                    // connect() call that follows has no further effect.
                    conn.getOutputStream().write(postBody.getBytes());

                    conn.connect();

                    InputStream inputStream = conn.getInputStream();
                    reply.text = StreamUtil.readString(inputStream, conn.getHeaderField("Content-Encoding"), "UTF-8");
                    conn.getHeaderField("Set-Cookie");
                    conn.disconnect();

                    // The raw reply text goes to the handler unchanged; branch 6 passes it to new
                    // URL(...) on a worker thread.
                    msg = Message.obtain();
                    msg.what = 6;
                    msg.obj = reply.text;
                    handler.sendMessage(msg);//发送消息
                } catch (Exception ex) {
                    msg = Message.obtain();
                    msg.what = 601;
                    System.out.println(ex.getMessage().toString());
                    msg.obj = ex.getMessage().toString();
                    handler.sendMessage(msg);//发送消息
                }
            } else {
                // Reached when flag is not 1. Only flag 0 together with printCount 1 skips the
                // socket and falls to the stored-image request below.
                if (MainApplication.getInstance().flag != 0 || MainApplication.getInstance().printCount != 1) {
                    final Socket socket = new Socket();
                    try {
                        // Three-second connect timeout to the peer whose host is held in orderNo
                        // and whose port is held in port.
                        socket.connect(
                                new InetSocketAddress(MainApplication.getInstance().orderNo, MainApplication.getInstance().port), 3000);
                        BufferedInputStream input = new BufferedInputStream(socket.getInputStream());
                        OutputStream output = socket.getOutputStream();
                        // Sends the E0001 request line, then reads back raw image bytes rather
                        // than text lines.
                        output.write(("E0001" + "\r\n").getBytes("utf-8"));
                        output.flush();
                        // Gives this new worker thread its own Looper. quitSafely and loop below
                        // then let loop() handle any messages already due on this thread and
                        // return instead of blocking.
                        Looper.prepare();
                        try {
                            ByteArrayOutputStream imageStream = new ByteArrayOutputStream();
                            byte[] buffer = new byte[1024];
                            int len = 0;
                            // Reads until the peer closes the stream, so the whole reply up to end
                            // of stream is taken as one image payload.
                            while ((len = input.read(buffer)) != -1) {
                                imageStream.write(buffer, 0, len);
                            }
                            byte[] imageData = imageStream.toByteArray();
                            imageStream.flush();
                            imageStream.close();
                            if (imageData.length > 0) {
                                System.out.println(imageData.length);
                            }
                            // Sends the bytes as a byte[] object; handler branch 6 decodes it with
                            // BitmapFactory.decodeByteArray. An empty payload is still sent.
                            Message imageMessage = new Message();
                            imageMessage.what = 6;
                            imageMessage.obj = imageData;
                            handler.sendMessage(imageMessage);//发送消息
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        Looper.myLooper().quitSafely();
                        Looper.loop();
                        socket.close();
                    } catch (Exception ex) {
                        msg = Message.obtain();
                        msg.what = 601;
                        msg.obj = ex.getMessage();
                        handler.sendMessage(msg);//发送消息
                        ex.printStackTrace();
                    }
                } else {
                    // Downloads a stored image file for the shop named by shopId, with a
                    // five-second connect timeout.
                    try {
                        url = new URL("https://www." + MainApplication.getInstance().domain + "/Shops/APP/GetPayTypeImage/0?shopId="
                                + MainApplication.getInstance().shopId + "&fileName=WEIXIN_ZHIFU_QRCODE.jpg");

                        conn = (HttpURLConnection) url.openConnection();
                        conn.setConnectTimeout(5000);
                        conn.setRequestMethod("GET");
                        // Only status 200 is decoded into a Bitmap. Any other status posts 601
                        // with a fixed text, and an exception posts 601 with its message.
                        int code = conn.getResponseCode();
                        if (code == 200) {
                            Bitmap bitmap = BitmapFactory.decodeStream(conn.getInputStream());
                            msg = Message.obtain();
                            msg.what = 6;
                            msg.obj = bitmap;
                            handler.sendMessage(msg);//发送消息
                        } else {
                            msg = Message.obtain();
                            msg.what = 601;
                            msg.obj = "获取微信支付二维码失败";
                            handler.sendMessage(msg);//发送消息
                        }

                    } catch (Exception ex) {
                        msg = Message.obtain();
                        msg.what = 601;
                        msg.obj = ex.getMessage().toString();
                        handler.sendMessage(msg);//发送消息
                    }
                }
            }
        }
    };
    /**
     * Mirrors weixinPayTask with the AliPayQrCode endpoint, the E0002 socket request and the
     * ZHIFUBAO image file name. Its result goes through the same message codes 6 and 601.
     */
    Runnable alipayTask = new Runnable() {
        public void run() {
            TextHolder reply;
            Message msg;
            URL url;
            HttpURLConnection conn;
            if (MainApplication.getInstance().flag == 1) {
                reply = new TextHolder();
                try {
                    MainApplication.getInstance().mainHandler = handler;
                    url = new URL("https://www." + MainApplication.getInstance().domain + "/NativePay/AliPayQrCode/0");

                    // Unlike the WeChat body, the amount is sent as the formatted value itself:
                    // "65.50" passes through formatValue unscaled rather than as 6550 cents.
                    String postBody = "var_data=" + "A" + '\u224C'
                            + MainApplication.getInstance().shopId + '\u224C'
                            + MainApplication.getInstance().deviceKey + '\u224C' +
                            NumberUtil.formatValue((Double.valueOf(((EditText) findViewById(R.id.bill_txt_ss)).getText().toString())));

                    conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("contentType", "application/x-www-form-urlencoded");
                    conn.setRequestProperty("Content-Length",
                            String.valueOf(postBody.getBytes().length));
                    conn.setDoOutput(true);

                    conn.getOutputStream().write(postBody.getBytes());

                    conn.connect();

                    InputStream inputStream = conn.getInputStream();
                    reply.text = StreamUtil.readString(inputStream, conn.getHeaderField("Content-Encoding"), "UTF-8");
                    conn.getHeaderField("Set-Cookie");
                    conn.disconnect();

                    msg = Message.obtain();
                    msg.what = 6;
                    msg.obj = reply.text;
                    handler.sendMessage(msg);//发送消息
                } catch (Exception ex) {
                    msg = Message.obtain();
                    msg.what = 601;
                    System.out.println(ex.getMessage().toString());
                    msg.obj = ex.getMessage().toString();
                    handler.sendMessage(msg);//发送消息
                }
            } else {
                if (MainApplication.getInstance().flag != 0 || MainApplication.getInstance().printCount != 1) {
                    final Socket socket = new Socket();
                    try {
                        socket.connect(
                                new InetSocketAddress(MainApplication.getInstance().orderNo, MainApplication.getInstance().port), 3000);
                        BufferedInputStream input = new BufferedInputStream(socket.getInputStream());
                        OutputStream output = socket.getOutputStream();
                        // E0002 is the only difference from the WeChat socket request; the reply
                        // is read as raw image bytes the same way.
                        output.write(("E0002" + "\r\n").getBytes("utf-8"));
                        output.flush();
                        Looper.prepare();
                        try {
                            ByteArrayOutputStream imageStream = new ByteArrayOutputStream();
                            byte[] buffer = new byte[1024];
                            int len = 0;
                            while ((len = input.read(buffer)) != -1) {
                                imageStream.write(buffer, 0, len);
                            }
                            byte[] imageData = imageStream.toByteArray();
                            imageStream.flush();
                            imageStream.close();
                            if (imageData.length > 0) {
                                System.out.println(imageData.length);
                            }
                            Message imageMessage = new Message();
                            imageMessage.what = 6;
                            imageMessage.obj = imageData;
                            handler.sendMessage(imageMessage);//发送消息
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        Looper.myLooper().quitSafely();
                        Looper.loop();
                        socket.close();
                    } catch (Exception ex) {
                        msg = Message.obtain();
                        msg.what = 601;
                        msg.obj = ex.getMessage();
                        handler.sendMessage(msg);//发送消息
                        ex.printStackTrace();
                    }
                } else {
                    try {
                        url = new URL("https://www." + MainApplication.getInstance().domain + "/Shops/APP/GetPayTypeImage/0?shopId="
                                + MainApplication.getInstance().shopId + "&fileName=ZHIFUBAO_ZHIFU_QRCODE.jpg");

                        conn = (HttpURLConnection) url.openConnection();
                        conn.setConnectTimeout(5000);
                        conn.setRequestMethod("GET");
                        int code = conn.getResponseCode();
                        if (code == 200) {
                            Bitmap bitmap = BitmapFactory.decodeStream(conn.getInputStream());
                            msg = Message.obtain();
                            msg.what = 6;
                            msg.obj = bitmap;
                            handler.sendMessage(msg);//发送消息
                        } else {
                            msg = Message.obtain();
                            msg.what = 601;
                            msg.obj = "获取微信支付二维码失败";
                            handler.sendMessage(msg);//发送消息
                        }

                    } catch (Exception ex) {
                        msg = Message.obtain();
                        msg.what = 601;
                        msg.obj = ex.getMessage().toString();
                        handler.sendMessage(msg);//发送消息
                    }
                }
            }
        }
    };
    /**
     * Builds the checkout record from the current screen state and sends it over HTTPS or the
     * socket. The reply goes to handler branch 31, and failures go to 501.
     */
    Runnable checkoutTask = new Runnable() {
        public void run() {
            // "|"-separated checkout record, followed by the items (fields split by \uFE34, items ended by \uFE4F)
            String data = MainApplication.getInstance().staffName + "|";
            // When bill_chk_tuihuo is checked, each of the first three amounts gets a leading "-".
            // For example totalConsume 25.0 is sent as "-25.0".
            if (((CheckBox) findViewById(R.id.bill_chk_tuihuo)).isChecked()) {
                data += "-";
            }
            // String.valueOf gives the raw double, such as "25.0". The payable field after it goes
            // through formatValue instead.
            data += String.valueOf(totalConsume) + "|";
            if (((CheckBox) findViewById(R.id.bill_chk_tuihuo)).isChecked()) {
                data += "-";
            }
            data += NumberUtil.formatValue(totalAmount - ticketAmount - discountAmount - memPay) + "|";
            if (((CheckBox) findViewById(R.id.bill_chk_tuihuo)).isChecked()) {
                data += "-";
            }
            // The amount collected is taken exactly as typed in bill_txt_ss, which may differ from
            // the payable amount; printReceipt prints the difference as a rounding line.
            data += ((EditText) findViewById(R.id.bill_txt_ss)).getText().toString() + "|";

            // "0" unless a discount scheme was chosen in the dialog or set as the default in
            // onCreate.
            data += discountId + "|";

            // When bill_chk_paotui is unchecked, the delivery fee is added to the discount field.
            // Example: discount 5 and fee 3 send "8". Fee text that is not a number, such as an
            // empty field, posts 501 and sends nothing.
            double discount = discountAmount;
            if(!((CheckBox) findViewById(R.id.bill_chk_paotui)).isChecked()){
                try {
                    discount += Double.valueOf(((EditText) findViewById(R.id.bill_edit_paotui)).getText().toString());
                } catch (NumberFormatException ex) {
                    Message msg = Message.obtain();
                    msg.what = 501;
                    msg.obj = ex.getMessage();
                    handler.sendMessage(msg);//发送消息
                    return;
                }
            }

            data += NumberUtil.formatValue(discount) + "|";
            data += ticketName + "|";
            data += ticketCode + "|";
            data += String.valueOf(ticketAmount) + "|";

            // The member section carries memFlag, memberNo, the typed card number, payMode and
            // memPay, in that order, all as last set by settleMember or a lookup reset.
            data += String.valueOf(memFlag) + "|";
            data += memberNo + "|";
            data += memId + "|";
            data += String.valueOf(payMode) + "|";
            data += String.valueOf(memPay) + "|";

            data += MainApplication.getInstance().userId + "|";
            data += payType + "|";
            // The fee text is sent raw, followed by 1 when bill_chk_paotui is checked and 0 when
            // it is not.
            data += ((EditText) findViewById(R.id.bill_edit_paotui)).getText().toString() + "|";
            if (((CheckBox) findViewById(R.id.bill_chk_paotui)).isChecked()) {
                data += "1|";
            } else {
                data += "0|";
            }
            data += MainApplication.getInstance().deliveryPhone + "|";

            data += MainApplication.getInstance().deliveryAddress + "|";
            // billType is a number joined to a string, so billType 2 with the box checked gives
            // "23". The next field is always billType followed by "0", such as "20".
            if (((CheckBox) findViewById(R.id.bill_chk_tuihuo)).isChecked()) {
                data += MainApplication.getInstance().billType + "3|";
            } else {
                data += MainApplication.getInstance().billType + "|";
            }
            data += MainApplication.getInstance().billType + "0|";

            for (int i = 0; i < cartItems.size(); i++) {
                data += cartItems.get(i).getGoodsId() + "\uFE34";
                data += cartItems.get(i).getQuantity() + "\uFE34";
                data += cartItems.get(i).getRemark() + "\uFE34";
                if (((CheckBox) findViewById(R.id.bill_chk_tuihuo)).isChecked()) {
                    data += "2\uFE4F";
                } else {
                    data += cartItems.get(i).getMultiple() + "\uFE4F";
                }
            }
            // With printCount 1 the record goes straight to HTTPS. It is URL-encoded first so its
            // separators survive the query string, and "|2" is appended after encoding, so that
            // marker stays unencoded.
            if (MainApplication.getInstance().printCount == 1) {
                String requestUrl = "";

                try {
                    data = URLEncoder.encode(data, "UTF-8");
                    requestUrl = "https://www." + MainApplication.getInstance().domain + "/Shops/APP/CheckoutInfoBByAPP/0?userID=" + MainApplication.getInstance().userId + "&shopID=" + MainApplication.getInstance().shopId +
                            "&data=" + data + "|2";

                    // HttpRequest supplies the charset used to read the reply and the optional
                    // headers that applyRequestHeaders adds.
                    HttpRequest request = new HttpRequest(requestUrl);
                    TextHolder reply = new TextHolder();

                    URL url;
                    HttpURLConnection conn;
                    url = new URL(requestUrl);
                    conn = (HttpURLConnection) url.openConnection();
                    applyRequestHeaders(conn, "GET", request);
                    conn.connect();

                    InputStream inputStream = conn.getInputStream();
                    reply.text = StreamUtil.readString(inputStream, conn.getHeaderField("Content-Encoding"), request.charset);
                    conn.getHeaderField("Set-Cookie");
                    conn.disconnect();

                    // Handler branch 31 checks the first character of this text to decide success
                    // and reads the order number from the rest.
                    Message msg = Message.obtain();
                    msg.what = 31;
                    msg.obj = reply.text;
                    handler.sendMessage(msg);//发送消息

                } catch (Exception ex) {
                    Message msg = Message.obtain();
                    msg.what = 501;
                    msg.obj = ex.getMessage();
                    handler.sendMessage(msg);//发送消息
                }
            } else {
                // Otherwise the unencoded record is sent to the TCP peer as one D0001 line.
                final Socket socket = new Socket();
                try {
                    socket.connect(
                            new InetSocketAddress(MainApplication.getInstance().orderNo, MainApplication.getInstance().port), 3000);
                    BufferedReader input = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    OutputStream output = socket.getOutputStream();
                    output.write(("D0001" + data + "\r\n").getBytes("utf-8"));
                    output.flush();
                    Looper.prepare();
                    try {
                        String inputLine = null;

                        // Every line the peer returns becomes its own message 31 until the peer
                        // closes the stream.
                        while (((inputLine = input.readLine()) != null)) {
                            Message msg = Message.obtain();
                            msg.what = 31;
                            msg.obj = inputLine;
                            handler.sendMessage(msg);//发送消息
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    Looper.myLooper().quitSafely();
                    Looper.loop();
                    socket.close();
                } catch (Exception ex) {
                    try {
                        data = URLEncoder.encode(data, "UTF-8");
                        String requestUrl = "https://www." + MainApplication.getInstance().domain + "/Shops/APP/CheckoutInfoBByAPP/0?userID=" + MainApplication.getInstance().userId + "&shopID=" + MainApplication.getInstance().shopId +
                                "&data=" + data + "|1";

                        HttpRequest request = new HttpRequest(requestUrl);
                        TextHolder reply = new TextHolder();

                        URL url;
                        HttpURLConnection conn;
                        url = new URL(requestUrl);
                        conn = (HttpURLConnection) url.openConnection();
                        applyRequestHeaders(conn, "GET", request);
                        conn.connect();

                        InputStream inputStream = conn.getInputStream();
                        reply.text = StreamUtil.readString(inputStream, conn.getHeaderField("Content-Encoding"), request.charset);
                        conn.getHeaderField("Set-Cookie");
                        conn.disconnect();

                        Message msg = Message.obtain();
                        msg.what = 31;
                        msg.obj = reply.text;
                        handler.sendMessage(msg);//发送消息

                    } catch (Exception fallbackEx) {
                        Message msg = Message.obtain();
                        msg.what = 501;
                        msg.obj = fallbackEx.getMessage();
                        handler.sendMessage(msg);//发送消息
                    }
                }
            }
        }
    };

    /**
     * Tag suffix of the chosen discount item, such as "7" from "dicount7". It is written into the
     * checkout record.
     */
    String discountId = "0";
    /**
     * Looks up the typed card number over HTTPS and posts the reply as message 3, or 301 on
     * failure.
     */
    Runnable memCardTask = new Runnable() {
        public void run() {
            String requestUrl = "https://www." + MainApplication.getInstance().domain + "/Shops/APP/GetMemberInfoByAPP/0?shopID=" + MainApplication.getInstance().shopId +
                    "&memID=" + memNumEdit.getText().toString();
            try {
                HttpRequest request = new HttpRequest(requestUrl);
                TextHolder reply = new TextHolder();

                URL url;
                HttpURLConnection conn;
                url = new URL(requestUrl);
                conn = (HttpURLConnection) url.openConnection();
                applyRequestHeaders(conn, "GET", request);
                conn.connect();

                InputStream inputStream = conn.getInputStream();
                reply.text = StreamUtil.readString(inputStream, conn.getHeaderField("Content-Encoding"), request.charset);
                conn.getHeaderField("Set-Cookie");
                conn.disconnect();

                Message msg = Message.obtain();
                msg.what = 3;
                msg.obj = reply.text;
                handler.sendMessage(msg);//发送消息
            } catch (Exception ex) {
                Message msg = Message.obtain();
                msg.what = 301;
                msg.obj = ex.getMessage();
                handler.sendMessage(msg);//发送消息
            }
        }
    };

    /**
     * Looks up the card through the TCP peer with a C0001 line. Every reply line is posted as
     * message 3, and a connect or read failure posts 301.
     */
    Runnable memCardTaskOffline = new Runnable() {
        public void run() {
            try {
                final Socket socket = new Socket();
                socket.connect(
                        new InetSocketAddress(
                                MainApplication.getInstance().orderNo, MainApplication.getInstance().port), 3000);
                BufferedReader input = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                OutputStream output = socket.getOutputStream();
                output.write(("C0001" + memNumEdit.getText().toString() + "\r\n").getBytes("utf-8"));
                output.flush();
                Looper.prepare();
                try {
                    String inputLine = null;

                    while (((inputLine = input.readLine()) != null)) {
                        Message msg = Message.obtain();
                        msg.what = 3;
                        msg.obj = inputLine;
                        handler.sendMessage(msg);//发送消息
                    }
                } catch (Exception ex) {
                    Message msg = Message.obtain();
                    msg.what = 301;
                    msg.obj = ex.getMessage();
                    handler.sendMessage(msg);//发送消息
                }

                Looper.myLooper().quitSafely();
                Looper.loop();
                socket.close();
            } catch (Exception ex) {
                Message msg = Message.obtain();
                msg.what = 301;
                msg.obj = ex.getMessage();
                handler.sendMessage(msg);//发送消息
            }
        }
    };
    /**
     * Asks the server for a stored address for the typed phone number. Handler branch 2 puts the
     * reply into addressEdit; a failure posts 201.
     */
    Runnable telAddressTask = new Runnable() {
        public void run() {
            String requestUrl = "https://www." + MainApplication.getInstance().domain + "/Shops/APP/GetSongcanTel/0?tel=" + telEdit.getText();
            try {
                HttpRequest request = new HttpRequest(requestUrl);
                TextHolder reply = new TextHolder();

                URL url;
                HttpURLConnection conn;
                url = new URL(requestUrl);
                conn = (HttpURLConnection) url.openConnection();
                applyRequestHeaders(conn, "GET", request);
                conn.connect();

                InputStream inputStream = conn.getInputStream();
                reply.text = StreamUtil.readString(inputStream, conn.getHeaderField("Content-Encoding"), request.charset);
                conn.getHeaderField("Set-Cookie");
                conn.disconnect();

                Message msg = Message.obtain();
                msg.what = 2;
                msg.obj = reply.text;
                handler.sendMessage(msg);//发送消息
            } catch (Exception ex) {
                Message msg = Message.obtain();
                msg.what = 201;
                msg.obj = ex.getMessage();
                handler.sendMessage(msg);//发送消息
            }
        }
    };

    /**
     * Receives the scanner result started by startScan with request code 11002.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 扫描二维码/条码回传
        if (requestCode == 11002 && resultCode == RESULT_OK) {
            // The scanner returns its text under the qr_scan_result extra. It is put into the
            // coupon number field of the ticket dialog, which must still be dialogView.
            Bundle bundle = data.getExtras();
            String scanResult = bundle.getString("qr_scan_result");
            ((EditText) dialogView.findViewById(R.id.bill_dianzi_num)).setText(scanResult);

            // The coupon is checked against the current payable amount, for example price=65.00
            // for a total of 100 with 35 already taken off.
            String payableText = NumberUtil.formatValue(totalAmount - ticketAmount - discountAmount - memPay);
            final String requestUrl = "https://www." + MainApplication.getInstance().domain + "/Shops/APP/GetDianziCoupon/0?var_data=" + MainApplication.getInstance().shopId + '\u224C'
                    + scanResult + "&price=" + payableText;

            // The coupon request runs off the UI thread. Its reply goes to handler branch 1, which
            // fills bill_tikect_price or shows why the coupon was refused.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        HttpRequest request = new HttpRequest(requestUrl);
                        TextHolder reply = new TextHolder();

                        URL url;
                        HttpURLConnection conn;
                        url = new URL(requestUrl);
                        conn = (HttpURLConnection) url.openConnection();
                        applyRequestHeaders(conn, "GET", request);
                        conn.connect();

                        InputStream inputStream = conn.getInputStream();
                        reply.text = StreamUtil.readString(inputStream, conn.getHeaderField("Content-Encoding"), request.charset);
                        conn.getHeaderField("Set-Cookie");
                        conn.disconnect();

                        Message msg = Message.obtain();
                        msg.what = 1;
                        msg.obj = reply.text;
                        handler.sendMessage(msg);//发送消息
                    } catch (Exception ex) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MainApplication.getInstance().showToast("系统发生错误");
                            }
                        });
                    }
                }
            }).start();

        }

    }

    /**
     * Changes of bill_chk_paotui also reach this method but match no branch. Only bill_chk_tuihuo
     * changes state here.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean checked) {
        if (buttonView.getId() == R.id.bill_chk_tuihuo) {
            if (checked) {
                // The same expireDate check guards every paid feature: a negative compareDates
                // result blocks the feature, and here it also unchecks the box again.
                if (DateUtil.compareDates(MainApplication.getInstance().expireDate, DateUtil.currentDate()) < 0) {
                    ((CheckBox) findViewById(R.id.bill_chk_tuihuo)).setChecked(false);
                    MainApplication.getInstance().showToast("网络认证失效，无法使用此功能");
                } else {
                    ((RelativeLayout) findViewById(R.id.bill_gengduo_con)).setVisibility(View.GONE);
                    ((RelativeLayout) findViewById(R.id.bill_mem_con)).setVisibility(View.GONE);
                    // Checking the box drops any member payment and ticket amount but keeps the
                    // discount, so the payable amount becomes totalAmount minus discountAmount;
                    // 100 with 5 off gives 95.
                    memberNo = "";
                    memFlag = 0;

                    payMode = 1;

                    memPay = 0;
                    pointsBalance = 0;
                    cashBalance = 0;

                    ticketAmount = 0;

                    memId = "";

                    ((TextView) findViewById(R.id.bill_mem_price)).setText("支付:0.00元");
                    ((TextView) findViewById(R.id.bill_gengduo_price)).setText("支付:0.00元");
                    ((TextView) findViewById(R.id.bill_txt_ys)).setText("应收总额:" +
                            NumberUtil.formatValue(totalAmount - ticketAmount - discountAmount - memPay) + "元");
                    ((EditText) findViewById(R.id.bill_txt_ss)).setText(NumberUtil.formatValue(totalAmount - ticketAmount - discountAmount - memPay));
                }

            } else {
                ((RelativeLayout) findViewById(R.id.bill_gengduo_con)).setVisibility(View.VISIBLE);
                ((RelativeLayout) findViewById(R.id.bill_mem_con)).setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Handles fixed views by id in the switch. Generated ticket and discount items have no id,
     * fall to the default case, and are handled by their tag after the switch.
     */
    @Override
    public void onClick(View view) {
        Thread thread;
        // Set by the branches that build a dialog, so the shared display code after the switch
        // shows it.
        boolean showDialog = false;
        switch (view.getId()) {
            case R.id.img_back:
                finish();
                break;
            // Cash skips the QR dialog and submits the record at once with payType "4".
            case R.id.bill_btn_xianjin:
                MainApplication.getInstance().showLoading(BillActivity.this);
                payType = "4";
                thread = new Thread(checkoutTask);
                thread.start();

                break;
            // Shown only in the QR dialog when flag is not 1. payType keeps the "6" or "7" set by
            // the wallet button that opened the dialog.
            case R.id.btn_qrcode_pay:
                MainApplication.getInstance().showLoading(BillActivity.this);

                thread = new Thread(checkoutTask);
                thread.start();
                break;
            case R.id.bill_btn_weixin:
                // With bill_chk_tuihuo checked, no QR code is fetched and the record is sent
                // directly with payType "6".
                if (DateUtil.compareDates(MainApplication.getInstance().expireDate, DateUtil.currentDate()) < 0) {
                    MainApplication.getInstance().showToast("网络认证失效，无法使用此功能");
                } else {
                    MainApplication.getInstance().showLoading(BillActivity.this);

                    payType = "6";
                    if (((CheckBox) findViewById(R.id.bill_chk_tuihuo)).isChecked()) {
                        thread = new Thread(checkoutTask);
                    } else {
                        thread = new Thread(weixinPayTask);
                    }

                    thread.start();
                }
                break;
            case R.id.bill_btn_zhifubao:
                // Same flow as the WeChat button, with payType "7" and alipayTask.
                if (DateUtil.compareDates(MainApplication.getInstance().expireDate, DateUtil.currentDate()) < 0) {
                    MainApplication.getInstance().showToast("网络认证失效，无法使用此功能");
                } else {
                    MainApplication.getInstance().showLoading(BillActivity.this);

                    payType = "7";
                    if (((CheckBox) findViewById(R.id.bill_chk_tuihuo)).isChecked()) {
                        thread = new Thread(checkoutTask);
                    } else {
                        thread = new Thread(alipayTask);
                    }

                    thread.start();
                }
                break;
            // Builds the ticket dialog: first a "tikect0" button for electronic coupons, then one
            // "tikect"+RingID button per TBServiceRing row. The one matching bill_gengduo_txt's
            // tag is highlighted.
            case R.id.bill_gengduo_con:
                dialog = new Dialog(BillActivity.this, R.style.BottomDialog);
                dialogView = LayoutInflater.from(BillActivity.this).inflate(R.layout.dialog_bill_tikect, null);
                GridLayout gridLayout = (GridLayout) dialogView.findViewById(R.id.beizhu_grid);

                okView = (TextView) dialogView.findViewById(R.id.beizhu_ok);
                okView.setOnClickListener(this);

                ImageView scanView = (ImageView) dialogView.findViewById(R.id.img_scan);
                scanView.setOnClickListener(this);

                gridLayout.removeAllViews();

                Button couponButton = new Button(BillActivity.this);
                couponButton.setTag("tikect0");
                resources = getBaseContext().getResources();
                couponButton.setTextColor(resources.getColorStateList(R.color.grey));

                couponButton.setBackgroundResource(R.drawable.btn_beizhu0);
                // A saved selection of "0" also opens the coupon number row, so an electronic
                // coupon can be edited again.
                if (((TextView) findViewById(R.id.bill_gengduo_txt)).getTag().toString().equals("0")) {
                    couponButton.setBackgroundResource(R.drawable.btn_beizhu1);
                    LinearLayout couponRow = (LinearLayout) dialogView.findViewById(R.id.bill_dianzi_con);
                    couponRow.setVisibility(View.VISIBLE);
                }

                couponButton.setText("电子卡券");
                GridLayout.LayoutParams params =
                        new GridLayout.LayoutParams(GridLayout.spec(GridLayout.UNDEFINED, GridLayout.FILL, 1f),
                                GridLayout.spec(GridLayout.UNDEFINED, GridLayout.FILL, 1f));
                params.setMargins(5, 5, 5, 5);
                // Every button gets equal column weight with a fixed height of 80 pixels and
                // 5-pixel margins.
                params.height = 80;

                couponButton.setLayoutParams(params);
                couponButton.setOnClickListener(this);

                gridLayout.addView(couponButton);
                result = db.rawQuery("SELECT RingID,RingName FROM TBServiceRing ", null);
                while (result.moveToNext()) {
                    Button ringButton = new Button(BillActivity.this);
                    ringButton.setTag("tikect" + result.getString(0));
                    resources = getBaseContext().getResources();
                    ringButton.setTextColor(resources.getColorStateList(R.color.grey));
                    ringButton.setBackgroundResource(R.drawable.btn_beizhu0);

                    if (((TextView) findViewById(R.id.bill_gengduo_txt)).getTag().toString().equals(result.getString(0))) {
                        ringButton.setBackgroundResource(R.drawable.btn_beizhu1);
                    }

                    ringButton.setText(result.getString(1));
                    GridLayout.LayoutParams ringParams =
                            new GridLayout.LayoutParams(GridLayout.spec(GridLayout.UNDEFINED, GridLayout.FILL, 1f),
                                    GridLayout.spec(GridLayout.UNDEFINED, GridLayout.FILL, 1f));
                    ringParams.setMargins(5, 5, 5, 5);
                    ringParams.height = 80;
                    ringButton.setLayoutParams(ringParams);
                    ringButton.setOnClickListener(this);

                    gridLayout.addView(ringButton);
                }

                // Shows the ticket amount already applied so it can be changed instead of typed
                // again.
                if (ticketAmount != 0) {
                    ((EditText) dialogView.findViewById(R.id.bill_tikect_price)).setText(NumberUtil.formatValue(ticketAmount));
                }

                showDialog = true;
                break;
            // Builds the discount list: "dicount0" first, then every scheme that has range rows in
            // OrderID order, then "dicount10". Taps are handled by the tag code after the switch.
            case R.id.bill_dazhe_con:

                dialog = new Dialog(BillActivity.this, R.style.BottomDialog);
                dialogView = LayoutInflater.from(BillActivity.this).inflate(R.layout.dialog_bill_count, null);
                discountContainer = (LinearLayout) dialogView.findViewById(R.id.bill_discount_con);

                discountText = new TextView(BillActivity.this);
                discountText.setText("普通消费");
                discountText.setClickable(true);
                discountText.setTag("dicount0");
                resources = getBaseContext().getResources();
                discountText.setTextColor(resources.getColorStateList(R.color.grey));
                discountText.setHeight(110);
                discountText.setPadding(5, 25, 5, 5);
                discountText.setBackgroundResource(R.drawable.gengduo_item_back1);
                discountText.setOnClickListener(this);

                discountContainer.addView(discountText);

                // Only schemes with at least one TBDiscountRange row are listed, because the
                // discount amount is summed from those rows.
                result = db.rawQuery("select DiscountID,DiscountName from TBDiscountType where DiscountID in (select DiscountID from TBDiscountRange) order by OrderID", null);
                while (result.moveToNext()) {
                    TextView schemeText = new TextView(BillActivity.this);
                    schemeText.setText(result.getString(1));
                    schemeText.setClickable(true);
                    schemeText.setTag("dicount" + result.getString(0));
                    schemeText.setTextColor(resources.getColorStateList(R.color.grey));
                    schemeText.setHeight(110);
                    schemeText.setPadding(5, 25, 5, 5);
                    schemeText.setBackgroundResource(R.drawable.gengduo_item_back1);
                    schemeText.setOnClickListener(this);

                    discountContainer.addView(schemeText);
                }

                discountText = new TextView(BillActivity.this);
                discountText.setText("按会员价打折");
                discountText.setClickable(true);
                discountText.setTag("dicount10");
                resources = getBaseContext().getResources();
                discountText.setTextColor(resources.getColorStateList(R.color.grey));
                discountText.setHeight(110);
                discountText.setPadding(5, 25, 5, 5);
                discountText.setBackgroundResource(R.drawable.gengduo_item_back1);
                discountText.setOnClickListener(this);

                discountContainer.addView(discountText);

                showDialog = true;
                break;
            // Opens the member dialog and keeps references to its fields, which txt_mem_query,
            // btn_mem_ok and handler branch 3 read later.
            case R.id.bill_mem_con:

                dialog = new Dialog(BillActivity.this, R.style.BottomDialog);
                dialogView = LayoutInflater.from(BillActivity.this).inflate(R.layout.dialog_bill_mem, null);

                memOkView = (TextView) dialogView.findViewById(R.id.btn_mem_ok);
                memOkView.setOnClickListener(this);
                memNumEdit = (EditText) dialogView.findViewById(R.id.bill_mem_num);
                memPriceEdit = (EditText) dialogView.findViewById(R.id.bill_mem_price);
                memScanView= (ImageView) dialogView.findViewById(R.id.img_mem_scan);
                memScanView.setOnClickListener(this);

                if (memId != "") {
                    ((EditText) dialogView.findViewById(R.id.bill_mem_num)).setText(memId);
                }
                // Proposes the previously accepted card amount, or else the whole amount currently
                // in bill_txt_ss, such as "65.00".
                if (memPay != 0) {
                    ((EditText) dialogView.findViewById(R.id.bill_mem_price)).setText(NumberUtil.formatValue(memPay));
                } else {
                    ((EditText) dialogView.findViewById(R.id.bill_mem_price)).setText(((EditText) findViewById(R.id.bill_txt_ss)).getText());
                }

                cashButton = (Button) dialogView.findViewById(R.id.txt_mem_price);
                cashButton.setOnClickListener(this);
                cashButton.setText("现金余额：" + NumberUtil.formatValue(cashBalance));

                pointsButton = (Button) dialogView.findViewById(R.id.txt_mem_point);
                pointsButton.setOnClickListener(this);
                pointsButton.setText("积分余额：" + NumberUtil.formatValue(pointsBalance));

                memQueryButton = (Button) dialogView.findViewById(R.id.txt_mem_query);
                memQueryButton.setOnClickListener(this);

                // Highlights the button matching payMode: neither for 0, cash for 1, points for
                // anything else.
                switch (payMode) {
                    case 0:
                        cashButton.setBackgroundResource(R.drawable.btn_beizhu0);
                        pointsButton.setBackgroundResource(R.drawable.btn_beizhu0);
                        break;
                    case 1:
                        cashButton.setBackgroundResource(R.drawable.btn_beizhu1);
                        pointsButton.setBackgroundResource(R.drawable.btn_beizhu0);
                        break;
                    default:
                        cashButton.setBackgroundResource(R.drawable.btn_beizhu0);
                        pointsButton.setBackgroundResource(R.drawable.btn_beizhu1);
                        break;
                }
                showDialog = true;
                break;
            // This check uses MainApplication's payMode, not this activity's payMode field.
            case R.id.txt_mem_query:
                if (MainApplication.getInstance().payMode < 2) {
                    MainApplication.getInstance().showToast("免费版或专业版无法使用此功能");
                    return;
                } else {
                    if (memNumEdit.getText().toString().equals("")) {
                        MainApplication.getInstance().showToast("请输入会员卡号");
                        return;
                    }
                    // Clears the previous member, balances, card payment and password-free state
                    // before the lookup, so a failed lookup leaves no old member usable. payMode
                    // goes back to 1.
                    memFlag = 0;

                    memberNo = "";

                    cashBalance = 0;
                    pointsBalance = 0;

                    cashButton.setText("现金余额：0.00");
                    pointsButton.setText("积分余额：0.00");

                    payMode = 1;
                    cashButton.setBackgroundResource(R.drawable.btn_beizhu1);
                    pointsButton.setBackgroundResource(R.drawable.btn_beizhu0);

                    memId = "";
                    memPay = 0;

                    ((TextView) findViewById(R.id.bill_mem_price)).setText("支付:0.00元");
                    ((TextView) findViewById(R.id.bill_txt_ys)).setText("应收总额:" +
                            NumberUtil.formatValue(totalAmount - ticketAmount - discountAmount - memPay) + "元");
                    ((EditText) findViewById(R.id.bill_txt_ss)).setText(NumberUtil.formatValue(NumberUtil.roundValue(totalAmount - ticketAmount - discountAmount - memPay)));

                    MainApplication.getInstance().showLoading(BillActivity.this);

                    // Uses HTTPS when printCount or sortOrder is 1, and the TCP peer otherwise.
                    if (MainApplication.getInstance().printCount == 1 || MainApplication.getInstance().sortOrder == 1) {
                        thread = new Thread(memCardTask);
                    } else {
                        thread = new Thread(memCardTaskOffline);
                    }
                    thread.start();

                }
                break;
            // Sets the scanner's prompt, then starts the camera flow, which may first ask for the
            // permission.
            case R.id.img_scan:
                MainApplication.getInstance().scanHint = "请扫电子优惠券二维码";
                startScan();
                break;
            // Confirms the ticket dialog using the selection stored in bill_gengduo_con's tag: "A"
            // for none, "0" for an electronic coupon, or a RingID.
            case R.id.beizhu_ok:

                if (DateUtil.compareDates(MainApplication.getInstance().expireDate, DateUtil.currentDate()) < 0) {
                    MainApplication.getInstance().showToast("网络认证失效，无法使用此功能");
                    break;
                }

                // "A" clears every ticket field, so the payable amount goes back up by the old
                // ticket amount.
                if (((RelativeLayout) findViewById(R.id.bill_gengduo_con)).getTag().toString().equals("A")) {
                    ((TextView) findViewById(R.id.bill_gengduo_txt)).setText("更多支付");
                    ((TextView) findViewById(R.id.bill_gengduo_price)).setText("支付:0.00元");
                    ((TextView) findViewById(R.id.bill_gengduo_txt)).setTag("A");
                    ticketName = "";
                    ticketCode = "";
                    ticketAmount = 0;
                } else {
                    // An amount is required for either kind of ticket; for an electronic coupon it
                    // is usually filled by handler branch 1 after a scan.
                    if (((EditText) dialogView.findViewById(R.id.bill_tikect_price)).getText().toString().equals("")) {
                        MainApplication.getInstance().showToast("请输入优惠券金额");
                        break;
                    } else {
                        if (((RelativeLayout) findViewById(R.id.bill_gengduo_con)).getTag().toString().equals("0")) {
                            if (((EditText) dialogView.findViewById(R.id.bill_dianzi_num)).getText().toString().equals("")) {
                                MainApplication.getInstance().showToast("请输入优惠券号码");
                                break;
                            }
                            ticketName = "电子优惠券";
                            ticketCode = ((EditText) dialogView.findViewById(R.id.bill_dianzi_num)).getText().toString();
                            ((TextView) findViewById(R.id.bill_gengduo_txt)).setText("电子优惠券");
                            ((TextView) findViewById(R.id.bill_gengduo_txt)).setTag("0");
                        } else {
                            // Reads the ring's name for the label and the record; the tag holds
                            // the RingID set by the ticket button.
                            result = db.rawQuery("SELECT RingID,RingName FROM TBServiceRing where RingID='" + ((RelativeLayout) findViewById(R.id.bill_gengduo_con)).getTag().toString() + "'", null);
                            result.moveToFirst();
                            ((TextView) findViewById(R.id.bill_gengduo_txt)).setText(result.getString(1));
                            ((TextView) findViewById(R.id.bill_gengduo_txt)).setTag(result.getString(0));
                            ticketName = result.getString(1);
                            ticketCode = "";
                        }
                        // The amount typed is rounded and subtracted; ticket 10 on a total of 100
                        // with no other reductions gives 90. Text that is not a number throws out
                        // of onClick.
                        ticketAmount = NumberUtil.roundValue(Double.valueOf(((EditText) dialogView.findViewById(R.id.bill_tikect_price)).getText().toString()));
                        ((TextView) findViewById(R.id.bill_gengduo_price)).setText("支付:" + NumberUtil.formatValue(ticketAmount) + "元");
                    }
                }

                ((TextView) findViewById(R.id.bill_txt_ys)).setText("应收总额:" +
                        NumberUtil.formatValue(totalAmount - ticketAmount - discountAmount - memPay) + "元");
                ((EditText) findViewById(R.id.bill_txt_ss)).setText(NumberUtil.formatValue(NumberUtil.roundValue(totalAmount - ticketAmount - discountAmount - memPay)));

                // The dialog is hidden, not dismissed, and the field is dropped so later branches
                // open a fresh one.
                if (dialog.isShowing()) {
                    dialog.hide();
                    dialog = null;
                }
                break;
            // Checks the expireDate rule, then requires a lookup that succeeded since the last
            // reset, shown by a non-empty memberNo.
            case R.id.btn_mem_ok:

                if (DateUtil.compareDates(MainApplication.getInstance().expireDate, DateUtil.currentDate()) < 0) {
                    MainApplication.getInstance().showToast("网络认证失效，无法使用此功能");
                    break;
                }

                if (memberNo.equals("")) {
                    MainApplication.getInstance().showToast("请正确查询会员信息");
                    break;
                }

                // A password prompt is shown only when payMode is 1 or 2 and memPassword differs
                // from the fixed literal; otherwise settleMember runs at once.
                if (!memPassword.equals("000000") && (payMode == 1 || payMode == 2)) {
                    final EditText passwordEdit = new EditText(this);
                    passwordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    new AlertDialog.Builder(this).setTitle("请输入密码").setIcon(
                            android.R.drawable.ic_dialog_info).setView(
                            passwordEdit).setPositiveButton("确定",
                            new DialogInterface.OnClickListener() {
                                // settleMember runs only if the typed text equals memPassword; any
                                // other entry shows a toast and changes nothing.
                                public void onClick(DialogInterface dialog, int i) {
                                    if (memPassword.equals(passwordEdit.getText().toString())) {
                                        settleMember();
                                    } else {
                                        MainApplication.getInstance().showToast("密码错误");
                                    }
                                }
                            }).setNegativeButton("取消",
                            null).show();

                } else {
                    settleMember();
                }
                break;
            // Opens the delivery dialog and keeps its fields for btn_adds_ok, bill_btn_tel and
            // handler branch 2.
            case R.id.bill_ll_adds:
                dialog = new Dialog(BillActivity.this, R.style.BottomDialog);
                dialogView = LayoutInflater.from(BillActivity.this).inflate(R.layout.dialog_bill_adds, null);

                addsOkView = (TextView) dialogView.findViewById(R.id.btn_adds_ok);
                telButton = (Button) dialogView.findViewById(R.id.bill_btn_tel);
                telEdit = (EditText) dialogView.findViewById(R.id.bill_txt_tel);
                addressEdit = (EditText) dialogView.findViewById(R.id.bill_txt_adds);

                addsOkView.setOnClickListener(this);
                telButton.setOnClickListener(this);

                showDialog = true;
                break;
            // Stores the address and phone in MainApplication, where checkoutTask and printReceipt
            // read them, and shows them as "(phone)address".
            case R.id.btn_adds_ok:
                MainApplication.getInstance().deliveryAddress = addressEdit.getText().toString();
                MainApplication.getInstance().deliveryPhone = telEdit.getText().toString();
                ((TextView) findViewById(R.id.bill_edit_adds)).setText("(" + telEdit.getText() + ")" + addressEdit.getText());

                if (dialog.isShowing()) {
                    dialog.hide();
                    dialog = null;
                }
                break;
            // Needs a phone number before asking the server for its stored address.
            case R.id.bill_btn_tel:
                if (telEdit.getText().toString().equals("")) {
                    MainApplication.getInstance().showToast("请输入电话号码");
                    break;
                }
                thread = new Thread(telAddressTask);
                thread.start();
                break;

            // Pressing points while points is already selected clears both buttons and sets
            // payMode 0; otherwise points is selected with payMode 2.
            case R.id.txt_mem_point:

                if (payMode == 2) {
                    cashButton.setBackgroundResource(R.drawable.btn_beizhu0);
                    pointsButton.setBackgroundResource(R.drawable.btn_beizhu0);
                    payMode = 0;
                } else {
                    cashButton.setBackgroundResource(R.drawable.btn_beizhu0);
                    pointsButton.setBackgroundResource(R.drawable.btn_beizhu1);
                    payMode = 2;
                }
                break;
            // Same toggle for cash: pressing it while selected gives payMode 0, otherwise payMode
            // 1.
            case R.id.txt_mem_price:
                if (payMode == 1) {
                    cashButton.setBackgroundResource(R.drawable.btn_beizhu0);
                    pointsButton.setBackgroundResource(R.drawable.btn_beizhu0);
                    payMode = 0;
                } else {
                    cashButton.setBackgroundResource(R.drawable.btn_beizhu1);
                    pointsButton.setBackgroundResource(R.drawable.btn_beizhu0);
                    payMode = 1;
                }
                break;

            default:

                break;
        }
        // Shared display code for the dialogs built above: full screen width, anchored at the
        // bottom, with the BottomDialog animation.
        if (showDialog) {
            dialog.setContentView(dialogView);
            ViewGroup.LayoutParams layoutParams = dialogView.getLayoutParams();
            layoutParams.width = getResources().getDisplayMetrics().widthPixels;
            dialogView.setLayoutParams(layoutParams);
            dialog.getWindow().setGravity(Gravity.BOTTOM);
            dialog.getWindow().setWindowAnimations(R.style.BottomDialog_Animation);
            dialog.show();
        }

        // Generated discount items carry tags starting with "dicount". They run the same
        // expireDate check before any amount changes.
        if (view.getTag() != null && view.getTag().toString().indexOf("dicount") > -1) {
            if (DateUtil.compareDates(MainApplication.getInstance().expireDate, DateUtil.currentDate()) < 0) {
                MainApplication.getInstance().showToast("网络认证失效，无法使用此功能");
            } else {
                // Strips the prefix to get the scheme id, such as "dicount7" becoming "7".
                discountId = view.getTag().toString().replaceAll("dicount", "");
                if (view.getTag().toString() == "dicount0") {
                    ((TextView) findViewById(R.id.bill_dazhe_txt)).setText("普通消费");
                    ((TextView) findViewById(R.id.bill_dazhe_price)).setText("优惠:0.00元");
                    discountAmount = 0;
                } else if (view.getTag().toString() == "dicount10") {
                    ((TextView) findViewById(R.id.bill_dazhe_txt)).setText("按会员价格打折");
                    ((TextView) findViewById(R.id.bill_dazhe_price)).setText("优惠:0.00元");
                    discountAmount = 0;
                    // "dicount10" takes the sum of every item's getProfit as the discount.
                    for (int i = 0; i < cartItems.size(); i++) {
                        discountAmount += cartItems.get(i).getProfit();
                    }
                } else {
                    // Column 9, DiscountFlag, decides when a scheme applies: "0" always, "1" when
                    // today's weekday column holds "1", "2" when today falls inside the
                    // StrDate–EndDate range.
                    result = db.rawQuery("select Sunday,Monday,Tuesday,Wednesday,Thursday,Friday,Saturday,DiscountID,DiscountName,DiscountFlag,StrDate,EndDate,IsDefault from TBDiscountType where DiscountID='" + discountId + "'", null);
                    result.moveToFirst();
                    boolean canDiscount = false;
                    discountAmount = 0;
                    if (result.getString(9).equals("0")) {
                        canDiscount = true;

                    } else if (result.getString(9).equals("1")) {
                        //星期几
                        int weekDay = 9;

                        String today = "";
                        Date nowDate = new Date();
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                        today = dateFormat.format(nowDate);
                        try {
                            weekDay = getWeekdayIndex(today);
                        } catch (Throwable ex) {
                            ex.printStackTrace();
                        }

                        // Columns 0 to 6 are Sunday to Saturday in the query, the same order
                        // getWeekdayIndex returns.
                        if (result.getString(weekDay).equals("1")) {
                            canDiscount = true;
                        }

                    } else if (result.getString(9).equals("2")) {
                        Date nowDate = new Date();
                        SimpleDateFormat dateFormat = new SimpleDateFormat("MMdd");
                        // Dates are compared as MMdd integers: today 0315 becomes 315 and applies
                        // for StrDate 0301 (301) to EndDate 0331 (331).
                        int todayMMdd = Integer.parseInt(dateFormat.format(nowDate));
                        int beginMMdd = Integer.parseInt(result.getString(10));
                        int endMMdd = Integer.parseInt(result.getString(11));
                        if (endMMdd >= todayMMdd && beginMMdd <= todayMMdd) {
                            canDiscount = true;
                        }
                    }

                    // When the scheme does not apply, discountAmount stays 0 and the label keeps
                    // its previous text.
                    if (canDiscount) {
                        ((TextView) findViewById(R.id.bill_dazhe_txt)).setText(result.getString(8));
                        ((TextView) findViewById(R.id.bill_dazhe_txt)).setTag(result.getString(7));
                        discountAmount = 0;
                        result = db.rawQuery("select ClassID,DiscountValue from TBDiscountRange where DiscountID='" + discountId + "'", null);
                        while (result.moveToNext()) {
                            for (int i = 0; i < cartItems.size(); i++) {
                                if (cartItems.get(i).getCode().equals(result.getString(0))) {
                                    // Each range row discounts the items whose code equals its
                                    // ClassID. An item totalling 50 with DiscountValue 0.8 adds
                                    // 10.
                                    discountAmount += cartItems.get(i).getTotalPrice() * (1 - result.getDouble(1));
                                }
                            }
                        }
                    }
                }
                // Rounds the discount, then refreshes the discount label, the payable total and
                // the amount collected.
                discountAmount = NumberUtil.roundValue(discountAmount);
                ((TextView) findViewById(R.id.bill_dazhe_price)).setText("优惠:" + NumberUtil.formatValue(discountAmount) + "元");
                ((TextView) findViewById(R.id.bill_txt_ys)).setText("应收总额:" +
                        NumberUtil.formatValue(totalAmount - ticketAmount - discountAmount - memPay) + "元");
                ((EditText) findViewById(R.id.bill_txt_ss)).setText(NumberUtil.formatValue(NumberUtil.roundValue(totalAmount - ticketAmount - discountAmount - memPay)));

                if (dialog.isShowing()) {
                    dialog.hide();
                    dialog = null;
                }
            }
        } else if (view.getTag() != null && view.getTag().toString().indexOf("tikect") > -1) {
            ((TextView) findViewById(R.id.bill_gengduo_txt)).setTag(((RelativeLayout) findViewById(R.id.bill_gengduo_con)).getTag());
            Button tappedButton = (Button) view;
            GridLayout ticketGrid = (GridLayout) dialogView.findViewById(R.id.beizhu_grid);

            int i;
            for (i = 0; i < ticketGrid.getChildCount(); i++) {
                if (ticketGrid.getChildAt(i).getTag().toString().indexOf("tikect") > -1) {
                    ticketGrid.getChildAt(i).setBackgroundResource(R.drawable.btn_beizhu0);
                }
            }
            // Tapping the selected button again deselects it by setting "A" and hides the coupon
            // row. Any other tap selects it, and the row is shown only for "tikect0".
            if (((RelativeLayout) findViewById(R.id.bill_gengduo_con)).getTag().toString().equals(view.getTag().toString().replaceAll("tikect", ""))) {
                ((RelativeLayout) findViewById(R.id.bill_gengduo_con)).setTag("A");
                tappedButton.setBackgroundResource(R.drawable.btn_beizhu0);

                LinearLayout couponRow = (LinearLayout) dialogView.findViewById(R.id.bill_dianzi_con);
                couponRow.setVisibility(View.GONE);
            } else {
                ((RelativeLayout) findViewById(R.id.bill_gengduo_con)).setTag(view.getTag().toString().replaceAll("tikect", ""));
                tappedButton.setBackgroundResource(R.drawable.btn_beizhu1);
                LinearLayout couponRow = (LinearLayout) dialogView.findViewById(R.id.bill_dianzi_con);
                if (view.getTag().toString().equals("tikect0")) {
                    couponRow.setVisibility(View.VISIBLE);
                } else {
                    couponRow.setVisibility(View.GONE);
                }
            }

        }
    }

    /**
     * Calendar numbers Sunday as 1 through Saturday as 7, so subtracting 1 gives 0 to 6. A
     * Wednesday gives 4 - 1 = 3, the Wednesday column. A date that cannot be parsed throws
     * ParseException to the caller.
     */
    private int getWeekdayIndex(String date) throws ParseException {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        Date parsed = dateFormat.parse(date);
        Calendar calendar = Calendar.getInstance();
        int[] weekdays = {0, 1, 2, 3, 4, 5, 6};
        try {
            calendar.setTime(parsed);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        int day = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        return weekdays[day < 0 ? 0 : day];

    }

    /**
     * Sets up the screen once: delivery rows, database, cart totals and the default discount
     * scheme.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bill);
        // Clears the delivery fields left in MainApplication by an earlier bill.
        MainApplication.getInstance().deliveryAddress = "";
        MainApplication.getInstance().deliveryPhone = "";
        // billType 0 hides the address and delivery-fee rows; other bill types show them.
        if (MainApplication.getInstance().billType == 0) {
            ((RelativeLayout) findViewById(R.id.bill_ll_adds)).setVisibility(View.GONE);
            ((RelativeLayout) findViewById(R.id.bill_ll_paotui)).setVisibility(View.GONE);
        } else {
            ((RelativeLayout) findViewById(R.id.bill_ll_adds)).setVisibility(View.VISIBLE);
            ((RelativeLayout) findViewById(R.id.bill_ll_paotui)).setVisibility(View.VISIBLE);
        }
        String dbPath = this.getFilesDir() + "/record.db";
        db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.CREATE_IF_NECESSARY);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Requires the launching intent to carry the cart as a serializable List under "LIST".
        cartItems = (List<CartItem>) getIntent().getExtras().getSerializable("LIST");
        ((ImageView) findViewById(R.id.img_back)).setOnClickListener(this);
        ((RelativeLayout) findViewById(R.id.bill_dazhe_con)).setOnClickListener(this);
        ((RelativeLayout) findViewById(R.id.bill_gengduo_con)).setOnClickListener(this);
        ((RelativeLayout) findViewById(R.id.bill_mem_con)).setOnClickListener(this);
        ((RelativeLayout) findViewById(R.id.bill_ll_adds)).setOnClickListener(this);

        ((TextView) findViewById(R.id.bill_btn_xianjin)).setOnClickListener(this);
        ((TextView) findViewById(R.id.bill_btn_weixin)).setOnClickListener(this);
        ((TextView) findViewById(R.id.bill_btn_zhifubao)).setOnClickListener(this);

        ((CheckBox) findViewById(R.id.bill_chk_paotui)).setOnCheckedChangeListener(this);
        ((CheckBox) findViewById(R.id.bill_chk_tuihuo)).setOnCheckedChangeListener(this);

        paotuiEdit = (EditText) findViewById(R.id.bill_edit_paotui);

        // Example: an item at "12.5" with quantity 2 and multiple 1 adds 25 to both totals. A gift
        // at 8 with multiple 0 adds 8 to totalConsume only, giving giftTotal 8.
        for (int i = 0; i < cartItems.size(); i++) {
            totalConsume += Double.parseDouble(cartItems.get(i).getPrice()) * cartItems.get(i).getQuantity();

            totalAmount += Double.parseDouble(cartItems.get(i).getPrice()) * cartItems.get(i).getQuantity() * cartItems.get(i).getMultiple();
        }
        totalConsume = NumberUtil.roundValue(totalConsume);
        totalAmount = NumberUtil.roundValue(totalAmount);
        giftTotal = totalConsume - totalAmount;
        giftTotal = NumberUtil.roundValue(giftTotal);

        ((TextView) findViewById(R.id.bill_txt_ze)).setText("消费总额:" + NumberUtil.formatValue(totalConsume) + "元");
        ((TextView) findViewById(R.id.bill_txt_ys)).setText("应收总额:" + NumberUtil.formatValue(totalAmount) + "元");
        ((TextView) findViewById(R.id.bill_txt_ss)).setText(NumberUtil.formatValue(NumberUtil.roundValue(totalAmount)));
        ListView cartList = (ListView) findViewById(R.id.list_cart);
        BillAdapter adapter = new BillAdapter(BillActivity.this, cartItems);
        cartList.setAdapter(adapter);
        ((TextView) findViewById(R.id.bill_goods_title)).setText("消费明细(" + cartItems.size() + "份)");

        // When the expireDate check passes, the first scheme marked IsDefault='1' is applied with
        // the same flag rules as a tap in the discount dialog.
        if (DateUtil.compareDates(MainApplication.getInstance().expireDate, DateUtil.currentDate()) >= 0) {
            Cursor result = null;
            try {
                result = db.rawQuery("select Sunday,Monday,Tuesday,Wednesday,Thursday,Friday,Saturday,DiscountID,DiscountName,DiscountFlag,StrDate,EndDate,IsDefault from TBDiscountType where IsDefault='1'", null);

                if (result.moveToFirst()) {
                    ((TextView) findViewById(R.id.bill_dazhe_txt)).setText(result.getString(8));
                    ((TextView) findViewById(R.id.bill_dazhe_txt)).setTag(result.getString(7));
                    // The default scheme's id is kept even when it does not apply today, so the
                    // record then carries that id with a 0 discount.
                    discountId = result.getString(7);
                    discountAmount = 0;

                    boolean canDiscount = false;

                    if (result.getString(9).equals("0")) {
                        canDiscount = true;

                    } else if (result.getString(9).equals("1")) {

                        String today = "";
                        int weekDay = 9;
                        Date nowDate = new Date();
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
                        today = dateFormat.format(nowDate);

                        try {
                            weekDay = getWeekdayIndex(today);
                        } catch (Throwable ex) {
                            ex.printStackTrace();
                        }

                        if (result.getString(weekDay).equals("1")) {
                            canDiscount = true;
                        }

                    } else if (result.getString(9).equals("2")) {
                        Date nowDate = new Date();
                        SimpleDateFormat dateFormat = new SimpleDateFormat("MMdd");
                        int todayMMdd = Integer.parseInt(dateFormat.format(nowDate));
                        int beginMMdd = Integer.parseInt(result.getString(10));
                        int endMMdd = Integer.parseInt(result.getString(11));
                        if (endMMdd >= todayMMdd && beginMMdd <= todayMMdd) {
                            canDiscount = true;
                        }
                    }
                    if (canDiscount) {
                        ((TextView) findViewById(R.id.bill_dazhe_txt)).setText(result.getString(8));
                        ((TextView) findViewById(R.id.bill_dazhe_txt)).setTag(result.getString(7));
                        discountAmount = 0;
                        // The range rows replace the cursor, and the finally block below closes
                        // the cursor that result holds at that point.
                        result = db.rawQuery("select ClassID,DiscountValue from TBDiscountRange where DiscountID='" + result.getString(7) + "'", null);
                        while (result.moveToNext()) {
                            for (int i = 0; i < cartItems.size(); i++) {
                                if (cartItems.get(i).getCode().equals(result.getString(0))) {
                                    discountAmount += cartItems.get(i).getTotalPrice() * (1 - result.getDouble(1));
                                }
                            }
                        }

                        discountAmount = NumberUtil.roundValue(discountAmount);
                        ((TextView) findViewById(R.id.bill_dazhe_price)).setText("优惠:" + NumberUtil.formatValue(discountAmount) + "元");
                        ((TextView) findViewById(R.id.bill_txt_ys)).setText("应收总额:" + NumberUtil.formatValue(totalAmount - ticketAmount - discountAmount - memPay) + "元");
                        ((EditText) findViewById(R.id.bill_txt_ss)).setText(NumberUtil.formatValue(totalAmount - ticketAmount - discountAmount - memPay));
                    }
                }

            } finally {
                // 如果资源没有被关闭，关闭它们
                if (null != result) {
                    result.close();
                    result = null;
                }
            }
        }
        paotuiEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {

            }

        });

        // The bill_chk_tuihuo box is offered only for billType 0 with a non-zero loginState.
        // tabIndex is set to 0 or 3 by bill type.
        if (MainApplication.getInstance().billType == 0) {
            if (MainApplication.getInstance().loginState == 0) {
                ((CheckBox) findViewById(R.id.bill_chk_tuihuo)).setVisibility(View.GONE);
            } else {
                ((CheckBox) findViewById(R.id.bill_chk_tuihuo)).setVisibility(View.VISIBLE);
            }
            MainApplication.getInstance().tabIndex = 0;
        } else {
            ((CheckBox) findViewById(R.id.bill_chk_tuihuo)).setVisibility(View.GONE);
            MainApplication.getInstance().tabIndex = 3;
        }

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Keeps the screen awake while the checkout screen is shown.
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

    }

    /**
     * checkPermission returning 2 sends the user to system settings, and 1 asks for the camera
     * permission with request code 11031. Any other value launches CaptureActivity for result
     * 11002.
     */
    public void startScan() {
        int cameraPermission = MainApplication.getInstance().checkPermission(BillActivity.this, Manifest.permission.CAMERA);
        if (cameraPermission == 2) {
            MainApplication.getInstance().showToast("请至系统权限管理,打开拍照权限");
            return;
        }
        if (cameraPermission == 1) {
            ActivityCompat.requestPermissions(BillActivity.this, new String[]{Manifest.permission.CAMERA}, 11031);
            return;
        }
        Intent intent = new Intent(BillActivity.this, CaptureActivity.class);
        startActivityForResult(intent, 11002);
    }

    /**
     * When the camera permission is granted, startScan runs again and this time reaches the
     * scanner.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 11031 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startScan();
        }
    }

    /**
     * Created with no Looper argument while the activity is built on the main thread, so every
     * branch runs on the UI thread even though all the senders are background threads.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                // Coupon reply: an empty string, "DT", "XF" or "MIN" clears the amount and shows
                // the matching toast; any other text becomes the coupon amount.
                if (msg.what == 1) {
                    if (msg.obj.toString().equals("")) {
                        ((EditText) dialogView.findViewById(R.id.bill_tikect_price)).setText("");
                        MainApplication.getInstance().showToast("电子卡券号码无效");
                    } else if (msg.obj.toString().equals("DT")) {
                        ((EditText) dialogView.findViewById(R.id.bill_tikect_price)).setText("");
                        MainApplication.getInstance().showToast("电子卡券有效期已过");
                    } else if (msg.obj.toString().equals("XF")) {
                        ((EditText) dialogView.findViewById(R.id.bill_tikect_price)).setText("");
                        MainApplication.getInstance().showToast("电子卡券已经消费");
                    } else if (msg.obj.toString().equals("MIN")) {
                        ((EditText) dialogView.findViewById(R.id.bill_tikect_price)).setText("");
                        MainApplication.getInstance().showToast("消费总额小于最低消费额");
                    } else {
                        ((EditText) dialogView.findViewById(R.id.bill_tikect_price)).setText(msg.obj.toString());
                    }
                } else if (msg.what == 2) {
                    addressEdit.setText(msg.obj.toString());
                } else if (msg.what == 3) {

                    // Replies "0", "1" and "3" are lookup errors shown as toasts; any other reply
                    // is parsed as member data.
                    if (msg.obj.toString().equals("0")) {
                        MainApplication.getInstance().showToast("会员卡号不正确");

                    } else if (msg.obj.toString().equals("1")) {
                        MainApplication.getInstance().showToast("会员卡号被停用");
                    } else if (msg.obj.toString().equals("3")) {
                        MainApplication.getInstance().showToast("会员卡号过期");
                    } else {
                        // Fields are split on ↑ and fields[0] is not used. Fields 1 to 4 give
                        // memberNo, cash balance, points balance and password; fewer fields throw,
                        // and the catch below shows a member-card error.
                        String[] fields = msg.obj.toString().split("[↑]");
                        memberNo = fields[1];
                        cashButton.setText("现金余额:" + fields[2]);
                        cashBalance = Double.valueOf(fields[2]);
                        pointsButton.setText("积分余额:" + fields[3]);
                        pointsBalance = Double.valueOf(fields[3]);
                        // memId is copied from the field only here, so btn_mem_ok settles against
                        // the number that was looked up.
                        memId = memNumEdit.getText().toString();
                        memPassword = fields[4];
                    }
                    MainApplication.getInstance().dismissLoading();
                } else if (msg.what == 5) {
                    MainApplication.getInstance().dismissLoading();
                    if (msg.obj.toString().equals("PAY_OK")) {
                        MainApplication.getInstance().showLoading(BillActivity.this);
                        Thread thread = new Thread(checkoutTask);
                        thread.start();
                    } else {
                        MainApplication.getInstance().showToast(msg.obj.toString());
                    }
                    if (dialog.isShowing()) {
                        dialog.hide();
                        dialog = null;
                    }
                } else if (msg.what == 6) {
                    MainApplication.getInstance().dismissLoading();
                    dialog = new Dialog(BillActivity.this, R.style.BottomDialog);
                    dialogView = LayoutInflater.from(BillActivity.this).inflate(R.layout.dialog_bill_qrcode, null);
                    final ImageView qrCodeView = (ImageView) dialogView.findViewById(R.id.img_qrcode);
                    // With flag 1, msg.obj is a URL string. The image is downloaded on a worker
                    // thread and set through post(), and the manual confirm button stays hidden.
                    if (MainApplication.getInstance().flag == 1) {
                        ((Button) dialogView.findViewById(R.id.btn_qrcode_pay)).setVisibility(View.GONE);

                        final Object qrUrl = msg.obj;
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    URL url = new URL(String.valueOf(qrUrl));
                                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                                    conn.setConnectTimeout(5000);
                                    conn.setRequestMethod("GET");
                                    int code = conn.getResponseCode();
                                    if (code == 200) {
                                        InputStream inputStream = conn.getInputStream();
                                        //根据输入流获取一个bitmap
                                        final Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                                        //将位图设置为ImageView的内容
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
                        ((Button) dialogView.findViewById(R.id.btn_qrcode_pay)).setVisibility(View.VISIBLE);
                        ((Button) dialogView.findViewById(R.id.btn_qrcode_pay)).setOnClickListener(BillActivity.this);
                        // Otherwise msg.obj is a Bitmap from the stored-image request or a byte[]
                        // from the socket, and btn_qrcode_pay is shown to submit the checkout by
                        // hand.
                        if (msg.obj instanceof Bitmap) {
                            qrCodeView.setImageBitmap((Bitmap) msg.obj);
                        } else {
                            byte[] picture = (byte[]) msg.obj;
                            Bitmap bitmap;
                            bitmap = BitmapFactory.decodeByteArray(picture, 0, picture.length);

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
                } else if (msg.what == 31) {
                    if (msg.obj.toString().substring(0, 1).equals("1")) {

                        // Receipts print only with printCount 1 and a passing expireDate check, on
                        // a new thread because the printer connection must not run on the UI
                        // thread.
                        if (MainApplication.getInstance().printCount == 1 && DateUtil.compareDates(MainApplication.getInstance().expireDate, DateUtil.currentDate()) >= 0) {
                            final String orderNo = msg.obj.toString().substring(1);
                            new Thread(new Runnable() { // 打印机的连接不在界面线程上
                                @Override
                                public void run() {
                                    printReceipt(orderNo);
                                }
                            }).start();
                        }
                        MainApplication.getInstance().dismissLoading();
                        MainApplication.getInstance().showToast("下单成功");
                        // Returns to MainActivity in a cleared task, so this checkout screen
                        // cannot be reached with Back.
                        nextIntent = new Intent(BillActivity.this, MainActivity.class);
                        nextIntent.setFlags
                                (Intent.FLAG_ACTIVITY_NEW_TASK
                                        | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(nextIntent);
                        if (dialog.isShowing()) {
                            dialog.hide();
                            dialog = null;
                        }
                    } else {
                        MainApplication.getInstance().dismissLoading();
                        MainApplication.getInstance().showToast("下单失败," + msg.obj);
                    }
                } else if (msg.what == 301) {
                    MainApplication.getInstance().showToast("获取会员信息失败");
                    MainApplication.getInstance().dismissLoading();
                } else if (msg.what == 501) {
                    MainApplication.getInstance().showToast("订单结帐发生错误");
                    MainApplication.getInstance().dismissLoading();
                } else if (msg.what == 601) {
                    MainApplication.getInstance().showToast("获取二维码发生错误");
                    MainApplication.getInstance().dismissLoading();
                }
            } catch (Exception ex) {
                if (msg.what == 1) {
                    MainApplication.getInstance().showToast("获取电子卡券发生错误");
                    MainApplication.getInstance().dismissLoading();
                } else if (msg.what == 2) {

                } else if (msg.what == 3) {

                    MainApplication.getInstance().showToast("获取会员卡发生错误");
                    MainApplication.getInstance().dismissLoading();
                } else if (msg.what == 5) {
                    MainApplication.getInstance().dismissLoading();
                    if (msg.obj.toString().equals("PAY_OK")) {
                        MainApplication.getInstance().showLoading(BillActivity.this);
                        Thread thread = new Thread(checkoutTask);
                        thread.start();
                    } else {
                        MainApplication.getInstance().showToast(msg.obj.toString());
                    }
                    if (dialog.isShowing()) {
                        dialog.hide();
                        dialog = null;
                    }
                } else if (msg.what == 6) {
                    MainApplication.getInstance().showToast("获取支付码发生错误");
                    MainApplication.getInstance().dismissLoading();

                }

            }
            super.handleMessage(msg);
        }
    };

    Intent nextIntent;

    /**
     * Turns the amount typed in the member dialog into memPay, checked against the balance that
     * payMode selects. Example: cash balance 80 and 50 typed gives memPay 50 and a payable of 50
     * on a total of 100; typing 90 shows the balance toast.
     */
    void settleMember() {

        // memPay is cleared first, so a rejected amount leaves no card payment behind.
        memPay = 0;
        try {
            if (payMode == 1) {
                if (NumberUtil.roundValue(Double.valueOf(memPriceEdit.getText().toString())) > cashBalance) {
                    MainApplication.getInstance().showToast("会员卡现金余额不足");
                    return;
                } else {
                    memPay = NumberUtil.roundValue(Double.valueOf(memPriceEdit.getText().toString()));
                    if (memPay <= 0) {
                        MainApplication.getInstance().showToast("会员卡支付金额不正确");
                        return;
                    }
                }
            } else if (payMode == 2) {
                // Points are compared before rounding, while cash is compared after rounding.
                if (Double.valueOf(memPriceEdit.getText().toString()) > pointsBalance) {
                    MainApplication.getInstance().showToast("会员卡积分余额不足");
                    return;
                } else {
                    memPay = NumberUtil.roundValue(Double.valueOf(memPriceEdit.getText().toString()));
                    if (memPay <= 0) {
                        MainApplication.getInstance().showToast("会员卡支付金额不正确");
                        return;
                    }
                }

            }
        } catch (NumberFormatException ex) {
            MainApplication.getInstance().showToast("会员卡支付金额不正确");
            return;
        }
        ((TextView) findViewById(R.id.bill_mem_price)).setText("支付:" + NumberUtil.formatValue(memPay) + "元");
        ((TextView) findViewById(R.id.bill_txt_ys)).setText("应收总额:" +
                NumberUtil.formatValue(totalAmount - ticketAmount - discountAmount - memPay) + "元");
        ((EditText) findViewById(R.id.bill_txt_ss)).setText(NumberUtil.formatValue(NumberUtil.roundValue(totalAmount - ticketAmount - discountAmount - memPay)));
        // memFlag becomes 1 even with payMode 0, where memPay stays 0.
        memFlag = 1;
        if (dialog.isShowing()) {
            dialog.hide();
            dialog = null;
        }
    }

    private void printOrder(String sequenceNo) {
        ReceiptPrinter printer = null;

        Cursor classCursor = db.rawQuery("select ClassID,PrintNM,PrintAdd from TBMenuClass where ClassID>1", null);
        try {
            while (classCursor.moveToNext()) {

                if (!classCursor.getString(1).equals("")) {

                    if (classCursor.getString(2).indexOf("\uFE4F") > -1) {
                        // A host and port printer is created only when pingHost returns 0;
                        // otherwise printer stays null and this class prints nothing.
                        if (printer == null && NumberUtil.pingHost(classCursor.getString(2).split("[\uFE4F]")[0]) == 0) {
                            printer = new ReceiptPrinter(BillActivity.this, classCursor.getString(2).split("[\uFE4F]")[0], Integer.valueOf(classCursor.getString(2).split("[\uFE4F]")[1]));
                        }

                    } else {
                        if (printer == null) {
                            printer = new ReceiptPrinter(BillActivity.this, classCursor.getString(2));
                            printer.connectQuietly();
                        }
                    }
                    if (printer != null) {
                        // paperWidth is static, so it is set before each class's output; width 0
                        // selects the shorter dash rule in the text below.
                        ReceiptPrinter.paperWidth = MainApplication.getInstance().kitchenPrintWidth;
                        int ticketCount = 0;
                        // kitchenPrintMode 0 prints one ticket per class listing all its items;
                        // any other mode prints one ticket per item.
                        if (MainApplication.getInstance().kitchenPrintMode == 0) {
                            List<CartItem> classItems = new ArrayList<CartItem>();

                            for (int k = 0; k < cartItems.size(); k++) {
                                // Item codes are parsed as integers to match ClassID; a code that
                                // is not numeric throws, and the catch below ends printing.
                                if (classCursor.getInt(0) == Integer.valueOf(cartItems.get(k).getCode())) {
                                    classItems.add(cartItems.get(k));
                                }
                            }
                            if (classItems.size() > 0) {
                                ticketCount++;
                                ReceiptPrinter.writeBytes(ReceiptPrinter.RESET);
                                ReceiptPrinter.writeBytes(ReceiptPrinter.LINE_SPACING);
                                ReceiptPrinter.writeBytes(ReceiptPrinter.ALIGN_CENTER);
                                ReceiptPrinter.writeBytes(ReceiptPrinter.DOUBLE_SIZE);
                                ReceiptPrinter.printText("点菜单" + "(" + sequenceNo + ")" + "\n\n");
                                ReceiptPrinter.writeBytes(ReceiptPrinter.ALIGN_LEFT);
                                ReceiptPrinter.writeBytes(ReceiptPrinter.NORMAL_SIZE);
                                if (MainApplication.getInstance().kitchenPrintWidth == 0) {
                                    ReceiptPrinter.printText("--------------------------------" + "\n");
                                } else {
                                    ReceiptPrinter.printText("-----------------------------------------------" + "\n");
                                }
                                for (int k = 0; k < classItems.size(); k++) {
                                    ReceiptPrinter.writeBytes(ReceiptPrinter.DOUBLE_SIZE);
                                    ReceiptPrinter.printText(
                                            classItems.get(k).getMultiple() == 0 ? "(赠)" + classItems.get(k).getName() + "\n" :
                                                    classItems.get(k).getName() + "\n");

                                    ReceiptPrinter.writeBytes(ReceiptPrinter.NORMAL_SIZE);
                                    ReceiptPrinter.printText(ReceiptPrinter.formatTwoColumns(classItems.get(k).getRemark(),
                                            String.valueOf(classItems.get(k).getQuantity())
                                                    + "/" + classItems.get(k).getUnit() + "\n"));
                                }
                                if (MainApplication.getInstance().kitchenPrintWidth == 0) {
                                    ReceiptPrinter.printText("--------------------------------" + "\n");
                                } else {
                                    ReceiptPrinter.printText("-----------------------------------------------" + "\n");
                                }
                                ReceiptPrinter.printText(ReceiptPrinter.formatTwoColumns("点菜时间", DateUtil.currentDateTime() + "\n"));
                                ReceiptPrinter.printText("\n\n\n\n");

                            }

                        } else {
                            for (int k = 0; k < cartItems.size(); k++) {
                                if (classCursor.getInt(0) == Integer.valueOf(cartItems.get(k).getCode())) {
                                    ticketCount++;
                                    ReceiptPrinter.writeBytes(ReceiptPrinter.RESET);
                                    ReceiptPrinter.writeBytes(ReceiptPrinter.LINE_SPACING);
                                    ReceiptPrinter.writeBytes(ReceiptPrinter.ALIGN_CENTER);
                                    ReceiptPrinter.writeBytes(ReceiptPrinter.DOUBLE_SIZE);
                                    ReceiptPrinter.printText("点菜单" + "(" + sequenceNo + ")" + "\n\n");
                                    ReceiptPrinter.writeBytes(ReceiptPrinter.ALIGN_LEFT);
                                    ReceiptPrinter.writeBytes(ReceiptPrinter.NORMAL_SIZE);

                                    if (MainApplication.getInstance().kitchenPrintWidth == 0) {
                                        ReceiptPrinter.printText("--------------------------------" + "\n");
                                    } else {
                                        ReceiptPrinter.printText("-----------------------------------------------" + "\n");
                                    }
                                    ReceiptPrinter.writeBytes(ReceiptPrinter.DOUBLE_SIZE);
                                    ReceiptPrinter.printText(
                                            cartItems.get(k).getMultiple() == 0 ? "(赠)" + cartItems.get(k).getName() + "\n" :
                                                    cartItems.get(k).getName() + "\n");
                                    ReceiptPrinter.writeBytes(ReceiptPrinter.NORMAL_SIZE);
                                    ReceiptPrinter.printText(ReceiptPrinter.formatTwoColumns(cartItems.get(k).getRemark(),
                                            String.valueOf(cartItems.get(k).getQuantity()) + "/"
                                                    + cartItems.get(k).getUnit() + "\n"));
                                    if (MainApplication.getInstance().kitchenPrintWidth == 0) {
                                        ReceiptPrinter.printText("--------------------------------" + "\n");
                                    } else {
                                        ReceiptPrinter.printText("-----------------------------------------------" + "\n");
                                    }
                                    ReceiptPrinter.printText(ReceiptPrinter.formatTwoColumns("点菜时间", DateUtil.currentDateTime() + "\n"));
                                    ReceiptPrinter.printText("\n\n\n\n");

                                }

                            }
                        }
                        // Paper is cut only when this class produced at least one ticket.
                        if (ticketCount != 0) {
                            ReceiptPrinter.writeBytes(ReceiptPrinter.CUT_PAPER);
                        }
                    }

                }

                // The printer is closed after every class row, so the next class opens its own
                // connection.
                if (printer != null) {
                    printer.close();
                    printer = null;
                }
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    MainApplication.getInstance().dismissLoading();
                }
            });
            // The normal path returns here after dismissing the loading indicator. An exception
            // skips to the close and dismiss below, and the error itself is dropped.
            return;
        } catch (Exception ex) {

        }
        if (printer != null) {
            printer.close();
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MainApplication.getInstance().dismissLoading();
            }
        });
    }

    /**
     * Prints checkoutPrintCount copies of the customer receipt, then hands over to printOrder for
     * the kitchen. An order number of "0" prints one short copy without payment details and skips
     * the kitchen tickets.
     */
    private void printReceipt(String orderNo) {
        ReceiptPrinter printer = null;
        try {
            if (MainApplication.getInstance().printCount == 1) {
                // Receipt printing needs a configured receiptPrinterName and a copy count above
                // zero. The kitchen tickets after it do not depend on this check.
                if (!MainApplication.getInstance().receiptPrinterName.equals("") && MainApplication.getInstance().checkoutPrintCount > 0) {

                    if (MainApplication.getInstance().receiptPrinterAddress.indexOf("\uFE4F") > -1) {
                        if (NumberUtil.pingHost(MainApplication.getInstance().receiptPrinterAddress.split("[\uFE4F]")[0]) == 0) {
                            printer = new ReceiptPrinter(BillActivity.this, MainApplication.getInstance().receiptPrinterAddress.split("[\uFE4F]")[0], Integer.valueOf(MainApplication.getInstance().receiptPrinterAddress.split("[\uFE4F]")[1]));

                        }
                    } else {
                        printer = new ReceiptPrinter(BillActivity.this, MainApplication.getInstance().receiptPrinterAddress);
                        printer.connectQuietly();
                    }
                    int copies = MainApplication.getInstance().checkoutPrintCount;
                    // The "0" order prints a single copy whatever the configured count is.
                    if (orderNo.equals("0") && copies != 0) {
                        copies = 1;
                    }
                    if (printer != null) {
                        ReceiptPrinter.paperWidth = MainApplication.getInstance().checkoutPrintWidth;
                        for (int i = 0; i < copies; i++) {
                            ReceiptPrinter.writeBytes(ReceiptPrinter.RESET);
                            ReceiptPrinter.writeBytes(ReceiptPrinter.LINE_SPACING);
                            ReceiptPrinter.writeBytes(ReceiptPrinter.ALIGN_CENTER);
                            ReceiptPrinter.writeBytes(ReceiptPrinter.DOUBLE_SIZE);
                            ReceiptPrinter.printText(((CheckBox) findViewById(R.id.bill_chk_tuihuo)).isChecked() ? "退 货 单\n\n" : MainApplication.getInstance().shopName + "\n\n");
                            ReceiptPrinter.writeBytes(ReceiptPrinter.NORMAL_SIZE);
                            ReceiptPrinter.writeBytes(ReceiptPrinter.ALIGN_LEFT);

                            // Real orders print the order number and then either the sequence
                            // number or the delivery phone. The sequence number is everything
                            // after the first eight characters: "ABCDEFGH0012" gives "0012".
                            if (!orderNo.equals("0")) {
                                ReceiptPrinter.printText(ReceiptPrinter.formatTwoColumns("账单号", orderNo + "\n"));
                                ReceiptPrinter.printText(
                                        MainApplication.getInstance().billType == 0 ? ReceiptPrinter.formatTwoColumns("顺序号", orderNo.substring(8) + "\n") :
                                                ReceiptPrinter.formatTwoColumns("电话号", MainApplication.getInstance().deliveryPhone + "\n"));
                            }
                            if (MainApplication.getInstance().checkoutPrintWidth == 0) {
                                ReceiptPrinter.printText("--------------------------------" + "\n");
                            } else {
                                ReceiptPrinter.printText("-----------------------------------------------" + "\n");
                            }
                            ReceiptPrinter.writeBytes(ReceiptPrinter.BOLD_ON);
                            ReceiptPrinter.printText(ReceiptPrinter.formatThreeColumns("项目", "数量", "金额" + "\n"));
                            if (MainApplication.getInstance().checkoutPrintWidth == 0) {
                                ReceiptPrinter.printText("--------------------------------" + "\n");
                            } else {
                                ReceiptPrinter.printText("-----------------------------------------------" + "\n");
                            }

                            ReceiptPrinter.writeBytes(ReceiptPrinter.BOLD_OFF);
                            //此处打印商品信息
                            for (int k = 0; k < cartItems.size(); k++) {
                                if (cartItems.get(k).getMultiple() == 0) {
                                    ReceiptPrinter.printText(ReceiptPrinter.formatThreeColumns(
                                            cartItems.get(k).getName() + "(赠)",
                                            String.valueOf(cartItems.get(k).getQuantity()),
                                            cartItems.get(k).getTotalPrice() + "\n"));
                                } else {
                                    ReceiptPrinter.printText(ReceiptPrinter.formatThreeColumns(
                                            cartItems.get(k).getName(),
                                            String.valueOf(cartItems.get(k).getQuantity()),
                                            cartItems.get(k).getTotalPrice() + "\n"));
                                }

                            }
                            if (MainApplication.getInstance().checkoutPrintWidth == 0) {
                                ReceiptPrinter.printText("--------------------------------" + "\n");
                            } else {
                                ReceiptPrinter.printText("-----------------------------------------------" + "\n");
                            }

                            ReceiptPrinter.printText(ReceiptPrinter.formatTwoColumns("消费总额",
                                    NumberUtil.formatValue(totalConsume) + "\n"));
                            // The gift total line appears only when some items had multiple 0.
                            if (giftTotal != 0) {
                                ReceiptPrinter.printText(ReceiptPrinter.formatTwoColumns("赠送总额",
                                        NumberUtil.formatValue(giftTotal) + "\n"));
                            }

                            if (!orderNo.equals("0")) {
                                // The delivery-fee line appears only for billType 2 with a
                                // non-zero fee, and its suffix follows bill_chk_paotui.
                                if (MainApplication.getInstance().billType == 2 && Double.valueOf(((EditText) findViewById(R.id.bill_edit_paotui)).getText().toString()) != 0) {
                                    ReceiptPrinter.printText(
                                            ((CheckBox) findViewById(R.id.bill_chk_paotui)).isChecked() ?
                                            ReceiptPrinter.formatTwoColumns("跑腿费用",
                                                    NumberUtil.formatValue(Double.valueOf(((EditText) findViewById(R.id.bill_edit_paotui))
                                                            .getText().toString())) + "(客人支付)" + "\n") :
                                            ReceiptPrinter.formatTwoColumns("跑腿费用"
                                                    , NumberUtil.formatValue(Double.valueOf(((EditText) findViewById(R.id.bill_edit_paotui))
                                                            .getText().toString())) + "(商家赠送)" + "\n"));
                                }

                                // The discount line uses the scheme label as its caption and is
                                // skipped for the plain "普通消费" choice.
                                if (discountAmount != 0 && ((TextView) findViewById(R.id.bill_dazhe_txt)).getText().toString().equals("普通消费") == false) {
                                    ReceiptPrinter.printText(
                                            ReceiptPrinter.formatTwoColumns(
                                                    ((TextView) findViewById(R.id.bill_dazhe_txt)).getText().toString(),
                                                    NumberUtil.formatValue(discountAmount) + "\n"));
                                }

                                if (ticketAmount != 0) {
                                    ReceiptPrinter.printText(ReceiptPrinter.formatTwoColumns(
                                            ticketName.toString(), NumberUtil.formatValue(ticketAmount) + "\n"));
                                }

                                // Payable above the amount collected prints the difference as a
                                // rounding line: payable 65.50 with 65 collected prints 0.50.
                                if ((totalAmount - ticketAmount - discountAmount - memPay) > Double.valueOf(((EditText) findViewById(R.id.bill_txt_ss)).getText().toString())) {
                                    ReceiptPrinter.printText(ReceiptPrinter.formatTwoColumns("抹零金额",
                                            NumberUtil.formatValue(totalAmount - ticketAmount - discountAmount - memPay -
                                                    Double.valueOf(((EditText) findViewById(R.id.bill_txt_ss)).getText().toString())) + "\n"));
                                }
                                // The payment-method line appears only when something was
                                // collected, with its caption chosen by payType.
                                if (Double.valueOf(((EditText) findViewById(R.id.bill_txt_ss)).getText().toString()) > 0) {
                                    if (payType == "4") {
                                        ReceiptPrinter.printText(ReceiptPrinter.formatTwoColumns("现金支付",
                                                NumberUtil.formatValue(Double.valueOf(((EditText) findViewById(R.id.bill_txt_ss)).getText().toString())) + "\n"));
                                    } else if (payType == "6") {
                                        ReceiptPrinter.printText(ReceiptPrinter.formatTwoColumns("微信支付",
                                                NumberUtil.formatValue(Double.valueOf(((EditText) findViewById(R.id.bill_txt_ss)).getText().toString())) + "\n"));
                                    } else if (payType == "7") {
                                        ReceiptPrinter.printText(ReceiptPrinter.formatTwoColumns("支付宝支付",
                                                NumberUtil.formatValue(Double.valueOf(((EditText) findViewById(R.id.bill_txt_ss)).getText().toString())) + "\n"));
                                    }
                                }

                                // A card payment adds both the amount and the card number that was
                                // looked up.
                                if (memPay != 0) {
                                    ReceiptPrinter.printText(ReceiptPrinter.formatTwoColumns("会员卡支付",
                                            NumberUtil.formatValue(memPay) + "\n"));
                                    ReceiptPrinter.printText(ReceiptPrinter.formatTwoColumns("会员卡号",
                                            memId + "\n"));
                                }
                                if (MainApplication.getInstance().billType == 2) {
                                    ReceiptPrinter.printText(ReceiptPrinter.formatTwoColumns("送餐地址",
                                            MainApplication.getInstance().deliveryAddress + "\n"));
                                }
                                if (MainApplication.getInstance().checkoutPrintWidth == 0) {
                                    ReceiptPrinter.printText("--------------------------------" + "\n");
                                } else {
                                    ReceiptPrinter.printText("-----------------------------------------------" + "\n");
                                }
                                // The staff and time captions follow bill_chk_tuihuo; both print
                                // userDisplayName and the current time.
                                if (((CheckBox) findViewById(R.id.bill_chk_tuihuo)).isChecked()) {
                                    ReceiptPrinter.printText(ReceiptPrinter.formatTwoColumns("退货员",
                                            MainApplication.getInstance().userDisplayName + "\n"));

                                    ReceiptPrinter.printText(ReceiptPrinter.formatTwoColumns("退货时间",
                                            DateUtil.currentDateTime() + "\n"));
                                } else {
                                    ReceiptPrinter.printText(ReceiptPrinter.formatTwoColumns("收银员",
                                            MainApplication.getInstance().userDisplayName + "\n"));

                                    ReceiptPrinter.printText(ReceiptPrinter.formatTwoColumns("收银时间",
                                            DateUtil.currentDateTime() + "\n"));
                                }
                                if (MainApplication.getInstance().checkoutPrintWidth == 0) {
                                    ReceiptPrinter.printText("--------------------------------" + "\n");
                                } else {
                                    ReceiptPrinter.printText("-----------------------------------------------" + "\n");
                                }
                                ReceiptPrinter.writeBytes(ReceiptPrinter.ALIGN_CENTER);
                                // Prints a QR code for the shop page at 240 by 240; failures are
                                // ignored so the rest of the receipt still prints.
                                try {
                                    printer.printQrCode("https://m." + MainApplication.getInstance().domain + "/Android/ShopExplain?ShopID=" + MainApplication.getInstance().shopId, 240, 240);
                                } catch (Exception ex) {

                                }
                                if (!MainApplication.getInstance().companyInfo.equals("")) {
                                    ReceiptPrinter.printText(MainApplication.getInstance().companyInfo + "\n");
                                }
                                if (!MainApplication.getInstance().announcement.equals("")) {
                                    ReceiptPrinter.printText(MainApplication.getInstance().announcement + "\n");
                                }
                            }

                            // Four dot lines feed the paper before each copy is cut.
                            ReceiptPrinter.printText(".\n");
                            ReceiptPrinter.printText(".\n");
                            ReceiptPrinter.printText(".\n");
                            ReceiptPrinter.printText(".\n");
                            ReceiptPrinter.writeBytes(ReceiptPrinter.CUT_PAPER);
                        }
                    }

                    if (printer != null) {
                        printer.close();
                    }

                }
                // The kitchen tickets use the same sequence number as the receipt, and printOrder
                // dismisses the loading indicator on this path.
                if (!orderNo.equals("0")) {
                    printOrder(orderNo.substring(8));
                    return;
                }
            }
            return;
        } catch (Exception ex) {
        }
        if (printer != null) {
            printer.close();
        }

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MainApplication.getInstance().dismissLoading();
            }
        });
    }

    /**
     * Shared setup for every GET in this class: five-second connect and ten-second read timeouts,
     * fixed Accept and browser User-Agent headers, and Content-Type, X-Requested-With, Referer and
     * Cookie only when HttpRequest holds a non-empty value. Because gzip and deflate are accepted,
     * every caller passes the response's Content-Encoding to StreamUtil.readString along with the
     * stream.
     */
    private static void applyRequestHeaders(HttpURLConnection conn,
                                            String method, HttpRequest request) throws ProtocolException {
        conn.setRequestMethod(method);
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(10000);
        conn.setRequestProperty("Accept", "*/*");
        conn.setRequestProperty("Accept-Language", "zh-cn,zh;q=0.8,en-us;q=0.5,en;q=0.3");
        conn.setRequestProperty(
                "User-Agent",
                "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:33.0) Gecko/20100101 Firefox/33.0");
        conn.setRequestProperty("Accept-Encoding", "gzip, deflate");
        if (!request.contentType.equals("")) {
            conn.setRequestProperty("Content-Type", request.contentType);
        }
        if (!request.requestedWith.equals("")) {
            conn.setRequestProperty("X-Requested-With", request.requestedWith);
        }
        if (!request.referer.equals("")) {
            conn.setRequestProperty("Referer", request.referer);
        }
        if (!request.cookie.equals("")) {
            conn.setRequestProperty("Cookie", request.cookie);
        }
    }
}
