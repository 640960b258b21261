/*
 * Lists measurement units for the current shop in a paged RecyclerView, with pull-to-refresh, live
 * search and a detail screen. Each load runs loadTask on a new thread. loadTask reads the offset
 * and search text that callers first store in MainApplication, fetches a ↓/↑-delimited text body
 * over HTTP and posts it to handler. handler runs on the main thread: a reply for offset 0
 * rebuilds units, the adapter and the layout manager, while a later offset is appended only if it
 * still matches the adapter's data count. Refresh, search changes, closing search and a msg 1
 * result from the detail screen all reset the offset to 0 and clear the adapter before loading.
 */
package cn.zenvoria.gpsy;

import android.app.SearchManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.design.widget.TabLayout;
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

import android.support.v4.view.MenuItemCompat;

import cn.zenvoria.gpsy.adapter.UnitAdapter;
import cn.zenvoria.gpsy.callback.OnItemClickListener;
import cn.zenvoria.gpsy.model.UnitItem;
import cn.zenvoria.gpsy.util.HttpRequest;
import cn.zenvoria.gpsy.util.StreamUtil;
import cn.zenvoria.gpsy.util.TextHolder;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

public class UnitActivity extends AppCompatActivity implements TabLayout.OnTabSelectedListener, SwipeRefreshLayout.OnRefreshListener, OnItemClickListener, View.OnClickListener {
    private Toolbar toolbar;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout refreshLayout;
    private UnitAdapter adapter;
    private GridLayoutManager layoutManager;
    /**
     * Mirror of the rows the adapter shows, indexed by onItemClick; it is replaced on offset 0 and
     * appended to on later offsets.
     */
    private ArrayList<UnitItem> units;

    Intent intent=null;
    Bundle bundle=null;
    SearchView searchView;

    /**
     * Runs off the main thread and only hands results to handler, which does all view work. A
     * caller must set pageIndex, and searchText when filtering, before starting it.
     */
    Runnable loadTask=new Runnable() {
        @Override
        public void run() {
            String searchText=MainApplication.getInstance().searchText;
            // Non-empty text is UTF-8 URL-encoded for the str parameter, e.g. a space becomes +;
            // empty text leaves str= with no value.
            if(!searchText.equals("")){
                try {
                    searchText=URLEncoder.encode(searchText,"UTF-8");
                }catch(UnsupportedEncodingException e)
                {
                    e.printStackTrace();
                }
            }
            // pageIndex is an item offset rather than a page number: the scroll listener sets it
            // to the adapter's data count, so after 20 rows the next request sends page=20.
            int page=MainApplication.getInstance().pageIndex;
            String url="https://www." + MainApplication.getInstance().domain + "/Shops/APP/GetUnitList/0?shopID=" + MainApplication.getInstance().shopId+"&page="+page+"&str="+searchText;
            try {

                HttpRequest request = new HttpRequest(url);

                TextHolder holder = new TextHolder();
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                configureConnection(connection, "GET", request);

                connection.connect();
                // The body is read through StreamUtil.readString, which is given the response's
                // Content-Encoding header and the request's charset along with the stream.
                holder.text = StreamUtil.readString(connection.getInputStream(), connection.getHeaderField("Content-Encoding"), request.charset);
                connection.getHeaderField("Set-Cookie");

                connection.disconnect();

                // what 1 replaces the list and what 2 appends to it; arg1 carries the offset so
                // handler can drop pages that no longer fit.
                Message msg = Message.obtain();
                msg.arg1 = page;
                if(page ==0)
                    msg.what = 1;
                else
                    msg.what=2;
                msg.obj = holder.text;
                handler.sendMessage(msg);

            } catch (Exception ex) {
                // Any failure, timeouts included, becomes what 301 with the exception message,
                // which stops the refresh spinner.
                Message msg = Message.obtain();
                msg.what = 301;
                msg.obj = ex.getMessage();
                handler.sendMessage(msg);
            }
        }
    };

    /**
     * Adapter position of the last visible row, updated on every scroll and read when scrolling
     * stops.
     */
    private int lastVisiblePosition = 0;
    private void findViews() {
        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshLayout);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
    }

    private void setupScrollListener() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                // A next load starts only when scrolling has stopped, the adapter still expects
                // more data, and the last visible position is one of the final two. For example,
                // with getItemCount() 21, position 19 or 20 triggers it.
                super.onScrollStateChanged(recyclerView, newState);
                // 滑动停止且接近列表末尾时加载下一页
                if (newState != RecyclerView.SCROLL_STATE_IDLE ||
                        adapter.isNoMoreData() ||
                        !(lastVisiblePosition + 1 == adapter.getItemCount() ||
                                lastVisiblePosition + 2 == adapter.getItemCount())) {
                    return;
                } else {
                    // The offset is the adapter's data count, the same value handler compares
                    // against arg1 before appending.
                    MainApplication.getInstance().pageIndex=adapter.getDataCount();
                    new Thread(loadTask).start();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
            }
        });
    }

    private void setupRefreshLayout() {
        refreshLayout.setColorSchemeResources(
                android.R.color.holo_blue_light,
                android.R.color.holo_red_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_green_light
        );
        refreshLayout.setOnRefreshListener(this);
    }

    @Override
    public void onRefresh() {
        // 每次刷新清空数据
        units = new ArrayList<>();
        // Page 0 makes the handler build a fresh adapter and a fresh units list.
        MainApplication.getInstance().pageIndex=0;
        // The spinner stays on until handler gets a what 1 or what 301 message.
        refreshLayout.setRefreshing(true);
        if (adapter != null) adapter.clear();
        new Thread(loadTask).start();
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


    @Override
    public void onItemClick(View view, int position) {
        // Request code 1 ties the result to onActivityResult, which reloads only on code 2 with
        // msg 1.
        intent= new Intent(UnitActivity.this, MemViewActivity.class);
        bundle = new Bundle();
        bundle.putSerializable("GUBUM", "UnitInfo");
        // units must hold the same rows in the same order as the adapter. The placeholder of an
        // empty first page has state "0", so the adapter gives it no click.
        bundle.putSerializable("ID", String.valueOf(units.get(position).id));
        intent.putExtras(bundle);
        startActivityForResult(intent, 1);
    }

    private void setupSearch(Menu menu) {
        // Gets the SearchView from the menu_search1 item; the rest of the setup is skipped when
        // the item has no action view.
        searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.menu_search1));

        if (searchView == null) return;
        if (getIntent() != null) {
            // The collapse extra, true by default, decides whether the search field starts
            // collapsed to an icon.
            searchView.setIconifiedByDefault(getIntent().getBooleanExtra("collapse", true));
        } else {
            searchView.setIconifiedByDefault(true);
        }

        // 设置submit按钮可用
        searchView.setSubmitButtonEnabled(true);

        // 关联搜索配置
        SearchManager searchManager =
                (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        // The search configuration is looked up for KuaicanActivity's component, not for this
        // activity.
        searchView.setSearchableInfo(
                searchManager.getSearchableInfo(
                        new ComponentName(this, KuaicanActivity.class)));


        searchView.setQueryHint("计量单位名称");

        // 设置搜索文本颜色
        int id = R.id.search_src_text;
        // search_src_text, search_button and search_go_btn are child views inside the support
        // SearchView, so these lookups rely on that library's layout.
        SearchView.SearchAutoComplete textView = (SearchView.SearchAutoComplete) searchView.findViewById(id);
        textView.setTextColor(getResources().getColor(R.color.white));
        textView.setHintTextColor(getResources().getColor(R.color.corner_color));

        // 设置搜索按钮颜色
        id = R.id.search_button;
        ImageView imageView = (ImageView) searchView.findViewById(id);
        imageView.setColorFilter(Color.WHITE);

        // 设置搜索按钮颜色
        id = R.id.search_go_btn;
        imageView = (ImageView) searchView.findViewById(id);
        imageView.setColorFilter(Color.WHITE);
        imageView.setPadding(0, 30, 0, 30);


        imageView.setImageResource(android.R.drawable.ic_search_category_default);


        //监听关闭事件
        searchView.setOnCloseListener(new SearchView.OnCloseListener() {  //事件关闭后监听器
            // Closing the search clears the stored text and reloads from offset 0, so the
            // unfiltered list returns. Returning false lets SearchView carry out its own close
            // handling.
            @Override
            public boolean onClose() {
                units = new ArrayList<>();
                MainApplication.getInstance().searchText="";
                MainApplication.getInstance().pageIndex=0;
                refreshLayout.setRefreshing(true);
                if (adapter != null) adapter.clear();
                new Thread(loadTask).start();

                return false;
            }
        });


        //添加搜索处理事件
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String text) {
                // Returning true marks submit as handled, so SearchView launches no search intent;
                // filtering already happens on each change.
                return true;
            }
            @Override
            public boolean onQueryTextChange(String text) {
                // Each change, including the empty text left after clearing the field, restarts
                // loading from offset 0 with that text.
                units = new ArrayList<>();
                MainApplication.getInstance().searchText=text;
                MainApplication.getInstance().pageIndex=0;
                refreshLayout.setRefreshing(true);
                if (adapter != null) adapter.clear();
                new Thread(loadTask).start();
                return false;
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode,int resultCode,Intent data)
    {
        super.onActivityResult(requestCode,resultCode,data);
        // Only a return from the detail screen (request 1) with code 2 and msg 1 reloads; any
        // other result leaves the list as it is.
        if((resultCode==2)&&(requestCode==1))
        {
            if(data.getIntExtra("msg",0)==1){
                units = new ArrayList<>();
                MainApplication.getInstance().pageIndex=0;
                refreshLayout.setRefreshing(true);
                if (adapter != null) adapter.clear();
                new Thread(loadTask).start();
            }

        }
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.img_back:
                finish();
                break;
        }

    }

    /**
     * Sets a 5 s connect timeout and a 10 s read timeout. The four optional headers are sent only
     * for non-empty values, so each of those HttpRequest fields must be non-null.
     */
    private static void configureConnection(HttpURLConnection connection, String method, HttpRequest request) throws ProtocolException {
        connection.setRequestMethod(method);
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(10000);
        connection.setRequestProperty("Accept", "*/*");
        connection.setRequestProperty("Accept-Language", "zh-cn,zh;q=0.8,en-us;q=0.5,en;q=0.3");
        connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:33.0) Gecko/20100101 Firefox/33.0");
        connection.setRequestProperty("Accept-Encoding", "gzip, deflate");


        if (!request.contentType.equals("")) {
            connection.setRequestProperty("Content-Type", request.contentType);
        }

        if (!request.requestedWith.equals("")) {
            connection.setRequestProperty("X-Requested-With", request.requestedWith);
        }

        if (!request.referer.equals("")) {
            connection.setRequestProperty("Referer", request.referer);
        }

        if (!request.cookie.equals("")) {
            connection.setRequestProperty("Cookie", request.cookie);
        }

    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_unit);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        ImageView btnBack = (ImageView) findViewById(R.id.img_back);
        btnBack.setOnClickListener(this);

        toolbar = (Toolbar) findViewById(R.id.tl_head);
        toolbar.setTitle("计量单位管理");
        setSupportActionBar(toolbar);

        findViews();
        setupRefreshLayout();
        units = new ArrayList<>();
        // 首次启动程序刷新数据
        MainApplication.getInstance().pageIndex=0;
        new Thread(loadTask).start();
        setupScrollListener();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        getMenuInflater().inflate(R.menu.menu_search1, menu);
        setupSearch(menu);
        return true;
    }

    /**
     * Created while the activity is constructed on the main thread, so its messages are handled
     * there and may touch views.
     */
    public Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {


            // Any exception, such as a row with fewer than three cells, is swallowed. For what 1,
            // units and adapter are then left as they were, because both are assigned only after
            // parsing.
            try {
                if (msg.what == 1) {
                    final ArrayList<UnitItem> unitItems =new ArrayList<UnitItem>();

                    UnitItem unitItem;
                    String body=msg.obj.toString().trim();
                    // A trimmed body of just 0 means no units and becomes a single placeholder row
                    // whose first value is 0.
                    if(!body.equals("0")){
                        // The split uses the untrimmed text. For example, "3↑A↑x↓4↑B↑y" gives two
                        // UnitItems, built from (3, A, x) and (4, B, y).
                        String[] rows = msg.obj.toString().split("[↓]");
                        if(rows.length>0){
                            String[] cells;
                            for(int i=0;i<rows.length;i++) {
                                // Rows are split by ↓ and cells by ↑. split drops trailing empty
                                // strings, so each row needs a non-empty third cell for cells[2] to
                                // exist.
                                cells = rows[i].split("[↑]");
                                unitItem = new UnitItem(cells[0], cells[1], cells[2]);
                                unitItems.add(unitItem);
                            }
                        }else{
                            unitItem = new UnitItem("0","   未发现计量单位信息","");
                            unitItems.add(unitItem);
                        }
                    }else{
                        unitItem = new UnitItem("0","   未发现计量单位信息","");
                        unitItems.add(unitItem);
                    }

                    // units is rebuilt from every row shown, placeholder included, so onItemClick
                    // can index it.
                    units = new ArrayList<UnitItem>(unitItems);
                    // More data is expected only when the page has exactly 20 rows. A shorter
                    // page, or the placeholder, marks the end; 7 rows give false.
                    boolean isMoreData = (unitItems != null && unitItems.size() > 0 && unitItems.size()==20) ? true : false;

                    // 加载首页数据
                    adapter = new UnitAdapter(unitItems, UnitActivity.this, isMoreData);
                    adapter.setOnItemClickListener(UnitActivity.this);
                    layoutManager = new GridLayoutManager(UnitActivity.this, 1);
                    recyclerView.setLayoutManager(layoutManager);
                    recyclerView.setAdapter(adapter);
                    recyclerView.setItemAnimator(new DefaultItemAnimator());
                    refreshLayout.setRefreshing(false);
                }else if(msg.what==2 && msg.arg1==adapter.getDataCount()){
                    // Only a page that starts where the list now ends is appended; a repeated or
                    // pre-refresh page is dropped.
                    final ArrayList<UnitItem> unitItems =new ArrayList<UnitItem>();

                    UnitItem unitItem;
                    String body=msg.obj.toString().trim();
                    // A what 2 body of 0 adds no rows, so addData below receives null with false.
                    if(!body.equals("0")){
                        String[] rows = msg.obj.toString().split("[↓]");
                        if(rows.length>0){
                            String[] cells;
                            for(int i=0;i<rows.length;i++) {
                                cells = rows[i].split("[↑]");
                                unitItem = new UnitItem(cells[0], cells[1], cells[2]);
                                unitItems.add(unitItem);
                            }
                        }else{
                            unitItem = new UnitItem("","未发现计量单位信息","");
                            unitItems.add(unitItem);
                        }
                    }
                    // units grows alongside the adapter so that positions keep matching for
                    // onItemClick.
                    units.addAll(unitItems);

                    if(unitItems.size()>0){
                        // A full page of 20 keeps paging on; a shorter page passes false.
                        if(unitItems.size()==20){
                            adapter.addData(unitItems, true);
                        }else{
                            adapter.addData(unitItems, false);
                        }
                    }else{
                        adapter.addData(null, false);
                    }

                } else if (msg.what == 301) {
                    // A failure only stops the spinner and shows a toast; the list keeps its
                    // current rows.
                    refreshLayout.setRefreshing(false);
                    MainApplication.getInstance().showToast("获取计量单位信息失败");
                }

            } catch (Exception e) {
            }

            super.handleMessage(msg);
        }
    };

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        return super.onMenuOpened(featureId, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toolbar's new item opens the same detail screen with ID 0 instead of a row's id; its
        // result comes back through onActivityResult just as a row click's does.
        if (item.getItemId() == R.id.menu_new) {
            intent= new Intent(UnitActivity.this, MemViewActivity.class);
            bundle = new Bundle();
            bundle.putSerializable("GUBUM", "UnitInfo");
            bundle.putSerializable("ID", "0");

            intent.putExtras(bundle);
            startActivityForResult(intent, 1);
        }
        return super.onOptionsItemSelected(item);
    }
}
