/*
 * Shows a paged, searchable list of member types fetched from the shop server, and opens a web
 * detail screen for a tapped row. loadTask runs on a worker thread: it reads the search text,
 * offset and shop settings from MainApplication, downloads one page and posts the raw text to
 * handler. handler parses that text on the main thread and either builds a new adapter for the
 * first page or appends to the existing one. Create, pull-to-refresh, a search change, closing
 * search and a reload request from MemViewActivity all clear items, set pageIndex to 0 and start a
 * new load thread. Scrolling near the end sets pageIndex to the current row count and fetches the
 * next page.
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
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.DefaultItemAnimator;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;

import android.support.v4.view.MenuItemCompat;

import cn.zenvoria.gpsy.adapter.MemberTypeAdapter;
import cn.zenvoria.gpsy.callback.OnItemClickListener;
import cn.zenvoria.gpsy.model.MemTypeItem;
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

public class MemTypeActivity extends android.support.v7.app.AppCompatActivity implements TabLayout.OnTabSelectedListener,
		SwipeRefreshLayout.OnRefreshListener, OnItemClickListener, View.OnClickListener {
	Intent intent;
	Bundle bundle;

	SearchView searchView;

	private Toolbar toolbar;
	private RecyclerView recyclerView;
	private MemberTypeAdapter adapter;
	private SwipeRefreshLayout refreshLayout;
	private GridLayoutManager layoutManager;
	/**
	 * Last item position the layout manager reported as visible. It is refreshed on every scroll
	 * and read when scrolling stops to decide whether to fetch more.
	 */
	private int lastVisiblePosition = 0;
	/**
	 * Rows shown, kept alongside the adapter so onItemClick can map a position to an id. The first
	 * page replaces it and later pages are appended to it.
	 */
	private ArrayList<MemTypeItem> items;

	/**
	 * Runs off the main thread, so it only builds the request and posts the outcome; all view work
	 * happens in handler. The caller must set pageIndex before starting it, because it is read
	 * once here and echoed back in msg.arg1.
	 */
	Runnable loadTask = new Runnable() {
		@Override
		public void run() {
			String listUrl;
			// encoded copy for the query string only; the stored search text stays as entered
			String searchText = MainApplication.getInstance().searchText;
			// Empty search text is sent as it is, and if encoding fails the raw text is sent.
			if (!searchText.equals("")) {
				try {
					searchText = URLEncoder.encode(searchText, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			int page = MainApplication.getInstance().pageIndex;
			// The page parameter carries a row offset, not a page number: callers set pageIndex to
			// 0 or to adapter.getDataCount(), which is 20 after one full page.
			listUrl = "https://www." + MainApplication.getInstance().domain + "/Shops/APP/GetMemTypeList/0?shopID=" +
					MainApplication.getInstance().shopId + "&page=" + page +
					"&str=" + searchText;

			try {
				HttpRequest req = new HttpRequest(listUrl);
				TextHolder textHolder = new TextHolder();
				HttpURLConnection conn = (HttpURLConnection) new URL(listUrl).openConnection();
				configureConnection(conn, "GET", req);
				conn.connect();
				InputStream in = conn.getInputStream();
				// The Content-Encoding header goes to StreamUtil together with the request
				// charset, since configureConnection asks for gzip or deflate.
				String enc = conn.getHeaderField("Content-Encoding");
				textHolder.text = StreamUtil.readString(in, enc, req.charset);
				conn.getHeaderField("Set-Cookie");
				conn.disconnect();
				Message msg = Message.obtain();
				msg.arg1 = page;
				// Offset 0 is reported as what 1 so handler rebuilds the list; any other offset
				// becomes what 2, an append.
				if (page == 0) {
					msg.what = 1;
				} else {
					msg.what = 2;
				}
				msg.obj = textHolder.text;
				handler.sendMessage(msg);
			} catch (Exception ex) {
				// A failure in building, connecting or reading is reported as what 301, carrying
				// the exception message.
				Message msg = Message.obtain();
				msg.what = 301;
				msg.obj = ex.getMessage();
				handler.sendMessage(msg);
			}
		}
	};

	private void initViews() {
		refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refreshLayout);
		recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
	}

	private void setupScrollListener() {
		recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
				super.onScrollStateChanged(recyclerView, newState);
				// 0: scrolling has stopped
				if (newState == RecyclerView.SCROLL_STATE_IDLE) {
					// The adapter was told whether more data may exist through the isFull flag at
					// creation or the second argument of addData.
					if (!adapter.isNoMoreData()) {
						// Fetches when the last visible position is the final or next-to-final
						// adapter position; for example, with getItemCount() of 21, positions 19
						// and 20 both trigger.
						if (lastVisiblePosition + 1 == adapter.getItemCount() || lastVisiblePosition + 2 == adapter.getItemCount()) {
							// The next offset is the number of data rows already held, which
							// handler later compares with msg.arg1 to drop appends that no longer
							// fit the list's end.
							MainApplication.getInstance().pageIndex=adapter.getDataCount();
							new Thread(loadTask).start(); //从服务获取下一页数据
						}
					}
				}
			}

			@Override
			public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
				super.onScrolled(recyclerView, dx, dy);
				lastVisiblePosition=layoutManager.findLastVisibleItemPosition();
			}
		});
	}

	private void setupRefresh() {
		refreshLayout.setColorSchemeResources(android.R.color.holo_blue_light, android.R.color.holo_red_light,
				android.R.color.holo_orange_light, android.R.color.holo_green_light);
		refreshLayout.setOnRefreshListener(this);
	}

	/**
	 * Created on the main thread together with the activity, so messages posted by loadTask are
	 * handled there and may touch views. what 1 builds a fresh adapter, what 2 appends and what
	 * 301 stops the spinner and shows a failure toast.
	 */
	public Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Any exception while parsing or binding is caught below and that message is dropped.
			try {
				if (msg.what==1) {
					ArrayList<MemTypeItem> pageItems = new ArrayList<>();
					// The server answers "0" when there are no rows. Otherwise rows are split on
					// the down-arrow character, and the first two fields of each row, split on the
					// up-arrow character, are passed to MemTypeItem.
					if (!msg.obj.toString().trim().equals("0")) {
						String[] rows = msg.obj.toString().split("[\u2193]");
						if (rows.length > 0) {
							for (int i=0; i<rows.length; i++) {
								String[] fields = rows[i].split("[\u2191]");
								pageItems.add(new MemTypeItem(fields[0], fields[1]));
							}
						}
					} else {
						// An empty first page still shows one placeholder row, built from "0" and
						// a message text.
						pageItems.add(new MemTypeItem("0", "未发现会员类型信息"));
					}
					items = new ArrayList<>(pageItems);
					boolean isFull;
					if (pageItems.size() > 0) {
						// A page of exactly 20 rows marks the list as possibly having more: 20
						// rows gives isFull true, while 7 rows or the single placeholder row gives
						// false.
						if (pageItems.size() == 20) {
							isFull = true;
						} else {
							isFull = false;
						}
					} else {
						isFull = false;
					}
					// The adapter, layout manager and animator are created only here, so adapter
					// and layoutManager stay null until the first page arrives.
					adapter=new MemberTypeAdapter(pageItems, MemTypeActivity.this, isFull);
					adapter.setItemClickListener(MemTypeActivity.this);
					layoutManager=new GridLayoutManager(MemTypeActivity.this, 1);
					recyclerView.setLayoutManager(layoutManager);
					recyclerView.setAdapter(adapter);
					recyclerView.setItemAnimator(new DefaultItemAnimator());
					refreshLayout.setRefreshing(false);
				} else if (msg.what==2 && msg.arg1==adapter.getDataCount()) { // only from where the list now ends
					ArrayList<MemTypeItem> pageItems = new ArrayList<>();
					// On later pages "0" yields no rows, which reaches the adapter as
					// addData(null, false).
					if (!msg.obj.toString().trim().equals("0")) {
						String[] rows = msg.obj.toString().split("[\u2193]");
						if (rows.length > 0) {
							for (int i=0; i<rows.length; i++) {
								String[] fields = rows[i].split("[\u2191]");
								pageItems.add(new MemTypeItem(fields[0], fields[1]));
							}
						}
					}
					// items grows in step with the adapter so positions keep mapping to the right
					// row.
					items.addAll(pageItems);
					// The same 20-row rule sets the flag passed to addData: it is true only for
					// exactly 20 rows.
					if (pageItems.size() > 0) {
						if (pageItems.size() == 20) {
							adapter.addData(pageItems, true);
						} else {
							adapter.addData(pageItems, false);
						}
					} else {
						adapter.addData(null, false);
					}
				} else if (msg.what==301) {
					// A failed load stops the refresh spinner so the list can be pulled again.
					refreshLayout.setRefreshing(false);
					MainApplication.getInstance().showToast("获取会员类型失败");
				}
			} catch (Exception ex) {
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Called from onCreateOptionsMenu, and it does nothing if the menu item has no SearchView
	 * action view.
	 */
	private void setupSearchView(Menu menu) {
		searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.menu_search1));
		if (searchView != null) {
			// Check if we were opened from the "collapsed" style
			if (getIntent() != null) {
				// The "collapse" extra, which defaults to true, decides whether the search field
				// starts iconified.
				searchView.setIconifiedByDefault(getIntent().getBooleanExtra("collapse", true));
			} else {
				searchView.setIconifiedByDefault(true);
			}
			searchView.setSubmitButtonEnabled(true);

			SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
			// Search metadata comes from KuaicanActivity's searchable configuration.
			SearchableInfo info = searchManager.getSearchableInfo(new ComponentName(this, KuaicanActivity.class));
			searchView.setSearchableInfo(info);

			searchView.setQueryHint("会员类型");

			AutoCompleteTextView searchEditText = (SearchView.SearchAutoComplete) searchView.findViewById(R.id.search_src_text);
			searchEditText.setTextColor(getResources().getColor(R.color.white));
			searchEditText.setHintTextColor(getResources().getColor(R.color.corner_color));
			ImageView searchButton = (ImageView) searchView.findViewById(R.id.search_button);
			searchButton.setColorFilter(Color.WHITE); // white
			ImageView imgGo = (ImageView) searchView.findViewById(R.id.search_go_btn);
			imgGo.setColorFilter(Color.WHITE); // white
			imgGo.setPadding(0, 30, 0, 30);
			imgGo.setImageResource(android.R.drawable.ic_search_category_default);
			searchView.setOnCloseListener(new SearchView.OnCloseListener() {
				@Override
				public boolean onClose() {
					// Closing search clears the stored text and reloads from offset 0 without a
					// filter.
					items = new ArrayList<>();
					MainApplication.getInstance().searchText = "";
					MainApplication.getInstance().pageIndex = 0;
					refreshLayout.setRefreshing(true);
					if (adapter != null) adapter.clearData();
					new Thread(loadTask).start();
					return false;
				}
			});

			searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
				@Override
				public boolean onQueryTextSubmit(String query) {
					// Submitting does nothing more, because each text change has already started a
					// reload.
					return true;
				}

				@Override
				public boolean onQueryTextChange(String query) {
					// Each change of query text, including each keystroke, stores the text and
					// restarts loading from offset 0.
					items = new ArrayList<>();
					MainApplication.getInstance().searchText = query;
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
	 * Sets the method, a 5 s connect timeout, a 10 s read timeout and fixed browser-like headers.
	 * The optional headers from HttpRequest are added only when their value is not empty.
	 */
	private static void configureConnection(HttpURLConnection conn, String method, HttpRequest req)
			throws ProtocolException {
		conn.setRequestMethod(method);
		conn.setConnectTimeout(5000);
		conn.setReadTimeout(10000);
		conn.setRequestProperty("Accept", "*/*");
		conn.setRequestProperty("Accept-Language", "zh-cn,zh;q=0.8,en-us;q=0.5,en;q=0.3");
		conn.setRequestProperty("User-Agent",
				"Mozilla/5.0 (Windows NT 6.1; WOW64; rv:33.0) Gecko/20100101 Firefox/33.0");
		conn.setRequestProperty("Accept-Encoding", "gzip, deflate");
		if (!req.contentType.equals("")) {
			conn.setRequestProperty("Content-Type", req.contentType);
		}
		if (!req.requestedWith.equals("")) {
			conn.setRequestProperty("X-Requested-With", req.requestedWith);
		}
		if (!req.referer.equals("")) {
			conn.setRequestProperty("Referer", req.referer);
		}
		if (!req.cookie.equals("")) {
			conn.setRequestProperty("Cookie", req.cookie);
		}
	}

	@Override
	public void onTabSelected(TabLayout.Tab tab) {
	}

	@Override
	public void onItemClick(View view, int position) {
		// Opens MemViewActivity for the tapped row's id with request code 1, so onActivityResult
		// can react when that screen finishes.
		intent = new Intent(MemTypeActivity.this, MemViewActivity.class);
		bundle = new Bundle();
		bundle.putSerializable("GUBUM", "MemTypeInfo");
		bundle.putSerializable("ID", String.valueOf(items.get(position).id));
		intent.putExtras(bundle);
		startActivityForResult(intent, 1);
	}

	@Override
	public void onTabUnselected(TabLayout.Tab tab) {
	}

	@Override
	public void onRefresh() {
		items = new ArrayList<>();
		MainApplication.getInstance().pageIndex = 0;
		refreshLayout.setRefreshing(true);
		// adapter may still be null if no first page has arrived yet, hence the check.
		if (adapter != null) adapter.clearData();
		new Thread(loadTask).start();
	}

	@Override
	public void onTabReselected(TabLayout.Tab tab) {
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// MemViewActivity sets result code 2 with msg 1 when its page calls the JavaScript bridge,
		// and with msg 0 when its back image is tapped; only msg 1 reloads the list.
		if (resultCode==2 && requestCode==1) {
			if (data.getIntExtra("msg", 0)==1) {
				items = new ArrayList<>();
				MainApplication.getInstance().pageIndex = 0;
				refreshLayout.setRefreshing(true);
				if (adapter != null) adapter.clearData();
				new Thread(loadTask).start();
			}
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId()== R.id.img_back) {
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Views are looked up and the refresh listener is set before the first load starts. The
		// scroll listener is attached afterwards and reads adapter, which exists only once handler
		// processes the first page.
		setContentView(R.layout.activity_mem_type);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		ImageView imgBack=(ImageView) findViewById(R.id.img_back);
		imgBack.setOnClickListener(this);

		toolbar = (Toolbar) findViewById(R.id.tl_head);
		toolbar.setTitle("会员管理");
		setSupportActionBar(toolbar);

		initViews();
		setupRefresh();
		items = new ArrayList<>();
		MainApplication.getInstance().pageIndex = 0;
		new Thread(loadTask).start();
		setupScrollListener();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.menu_search1, menu);

		setupSearchView(menu);

		return true;
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		return super.onMenuOpened(featureId, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		// The menu_new item opens the same detail screen with ID "0" instead of a row id.
		if (menuItem.getItemId()==R.id.menu_new) {
			intent = new Intent(MemTypeActivity.this, MemViewActivity.class);
			bundle = new Bundle();
			bundle.putSerializable("GUBUM", "MemTypeInfo");
			bundle.putSerializable("ID", "0");
			intent.putExtras(bundle);
			startActivityForResult(intent, 1);
		}
		return super.onOptionsItemSelected(menuItem);
	}

}
