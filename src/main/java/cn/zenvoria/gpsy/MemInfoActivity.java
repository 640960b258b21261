/*
 * Lists shop members in a pull-to-refresh RecyclerView, paging them from the server with a search
 * filter. loadTask runs on a new thread each time: it reads the search text and page from the
 * application singleton, fetches the list URL, and posts the body to handler. The handler splits
 * each body into rows and fields; a first-page reply builds a new adapter, and a later-page reply
 * appends to the existing one. Refresh, search changes, closing search and a result of "msg" = 1
 * from MemViewActivity each reset the page to 0 and reload. Scrolling to the end of the list
 * requests the next page.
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
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.DefaultItemAnimator;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;

import cn.zenvoria.gpsy.adapter.MemberInfoAdapter;
import cn.zenvoria.gpsy.callback.OnItemClickListener;
import cn.zenvoria.gpsy.model.Member;
import cn.zenvoria.gpsy.util.HttpRequest;
import cn.zenvoria.gpsy.util.StreamUtil;
import cn.zenvoria.gpsy.util.TextHolder;

import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

public class MemInfoActivity extends android.support.v7.app.AppCompatActivity implements TabLayout.OnTabSelectedListener, SwipeRefreshLayout.OnRefreshListener, OnItemClickListener, View.OnClickListener {
  private SwipeRefreshLayout refreshLayout;
  private RecyclerView recyclerView;
  private MemberInfoAdapter adapter;
  private GridLayoutManager layoutManager;
  /**
   * Parallel to the adapter's rows so onItemClick can map a position to a member id; replaced on
   * reset and extended when pages are appended.
   */
  private ArrayList<Member> members;
  private Toolbar toolbar;
  SearchView searchView;
  Intent intent;
  Bundle extras;
  /**
   * Reads the shared search text and page when the thread runs rather than when it is created, so
   * callers must set both before start(); several of these threads may be in flight at once.
   */
  Runnable loadTask = new Runnable() {
    @Override
    public void run() {

      String searchText = MainApplication.getInstance().searchText;
      // Only non-empty text is encoded; if encoding fails, the raw text stays in the URL.
      if (!searchText.equals("")) {
        try {
          searchText = URLEncoder.encode(searchText, "UTF-8");
        } catch (UnsupportedEncodingException e) {
          e.printStackTrace();
        }
      }

      // The page value travels both in the URL and in arg1, so the handler can match the reply to
      // the list state it was meant for.
      int page = MainApplication.getInstance().pageIndex;
      String listUrl = "https://www." + MainApplication.getInstance().domain + "/Shops/APP/GetMemList/0" + "?shopID="
          + MainApplication.getInstance().shopId + "&page="
          + page + "&str="
          + searchText;
      try {
        HttpRequest request = new HttpRequest(listUrl);
        TextHolder httpResult = new TextHolder();
        java.net.URL url = new URL(listUrl);
        HttpURLConnection httpConnection = (HttpURLConnection) url.openConnection();
        applyRequestConfig(httpConnection, "GET", request);
        httpConnection.connect();
        InputStream responseInputStream = httpConnection.getInputStream();
        // The Content-Encoding header is passed because the request advertises gzip and deflate,
        // so the body may arrive compressed.
        httpResult.text = StreamUtil.readString(responseInputStream, httpConnection.getHeaderField("Content-Encoding"), request.charset);
        String cookieString = httpConnection.getHeaderField("Set-Cookie");
        httpConnection.disconnect();
        Message msg = Message.obtain();
        // arg1 carries the page number requested, and the handler compares it for append replies.
        msg.arg1 = page;
        // what = 1 means replace the whole list, and what = 2 means append to it.
        if (page == 0) {
          msg.what = 1;  // first page
        } else {  // load next page
          msg.what = 2;
        }
        msg.obj = httpResult.text;
        handler.sendMessage(msg);
      } catch (Exception e) {
        Message msg = Message.obtain();
        msg.what = 301;
        msg.obj = e.getMessage();
        handler.sendMessage(msg);
      }
    }
  };

  private void bindViews() {

    refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshLayout);
    recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
  }

  // Last visible item position, updated while scrolling
  private int lastVisible = 0;

  /**
   * Loads the next page when scrolling settles with one of the last two positions visible, as long
   * as the adapter still reports more data.
   */
  private void setupScrollListener() {

    //RecyclerView scroll event monitoring processing
    recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
      //Callback method when scrolling RecyclerView state changes
      @Override
      public void onScrollStateChanged(RecyclerView recyclerView, int newState) {

        super.onScrollStateChanged(recyclerView, newState);
        if (newState == RecyclerView.SCROLL_STATE_IDLE && !adapter.isNoMoreData()) {
          // When scrolling stops near the bottom of the list, load the next page
          if (lastVisible + 1 == adapter.getItemCount() || lastVisible + 2 == adapter.getItemCount()) {
            // The page is set to the rows already held, so with 20 rows loaded the request carries
            // page=20.
            MainApplication.getInstance().pageIndex = adapter.getDataCount();
            new Thread(loadTask).start();
          }
        }
      }

      //Callback method while scrolling RecyclerView, remembers the last visible position
      @Override
      public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

        super.onScrolled(recyclerView, dx, dy);
        // Uses the layout manager the handler creates with the first page.
        lastVisible = layoutManager.findLastVisibleItemPosition();
      }
    });
  }

  /**
   * The listener is this activity, whose onRefresh resets the list and reloads it.
   */
  private void setupRefreshLayout() {

    //Set loading colors, up to 4
    refreshLayout.setColorSchemeResources(android.R.color.holo_blue_light, android.R.color.holo_red_light, android.R.color.holo_orange_light, android.R.color.holo_green_light);
    //Listen to pull-down refresh events
    refreshLayout.setOnRefreshListener(this);
  }

  /**
   * Called from onCreateOptionsMenu, so the search widget exists only once the menu is inflated.
   */
  private void setupSearchView(Menu menu) {

    final MenuItem searchItem = menu.findItem(R.id.menu_search1);
    searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
    if (searchView != null) {
      // Set whether the search bar is collapsed to an icon by default
      if (getIntent() != null) {
        // An intent extra "collapse" may override the default of showing only the icon.
        searchView.setIconifiedByDefault(getIntent().getBooleanExtra("collapse", true));
      } else {
        searchView.setIconifiedByDefault(true);
      }
      // Set whether to display the submit button
      searchView.setSubmitButtonEnabled(true);
      SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
      // The searchable configuration is taken from KuaicanActivity's component.
      ComponentName componentName = new ComponentName(this, KuaicanActivity.class);
      SearchableInfo info = searchManager.getSearchableInfo(componentName);
      searchView.setSearchableInfo(info);
      // Set hint text
      searchView.setQueryHint("会员名称");
      AutoCompleteTextView text = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
      text.setTextColor(getResources().getColor(R.color.white)); // set input text color
      text.setHintTextColor(getResources().getColor(R.color.corner_color)); // set hint color
      // Set search icon color
      ImageView searchButton = (ImageView) searchView.findViewById(R.id.search_button);
      searchButton.setColorFilter(Color.WHITE);
      ImageView submit_img = (ImageView) searchView.findViewById(R.id.search_go_btn); // Set the color and drawable of the submit button
      submit_img.setColorFilter(Color.WHITE);
      submit_img.setPadding(0, 30, 0, 30);  // top and bottom padding
      submit_img.setImageResource(android.R.drawable.ic_search_category_default);
      // On exit search event
      searchView.setOnCloseListener(new SearchView.OnCloseListener() {
        // Clears the filter and reloads from page 0; returning false lets the default collapse
        // still happen.
        @Override
        public boolean onClose() { //return false if you still want to close the default search View

          members = new ArrayList<Member>();
          MainApplication.getInstance().searchText = "";
          MainApplication.getInstance().pageIndex = 0;
          refreshLayout.setRefreshing(true);
          if (adapter != null) adapter.clearData();
          new Thread(loadTask).start();
          return false;
        }
      });
      // Query text listener
      searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
        // Returns true so submitting fires no search intent, because every text change already
        // reloads the list.
        @Override
        public boolean onQueryTextSubmit(String query) {

          return true;
        }

        // Each change, including every keystroke, clears the list and starts a new load thread for
        // the new text from page 0.
        @Override
        public boolean onQueryTextChange(String newText) {

          members = new ArrayList<Member>();
          MainApplication.getInstance().searchText = newText;
          MainApplication.getInstance().pageIndex = 0;
          refreshLayout.setRefreshing(true);
          if (adapter != null) adapter.clearData();
          new Thread(loadTask).start();
          return false;
        }
      });
    }
  }

  /**
   * Sets the method, a 5 s connect and 10 s read timeout, fixed headers, and adds Content-Type,
   * X-Requested-With, Referer and Cookie only when non-empty; must run before connect().
   */
  private static void applyRequestConfig(HttpURLConnection httpConnection, String httpMethod, HttpRequest request) throws ProtocolException {

    httpConnection.setRequestMethod(httpMethod);
    httpConnection.setConnectTimeout(5000); // Waiting time when connecting to web server
    httpConnection.setReadTimeout(10000);  // Waiting time when reading data from server directly
    httpConnection.setRequestProperty("Accept", "*/*"); // Acceptable file types or object types during HTTP communication, * means any object type
    httpConnection.setRequestProperty("Accept-Language", "zh-cn,zh;q=0.8,en-us;q=0.5,en;q=0.3");
    httpConnection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64; rv:33.0) Gecko/20100101 Firefox/33.0");
    httpConnection.setRequestProperty("Accept-Encoding", "gzip, deflate");
    if (!request.contentType.equals("")) {
      httpConnection.setRequestProperty("Content-Type", request.contentType);
    }
    if (!request.requestedWith.equals("")) {
      httpConnection.setRequestProperty("X-Requested-With", request.requestedWith);
    }
    if (!request.referer.equals("")) {
      httpConnection.setRequestProperty("Referer", request.referer);
    }

    if (!request.cookie.equals("")) {
      httpConnection.setRequestProperty("Cookie", request.cookie);
    }
  }

  @Override
  public void onTabSelected(TabLayout.Tab tab) {

  }

  /**
   * Opens the member detail with request code 1, which onActivityResult checks before reloading.
   */
  @Override
  public void onItemClick(View view, int position) {

    intent = new Intent(MemInfoActivity.this, MemViewActivity.class);
    extras = new Bundle();
    extras.putSerializable("GUBUM", "MemInfo");
    // members must line up with the adapter positions; on an empty result, position 0 is the
    // placeholder row.
    extras.putSerializable("ID", String.valueOf(members.get(position).id));
    intent.putExtras(extras);
    startActivityForResult(intent, 1);
    return;
  }

  @Override
  public void onTabUnselected(TabLayout.Tab tab) {

  }

  /**
   * Clears the adapter before the reload, so a first-page reply rebuilds the list from nothing.
   */
  @Override
  public void onRefresh() {

    members = new ArrayList<Member>();
    MainApplication.getInstance().pageIndex = 0;
    refreshLayout.setRefreshing(true);
    if (adapter != null) adapter.clearData();
    new Thread(loadTask).start();
  }

  @Override
  public void onTabReselected(TabLayout.Tab tab) {

  }

  /**
   * Reloads only for request 1 with result code 2 and "msg" = 1; any other return leaves the list
   * as it is.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    super.onActivityResult(requestCode, resultCode, data);
    if (resultCode == 2 && requestCode == 1) {
      if (data.getIntExtra("msg", 0) == 1) {
        members = new ArrayList<Member>();
        MainApplication.getInstance().pageIndex = 0;
        refreshLayout.setRefreshing(true);
        if (adapter != null) adapter.clearData();
        new Thread(loadTask).start();
      }
    }
  }

  @Override
  public void onClick(View view) {

    switch (view.getId()) {
      case R.id.img_back:
        this.finish();
        break;
    }
  }

  /**
   * The first load starts before any adapter exists, and the handler creates the adapter and
   * layout manager when the reply arrives.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_mem_info);
    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    ImageView goback = (ImageView) findViewById(R.id.img_back);
    goback.setOnClickListener(this);
    // Enable toolbar, action bar
    toolbar = (Toolbar) findViewById(R.id.tl_head);
    toolbar.setTitle("会员管理");
    setSupportActionBar(toolbar);
    bindViews();
    setupRefreshLayout();
    members = new ArrayList<Member>();
    // Resets a page value that another screen may have left non-zero in the shared singleton.
    MainApplication.getInstance().pageIndex = 0;
    new Thread(loadTask).start();
    setupScrollListener();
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

  /**
   * The "new" menu item opens the same detail screen with ID "0", and a result with "msg" = 1
   * reloads the list.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem) {

    if (menuItem.getItemId() == R.id.menu_new) {
      intent = new Intent(MemInfoActivity.this, MemViewActivity.class);
      extras = new Bundle();
      extras.putSerializable("GUBUM", "MemInfo");
      extras.putSerializable("ID", "0");
      intent.putExtras(extras);
      startActivityForResult(intent, 1);
    }
    return super.onOptionsItemSelected(menuItem);
  }


  /**
   * Created on the main thread, so it runs the parsing and view updates that the load threads post
   * to it.
   */
  public Handler handler = new Handler() {
    @Override
    public void handleMessage(Message msg) {

      try {
        if (msg.what == 1) {

          ArrayList<Member> added = new ArrayList<Member>();
          // A trimmed body of "0" means no members, and the first page then shows a single
          // placeholder row.
          if (msg.obj.toString().trim().equals("0")) {
            Member placeholder = new Member("0", "未发现会员信息", "");
            added.add(placeholder);
          } else {

            String body = msg.obj.toString();
            // Rows are separated by "↓" and fields by "↑"; for example "a↑b↑c↓d↑e↑f" yields two
            // members. A row with fewer than three fields throws, and the catch below discards the
            // whole reply.
            String[] rows = body.split("[↓]");
            if (rows.length > 0) {
              for (int i = 0; i < rows.length; i++) {
                String[] fields = rows[i].split("[↑]");
                Member member = new Member(fields[0], fields[1], fields[2]);
                added.add(member);
              }
            }
          }
          members = new ArrayList<Member>(added);
          // More pages are expected only when exactly 20 rows came back; the placeholder case
          // gives 1 row, so paging stops.
          boolean hasMoreData = added.size() > 0 && added.size() == 20;
          adapter = new MemberInfoAdapter(added, MemInfoActivity.this, hasMoreData);
          adapter.setItemClickListener(MemInfoActivity.this);
          // A fresh single-column layout manager is created for each first-page reply, and the
          // scroll listener reads from it.
          layoutManager = new GridLayoutManager(MemInfoActivity.this, 1);
          recyclerView.setLayoutManager(layoutManager);
          recyclerView.setAdapter(adapter);
          recyclerView.setItemAnimator(new DefaultItemAnimator());
          refreshLayout.setRefreshing(false);
        } else if (msg.what == 2 && msg.arg1 == adapter.getDataCount()) { // continue loading data, only from where the list now ends
          ArrayList<Member> added = new ArrayList<Member>();
          if (msg.obj.toString().trim().equals("0")) {
          } else {
            String body = msg.obj.toString();
            String[] rows = body.split("[↓]");
            if (rows.length > 0) {
              for (int i = 0; i < rows.length; i++) {
                String[] fields = rows[i].split("[↑]");
                Member member = new Member(fields[0], fields[1], fields[2]);
                added.add(member);
              }
            }
          }
          // Kept in step with the adapter so that click positions still map to ids.
          members.addAll(added);
          if (added.size() > 0) {
            if (added.size() == 20) {
              adapter.addData(added, true);
            } else {
              adapter.addData(added, false);
            }
          } else { // no more data
            // An empty or "0" reply tells the adapter there is no more data, which stops further
            // scroll loads.
            adapter.addData(null, false);
          }
        } else if (msg.what == 301) {
          refreshLayout.setRefreshing(false);
          MainApplication.getInstance().showToast("获取会员信息失败");
        }
      } catch (Exception ex) {
      }
      super.handleMessage(msg);
    }
  };


}
