/*
 * Shows the shop's stock goods list and sends stock check and purchase requests. Each of the three
 * Runnables builds a GET URL from the domain, shop and user values held in MainApplication. It
 * then runs the request through configureConnection on a background thread and posts the reply
 * text to resultHandler with a code: 1, 2 or 3 on success, and 101, 201 or 301 on failure.
 * resultHandler runs on the UI thread and parses a list reply into stockItems for the ListView.
 * After a successful purchase or check it empties stockItems and reruns stockLoader, while
 * onCreate starts the first load.
 */
package cn.zenvoria.gpsy;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.zenvoria.gpsy.adapter.StockAdapter;
import cn.zenvoria.gpsy.callback.OnItemClickListener;
import cn.zenvoria.gpsy.model.StockItem;
import cn.zenvoria.gpsy.util.HttpRequest;
import cn.zenvoria.gpsy.util.StreamUtil;
import cn.zenvoria.gpsy.util.TextHolder;

import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class StockActivity extends AppCompatActivity implements OnItemClickListener,View.OnClickListener {
    /**
     * Shared by onItemClick and onOptionsItemSelected for each launch of the detail screen; every
     * launch overwrites both fields.
     */
    Intent intent;
    Bundle extrasBundle;

    /**
     * Filled only by resultHandler on the UI thread. It is replaced with an empty list before each
     * load, because the handler appends to it and never clears it.
     */
    private List<StockItem> stockItems;
    /**
     * Runs on a worker thread, since Android rejects network calls on the main thread; it never
     * touches views and hands its result to resultHandler instead.
     */
    Runnable stockLoader=new Runnable(){
        @Override
        public void run() {
            // The list query sends only the shop ID; no user ID is part of this URL.
            String url="https://www."+MainApplication.getInstance().domain+"/Shops/APP/GetStockGoodsList/0?shopID="+MainApplication.getInstance().shopId;
            HttpRequest request=new HttpRequest(url);
            TextHolder holder=new TextHolder();
            try
            {
                HttpURLConnection conn = (HttpURLConnection) new URL(request.url).openConnection();
                configureConnection(conn,"GET",request);
                conn.connect();
                // The Content-Encoding header is passed along because the request advertises gzip
                // and deflate, so the body may arrive compressed.
                holder.text= StreamUtil.readString(conn.getInputStream(),conn.getHeaderField("Content-Encoding"),request.charset);
                conn.getHeaderField("Set-Cookie");
                conn.disconnect();
                Message msg= Message.obtain();
                msg.what = 1;
                msg.obj = holder.text;
                // Code 1 marks a list reply; the raw body text travels in obj for resultHandler to
                // parse.
                resultHandler.sendMessage(msg);
            }
            catch (Exception ex)
            {
                Message msg = Message.obtain();
                // On any failure, including timeouts, obj carries only the exception message, and
                // the handler shows a fixed toast for code 101.
                msg.what = 101;
                msg.obj = ex.getMessage();
                resultHandler.sendMessage(msg);
            }
        }
    };
    public Runnable stockCheckTask =new Runnable() {
        public void run() {
            // Code, quantity and name are read from MainApplication when the task runs, joined
            // with the ︴ character and URL-encoded as one data parameter, so all three must be set
            // before the thread starts; for example A1, 5 and Tea become A1︴5︴Tea before encoding.
            String tempData= URLEncoder.encode(MainApplication.getInstance().tempCode+"︴"  + MainApplication.getInstance().tempQuantity+"︴"  + MainApplication.getInstance().tempName);
            String url= "https://www."+MainApplication.getInstance().domain+"/Shops/APP/StockPandian/0?userID=" + MainApplication.getInstance().userId
                    + "&shopID=" + MainApplication.getInstance().shopId
                    + "&data=" + tempData;
            try{
                HttpRequest request=new HttpRequest(url);
                TextHolder holder=new TextHolder();
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                configureConnection(conn,"GET",request);
                conn.connect();
                holder.text= StreamUtil.readString(conn.getInputStream(),conn.getHeaderField("Content-Encoding"),request.charset);
                conn.getHeaderField("Set-Cookie");
                conn.disconnect();
                Message msg= Message.obtain();
                // Code 3 routes the reply to the stock check branch, which treats a trimmed body
                // of OK as success and anything else as failure.
                msg.what = 3;
                msg.obj = holder.text;
                resultHandler.sendMessage(msg);
            }
            catch (Exception ex){
                Message msg = Message.obtain();
                msg.what = 301;
                msg.obj = ex.getMessage();
                resultHandler.sendMessage(msg);
            }
        }
    };
    public Runnable purchaseTask =new Runnable() {
        public void run() {
            // Uses the same data layout as stockCheckTask; only the endpoint and the reply codes 2
            // and 201 differ.
            String tempData= URLEncoder.encode(MainApplication.getInstance().tempCode+"︴"  + MainApplication.getInstance().tempQuantity+"︴"  + MainApplication.getInstance().tempName);
            String url= "https://www."+MainApplication.getInstance().domain+"/Shops/APP/StockCaigou/0?userID=" + MainApplication.getInstance().userId
                    + "&shopID=" + MainApplication.getInstance().shopId
                    + "&data=" + tempData;
            try{
                HttpRequest request=new HttpRequest(url);
                TextHolder holder=new TextHolder();
                HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                configureConnection(conn,"GET",request);
                conn.connect();
                holder.text= StreamUtil.readString(conn.getInputStream(),conn.getHeaderField("Content-Encoding"),request.charset);
                conn.getHeaderField("Set-Cookie");
                conn.disconnect();
                Message msg= Message.obtain();
                msg.what = 2;
                msg.obj = holder.text;
                resultHandler.sendMessage(msg);
            }
            catch (Exception ex){
                Message msg = Message.obtain();
                msg.what = 201;
                msg.obj = ex.getMessage();
                resultHandler.sendMessage(msg);
            }
        }
    };
    /**
     * Created while the activity is built on the main thread, so the no-argument Handler binds to
     * the main looper and every message is handled on the UI thread, where views may be changed.
     * The loading indicator is dismissed first for every message code.
     */
    public Handler resultHandler=new Handler()
    {
        public void handleMessage(Message msg) {
            MainApplication.getInstance().dismissLoading();
            try {
                if (msg.what==1) {//请求商品库存列表，获取结果处理
                    // A body of 0 means no stock goods. Both it and a body made only of separators
                    // produce one placeholder item with ID 0, asking the user to mark goods for
                    // stock management.
                    if(!msg.obj.toString().trim().equals("0")){//返回数据不为0时，进行商品处理
                        String allItems=msg.obj.toString();
                        // Records are separated by ↓ and fields by ↑, and each record needs four
                        // fields with a numeric third one. For example, A1↑Tea↑3.5↑x↓B2↑Rice↑0↑y
                        // gives two items, the first with number 3.5. A record with fewer fields
                        // or a non-numeric third field throws; the empty catch below swallows it,
                        // and the list is not set.
                        String[] items=allItems.split("[↓]");//按照↓进行商品分解
                        // split drops trailing empty strings, so only a body consisting solely of
                        // ↓ characters reaches the else branch.
                        if(items.length>0){
                            for (int i=0;i<items.length;i++){
                                String[] singleItem=items[i].split("[↑]");
                                StockItem stockItem=new StockItem(singleItem[0],singleItem[1],Double.valueOf(singleItem[2]),singleItem[3]);
                                stockItems.add(stockItem);
                            }
                        }else{
                            StockItem errorItem=new StockItem("0","未发现可库存管理的商品，请到商品管理设定商品为库存管理",0.0,"");
                            stockItems.add(errorItem);
                        }
                    }else{
                        StockItem errorItem=new StockItem("0","未发现可库存管理的商品，请到商品管理设定商品为库存管理",0.0,"");
                        stockItems.add(errorItem);
                    }
                    //填入ListView对象
                    ListView listview = (ListView) findViewById(R.id.list_order);
                    // A new adapter is set on each load, so the list shows exactly what stockItems
                    // holds after this parse.
                    listview.setAdapter(new StockAdapter(StockActivity.this, stockItems));
                }else if(msg.what==2) {//商品采购
                    if(msg.obj.toString().trim().equals("OK")) {//采购成功
                        MainApplication.getInstance().showToast("商品采购成功");
                        // The list is replaced before the reload so that the fresh reply is not
                        // appended to the old items.
                        stockItems=new ArrayList<StockItem>();
                        Thread loadThread=new Thread(stockLoader);
                        loadThread.start();
                    }else{
                        MainApplication.getInstance().showToast("商品采购失败");
                    }
                }else if(msg.what==3){//商品盘点
                    if(msg.obj.toString().trim().equals("OK")) {//盘点成功
                        MainApplication.getInstance().showToast("商品盘点成功");
                        stockItems=new ArrayList<StockItem>();
                        Thread loadThread=new Thread(stockLoader);
                        loadThread.start();
                    }else{
                        MainApplication.getInstance().showToast("商品盘点失败");
                    }
                }
                else if(msg.what==101){
                    MainApplication.getInstance().showToast("获取商品库存信息失败");
                }
                else if(msg.what==201){
                    MainApplication.getInstance().showToast("商品采购失败");
                }
                else if(msg.what==301){
                    MainApplication.getInstance().showToast("商品盘点失败");
                }
            } catch (Exception e) {
            }
            super.handleMessage(msg);
        }
    };


    /**
     * Applies the shared request settings: the method, a 5 s connect and 10 s read timeout, and
     * fixed Accept, language, User-Agent and compression headers. Each optional header from
     * HttpRequest is sent only when its field is not empty. This must run before connect(),
     * because request properties cannot be set once the connection is open.
     */
    private static void configureConnection(HttpURLConnection conn,String method,HttpRequest req) throws ProtocolException {
        conn.setRequestMethod(method);
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(10000);
        conn.setRequestProperty("Accept", "*/*");
        conn.setRequestProperty("Accept-Language", "zh-cn,zh;q=0.8,en-us;q=0.5,en;q=0.3");
        conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:33.0) Gecko/20100101 Firefox/33.0");
        conn.setRequestProperty("Accept-Encoding", "gzip, deflate");
        if(!req.contentType.equals("")) conn.setRequestProperty("Content-Type",req.contentType);
        if(!req.requestedWith.equals("")) conn.setRequestProperty("X-Requested-With",req.requestedWith);
        if(!req.referer.equals("")) conn.setRequestProperty("Referer",req.referer);
        if(!req.cookie.equals("")) conn.setRequestProperty("Cookie",req.cookie);
    }

    //点击菜品打折价格调整提示对象
    @Override
    public void onItemClick(View v, int position) {
        //选中菜品，进入菜品打折价格调整界面
        intent = new Intent(StockActivity.this, MemViewActivity.class);
        // Every row opens the same detail screen with only the GUBUM extra, and the clicked
        // position is not sent. Request code 1 is the code that onActivityResult checks.
        extrasBundle = new Bundle();
        extrasBundle.putSerializable("GUBUM", "DazheInfo");
        intent.putExtras(extrasBundle);
        startActivityForResult(intent,1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Acts only on result code 2 for request code 1; other results, including a cancel, are
        // ignored.
        if (resultCode == 2&&requestCode==1) {
            data.getIntExtra("msg", 0);
        }
    }

    //控件点击事件定义
    @Override
    public void onClick(View v) {
        int id = v.getId();
        //点击事件派发
        switch (id) {
            case R.id.img_back:
                //点击返回，关闭隐藏界面
                this.finish();
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stock);
        //禁用加载提示对话框
        MainApplication.getInstance().dismissLoading();
        //返回按钮
        ImageView imgBack = (ImageView) this.findViewById(R.id.img_back);
        imgBack.setOnClickListener(this);
        //名称显示
        TextView txtTable = (TextView)findViewById(R.id.tableNM);
        txtTable.setText("");
        //商品列表显示
        stockItems=new ArrayList<StockItem>();
        // The list is created before the load thread starts, because the handler adds to it when
        // the reply arrives.
        Thread loadThread=new Thread(stockLoader);
        loadThread.start();
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        //设置为竖屏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        //保持屏幕常亮
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {

        return super.onMenuOpened(featureId, menu);
    }


    //添加新商品
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_new) {
            // Opens the same screen as a row click, with ID 0 added to the extras; the method
            // returns super's result whichever item was chosen.
            intent = new Intent(StockActivity.this, MemViewActivity.class);
            extrasBundle = new Bundle();
            extrasBundle.putSerializable("GUBUM", "DazheInfo");
            extrasBundle.putSerializable("ID", "0");
            intent.putExtras(extrasBundle);
            startActivityForResult(intent,1);
        }
        return super.onOptionsItemSelected(item);
    }
}
