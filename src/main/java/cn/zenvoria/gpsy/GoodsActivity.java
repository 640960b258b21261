/*
 * Shows a shop's goods as a single-column list that loads in pages of up to 20 over HTTP, with
 * pull-to-refresh, a search box and loading more when the list is scrolled to its end. Every load
 * runs loadGoodsRunnable on a new thread, which reads the search text, offset, domain and shop
 * from the shared MainApplication object, fetches a text reply and posts it to uiHandler. The
 * handler rebuilds the adapter for offset 0 and appends for any other offset, dropping appends
 * that do not start at the current end of the list. Refresh, a change in search text, closing
 * search and a qualifying result from the detail screen all reset the offset to 0, clear the list
 * and start a new load.
 */
package cn.zenvoria.gpsy;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TabLayout;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import cn.zenvoria.gpsy.adapter.GoodsAdapter;
import cn.zenvoria.gpsy.callback.OnItemClickListener;
import cn.zenvoria.gpsy.model.GoodsItem;
import cn.zenvoria.gpsy.util.HttpRequest;
import cn.zenvoria.gpsy.util.StreamUtil;
import cn.zenvoria.gpsy.util.TextHolder;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

public class GoodsActivity extends AppCompatActivity implements TabLayout.OnTabSelectedListener,  SwipeRefreshLayout.OnRefreshListener, OnItemClickListener, View.OnClickListener{

    /**
     * Mirrors the goods shown so onItemClick can map a tapped position to an item; replaced by an
     * empty list on each reset, rebuilt from a page-0 reply and extended by each accepted append.
     */
    private ArrayList<GoodsItem> goodsList;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Written by onScrolled from layoutManager and read when scrolling stops, to decide whether
     * the end of the list is in view.
     */
    private int lastVisiblePosition = 0;
    /**
     * Null until the first page-0 reply arrives, which is why each reset path checks it before
     * clearing.
     */
    private GoodsAdapter goodsAdapter;
    private GridLayoutManager layoutManager;
    /**
     * Reused for each screen this activity launches.
     */
    Intent intent;
    Bundle bundle;
    private Toolbar toolbar;
    SearchView searchView;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Both launches of GoodsViewActivity use request code 1; only result code 2 carrying msg
        // equal to 1 reloads, and any other result leaves the list as it is.
        if (requestCode == 1) {
            if (resultCode == 2) {
                if (data.getIntExtra("msg", 0) ==1)
                {
                    // Empty the mirror list, go back to offset 0, show the spinner, clear the
                    // adapter, then load; the page-0 reply or a failure message turns the spinner
                    // off.
                    goodsList=new ArrayList<GoodsItem>();
                    MainApplication.getInstance().pageIndex=0;
                    refreshLayout.setRefreshing(true);
                    if (goodsAdapter != null) goodsAdapter.clearGoods();
                    Thread loadThread=new Thread(loadGoodsRunnable);
                    loadThread.start();
                }
            }
        }
    }

    private void findViews()
    {
        refreshLayout=(SwipeRefreshLayout) findViewById(R.id.refreshLayout);
        recyclerView=(RecyclerView) findViewById(R.id.recyclerView);
    }

    private void initSwipeRefresh()
    {
        refreshLayout.setColorSchemeResources(
                android.R.color.holo_blue_light, android.R.color.holo_red_light,
                android.R.color.holo_orange_light, android.R.color.holo_green_light);
        refreshLayout.setOnRefreshListener(this);
    }

    private void initScrollListener() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                //새로운 상태가 SCROLL_STATE_IDLE이고 더 불러올 데이터가 있으며
                //lastVisiblePosition 값이 어댑터 전체 개수보다 1 또는 2 작을 경우
                //다음 아이템 목록을 불러오도록
                if (newState == RecyclerView.SCROLL_STATE_IDLE
                        && !goodsAdapter.hasNoMoreData()) {
                    // Loads the next page once the last or second-to-last adapter position is in
                    // view; for example, with an item count of 20, a last visible position of 18
                    // or 19 triggers it.
                    if (lastVisiblePosition + 1 == goodsAdapter.getItemCount()
                            || lastVisiblePosition + 2 == goodsAdapter.getItemCount()) {
                        // pageIndex is set to the number of goods already loaded, an offset rather
                        // than a page number, so after one full page the next request sends
                        // page=20.
                        MainApplication.getInstance().pageIndex =  goodsAdapter.getGoodsCount();
                        Thread loadThread=new Thread(loadGoodsRunnable);
                        loadThread.start();
                    }
                }
            }
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                //recyclerView의 Layout 객체를 통해
                //마지막 아이템 위치를 구함
                lastVisiblePosition =
                        layoutManager.findLastVisibleItemPosition();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goods);
        ImageView img_back=(ImageView) findViewById(R.id.img_back);
        img_back.setOnClickListener(this);

        toolbar=(Toolbar)findViewById(R.id.tl_head);
        toolbar.setTitle("商品名称");
        setSupportActionBar(toolbar);
        // MainApplication holds pageIndex for the whole app, so it is set back to 0 before the
        // first load; searchText is not reset here, so the first request uses whatever search text
        // the application object holds.
        MainApplication.getInstance().pageIndex=0;
        findViews();
        initSwipeRefresh();
        goodsList=new ArrayList<GoodsItem>();
        // Starting the load before initScrollListener works because uiHandler runs on the main
        // thread, so the reply is handled only after onCreate returns.
        Thread loadThread=new Thread(loadGoodsRunnable);
        loadThread.start();
        initScrollListener();
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.menu_search1, menu);
        setupSearchView(menu);
        return true;
    }


    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        return super.onMenuOpened(featureId, menu);
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_new)
        {
            // menu_new opens the detail screen with ID "0" and request code 1, so its result can
            // trigger a reload through onActivityResult; GoodsAddActivity is started without a
            // result and leaves the list alone.
            intent=new Intent(this, GoodsViewActivity.class);
            bundle=new Bundle();
            bundle.putSerializable("GUBUM", "GoodsInfo");
            bundle.putSerializable("ID", "0");
            intent.putExtras(bundle);
            startActivityForResult(intent, 1);
        }else if (item.getItemId() == R.id.menu_caipu_new)
        {
            intent=new Intent(this, GoodsAddActivity.class);
            this.startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

    private void setupSearchView(Menu menu) {

        // Get the SearchView and set the searchable configuration
        MenuItem myActionMenuItem = menu.findItem( R.id.menu_search1);
        searchView = (SearchView) MenuItemCompat.getActionView(myActionMenuItem);
        if (searchView != null) {

            if (getIntent() != null) {
                // The launching intent's collapse extra decides whether the search view starts as
                // an icon, defaulting to collapsed.
                searchView.setIconifiedByDefault(getIntent().getBooleanExtra("collapse", true));
            } else {
                searchView.setIconifiedByDefault(true);
            }
            searchView.setSubmitButtonEnabled(true);
            SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
            // The searchable configuration is the one registered for KuaicanActivity.
            SearchableInfo info = searchManager.getSearchableInfo(new ComponentName(this, KuaicanActivity.class));
            searchView.setSearchableInfo(info);
            searchView.setQueryHint("商品名称");

            SearchView.SearchAutoComplete theTextArea = (SearchView.SearchAutoComplete)searchView.findViewById(R.id.search_src_text);
            theTextArea.setTextColor(getResources().getColor(R.color.white));
            theTextArea.setHintTextColor(getResources().getColor(R.color.corner_color));

            ImageView searchButton = (ImageView) searchView.findViewById(R.id.search_button);
            ImageView goButton = (ImageView) searchView.findViewById(R.id.search_go_btn);
            searchButton.setColorFilter(Color.WHITE);
            goButton.setColorFilter(Color.WHITE);
            // Padding is in pixels: 30 above and below the go button.
            goButton.setPadding(0,30,0,30);
            goButton.setImageResource(android.R.drawable.ic_search_category_default);
            // Set an action for the close button
            searchView.setOnCloseListener(new SearchView.OnCloseListener() {
                @Override
                public boolean onClose() {
                    // Closing search clears the search text and reloads from offset 0; returning
                    // false lets the SearchView still run its own close handling.
                    goodsList=new ArrayList<GoodsItem>();
                    MainApplication.getInstance().searchText="";
                    MainApplication.getInstance().pageIndex=0;
                    refreshLayout.setRefreshing(true);
                    if (goodsAdapter != null) goodsAdapter.clearGoods();
                    Thread loadThread=new Thread(loadGoodsRunnable);
                    loadThread.start();
                    return false;
                }
            });

            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    // Returning true consumes the submit, so no search intent is sent; searching
                    // happens only through onQueryTextChange.
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String query) {
                    // Each text change, one per keystroke, starts its own page-0 load with the
                    // trimmed text; page-0 replies are not matched against arg1, so each one that
                    // arrives rebuilds the list and the last to arrive stays shown.
                    goodsList=new ArrayList<GoodsItem>();
                    MainApplication.getInstance().searchText=query.trim();
                    MainApplication.getInstance().pageIndex=0;
                    refreshLayout.setRefreshing(true);
                    if (goodsAdapter != null) goodsAdapter.clearGoods();
                    Thread loadThread=new Thread(loadGoodsRunnable);
                    loadThread.start();
                    return false;
                }
            });
        }
    }


    @Override
    public void onTabSelected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {

    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {

    }


    Runnable loadGoodsRunnable =new Runnable() {
        @Override
        public void run()
        {
            // 검색어는 요청마다 한 번만 인코딩하고 원본은 그대로 둠
            String searchText = MainApplication.getInstance().searchText;
            // searchText must be non-null here because equals is called on it; if encoding fails,
            // the raw text goes into the URL.
            if(searchText.equals("")==false)
            {
                try {
                    searchText = URLEncoder.encode(searchText, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
            // Every query parameter travels in the URL, and no request body is written. page
            // carries pageIndex as it was when the load started, and str is empty when there is
            // no search.
            int page = MainApplication.getInstance().pageIndex;
            String strUrl="https://www."+ MainApplication.getInstance().domain+"/Shops/APP/GetGoodsList/0?shopID="+ MainApplication.getInstance().shopId+"&page="+ page+"&str="+ searchText;
            try {
                HttpRequest httpRequest =new HttpRequest(strUrl);
                TextHolder textHolder = new TextHolder();
                URL url = new URL(strUrl);
                HttpURLConnection connection = (HttpURLConnection)url.openConnection();

                // Headers have to be set before connect(), since HttpURLConnection rejects request
                // properties once connected.
                configureConnection(connection, "POST", httpRequest);
                connection.connect();
                // The Content-Encoding header is passed along because the request sets
                // Accept-Encoding itself, and HttpURLConnection then returns a gzip body without
                // decoding it. getInputStream throws for an error status, which lands in the catch
                // below.
                textHolder.text = StreamUtil.readString(connection.getInputStream(),connection.getHeaderField("Content-Encoding"),httpRequest.charset);
                String cookie=connection.getHeaderField("Set-Cookie");
                connection.disconnect();

                Message msg = Message.obtain();
                // Page 0 makes the handler rebuild the list from scratch, and any other page makes
                // it append; arg1 carries the page so a reply that no longer fits is dropped.
                msg.arg1 = page;
                if (page == 0) {
                    msg.what = 1;
                }else{
                    msg.what = 2;
                }
                msg.obj=textHolder.text;
                uiHandler.sendMessage(msg);
            } catch (Exception e) {
                // Any failure, including the 5 s connect and 10 s read timeouts or a bad URL,
                // becomes message 301 carrying the exception text.
                Message msg = Message.obtain();
                msg.what = 301;
                msg.obj=e.getMessage();
                uiHandler.sendMessage(msg);
            }
        }
    };
    /**
     * Created on the main thread during construction, so the no-argument Handler binds to the main
     * looper and every list and view change happens there.
     */
    public Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
        // A row with fewer than five fields throws inside a parsing loop; the catch below then
        // ends handling of the whole message, before the spinner is turned off.
        try {
            if (msg.what == 1) {
                ArrayList<GoodsItem> pageGoods=new ArrayList<GoodsItem>();
                GoodsItem item;
                // A reply of "0" after trimming means no goods; on page 0 it becomes a single
                // placeholder item.
                if(msg.obj.toString().trim().equals("0")==false) {
                    // Rows are split on ↓ and fields on ↑; for example "1↑a↑b↑c↑d↓2↑e↑f↑g↑h" gives
                    // two items, each built from its first five fields.
                    String[] rows = msg.obj.toString().split("[↓]");
                    if (rows.length > 0) {
                        for(int i=0; i<rows.length;i++)
                        {
                            String[] fields = rows[i].split("[↑]");
                            item=  new GoodsItem(fields[0],fields[1],fields[2],fields[3],fields[4]);
                            pageGoods.add(item);
                        }

                    }
                }else{
                    item=  new GoodsItem("0","未发现商品信息",  "","","");
                    pageGoods.add(item);
                }
                // goodsList gets its own copy, while pageGoods itself goes to the adapter.
                goodsList = new ArrayList<GoodsItem>(pageGoods);

                boolean hasMore = false;
                if (pageGoods.size() > 0)
                {
                    // Only a page of exactly 20 rows counts as having more; 13 rows, or the single
                    // placeholder, gives false. The flag goes to the adapter, whose hasNoMoreData
                    // the scroll listener checks before loading more.
                    if (pageGoods.size() == 20)
                    {
                        hasMore = true;
                    }
                }
                goodsAdapter = new GoodsAdapter(pageGoods, GoodsActivity.this, hasMore);
                goodsAdapter.setOnItemClickListener(GoodsActivity.this);

                //새로운 아이템 목록을 담은 어댑터를
                //recyclerView에 전달
                layoutManager =
                        new GridLayoutManager(GoodsActivity.this, 1);
                recyclerView.setLayoutManager(layoutManager);
                recyclerView.setAdapter(goodsAdapter);
                recyclerView.setItemAnimator(new DefaultItemAnimator());

                refreshLayout.setRefreshing(false);
            }else if (msg.what == 2 && msg.arg1 == goodsAdapter.getGoodsCount())
            {
                // Only a page that starts where the list now ends is appended; a repeated or
                // pre-refresh page is dropped.
                ArrayList<GoodsItem> pageGoods=new ArrayList<GoodsItem>();
                GoodsItem item;
                if(msg.obj.toString().trim().equals("0")==false) {
                    String[] rows = msg.obj.toString().split("[↓]");
                    if (rows.length > 0) {
                        for(int i=0; i<rows.length;i++)
                        {
                            String[] fields = rows[i].split("[↑]");
                            item=  new GoodsItem(fields[0],fields[1],fields[2],fields[3],fields[4]);
                            pageGoods.add(item);
                        }
                    }
                }
                // goodsList and the adapter grow together so positions keep matching. With 20
                // goods, two idle events can both send page=20: the first reply appends to 40, and
                // the second, with arg1 20, no longer matches and is skipped.
                goodsList.addAll(pageGoods);

                //새로운 아이템 목록을
                //어댑터에 추가
                if (pageGoods.size() > 0)
                {
                    if (pageGoods.size() == 20)
                    {
                        goodsAdapter.appendGoods(pageGoods,true);
                    }else{
                        goodsAdapter.appendGoods(pageGoods,false);
                    }
                }else{
                    // An empty page, including a "0" reply, still tells the adapter there is no
                    // more data.
                    goodsAdapter.appendGoods(null, false);
                }
            }else if (msg.what == 301)
            {
                // A failure only stops the spinner and shows a toast; the list keeps what it had.
                refreshLayout.setRefreshing(false);
                MainApplication.getInstance().showToast("获取商品信息失败");
            }
            } catch (Exception e) {
                e.getMessage();
            }
            super.handleMessage(msg);
        }
    };

    @Override
    public void onItemClick(View view, int position) {
        intent=new Intent(this, GoodsViewActivity.class);
        bundle=new Bundle();
        bundle.putSerializable("GUBUM", "GoodsInfo");
        // position indexes goodsList, which follows the adapter's order because both are filled
        // from the same replies.
        bundle.putSerializable("ID", String.valueOf(goodsList.get(position).id));
        intent.putExtras(bundle);
        startActivityForResult(intent, 1);
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh keeps the current search text; only the offset goes back to 0.
        goodsList=new ArrayList<GoodsItem>();
        MainApplication.getInstance().pageIndex=0;
        refreshLayout.setRefreshing(true);
        if (goodsAdapter != null) goodsAdapter.clearGoods();
        Thread loadThread=new Thread(loadGoodsRunnable);
        loadThread.start();
    }

    private static void configureConnection(HttpURLConnection connection, String method, HttpRequest httpRequest) throws ProtocolException {
        connection.setRequestMethod(method);
        // Timeouts are in milliseconds: 5 s to connect, 10 s to read.
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(10000);
        connection.setRequestProperty("Accept", "*/*");

        connection.setRequestProperty("Accept-Language", "zh-cn,zh;q=0.8,en-us;q=0.5,en;q=0.3");
        connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:33.0) Gecko/20100101 Firefox/33.0");
        connection.setRequestProperty("Accept-Encoding", "gzip, deflate");

        // Optional headers from httpRequest are set only when non-empty; each of these fields must
        // be non-null since equals is called on it.
        if (!httpRequest.contentType.equals("")) connection.setRequestProperty("Content-Type", httpRequest.contentType);
        if (!httpRequest.requestedWith.equals("")) connection.setRequestProperty("X-Requested-With", httpRequest.requestedWith);
        if (!httpRequest.referer.equals("")) connection.setRequestProperty("Referer", httpRequest.referer);
        if (!httpRequest.cookie.equals("")) connection.setRequestProperty("Cookie", httpRequest.cookie);
    }

    @Override
    public void onClick(View v) {
        // The back image in the layout closes this screen.
        if (v.getId()==R.id.img_back)
        {
            finish();
        }
    }
}
