/*
 * Builds a dish menu from the local SQLite file record.db, lets the user search it, set
 * quantities, remarks and a gift flag for dishes, and submits the chosen dishes as an addition to
 * an order. loadMenu fills categories, and each category owns its own CartItem objects; the dish
 * list, cart and totals are all derived from those objects. setItemQuantity keeps the copies of
 * one dish in step by goods id, and rebuildCart collects the ones with a quantity above zero.
 * Submitting runs submitOrderRunnable on a worker thread, which uses a LAN socket or HTTPS and
 * reports back through handler on the UI thread; on success the handler may print kitchen tickets
 * per menu class on another thread before returning to MainActivity. A QR scan either applies
 * settings from an eight-field code or loads the scanned dish ids into the first category.
 */
package cn.zenvoria.gpsy;

import android.Manifest;
import android.app.Dialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.StrictMode;
import android.os.Vibrator;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import android.support.v4.view.MenuItemCompat;

import cn.zenvoria.gpsy.adapter.AddConsumAdapter;
import cn.zenvoria.gpsy.adapter.CartItem;
import cn.zenvoria.gpsy.adapter.CategoryAdapter;
import cn.zenvoria.gpsy.adapter.ChildGoodsAdapter;
import cn.zenvoria.gpsy.adapter.Category;
import cn.zenvoria.gpsy.google.zxing.activity.CaptureActivity;
import cn.zenvoria.gpsy.print.ReceiptPrinter;
import cn.zenvoria.gpsy.util.DateUtil;
import cn.zenvoria.gpsy.util.HttpRequest;
import cn.zenvoria.gpsy.util.NumberUtil;
import cn.zenvoria.gpsy.util.StreamUtil;
import cn.zenvoria.gpsy.util.TextHolder;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class AddConsumActivity extends AppCompatActivity implements TabLayout.OnTabSelectedListener, View.OnClickListener {
    /**
     * Opened in onCreate on getFilesDir()/record.db; every menu, remark and printer lookup below
     * queries it, so onCreate must open it before loadMenu runs.
     */
    SQLiteDatabase db;
    private Toolbar toolbar;
    private TextView priceText;
    private ImageView cartIcon;
    private TextView billingButton;
    private LinearLayout cartWindow;
    private LinearLayout keyboardPanel;
    private LinearLayout keyboardParent;
    private TextView countText;
    private TextView keyInput;
    private ListView parentList;
    private ListView childList;
    private ListView cartList;
    private ImageView scanButton;
    private ImageView reduceButton;
    private ImageView addButton;
    private TextView okButton;
    private EditText quantityEdit;
    SearchView searchView;
    private EditText remarkEdit;
    private CheckBox giftCheck;
    private TextView clearButton;
    private View maskView;
    Dialog remarkDialog;
    private CategoryAdapter categoryAdapter;
    private BaseAdapter childAdapter;
    private BaseAdapter cartAdapter;
    /**
     * Index 0 is always the all-dishes category, which searchMenu and loadMenuByIds overwrite with
     * their results. Codes 0 and 1 mark the all and hot lists, whose items rebuildCart skips, so
     * each dish is counted once from its class or set-meal category.
     */
    private List<Category> categories = new ArrayList<Category>();
    /**
     * Backs the dish adapter; handlers clear and refill this same object, which setupLists handed
     * to the adapter, and then call notifyDataSetChanged.
     */
    private List<CartItem> childItems = new ArrayList<>();
    private int selectedCategoryIndex;
    /**
     * Mirrors whether the cart panel and its mask are showing; always reassigned from toggleCart's
     * return value.
     */
    private Boolean cartVisible = false;
    /**
     * The dish whose dialog was opened last; together with quantityEdit, remarkEdit and giftCheck
     * it is overwritten on each dish tap and read by the dialog buttons in onClick.
     */
    CartItem selectedItem;
    /**
     * Null until rebuildCart first runs (from updateTotal, clearCart or the cart icon); it holds
     * the category items themselves, so quantity edits on them show through.
     */
    private List<CartItem> cartItems;

    /**
     * Reassigned by vibrate on each call; static, so it is shared by every instance.
     */
    private static Vibrator vibrator;
    /**
     * Static, so onCreate's choice by decimalPlaces carries over to later instances; a
     * decimalPlaces value other than 0, 1 or 2 leaves the previous pattern in place.
     */
    private static DecimalFormat priceFormat = new DecimalFormat("0.00");//价格格式化数据

    /**
     * Rebuilds all categories from TBMenuList and TBMenuClass and hands them to setupLists. The
     * order is fixed: all dishes (code 0), hot dishes (code 1, only if some row has IsHotMenu=1),
     * set meals (code 2, only if ClassID 2 has rows), then one category per class above 2 using
     * its ClassID as code. One dish therefore exists as separate CartItem objects in the all list,
     * possibly the hot list, and its own class list.
     */
    private void loadMenu(){
        List<Category> loadedCategories=new ArrayList<>();
        Category category = new Category();
        category.setCode("0");
        category.setName("全部菜品");
        category.setCount(0);
        List<CartItem> children = new ArrayList<>();
        // In the all-dishes list each item's code is 0 rather than its class, while rows of
        // ClassID 2 get the unit 套, the same unit the set-meal list uses.
        String allMenuSql="select MenuID,MenuName,SPrice,UnitName,ClassID from TBMenuList";
        Cursor cursorItem = db.rawQuery(allMenuSql, null);
        while (cursorItem.moveToNext()) {
            CartItem childItem = new CartItem();
            childItem.setSpecification(cursorItem.getString(0));
            childItem.setGoodsId(cursorItem.getString(0));
            childItem.setCode("0");
            childItem.setName(cursorItem.getString(1));
            childItem.setRemark("");
            childItem.setPrice(Long.toString( cursorItem.getLong(2)) );
            if (cursorItem.getInt(4)==2) {
                childItem.setUnit("套");
            }else {
                childItem.setUnit(cursorItem.getString(3));
            }
            childItem.setQuantity(0);
            childItem.setAmount(0);
            children.add(childItem);
        }
        category.setItems(children);
        loadedCategories.add(category);

        // Hot-dish items carry code 1, so rebuildCart never takes them; their quantity only counts
        // through the same dish in its class category, which setItemQuantity keeps equal.
        String hotMenuSql="select MenuID,MenuName,SPrice,UnitName from TBMenuList where IsHotMenu=1";
        Cursor cursor = db.rawQuery(hotMenuSql, null);
        if (cursor.getCount()>0) {
            category = new Category();
            category.setCode("1");
            category.setName("推荐菜");
            category.setCount(0);
            children = new ArrayList<>();
            while (cursor.moveToNext()) {
                CartItem childItem = new CartItem();
                childItem.setSpecification(cursor.getString(0));
                childItem.setGoodsId(cursor.getString(0));
                childItem.setCode("1");
                childItem.setName(cursor.getString(1));
                childItem.setRemark("");
                childItem.setPrice(Long.toString( cursor.getLong(2)) );
                childItem.setUnit(cursor.getString(3));
                childItem.setQuantity(0);
                childItem.setAmount(0);
                children.add(childItem);
            }
            category.setItems(children);
            loadedCategories.add(category);
        }


        // Set meals get code 2 and the fixed unit 套, since this query reads no UnitName.
        String setMenuSql="select MenuID,MenuName,SPrice from TBMenuList where ClassID=2";
        cursor = db.rawQuery(setMenuSql, null);
        if (cursor.getCount()>0) {
            category = new Category();
            category.setCode("2");
            category.setName("套餐");
            category.setCount(0);
            children = new ArrayList<>();
            while (cursor.moveToNext()) {
                CartItem childItem = new CartItem();
                childItem.setSpecification(cursor.getString(0));
                childItem.setGoodsId(cursor.getString(0));
                childItem.setCode("2");
                childItem.setName(cursor.getString(1));
                childItem.setRemark("");
                childItem.setPrice( Long.toString( cursor.getLong(2)) );
                childItem.setUnit("套");
                childItem.setQuantity(0);
                childItem.setAmount(0);
                children.add(childItem);
            }
            category.setItems(children);
            loadedCategories.add(category);
        }

        // Each class above 2 becomes a category whose code, and the code of each of its items,
        // equals its ClassID; printOrder later matches cart items to printer rows by this code.
        String classSql="select ClassID,ClassName from TBMenuClass where ClassID>2";
        cursor = db.rawQuery(classSql, null);
        while (cursor.moveToNext()) {
            category = new Category();
            category.setCode( Integer.toString(cursor.getInt(0)));
            category.setName(cursor.getString(1) );
            category.setCount(0);

            // The inner query takes the ClassID from the outer cursor's current row, so the outer
            // cursor must stay on that row while the inner loop runs.
            String classMenuSql="select MenuID,MenuName,SPrice,UnitName from TBMenuList where ClassID="+ Integer.toString(cursor.getInt(0));
            cursorItem = db.rawQuery(classMenuSql, null);
            children = new ArrayList<>();
            while (cursorItem.moveToNext()) {
                CartItem childItem = new CartItem();
                childItem.setSpecification(cursorItem.getString(0));
                childItem.setGoodsId(cursorItem.getString(0));
                childItem.setCode( Integer.toString(cursor.getInt(0)));
                childItem.setName(cursorItem.getString(1));
                childItem.setRemark("");
                childItem.setPrice( Long.toString( cursorItem.getLong(2)) );
                if (cursor.getInt(0)==2) {
                    childItem.setUnit("套");
                }else {
                    childItem.setUnit(cursorItem.getString(3));
                }
                childItem.setQuantity(0);
                childItem.setAmount(0);
                children.add(childItem);
            }
            category.setItems(children);
            loadedCategories.add(category);
        }
        // Replaced only after every query has been read, then setupLists binds the adapters to the
        // new list.
        categories=loadedCategories;
        setupLists();
    }

    /**
     * Matches the keyword anywhere in MenuID, QueryID or MenuName through bound LIKE parameters,
     * puts the hits into category 0, selects category 0 and redraws the dish list. An empty
     * keyword gives the pattern %% which matches every row, so clearing the search restores the
     * full list. Hit items carry their ClassID as code and start at quantity 0; the cart is read
     * from the class categories, so a search does not empty it.
     */
    private void searchMenu(String  keyword){
        Cursor cursorItem;
        List<CartItem>children;
        String sql="select MenuID,MenuName,SPrice,UnitName,ClassID from TBMenuList where MenuID like ? or QueryID like ? or MenuName like ?";
        String pattern="%"+keyword+"%";
        cursorItem = db.rawQuery(sql, new String[]{pattern, pattern, pattern});
        children = new ArrayList<>();
        while (cursorItem.moveToNext()) {
            CartItem childItem = new CartItem();
            childItem.setSpecification(cursorItem.getString(0));
            childItem.setGoodsId(cursorItem.getString(0));
            childItem.setCode( Integer.toString(cursorItem.getInt(4)));
            childItem.setName(cursorItem.getString(1));
            childItem.setPrice( Long.toString(cursorItem.getLong(2)) );
            if (cursorItem.getInt(4)==2) {
                childItem.setUnit("套");
            }else {
                childItem.setUnit(cursorItem.getString(3));
            }
            childItem.setRemark("");
            childItem.setQuantity(0);
            childItem.setAmount(0);
            children.add(childItem);
        }
        categories.get(0).setItems(children);

        categoryAdapter.setSelectedPosition(0);
        childItems.clear();
        childItems.addAll(categories.get(0).getItems());
        AddConsumActivity.this.refreshAdapters(false,true,false);
        childList.setSelection(0);
    }

    /**
     * Shows the dishes whose MenuID equals any '|'-separated id in ids, in category 0 the same way
     * searchMenu shows results. For '12|15' the loop builds ' MenuID=? or  MenuID=? or ', the
     * substring drops the final 'or ', and the query runs with the arguments 12 and 15.
     */
    private void loadMenuByIds(String ids){
        Cursor cursorItem;
        List<CartItem>children;
        String condition="";
        List<String> args=new ArrayList<>();
        String[] menuIds=ids.split("[|]");
        for (int i=0;i<menuIds.length;i++) {
            condition+=" MenuID=? or ";
            args.add(menuIds[i]);
        }
        if (condition.equals("")){
            condition=" MenuID='0' ";
        }else {
            condition=condition.substring(0,condition.length()-3);
        }
        String sql="select MenuID,MenuName,SPrice,UnitName,ClassID from TBMenuList where "+condition;
        cursorItem = db.rawQuery(sql, args.toArray(new String[0]));
        children = new ArrayList<>();
        while (cursorItem.moveToNext()) {
            CartItem childItem = new CartItem();
            childItem.setSpecification(cursorItem.getString(0));
            childItem.setGoodsId(cursorItem.getString(0));
            childItem.setCode( Integer.toString(cursorItem.getInt(4)));
            childItem.setName(cursorItem.getString(1));
            childItem.setPrice( Long.toString(cursorItem.getLong(2)) );
            if (cursorItem.getInt(4)==2) {
                childItem.setUnit("套");
            }else {
                childItem.setUnit(cursorItem.getString(3));
            }
            childItem.setRemark("");
            childItem.setQuantity(0);
            childItem.setAmount(0);
            children.add(childItem);
        }
        categories.get(0).setItems(children);

        categoryAdapter.setSelectedPosition(0);
        childItems.clear();
        childItems.addAll(categories.get(0).getItems());
        AddConsumActivity.this.refreshAdapters(false,true,false);
        childList.setSelection(0);
    }

    /**
     * Created on the UI thread, so messages sent by the worker threads are handled there. Code 1
     * means the server answered OK, 2 carries the reply text as the failure reason, 101 follows an
     * exception during the request; the loading indicator is dismissed for every code.
     */
    public Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            MainApplication.getInstance().dismissLoading();
            switch (msg.what){
                case 1:
                    // Kitchen tickets are printed only when printCount is 1 and
                    // DateUtil.compareDates of expireDate against today returns zero or more;
                    // printing talks to printers over the network, so it gets its own thread.
                    if (MainApplication.getInstance().printCount==1) {
                        if (DateUtil.compareDates(MainApplication.getInstance().expireDate, DateUtil.currentDate()) >= 0) {
                            new Thread(new Runnable() { // 打单机的连接不在界面线程上
                                @Override
                                public void run() {
                                    printOrder(MainApplication.getInstance().tableName);
                                }
                            }).start();
                        }
                    }
                    MainApplication.getInstance().showToast("加单成功");
                    // NEW_TASK with CLEAR_TASK clears the task, so this order screen is not left
                    // on the back stack; the print thread was started before and goes on by
                    // itself.
                    Intent intent = new Intent(AddConsumActivity.this, MainActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                            | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    startActivity(intent);
                    break;
                case 2:
                    MainApplication.getInstance().showToast("加单失败,"+(String)msg.obj);
                    break;
                case 101:
                    MainApplication.getInstance().showToast("加单失败");
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_consum);

        // decimalPlaces picks how totals are shown, e.g. 23.46 shows as 23 with 0 places, 23.5
        // with 1 and 23.46 with 2.
        if (MainApplication.getInstance().decimalPlaces==0) {
            priceFormat = new DecimalFormat("0");
        }else if (MainApplication.getInstance().decimalPlaces==1){
            priceFormat = new DecimalFormat("0.0");
        }
        else if (MainApplication.getInstance().decimalPlaces==2){
            priceFormat = new DecimalFormat("0.00");
        }
        MainApplication.getInstance().dismissLoading();
        // Opened before loadMenu, which queries it at once.
        db = SQLiteDatabase.openOrCreateDatabase(getFilesDir() + "/record.db", null);
        // permitAll drops all StrictMode thread checks for the UI thread, so disk and network
        // calls made there are not flagged.
        if (Build.VERSION.SDK_INT > 9) {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy(policy);
        }

        toolbar = (Toolbar) findViewById(R.id.tl_head);
        toolbar.setTitle("搜索菜品编号　拼音码");
        setSupportActionBar(toolbar);


        bindViews();
        // keyboardMode 1 shows the on-screen key panel in place of the toolbar search, and lifts
        // the dish lists with a 100 pixel bottom margin; any other mode hides the key panel and
        // keeps the toolbar search.
        if (MainApplication.getInstance().keyboardMode==1){
            toolbar.setVisibility(View.GONE);
            LinearLayout mainList = (LinearLayout) findViewById(R.id.ll_list_main);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mainList.getLayoutParams();
            layoutParams.bottomMargin=100;
            mainList.setLayoutParams(layoutParams);
        }else {
            keyboardPanel.setVisibility(View.GONE);
        }
        // Needs bindViews first, since setupLists attaches adapters to the lists it looked up.
        loadMenu();

        scanButton=(ImageView) findViewById(R.id.zhengcan_key_scan1);
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The scan hint is stored on MainApplication before the scan screen opens.
                MainApplication.getInstance().scanHint="请扫菜品二维码";
                startScan();
            }
        });

        // Tapping the panel shows or hides the key grid; the text in keyInput then reads 隐藏键盘
        // while keys show and 打开键盘 while hidden, and the key handlers treat 隐藏键盘 as an empty
        // query.
        keyboardPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                keyboardParent=(LinearLayout) findViewById(R.id.ky_keyboard_parent);
                if (keyboardParent.getVisibility()== View.VISIBLE) {
                    keyboardParent.setVisibility(View.GONE);
                    keyInput.setText("打开键盘");
                }else {
                    keyboardParent.setVisibility(View.VISIBLE);
                    keyInput.setText("隐藏键盘");
                }
            }
        });



        // Removes the last character of the typed query and searches again. When that leaves
        // nothing, the 隐藏键盘 label comes back and an empty search lists all dishes; pressing delete
        // on an empty field does the same. For 'wx' one press gives 'w' and a search for w, a
        // second press restores the label and lists everything.
        Button btnDel = (Button) findViewById(R.id.button_del);
        btnDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!keyInput.getText().equals("") ){
                    if  (!keyInput.getText().equals("隐藏键盘")) {
                        keyInput.setText(keyInput.getText().toString().substring(0, keyInput.getText().toString().length() - 1));
                        String keyword = "";
                        if (!keyInput.getText().equals("")) {
                            keyword = keyInput.getText().toString();
                        } else {
                            keyInput.setText("隐藏键盘");
                        }
                        searchMenu(keyword);
                    }
                }else {
                    keyInput.setText("隐藏键盘");
                    searchMenu("");
                }
                vibrate(getApplicationContext(), 60);
            }
        });

        // Every letter and digit key gets its own KeyboardKeyListener, all with the same
        // behaviour.
        Button btn_1 = (Button) findViewById(R.id.button_1);
        btn_1.setOnClickListener(new KeyboardKeyListener());
        Button btn_2 = (Button) findViewById(R.id.button_2);
        btn_2.setOnClickListener(new KeyboardKeyListener());
        Button btn_3 = (Button) findViewById(R.id.button_3);
        btn_3.setOnClickListener(new KeyboardKeyListener());
        Button btn_4 = (Button) findViewById(R.id.button_4);
        btn_4.setOnClickListener(new KeyboardKeyListener());
        Button btn_5 = (Button) findViewById(R.id.button_5);
        btn_5.setOnClickListener(new KeyboardKeyListener());
        Button btn_6 = (Button) findViewById(R.id.button_6);
        btn_6.setOnClickListener(new KeyboardKeyListener());
        Button btn_7 = (Button) findViewById(R.id.button_7);
        btn_7.setOnClickListener(new KeyboardKeyListener());
        Button btn_8 = (Button) findViewById(R.id.button_8);
        btn_8.setOnClickListener(new KeyboardKeyListener());
        Button btn_9 = (Button) findViewById(R.id.button_9);
        btn_9.setOnClickListener(new KeyboardKeyListener());
        Button btn_0 = (Button) findViewById(R.id.button_0);
        btn_0.setOnClickListener(new KeyboardKeyListener());
        Button btn_q = (Button) findViewById(R.id.button_q);
        btn_q.setOnClickListener(new KeyboardKeyListener());
        Button btn_w = (Button) findViewById(R.id.button_w);
        btn_w.setOnClickListener(new KeyboardKeyListener());
        Button btn_e = (Button) findViewById(R.id.button_e);
        btn_e.setOnClickListener(new KeyboardKeyListener());
        Button btn_r = (Button) findViewById(R.id.button_r);
        btn_r.setOnClickListener(new KeyboardKeyListener());
        Button btn_t = (Button) findViewById(R.id.button_t);
        btn_t.setOnClickListener(new KeyboardKeyListener());
        Button btn_y = (Button) findViewById(R.id.button_y);
        btn_y.setOnClickListener(new KeyboardKeyListener());
        Button btn_u = (Button) findViewById(R.id.button_u);
        btn_u.setOnClickListener(new KeyboardKeyListener());
        Button btn_i = (Button) findViewById(R.id.button_i);
        btn_i.setOnClickListener(new KeyboardKeyListener());
        Button btn_o = (Button) findViewById(R.id.button_o);
        btn_o.setOnClickListener(new KeyboardKeyListener());
        Button btn_p = (Button) findViewById(R.id.button_p);
        btn_p.setOnClickListener(new KeyboardKeyListener());
        Button btn_a = (Button) findViewById(R.id.button_a);
        btn_a.setOnClickListener(new KeyboardKeyListener());
        Button btn_s = (Button) findViewById(R.id.button_s);
        btn_s.setOnClickListener(new KeyboardKeyListener());
        Button btn_d = (Button) findViewById(R.id.button_d);
        btn_d.setOnClickListener(new KeyboardKeyListener());
        Button btn_f = (Button) findViewById(R.id.button_f);
        btn_f.setOnClickListener(new KeyboardKeyListener());
        Button btn_g = (Button) findViewById(R.id.button_g);
        btn_g.setOnClickListener(new KeyboardKeyListener());
        Button btn_h = (Button) findViewById(R.id.button_h);
        btn_h.setOnClickListener(new KeyboardKeyListener());
        Button btn_j = (Button) findViewById(R.id.button_j);
        btn_j.setOnClickListener(new KeyboardKeyListener());
        Button btn_k = (Button) findViewById(R.id.button_k);
        btn_k.setOnClickListener(new KeyboardKeyListener());
        Button btn_l = (Button) findViewById(R.id.button_l);
        btn_l.setOnClickListener(new KeyboardKeyListener());
        Button btn_z = (Button) findViewById(R.id.button_z);
        btn_z.setOnClickListener(new KeyboardKeyListener());
        Button btn_x = (Button) findViewById(R.id.button_x);
        btn_x.setOnClickListener(new KeyboardKeyListener());
        Button btn_c = (Button) findViewById(R.id.button_c);
        btn_c.setOnClickListener(new KeyboardKeyListener());
        Button btn_v = (Button) findViewById(R.id.button_v);
        btn_v.setOnClickListener(new KeyboardKeyListener());
        Button btn_b = (Button) findViewById(R.id.button_b);
        btn_b.setOnClickListener(new KeyboardKeyListener());
        Button btn_n = (Button) findViewById(R.id.button_n);
        btn_n.setOnClickListener(new KeyboardKeyListener());
        Button btn_m = (Button) findViewById(R.id.button_m);
        btn_m.setOnClickListener(new KeyboardKeyListener());

        // Locks portrait and keeps the screen on while this activity is shown.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Rebuilds the cart from the category items, then sums count and price and shows them. The
     * count is cut to an int after each item, so quantities 1.5 and 1.5 give 1 and then 2. Each
     * line adds price times quantity times multiple, so price 12 and quantity 2 add 24, or 0 when
     * marked as a gift with multiple 0. Every getPrice value must parse as a double.
     */
    public void updateTotal() {
        rebuildCart();
        int totalCount = 0;
        double totalPrice = 0;
        for (int i = 0; i < cartItems.size(); i++)
        {
            double count=totalCount;
            count+=cartItems.get(i).getQuantity();
            totalCount=(int)count;
            double linePrice=Double.parseDouble(cartItems.get(i).getPrice());
            linePrice=linePrice*cartItems.get(i).getQuantity();
            totalPrice+=linePrice*cartItems.get(i).getMultiple();
        }
        priceText.setText("￥"+priceFormat.format( totalPrice)+"元");
        // A zero count hides the badge instead of showing 0.
        if (totalCount == 0)
        {
            countText.setVisibility( View.GONE);
        }
        else
        {
            countText.setVisibility(View.VISIBLE);
            countText.setText(totalCount + "" );
        }

    }
    /**
     * Sets every item in every category to quantity 0, which leaves the rebuilt cart empty, gives
     * the cart list a fresh adapter over it and redraws categories and dishes. Remarks and gift
     * flags stay on the items.
     */
    public void clearCart(){
        for (int i=0;i<categories.size();i++){
            for (int j=0;j<categories.get(i).getItems().size();j++){
                categories.get(i).getItems().get(j).setQuantity(0);
            }
        }
        rebuildCart();

        cartAdapter = newCartAdapter(cartItems);
        cartList.setAdapter(cartAdapter);
        refreshAdapters(true,true,false);
        priceText.setText("￥"+priceFormat.format(0.0)+"元");
        countText.setVisibility( View.GONE);
    }

    /**
     * Replaces cartItems with a new list of the items with quantity above zero from categories
     * whose code is above 1. Codes 0 and 1 are skipped because those lists hold copies of dishes
     * that also sit in a class or set-meal category, so each dish enters once. Every category code
     * must be numeric or parseInt throws.
     */
    public void rebuildCart(){
        cartItems =new ArrayList<>();
        for (int i=0;i<categories.size();i++){
            if (Integer.parseInt(categories.get(i).getCode())>1) {
                for (int j = 0; j < categories.get(i).getItems().size(); j++) {
                    if (categories.get(i).getItems().get(j).getQuantity() > 0) {
                        cartItems.add(categories.get(i).getItems().get(j));
                    }
                }
            }
        }
    }

    /**
     * Empty bodies; declared because the class implements TabLayout.OnTabSelectedListener.
     */
    @Override
    public void onTabSelected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }

    /**
     * onCreate中的基本控件 初始化
     */
    public void bindViews() {

        // Looks up the main views once; setupLists, toggleCart and updateTotal use these fields,
        // so this must run before loadMenu.
        parentList = (ListView) findViewById(R.id.parentlist);
        childList = (ListView) findViewById(R.id.childlist);
        countText = (TextView) findViewById(R.id.tv_count);
        keyInput = (TextView) findViewById(R.id.zhengcan_key_txt);
        billingButton = (TextView) findViewById(R.id.billing);
        priceText = (TextView) findViewById(R.id.price_main);
        cartIcon = (ImageView) findViewById(R.id.cart);
        cartWindow = (LinearLayout) findViewById(R.id.window);
        keyboardPanel=(LinearLayout)findViewById(R.id.zhengcan_keybord);
        cartList = (ListView) findViewById(R.id.list_cart);
        clearButton=(TextView) findViewById(R.id.clear);
        maskView = findViewById(R.id.view);

        // All four go to this activity's onClick, which tells them apart by view id.
        billingButton.setOnClickListener(this);
        cartIcon.setOnClickListener(this);
        clearButton.setOnClickListener(this);
        maskView.setOnClickListener(this);

    }

    /**
     * Creates the category adapter and the dish adapter, starting the dish list with category 0's
     * items, then wires clicks on both lists. loadMenu always adds category 0, so the adapter
     * branch runs after it; the listeners are set either way.
     */
    public void setupLists() {
        if(categories != null && categories.size() != 0){
            categoryAdapter = new CategoryAdapter(this.getApplicationContext(),categories);
            parentList.setAdapter(categoryAdapter);

            // addAll appends, so childItems is expected to be empty here; the handlers below clear
            // it before each refill.
            childItems.addAll(categories.get(0).getItems());
            childAdapter = newChildAdapter(childItems, categoryAdapter);
            childList.setAdapter(childAdapter);
        }

        parentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Switching category copies that category's item references into childItems,
                // redraws only the dish list and scrolls it to the top.
                selectedCategoryIndex = position;
                categoryAdapter.setSelectedPosition(position);
                childItems.clear();
                childItems.addAll(categories.get(position).getItems());
                refreshAdapters(false, true, false);
                childList.setSelection(0);

            }
        });

        childList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Opens a bottom dialog for the tapped dish. The quantity starts at 1 for a dish
                // not yet chosen; otherwise it shows the current quantity and ticks the gift box
                // when multiple is 0. The dialog's views are kept in fields so onClick can read
                // them when a dialog button is pressed.
                selectedItem = childItems.get(position);
                remarkDialog = new Dialog(AddConsumActivity.this, R.style.BottomDialog);
                View contentView = LayoutInflater.from(AddConsumActivity.this).inflate(R.layout.dialog_kuaican_caipin, null);

                ((TextView) contentView.findViewById(R.id.beizhu_name)).setText(selectedItem.getName());
                giftCheck = (CheckBox) contentView.findViewById(R.id.beizhu_zengsong);
                quantityEdit = (EditText) contentView.findViewById(R.id.beizhu_num);
                if (selectedItem.getQuantity() == 0) {
                    quantityEdit.setText("1");
                } else {
                    quantityEdit.setText(Double.toString(selectedItem.getQuantity()));
                    if (selectedItem.getMultiple()==0) {
                        giftCheck.setChecked(true);
                    }else {
                        giftCheck.setChecked(false);
                    }
                }
                quantityEdit.setFocusable(true);//可以编辑
                quantityEdit.setFocusableInTouchMode(true);//并且可以获取到焦点
                quantityEdit.requestFocus();//获取焦点

                remarkEdit = (EditText) contentView.findViewById(R.id.beizhu_txt);
                remarkEdit.setText("");
                // The saved remark is a comma-joined list of remark names, e.g. 'A,B,'; splitting
                // it lets each matching remark button start highlighted.
                String[] remarks = new String[]{};
                if (!selectedItem.getRemark().equals("")) {
                    remarkEdit.setText(selectedItem.getRemark());
                    remarks = selectedItem.getRemark().split("[,]");
                }

                reduceButton = (ImageView) contentView.findViewById(R.id.beizhu_reduce);
                reduceButton.setOnClickListener(AddConsumActivity.this);

                addButton = (ImageView) contentView.findViewById(R.id.beizhu_add);
                addButton.setOnClickListener(AddConsumActivity.this);

                okButton = (TextView) contentView.findViewById(R.id.beizhu_ok);
                okButton.setOnClickListener(AddConsumActivity.this);

                GridLayout remarkGrid = (GridLayout) contentView.findViewById(R.id.beizhu_grid);
                remarkGrid.removeAllViews();
                // One button per TBRemark row with RemarkType 0. Each is tagged beizhu_btn and has
                // no id, so onClick's switch ignores it and the tag check at its end toggles the
                // remark.
                String remarkSql="select RemarkName,RemarkID from TBRemark where RemarkType=0 ";
                Cursor remarkCursor = db.rawQuery(remarkSql, null);
                while (remarkCursor.moveToNext()) {
                    Button remarkButton = new Button(AddConsumActivity.this);
                    remarkButton.setTag("beizhu_btn");
                    ColorStateList colorStateList=getBaseContext().getResources().getColorStateList(R.color.grey);
                    remarkButton.setTextColor(colorStateList);
                    remarkButton.setBackgroundResource(R.drawable.btn_beizhu0);
                    for (int i = 0; i < remarks.length; i++) {
                        if (remarks[i].equals(remarkCursor.getString(0))) {
                            remarkButton.setBackgroundResource(R.drawable.btn_beizhu1);
                        }
                    }
                    remarkButton.setText(remarkCursor.getString(0));
                    // Integer.MIN_VALUE is GridLayout.UNDEFINED, so each button goes into the next
                    // free cell with weight 1 and the row is shared evenly; the margins of 5 and
                    // height of 80 are pixels.
                    ViewGroup.MarginLayoutParams params = new GridLayout.LayoutParams(GridLayout.spec(Integer.MIN_VALUE, GridLayout.FILL, 1f), GridLayout.spec(Integer.MIN_VALUE, GridLayout.FILL, 1f));
                    params.setMargins(5, 5, 5, 5);
                    params.height=80;
                    remarkButton.setLayoutParams(params);
                    remarkButton.setOnClickListener(AddConsumActivity.this);
                    remarkGrid.addView(remarkButton);
                }

                // The content view gets layout params from setContentView, and its width is then
                // set to the screen width so the dialog spans the bottom edge.
                remarkDialog.setContentView(contentView);
                ViewGroup.LayoutParams layoutParams = contentView.getLayoutParams();
                layoutParams.width = getResources().getDisplayMetrics().widthPixels;
                contentView.setLayoutParams(layoutParams);

                remarkDialog.getWindow().setGravity(Gravity.BOTTOM);
                remarkDialog.getWindow().setWindowAnimations(R.style.BottomDialog_Animation);
                remarkDialog.show();

            }
        });
    }

    // 快餐点菜(KuaicanActivity)换用自己的适配器并转去结帐
    BaseAdapter newChildAdapter(List<CartItem> items, CategoryAdapter parentAdapter) {
        // Hands the shared childItems list and the category adapter to ChildGoodsAdapter; the
        // handlers refill that same list and then call notifyDataSetChanged.
        return new ChildGoodsAdapter(this, items, parentAdapter);
    }

    BaseAdapter newCartAdapter(List<CartItem> items) {
        return new AddConsumAdapter(this, items);
    }

    /**
     * Shows the loading indicator and runs submitOrderRunnable on a new thread; the runnable reads
     * cartItems itself, and the handler dismisses the indicator when a result arrives.
     */
    void submitOrder(List<CartItem> items) {
        MainApplication.getInstance().showLoading(this);
        Thread thread = new Thread(submitOrderRunnable);
        thread.start();
    }

    /**
     * Sets the quantity on every item in every category whose goods id matches, so the dish's
     * copies in the all, hot, search and class lists agree. goodsId must not be null.
     */
    public void setItemQuantity(String goodsId, double quantity) {

        for (int i = 0; i < categories.size(); i++) {
            for (int j = 0; j < categories.get(i).getItems().size(); j++) {
                if (goodsId.equals(categories.get(i).getItems().get(j).getGoodsId())) {
                    categories.get(i).getItems().get(j).setQuantity(quantity);
                }
            }
        }

    }

    /**
     * Handles request 11002 from startScan. A result with exactly eight '|'-separated fields is
     * read as a settings code; anything else is taken as dish ids for loadMenuByIds, e.g. '12|15'
     * shows those two dishes.
     */
    @Override
    protected void onActivityResult(int aRequestCode, int aResultCode, Intent intent) {
        super.onActivityResult(aRequestCode, aResultCode, intent);
        if (aRequestCode == 11002 && aResultCode == RESULT_OK) {
            Bundle bundle = intent.getExtras();
            String result = bundle.getString("qr_scan_result");
            String[] competence=result.split("[|]");
            if (competence.length==8){
                // Only a second field of 2 or 3 is accepted. Seven fields go into TBSystemConfig
                // and into MainApplication: field 1 to payMode, 2 to loginState, 3 to domain, 4 to
                // orderNo, 5 to menuType, 6 to flag. A non-integer in field 2, 5 or 6 throws
                // NumberFormatException after the database update.
                if (competence[1].equals("2") || competence[1].equals("3")) {
                    String sql = "update TBSystemConfig set ShopID=?,Login_Gubum=?,diancanTP=?,ServerUrl=?,ServerIP=?,ISCHAIN=?,JezhangQrCode=?,systemTP='0'";
                    db.execSQL(sql, new Object[]{competence[0], competence[1], competence[2], competence[3], competence[4], competence[5], competence[6]});
                    MainApplication.getInstance().shopId = competence[0];
                    MainApplication.getInstance().payMode=Integer.parseInt(competence[1]);
                    MainApplication.getInstance().loginState=Integer.parseInt(competence[2]);
                    MainApplication.getInstance().domain=competence[3];
                    MainApplication.getInstance().orderNo=competence[4];
                    MainApplication.getInstance().menuType=Integer.parseInt(competence[5]);
                    MainApplication.getInstance().flag=Integer.parseInt(competence[6]);
                    // The eighth field sets sortOrder only when it parses as an integer; otherwise
                    // it is ignored.
                    try {
                        MainApplication.getInstance().sortOrder=Integer.parseInt(competence[7]);
                    }catch (Exception e){

                    }
                    // printCount is reset to 0 before activateRunnable sends it as tp, matching
                    // the systemTP of '0' stored by the update above.
                    MainApplication.getInstance().printCount = 0;
                    Thread thread = new Thread(activateRunnable);
                    thread.start();
                    MainApplication.getInstance().showToast("点菜宝激活成功");
                } else {
                    MainApplication.getInstance().showToast("免费版或专业版无法激活点菜宝");
                }
            }else {
                loadMenuByIds(result);
            }
        }
    }

    /**
     * Dispatches cart, dialog and billing clicks by view id; remark buttons, which have no id,
     * fall through the switch to the tag check after it.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            //点餐篮界面
            case R.id.cart:
                // Opening or closing the cart rebuilds it and gives the cart list a fresh adapter,
                // so the panel shows current quantities.
                cartVisible = toggleCart(cartVisible);
                rebuildCart();
                cartAdapter = newCartAdapter(cartItems);
                cartList.setAdapter(cartAdapter);
                break;
            //对备注的点餐
            case R.id.beizhu_ok:
                try {
                    // This parse only validates; on failure nothing is changed.
                    Double.parseDouble(String.valueOf(quantityEdit.getText()));
                } catch (NumberFormatException e) {
                    break; // 数量为空或不是数字(如单个"."): 对话框留着, 改好再确定
                }
                // Applies the new quantity to every copy of the dish; the loop below then sets
                // remark, quantity and multiple on the first match in each category. A ticked gift
                // box stores multiple 0, which updateTotal counts as free and printOrder prints
                // with a (赠) prefix.
                setItemQuantity(selectedItem.getGoodsId(), Double.parseDouble(String.valueOf(quantityEdit.getText())));
                for (int i = 0; i < categories.size(); i++) {
                    for (int j = 0; j < categories.get(i).getItems().size(); j++) {
                        if (selectedItem.getGoodsId().equals(categories.get(i).getItems().get(j).getGoodsId())) {
                            categories.get(i).getItems().get(j).setRemark(remarkEdit.getText().toString());
                            categories.get(i).getItems().get(j).setQuantity(Double.parseDouble(String.valueOf(quantityEdit.getText())));
                            if (giftCheck.isChecked()){
                                categories.get(i).getItems().get(j).setMultiple(0);
                            }else {
                                categories.get(i).getItems().get(j).setMultiple(1);
                            }
                            break;
                        }
                    }
                }
                // updateTotal rebuilds cartItems, so the cart and total include this change before
                // the lists redraw.
                updateTotal();
                childAdapter.notifyDataSetChanged();
                categoryAdapter.notifyDataSetChanged();
                // hide keeps the dialog object; each dish tap builds a new one.
                remarkDialog.hide();
                break;
            case R.id.beizhu_reduce:
                // Empty or 0 stays at 0. Otherwise one is subtracted through NumberUtil.subtract
                // and results below 0 are clamped, e.g. 0.5 gives -0.5 and is shown as 0. A
                // non-number such as '.' becomes 0, so the later parse always sees a number.
                if (quantityEdit.getText().toString().equals("") || quantityEdit.getText().toString().equals("0")) {
                    quantityEdit.setText("0");
                } else {
                    try {
                        quantityEdit.setText(Double.toString( NumberUtil.subtract(Double.parseDouble(String.valueOf(quantityEdit.getText())),1) ) );
                    } catch (NumberFormatException e) {
                        quantityEdit.setText("0"); // 不是数字(如单个".")同空
                    }
                    if (Double.parseDouble(String.valueOf(quantityEdit.getText()))<0)
                    {
                        quantityEdit.setText("0");
                    }
                }
                break;
            case R.id.beizhu_add:
                // Empty becomes 1; otherwise one is added through NumberUtil.add, a non-number
                // counting as 0, so '2.0' becomes '3.0' and '.' becomes '1.0'.
                if (quantityEdit.getText().toString().equals(""))
                {
                    quantityEdit.setText("1");
                }
                else
                {
                    double temp;
                    try {
                        temp = Double.parseDouble(String.valueOf(quantityEdit.getText()));
                    } catch (NumberFormatException e) {
                        temp = 0; // 不是数字(如单个".")同空
                    }
                    temp=NumberUtil.add(temp,1 );
                    quantityEdit.setText( Double.toString(temp ));
                }
                break;
            case R.id.billing:
                // An empty userId blocks ordering. cartItems stays null until it is first rebuilt,
                // which the null check covers; passing true to toggleCart closes the panel before
                // submitting.
                if (MainApplication.getInstance().userId.equals("")) {
                    MainApplication.getInstance().showToast("权限不够，无法下单");
                } else {
                    if (cartItems != null && cartItems.size() != 0) {
                        cartVisible = toggleCart(true);
                        submitOrder(cartItems);
                    } else {
                        MainApplication.getInstance().showToast("未发现新增菜品信息");
                    }
                }
                break;
            case R.id.clear:
                clearCart();
                break;
            case R.id.view:
                cartVisible = toggleCart(true);
                break;
        }
        // The toggle works on the text 'name,': with remark text 'A,B,', tapping B removes 'B,'
        // and leaves 'A,', tapping C appends 'C,'; the background shows the new state. The tag
        // comparison is by reference, which holds because the tag is the same string literal set
        // in the dialog.
        if (v.getTag()!=null && v.getTag().toString()=="beizhu_btn"){
            Button remarkButton=(Button)v;
            if (remarkEdit.getText().toString().indexOf(remarkButton.getText()+",")==-1){
                remarkButton.setBackgroundResource(R.drawable.btn_beizhu1);
                remarkEdit.setText(remarkEdit.getText().toString()+remarkButton.getText()+",");
            }else {
                remarkButton.setBackgroundResource(R.drawable.btn_beizhu0);
                remarkEdit.setText(remarkEdit.getText().toString().replaceAll(remarkButton.getText()+",",""));
            }
        }
    }

    /**
     * Takes the current visibility and returns the new one; passing true always closes. Closing
     * also redraws the category and dish lists so their quantities are current.
     */
    public Boolean toggleCart(Boolean cartVisible) {
        Boolean result = false;
        if (!cartVisible) {
            maskView.setVisibility(View.VISIBLE);
            cartWindow.setVisibility(View.VISIBLE);
            result = true;
        } else {
            maskView.setVisibility(View.GONE);
            cartWindow.setVisibility(View.GONE);
            result = false;
            refreshAdapters(true, true, false);
        }
        return result;
    }

    /**
     * Flags are in the order category, dish, cart, and at least three must be passed; each true
     * flag calls notifyDataSetChanged on that adapter, so the cart adapter must exist when the
     * third is true.
     */
    public void refreshAdapters(Boolean... flags) {
        if (flags[0]) {
            categoryAdapter.notifyDataSetChanged();
        }
        if (flags[1]) {
            childAdapter.notifyDataSetChanged();
        }
        if (flags[2]) {
            cartAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Appends the key's label to the query, or replaces the 隐藏键盘 label with it on the first key,
     * buzzes for 60 ms and searches at once; from the label, keys w then x give 'w' and then 'wx',
     * each followed by a search.
     */
    class KeyboardKeyListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {

            if (keyInput.getText().equals("隐藏键盘") ){
                keyInput.setText(((Button) v).getText());
            }else {
                keyInput.setText(keyInput.getText().toString() + ((Button) v).getText());
            }
            vibrate(getApplicationContext(), 60);
            searchMenu(keyInput.getText().toString());
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_scan) {
            MainApplication.getInstance().scanHint="请扫菜品二维码";
            startScan();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_search, menu);
        setupSearchView(menu);
        return true;
    }

    /**
     * 设置搜索视图
     *
     * @param menu 选项菜单
     */
    private void setupSearchView(Menu menu) {
        // Nothing further is set up when the menu item has no SearchView action view.
        MenuItem searchItem = menu.findItem(R.id.menu_search);
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        if (searchView == null) {
            Log.d("KuaicanActivity", "Fail to get SearchView.");
            return;
        }

        // The collapse extra of the launching intent decides whether the box starts as an icon,
        // default true.
        if (getIntent() != null) {
            searchView.setIconifiedByDefault(getIntent().getBooleanExtra(
                    "collapse", true));
        } else {
            searchView.setIconifiedByDefault(true);
        }
        searchView.setSubmitButtonEnabled(true);

        // Searchable info is looked up for KuaicanActivity's component; when none is registered it
        // is null and is still passed on.
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchableInfo searchableInfo = searchManager.getSearchableInfo(
                new ComponentName(this, KuaicanActivity.class));
        if (searchableInfo == null) {
            Log.d("KuaicanActivity", "Fail to get SearchResultActvity.");
        }
        searchView.setSearchableInfo(searchableInfo);
        searchView.setQueryHint("搜索菜品编号　拼音码");
        // The inner text, search and go views are found by the support library's ids so they can
        // be recoloured white for the toolbar.
        SearchView.SearchAutoComplete searchText= (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
        searchText.setTextColor(getResources().getColor(R.color.white));
        searchText.setHintTextColor(getResources().getColor( R.color.corner_color));
        ImageView searchButton = (ImageView) searchView.findViewById(R.id.search_button);
        searchButton.setColorFilter(Color.WHITE); //设置颜色
        ImageView goButton = (ImageView) searchView.findViewById(R.id.search_go_btn);
        goButton.setColorFilter(Color.WHITE); //设置颜色
        goButton.setPadding(0,30,0,30);
        goButton.setImageResource(android.R.drawable.ic_search_category_default);


        // Closing the box runs an empty search, which puts every dish back in category 0.
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {

            @Override
            public boolean onClose() {
                searchMenu("");
                return false;
            }
        });


        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            // Returning true consumes the submit, so SearchView launches no search intent; the
            // list already follows each keystroke through onQueryTextChange.
            @Override
            public boolean onQueryTextSubmit(String query) {
                return true;
            }

            @Override
            public boolean onQueryTextChange(String query) {
                searchMenu(query);
                return false;
            }
        });

    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        NumberUtil.forceMenuIconsVisible(featureId, menu);
        return super.onMenuOpened(featureId, menu);
    }

    /**
     * A checkPermission result of 2 only shows a toast; 1 asks for the camera with request 11031,
     * and onRequestPermissionsResult calls startScan again once granted. Any other value opens
     * CaptureActivity for request 11002, which onActivityResult reads.
     */
    public void startScan() {
        int permissionState = MainApplication.getInstance().checkPermission(this, Manifest.permission.CAMERA);
        if (permissionState == 2) { // 缺少权限，禁止
            MainApplication.getInstance().showToast("请至系统权限管理,打开拍照权限");
            return;
        }
        if (permissionState == 1) { // 缺少权限，没有禁止
            // 申请权限
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 11031);
            return;
        }
        Intent intent = new Intent(this, CaptureActivity.class);
        startActivityForResult(intent, 11002);
    }

    /**
     * Runs on a worker thread after activation and POSTs the shop id, with tp from printCount, to
     * the domain just stored. The reply is read and nothing acts on it; any failure is ignored,
     * and the success toast has already been shown.
     */
    Runnable activateRunnable=new Runnable() {
        @Override
        public void run() {
            String url="https://www."+MainApplication.getInstance().domain+"/Shops/APP/SetSystemType/0"
                    +"?shopID="+ MainApplication.getInstance().shopId
                    +"&tp="+ MainApplication.getInstance().printCount;
            try {
                HttpRequest req = new HttpRequest(url);
                TextHolder html = new TextHolder();

                URL url2 = new URL(url);
                HttpURLConnection conn = (HttpURLConnection) url2.openConnection();

                MainApplication.getInstance().applyRequestConfig(conn, "POST", req);//配置请求。

                conn.connect();

                InputStream is = conn.getInputStream();
                html.text = StreamUtil.readString(is, conn.getHeaderField("Content-Encoding"), req.charset);
                String cookie = conn.getHeaderField("Set-Cookie");

                conn.disconnect();
            }
            catch(Exception e){
            }
        }
    };

    /**
     * Runs off the UI thread and reports only through handler. It serialises cartItems as
     * id︴quantity︴remark︴multiple﹏ per dish, e.g. id 101, quantity 2, empty remark and multiple 1
     * give 101︴2︴︴1﹏ with the numbers in their Java string form. printCount 1 sends this straight
     * to the HTTPS endpoint; otherwise the LAN socket is tried first.
     */
    Runnable submitOrderRunnable=new Runnable() {
        @Override
        public void run()   {
            String dishes="";
            for (int i=0;i<cartItems.size();i++) {
                dishes += cartItems.get(i).getGoodsId() + "︴";//菜品id
                dishes += cartItems.get(i).getQuantity() + "︴";//菜品数量
                dishes += cartItems.get(i).getRemark()+ "︴";//备注
                dishes += cartItems.get(i).getMultiple()+ "﹏";//赠送类型
            }
            if (MainApplication.getInstance().printCount==1) {
                // The data value is URL-encoded because it holds remarks and non-ASCII separators;
                // the other query values are inserted as they are.
                dishes= URLEncoder.encode(dishes);
                String url="https://www."+MainApplication.getInstance().domain+"/Shops/APP/AddZhengcanConsum/0"
                        +"?userID="+MainApplication.getInstance().userId
                        +"&shopID="+ MainApplication.getInstance().shopId
                        +"&tableID="+MainApplication.getInstance().staffName
                        +"&tp="+ MainApplication.getInstance().printCount+"&data="+dishes;
                try {
                    HttpRequest request = new HttpRequest(url);
                    TextHolder reply = new TextHolder();

                    URL requestUrl = new URL(url);
                    HttpURLConnection conn = (HttpURLConnection) requestUrl.openConnection();

                    configureConnection(conn, "GET", request);

                    conn.connect();

                    InputStream is = conn.getInputStream();
                    reply.text = StreamUtil.readString(is, conn.getHeaderField("Content-Encoding"), request.charset);
                    String cookie = conn.getHeaderField("Set-Cookie");

                    conn.disconnect();

                    Message msg = Message.obtain();
                    msg.obj = reply.text;
                    // The whole reply body is compared with OK; any other text becomes the failure
                    // reason shown by the handler.
                    if (msg.obj.equals("OK")) {
                        msg.what = 1;
                    } else {
                        msg.what = 2;
                    }
                    handler.sendMessage(msg);
                } catch (Exception e) {
                    Message msg = Message.obtain();
                    msg.what = 101;
                    msg.obj = e.getMessage();
                    handler.sendMessage(msg);
                }
            }else {
                Socket socket;
                try {
                    //创建一个流套接字并将其连接到指定主机上的指定端口号
                    socket = new Socket();
                    // Connects to host orderNo on MainApplication's port with a 3 second connect
                    // timeout; a failure here falls into the HTTPS fallback below.
                    SocketAddress socketAddress = new InetSocketAddress(MainApplication.getInstance().orderNo, MainApplication.getInstance().port);
                    socket.connect(socketAddress, 3000);

                    //读取服务器端数据
                    BufferedReader reader = new BufferedReader(
                            new InputStreamReader(socket.getInputStream()));
                    //向服务器端发送数据
                    OutputStream out = socket.getOutputStream();
                    // One command line: F0003 and staffName, then userId and the dish data
                    // separated by '|', ended by CRLF and sent as UTF-8.
                    String command = "F0003" + MainApplication.getInstance().staffName + "|" + MainApplication.getInstance().userId + "|" + (dishes) + "\r\n";
                    out.write(command.getBytes("utf-8"));//发送数据
                    out.flush();
                    // prepare gives this new thread a Looper; calling quitSafely before loop makes
                    // loop return as soon as it starts, so the thread goes on to close the socket.
                    Looper.prepare();
                    try {
                        //接收服务器端的响应
                        String line = null;
                        // Each line until the server closes the stream becomes its own message, so
                        // several lines reach the handler as several results; a read failure ends
                        // the loop without the HTTPS fallback.
                        while ((line = reader.readLine()) != null) {
                            Message msg = Message.obtain();
                            msg.obj = line;
                            if (line.equals("OK")) {
                                msg.what = 1;
                            } else {
                                msg.what = 2;
                            }
                            handler.sendMessage(msg);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Looper.myLooper().quitSafely();
                    Looper.loop();
                    socket.close();
                } catch (Exception e) {
                    // 局域网直连失败时改为联网下单
                    dishes= URLEncoder.encode(dishes);
                    // The fallback sends tp=0 whatever printCount holds, and reports through the
                    // same codes as the direct HTTPS path.
                    String url="https://www."+MainApplication.getInstance().domain+"/Shops/APP/AddZhengcanConsum/0"
                            +"?userID="+MainApplication.getInstance().userId
                            +"&shopID="+ MainApplication.getInstance().shopId
                            +"&tableID="+MainApplication.getInstance().staffName
                            +"&tp=0&data="+dishes;
                    try {
                        HttpRequest request = new HttpRequest(url);
                        TextHolder reply = new TextHolder();

                        URL requestUrl = new URL(url);
                        HttpURLConnection conn = (HttpURLConnection) requestUrl.openConnection();

                        configureConnection(conn, "GET", request);

                        conn.connect();

                        InputStream is = conn.getInputStream();
                        reply.text = StreamUtil.readString(is, conn.getHeaderField("Content-Encoding"), request.charset);
                        String cookie = conn.getHeaderField("Set-Cookie");

                        conn.disconnect();

                        Message msg = Message.obtain();
                        msg.obj = reply.text;
                        if (msg.obj.equals("OK")) {
                            msg.what = 1;
                        } else {
                            msg.what = 2;
                        }
                        handler.sendMessage(msg);
                    } catch (Exception ex) {
                        Message msg = Message.obtain();
                        msg.what = 101;
                        msg.obj = ex.getMessage();
                        handler.sendMessage(msg);
                    }
                }
            }
        }
    };

    //加单后重打单
    private void printOrder(String tableName)  {
        // Prints kitchen tickets for cartItems, one printer per menu class above 1 that has a
        // PrintNM, and dismisses the loading indicator on the UI thread at the end. Cart items
        // belong to a class when their code equals its ClassID, which holds because rebuildCart
        // only collects items from class and set-meal categories. The writes are static calls on
        // ReceiptPrinter, made between creating and closing each class's printer, so that order
        // must be kept.
        ReceiptPrinter printer=null;
        String sql = "select ClassID,PrintNM,PrintAdd from TBMenuClass where ClassID>1";
        Cursor cursor = db.rawQuery(sql, null);
        try {
            while (cursor.moveToNext()) {
                if (!cursor.getString(1).equals("") ) {
                    printer = null; // 每个分类用自己的打单机
                    // A PrintAdd containing ﹏ is read as host﹏port and used only when
                    // NumberUtil.pingHost returns 0 for the host; any other PrintAdd goes to the
                    // one-argument constructor followed by connectQuietly.
                    if (cursor.getString(2).indexOf("﹏") > -1) { //局域网打单机
                            if (NumberUtil.pingHost(cursor.getString(2).split("[﹏]")[0])==0) {
                                printer = new ReceiptPrinter(AddConsumActivity.this, cursor.getString(2).split("[﹏]")[0], Integer.valueOf(cursor.getString(2).split("[﹏]")[1]));
                            }
                    } else {
                                printer = new ReceiptPrinter(AddConsumActivity.this, cursor.getString(2));
                                printer.connectQuietly();
                    }
                    if (printer != null) {
                        // paperWidth is a static ReceiptPrinter setting applied before each
                        // class's tickets; kitchenPrintWidth 0 also picks the shorter rule line
                        // below.
                        ReceiptPrinter.paperWidth = MainApplication.getInstance().kitchenPrintWidth;
                        boolean hasDishes = false;
                        int ticketKind=0;
                        // Mode 0 prints one ticket per class listing all its dishes; any other
                        // mode prints one ticket per dish. Each ticket starts with reset, line
                        // spacing and a centred double-size title, then a left-aligned body where
                        // each dish name is double size and the next line pairs its remark with
                        // quantity/unit.
                        if (MainApplication.getInstance().kitchenPrintMode == 0) {
                            // 同一分类的菜品打在一张单上
                            List<CartItem> printItems = new ArrayList<>();
                            for (int j = 0; j < cartItems.size(); j++) {
                                if (cursor.getInt(0)==Integer.valueOf(cartItems.get(j).getCode())) {
                                    hasDishes = true;
                                    printItems.add(cartItems.get(j));
                                }
                            }
                            if (hasDishes){
                                ReceiptPrinter.writeBytes(ReceiptPrinter.RESET);
                                ReceiptPrinter.writeBytes(ReceiptPrinter.LINE_SPACING);
                                ReceiptPrinter.writeBytes(ReceiptPrinter.ALIGN_CENTER);
                                ReceiptPrinter.writeBytes(ReceiptPrinter.DOUBLE_SIZE);
                                ReceiptPrinter.printText("点菜单(" + tableName + ")\n\n");
                                ReceiptPrinter.writeBytes(ReceiptPrinter.ALIGN_LEFT);
                                ReceiptPrinter.writeBytes(ReceiptPrinter.NORMAL_SIZE);
                                if (MainApplication.getInstance().kitchenPrintWidth==0){
                                    ReceiptPrinter.printText("--------------------------------\n");
                                }else {
                                    ReceiptPrinter.printText("-----------------------------------------------\n");
                                }
                                for (int i = 0; i < printItems.size(); i++) {
                                    ReceiptPrinter.writeBytes(ReceiptPrinter.DOUBLE_SIZE);
                                    ReceiptPrinter.printText(printItems.get(i).getMultiple()==0? "(赠)" + printItems.get(i).getName() + "\n":printItems.get(i).getName() + "\n");
                                    ReceiptPrinter.writeBytes(ReceiptPrinter.NORMAL_SIZE);
                                    ReceiptPrinter.printText(ReceiptPrinter.formatTwoColumns(printItems.get(i).getRemark(), String.valueOf(printItems.get(i).getQuantity())+"/"+printItems.get(i).getUnit() + "\n"));
                                }
                                if (MainApplication.getInstance().kitchenPrintWidth==0){
                                    ReceiptPrinter.printText("--------------------------------\n");
                                }else {
                                    ReceiptPrinter.printText("-----------------------------------------------\n");
                                }
                                ReceiptPrinter.printText(ReceiptPrinter.formatTwoColumns("点菜时间",DateUtil.currentDateTime()+"\n"));
                                ReceiptPrinter.printText("\n\n\n\n");
                                ticketKind=1;
                            }
                        }else {
                                // 每个菜品单独打一张单
                                for (int j = 0; j < cartItems.size(); j++) {
                                    if (cursor.getInt(0)==Integer.valueOf(cartItems.get(j).getCode())) {
                                        ticketKind=2;
                                        ReceiptPrinter.writeBytes(ReceiptPrinter.RESET);
                                        ReceiptPrinter.writeBytes(ReceiptPrinter.LINE_SPACING);
                                        ReceiptPrinter.writeBytes(ReceiptPrinter.ALIGN_CENTER);
                                        ReceiptPrinter.writeBytes(ReceiptPrinter.DOUBLE_SIZE);
                                        ReceiptPrinter.printText("点菜单(" + tableName + ")\n\n");
                                        ReceiptPrinter.writeBytes(ReceiptPrinter.ALIGN_LEFT);
                                        ReceiptPrinter.writeBytes(ReceiptPrinter.NORMAL_SIZE);
                                        if (MainApplication.getInstance().kitchenPrintWidth==0){
                                            ReceiptPrinter.printText("--------------------------------\n");
                                        }else {
                                            ReceiptPrinter.printText("-----------------------------------------------\n");
                                        }
                                        ReceiptPrinter.writeBytes(ReceiptPrinter.DOUBLE_SIZE);
                                        ReceiptPrinter.printText(cartItems.get(j).getMultiple()==0? "(赠)" + cartItems.get(j).getName() + "\n":cartItems.get(j).getName() + "\n");
                                        ReceiptPrinter.writeBytes(ReceiptPrinter.NORMAL_SIZE);
                                        ReceiptPrinter.printText(ReceiptPrinter.formatTwoColumns(cartItems.get(j).getRemark(),String.valueOf(cartItems.get(j).getQuantity())+"/" +cartItems.get(j).getUnit() + "\n"));
                                        if (MainApplication.getInstance().kitchenPrintWidth==0){
                                            ReceiptPrinter.printText("--------------------------------\n");
                                        }else {
                                            ReceiptPrinter.printText("-----------------------------------------------\n");
                                        }
                                        ReceiptPrinter.printText(ReceiptPrinter.formatTwoColumns("点菜时间",DateUtil.currentDateTime()+"\n"));
                                        ReceiptPrinter.printText("\n\n\n\n");
                                    }
                            }
                        }
                        // ticketKind is set only when something was written, so a class with no
                        // cart dishes gets no paper cut.
                        if (ticketKind!=0) {
                            ReceiptPrinter.writeBytes(ReceiptPrinter.CUT_PAPER);
                        }
                    }
                }
                // The printer is closed after each class row; an exception anywhere closes the
                // current printer and skips the remaining classes.
                if (printer!=null) {
                    printer.close();
                }
            }
        } catch (Exception e) {
            if (printer!=null) {
                printer.close();
            }
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                MainApplication.getInstance().dismissLoading();
            }
        });
    }

    /**
     * Sets the method, a 5 second connect and 10 second read timeout, and fixed browser-like
     * headers, then adds Content-Type, X-Requested-With, Referer and Cookie only when that
     * HttpRequest field is non-empty; these fields must not be null. Since gzip and deflate are
     * accepted, callers pass the Content-Encoding header to StreamUtil.readString.
     */
    private static void configureConnection(HttpURLConnection conn, String method, HttpRequest request) throws ProtocolException {
        conn.setRequestMethod(method);
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(10000);

        conn.setRequestProperty("Accept", "*/*");
        conn.setRequestProperty("Accept-Language", "zh-cn,zh;q=0.8,en-us;q=0.5,en;q=0.3");
        conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:33.0)"
                + " Gecko/20100101 Firefox/33.0");
        conn.setRequestProperty("Accept-Encoding", "gzip, deflate"); //using gzip to compression HTTP data.
        if (!request.contentType.equals(""))
            conn.setRequestProperty("Content-Type", request.contentType);
        if (!request.requestedWith.equals(""))
            conn.setRequestProperty("X-Requested-With", request.requestedWith);
        if (!request.referer.equals(""))
            conn.setRequestProperty("Referer", request.referer);
        if (!request.cookie.equals(""))
            conn.setRequestProperty("Cookie", request.cookie);
    }

    //震动
    public static void vibrate(Context context, int milliseconds) {
        // Looks up the vibrator service on every call; the duration is in milliseconds, 60 for key
        // presses.
        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        vibrator.vibrate(milliseconds);
    }

    /**
     * The lifecycle overrides only print markers to standard output or call through to the
     * superclass.
     */
    @Override
    protected void onStop() {
        System.out.println("======onStoponStoponStoponStop==============================");
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        System.out.println("======onResumeonResumeonResumeonResumeonResume==============================");
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onRestart() {
        System.out.println("======onRestartonRestartonRestart==============================");
        super.onRestart();
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // 11031 is the camera request made by startScan; once granted the scan starts again.
        if (requestCode == 11031 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startScan();
        }
    }
}
