/*
 * Shows the items billed to one table and lets a staff member return an item or give it free,
 * talking to the shop server over HTTP or over a raw socket. onCreate starts fetchConsumTask on a
 * background thread; it and the two public delete and add runnables each use HTTP when
 * MainApplication.printCount is 1, and otherwise try a socket at orderNo:port and fall back to
 * HTTP if that fails. Every network result reaches messageHandler on the main thread as a Message
 * keyed by what: 1, 2 and 3 for fetch, delete and add replies, and 101, 201 and 301 for their
 * failures. Only the handler fills orderList and rebuilds the list adapter, and after a successful
 * delete or add it clears the list and runs the fetch again.
 */
package cn.zenvoria.gpsy;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.zenvoria.gpsy.adapter.CheckoutAdapter;
import cn.zenvoria.gpsy.callback.OnItemClickListener;
import cn.zenvoria.gpsy.model.CheckoutItem;
import cn.zenvoria.gpsy.util.HttpRequest;
import cn.zenvoria.gpsy.util.StreamUtil;
import cn.zenvoria.gpsy.util.TextHolder;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * orderList is written only in onCreate and messageHandler, both on the main thread, so the
 * background runnables never touch it directly.
 */
public class DelConsumActivity extends AppCompatActivity implements OnItemClickListener, View.OnClickListener {
	Intent intent;
	Bundle bundle;
	private List<CheckoutItem> orderList;
	/**
	 * Loads the table's items. Over HTTP the whole body arrives as one what=1 message; over the
	 * socket each line read is sent as its own what=1 message until the server closes the stream.
	 */
	Runnable fetchConsumTask = new Runnable() {
		@Override
		public void run() {
			Exception error = null;
			Message msg;
			String url;
			TextHolder textHolder;
			// A printCount of exactly 1 means HTTP only; any other value tries the socket first.
			if (MainApplication.getInstance().printCount == 1) {
				url = "https://www." + MainApplication.getInstance().domain + "/Shops/APP/GetZhengcanConsumList1/0?shopID=" + MainApplication.getInstance().shopId + "&tbID=" + MainApplication.getInstance().staffName;
				HttpRequest request = new HttpRequest(url);
				textHolder = new TextHolder();
				try {
					URL requestUrl = new URL(request.url);
					HttpURLConnection connection = (HttpURLConnection) requestUrl.openConnection();
					prepareConnection(connection, "GET", request);
					connection.connect();
					// The Content-Encoding header is passed so readString can undo the gzip or
					// deflate that prepareConnection advertises in Accept-Encoding.
					textHolder.text = StreamUtil.readString(connection.getInputStream(), connection.getHeaderField("Content-Encoding"), request.charset);
					connection.getHeaderField("Set-Cookie");
					connection.disconnect();
					msg = Message.obtain();
					msg.what = 1;
					msg.obj = textHolder.text;
					messageHandler.sendMessage(msg);
					// Returning here keeps the failure message at the end of run from also being
					// sent.
					return;
				} catch (Exception e) {
					error = e;
				}
			} else {
				Socket socket = new Socket();
				try {
					SocketAddress address = new InetSocketAddress(MainApplication.getInstance().orderNo, MainApplication.getInstance().port);
					// The connect gives up after 3000 ms; a timeout or refused connection goes to
					// the HTTP fallback in the outer catch.
					socket.connect(address, 3000);
					BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
					OutputStream os = socket.getOutputStream();
					// The socket request is F0011 followed directly by staffName and CRLF, encoded
					// as UTF-8.
					os.write(("F0011" + MainApplication.getInstance().staffName + "\r\n").getBytes("utf-8"));
					os.flush();
					Looper.prepare();
					try {
						while (true) {
							String line = reader.readLine();
							if (line == null) {
								break;
							}
							msg = Message.obtain();
							msg.what = 1;
							msg.obj = line;
							messageHandler.sendMessage(msg);
						}
					} catch (Exception e) {
						msg = Message.obtain();
						msg.what = 101;
						msg.obj = e.getMessage();
						messageHandler.sendMessage(msg);
					}
					Looper.myLooper().quitSafely();
					Looper.loop();
					socket.close();
					return;
				} catch (Exception e) {
					// Reached when connecting or writing fails; it sends the same HTTP request as
					// the printCount 1 branch.
					url = "https://www." + MainApplication.getInstance().domain + "/Shops/APP/GetZhengcanConsumList1/0?shopID=" + MainApplication.getInstance().shopId + "&tbID=" + MainApplication.getInstance().staffName;
					HttpRequest request = new HttpRequest(url);
					textHolder = new TextHolder();
					try {
						URL requestUrl = new URL(request.url);
						HttpURLConnection connection = (HttpURLConnection) requestUrl.openConnection();
						prepareConnection(connection, "GET", request);
						connection.connect();
						textHolder.text = StreamUtil.readString(connection.getInputStream(), connection.getHeaderField("Content-Encoding"), request.charset);
						connection.getHeaderField("Set-Cookie");
						connection.disconnect();
						msg = Message.obtain();
						msg.what = 1;
						msg.obj = textHolder.text;
						messageHandler.sendMessage(msg);
						return;
					} catch (Exception ex) {
						error = ex;
					}
				}
			}
			// Reached only after an HTTP attempt failed, so error is set here.
			msg = Message.obtain();
			msg.what = 101;
			msg.obj = error.getMessage();
			messageHandler.sendMessage(msg);
		}
	};

	/**
	 * Returns one item. tempCode and tempQuantity are read from MainApplication when run starts,
	 * so they must hold the chosen item before the thread is started. Results come back as what=2,
	 * failures as 201.
	 */
	public Runnable deleteConsumTask = new Runnable() {
		@Override
		public void run() {
			String url;
			Message msg;
			String payload = "";
			// Both delete and add build the same payload: tempCode and tempQuantity joined by U+FE34
			// and closed with U+FE4F. The socket path sends it raw; only the HTTP paths URL-encode
			// it.
			payload = MainApplication.getInstance().tempCode + "\ufe34" + MainApplication.getInstance().tempQuantity + "\ufe34\ufe34-1\ufe4f";
			if (MainApplication.getInstance().printCount == 1) {//http方式
				// The one-argument URLEncoder.encode uses the platform default charset, turning
				// the separator characters into percent escapes.
				payload = URLEncoder.encode(payload);
				// This HTTP-only path sends tp=1, while the socket fallback below calls the same
				// endpoint with tp=0.
				url = "https://www." + MainApplication.getInstance().domain + "/Shops/APP/DelZhengcanConsum/0?userID=" + MainApplication.getInstance().userId
					+ "&shopID=" + MainApplication.getInstance().shopId + "&tableID=" + MainApplication.getInstance().staffName +
					"&tp=1&data=" + payload;
				try {
					HttpRequest request = new HttpRequest(url);
					TextHolder textHolder = new TextHolder();
					URL requestUrl = new URL(url);
					HttpURLConnection connection = (HttpURLConnection) requestUrl.openConnection();
					DelConsumActivity.prepareConnection(connection, "GET", request);
					connection.connect();
					textHolder.text = StreamUtil.readString(connection.getInputStream(), connection.getHeaderField("Content-Encoding"), request.charset);
					connection.getHeaderField("Set-Cookie");
					connection.disconnect();
					msg = Message.obtain();
					msg.what = 2;
					msg.obj = textHolder.text;
					messageHandler.sendMessage(msg);
				} catch (Exception e) {
					msg = Message.obtain();
					msg.what = 201;
					msg.obj = e.getMessage();
					messageHandler.sendMessage(msg);
				}
			} else {//socket
				Socket socket = new Socket();
				try {
					SocketAddress address = new InetSocketAddress(MainApplication.getInstance().orderNo, MainApplication.getInstance().port);
					socket.connect(address, 3000);
					BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
					OutputStream os = socket.getOutputStream();
					// The socket request is F0009 and staffName, then userId and the raw,
					// unencoded payload separated by '|', ending with CRLF.
					os.write(("F0009" + MainApplication.getInstance().staffName + "|" + MainApplication.getInstance().userId + "|" + payload + "\r\n").getBytes("utf-8"));
					os.flush();
					Looper.prepare();
					try {
						while (true) {
							String line = reader.readLine();
							if (line == null) {
								break;
							}
							msg = Message.obtain();
							msg.what = 2;
							msg.obj = line;
							messageHandler.sendMessage(msg);
						}
					} catch (Exception e) {
						msg = Message.obtain();
						// Like the fetch, a read error is reported here and does not fall back to
						// HTTP.
						msg.what = 201;
						msg.obj = e.getMessage();
						messageHandler.sendMessage(msg);
					}
					Looper.myLooper().quitSafely();
					Looper.loop();
					socket.close();
				} catch (Exception e) {
					// Encoded only now, because the socket attempt above needed the raw payload.
					payload = URLEncoder.encode(payload);
					url = "https://www." + MainApplication.getInstance().domain + "/Shops/APP/DelZhengcanConsum/0?userID=" + MainApplication.getInstance().userId
						+ "&shopID=" + MainApplication.getInstance().shopId + "&tableID=" + MainApplication.getInstance().staffName +
						"&tp=0&data=" + payload;
					try {
						HttpRequest request = new HttpRequest(url);
						TextHolder textHolder = new TextHolder();
						URL requestUrl = new URL(url);
						HttpURLConnection connection = (HttpURLConnection) requestUrl.openConnection();
						DelConsumActivity.prepareConnection(connection, "GET", request);
						connection.connect();
						textHolder.text = StreamUtil.readString(connection.getInputStream(), connection.getHeaderField("Content-Encoding"), request.charset);
						connection.getHeaderField("Set-Cookie");
						connection.disconnect();
						msg = Message.obtain();
						msg.what = 2;
						msg.obj = textHolder.text;
						messageHandler.sendMessage(msg);
					} catch (Exception ex) {
						msg = Message.obtain();
						msg.what = 201;
						msg.obj = ex.getMessage();
						messageHandler.sendMessage(msg);
					}
				}
			}
		}
	};


	/**
	 * Gives an item free with the same payload as deleteConsumTask; it differs in the
	 * ZengZhengcanConsum endpoint with no tp parameter, the socket code F0010, and message codes 3
	 * and 301.
	 */
	public Runnable addConsumTask = new Runnable() {
		@Override
		public void run() {
			String url;
			Message msg;
			String payload = "";
			payload = MainApplication.getInstance().tempCode + "\ufe34" + MainApplication.getInstance().tempQuantity + "\ufe34\ufe34-1\ufe4f";
			if (MainApplication.getInstance().printCount == 1) {//http方式
				payload = URLEncoder.encode(payload);
				url = "https://www." + MainApplication.getInstance().domain + "/Shops/APP/ZengZhengcanConsum/0?userID=" + MainApplication.getInstance().userId
					+ "&shopID=" + MainApplication.getInstance().shopId + "&tableID=" + MainApplication.getInstance().staffName +
					"&data=" + payload;
				try {
					HttpRequest request = new HttpRequest(url);
					TextHolder textHolder = new TextHolder();
					URL requestUrl = new URL(url);
					HttpURLConnection connection = (HttpURLConnection) requestUrl.openConnection();
					prepareConnection(connection, "GET", request);
					connection.connect();
					textHolder.text = StreamUtil.readString(connection.getInputStream(), connection.getHeaderField("Content-Encoding"), request.charset);
					connection.getHeaderField("Set-Cookie");
					connection.disconnect();
					msg = Message.obtain();
					msg.what = 3;
					msg.obj = textHolder.text;
					messageHandler.sendMessage(msg);
				} catch (Exception e) {
					msg = Message.obtain();
					msg.what = 301;
					msg.obj = e.getMessage();
					messageHandler.sendMessage(msg);
				}
			} else {//socket
				Socket socket = new Socket();
				try {
					SocketAddress address = new InetSocketAddress(MainApplication.getInstance().orderNo, MainApplication.getInstance().port);
					socket.connect(address, 3000);
					BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
					OutputStream os = socket.getOutputStream();
					// Same layout as the delete request: code, staffName, then userId and raw
					// payload joined by '|'.
					os.write(("F0010" + MainApplication.getInstance().staffName + "|" + MainApplication.getInstance().userId + "|" + payload + "\r\n").getBytes("utf-8"));
					os.flush();
					Looper.prepare();
					try {
						while (true) {
							String line = reader.readLine();
							if (line == null) {
								break;
							}
							msg = Message.obtain();
							msg.what = 3;
							msg.obj = line;
							messageHandler.sendMessage(msg);
						}
					} catch (Exception e) {
						msg = Message.obtain();
						msg.what = 301;
						msg.obj = e.getMessage();
						messageHandler.sendMessage(msg);
					}
					Looper.myLooper().quitSafely();
					Looper.loop();
					socket.close();
				} catch (Exception e) {
					// Fallback after a connect or write failure; unlike the delete fallback, the
					// URL matches the HTTP-only branch exactly.
					payload = URLEncoder.encode(payload);
					url = "https://www." + MainApplication.getInstance().domain + "/Shops/APP/ZengZhengcanConsum/0?userID=" + MainApplication.getInstance().userId
						+ "&shopID=" + MainApplication.getInstance().shopId + "&tableID=" + MainApplication.getInstance().staffName + "&data=" + payload;
					try {
						HttpRequest request = new HttpRequest(url);
						TextHolder textHolder = new TextHolder();
						URL requestUrl = new URL(url);
						HttpURLConnection connection = (HttpURLConnection) requestUrl.openConnection();
						prepareConnection(connection, "GET", request);
						connection.connect();
						textHolder.text = StreamUtil.readString(connection.getInputStream(), connection.getHeaderField("Content-Encoding"), request.charset);
						connection.getHeaderField("Set-Cookie");
						connection.disconnect();
						msg = Message.obtain();
						msg.what = 3;
						msg.obj = textHolder.text;
						messageHandler.sendMessage(msg);
					} catch (Exception ex) {
						msg = Message.obtain();
						msg.what = 301;
						msg.obj = ex.getMessage();
						messageHandler.sendMessage(msg);
					}
				}
			}
		}
	};
	/**
	 * Built with the no-argument Handler constructor during field initialisation, so it is bound
	 * to the looper of the thread that constructs the activity, the main thread; that is what lets
	 * the background runnables hand UI work to it.
	 */
	public Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Every message, success or failure, closes the loading indicator first.
			MainApplication.getInstance().dismissLoading();
			try {
				if (msg.what == 1) {
					// A trimmed reply of 0 means no items; the adapter is still set, so the list
					// shows whatever orderList holds.
					if (!msg.obj.toString().trim().equals("0")) {
						// Rows split on U+2193 and fields on U+2191. A row needs at least nine
						// fields: 1, 5, 6, 3, 7, 4 and 8 feed CheckoutItem, with 6 and 3 parsed as
						// doubles and 4 and 8 as integers. A short row or bad number throws, and
						// the empty catch below then skips the adapter update for that message.
						String[] rows = msg.obj.toString().split("[\u2193]");
						if (rows.length > 0) {
							for (int i = 0; i < rows.length; i++) {
								String[] fields = rows[i].split("[\u2191]");
								CheckoutItem item = new CheckoutItem(fields[1], fields[5], Double.valueOf(fields[6]), Double.valueOf(fields[3]), fields[7], Integer.valueOf(fields[4]), Integer.valueOf(fields[8]));
								orderList.add(item);
							}
						}
					}
					// Because each socket line arrives as a separate message, the adapter is
					// rebuilt from the growing list after every line.
					ListView listView = (ListView) findViewById(R.id.list_order);
					CheckoutAdapter adapter = new CheckoutAdapter(DelConsumActivity.this, orderList);
					listView.setAdapter(adapter);
				} else if (msg.what == 2) {
					// Only a trimmed reply of exactly OK counts as success; any other text shows
					// the failure toast.
					if (!msg.obj.toString().trim().equals("OK")) {
						MainApplication.getInstance().showToast("订单退货失败");
					} else {
						MainApplication.getInstance().showToast("订单退货成功");
						// A fresh list is needed before refetching, otherwise the reloaded rows
						// would be appended after the old ones.
						orderList = new ArrayList<CheckoutItem>();
						Thread thread = new Thread(fetchConsumTask);
						thread.start();
					}
				} else if (msg.what == 3) {
					if (!msg.obj.toString().trim().equals("OK")) {
						MainApplication.getInstance().showToast("订单赠送失败");
					} else {
						MainApplication.getInstance().showToast("订单赠送成功");
						// Same refresh as after a delete, so the list reflects the gift.
						orderList = new ArrayList<CheckoutItem>();
						Thread thread = new Thread(fetchConsumTask);
						thread.start();
					}
				} else if (msg.what == 101) {
					MainApplication.getInstance().showToast("获取订单信息失败");
				} else if (msg.what == 201) {
					MainApplication.getInstance().showToast("订单退货失败");
				} else if (msg.what == 301) {
					MainApplication.getInstance().showToast("订单赠送失败");
				}
			} catch (Exception e) {
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Applies the method, a 5000 ms connect and 10000 ms read timeout and fixed browser-style
	 * headers. The four optional headers are set only when the matching HttpRequest field is
	 * non-empty; equals is called on each, so those fields must not be null.
	 */
	private static void prepareConnection(HttpURLConnection connection, String method, HttpRequest request) throws ProtocolException {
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

	/**
	 * The view and position are not used: any row opens MemViewActivity with GUBUM set to
	 * DazheInfo under request code 1.
	 */
	@Override
	public void onItemClick(View view, int position) {
		intent = new Intent(this, MemViewActivity.class);
		bundle = new Bundle();
		bundle.putSerializable("GUBUM", "DazheInfo");
		intent.putExtras(bundle);
		startActivityForResult(intent, 1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only result code 2 for request code 1 reaches the inner branch; everything else is
		// ignored.
		switch (resultCode) {
			case 2:
				switch (requestCode) {
					case 1:
						data.getIntExtra("msg", 0);
						break;
					default:
						break;
				}
				break;
			default:
				break;
		}

	}

	@Override
	public void onClick(View v) {
		// Only the back image is wired to this listener, and it closes the screen.
		if (v.getId() == R.id.img_back) {
			DelConsumActivity.this.finish();
		}
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_del_consum);
		MainApplication.getInstance().dismissLoading();
		ImageView backButton = (ImageView) this.findViewById(R.id.img_back);
		backButton.setOnClickListener(this);
		TextView tableName = (TextView) this.findViewById(R.id.tableNM);
		tableName.setText(MainApplication.getInstance().tableName);
		// The list must exist before the fetch thread starts, since messageHandler appends to it
		// when the first reply arrives.
		orderList = new ArrayList<CheckoutItem>();
		new Thread(fetchConsumTask).start();
		// Locked to portrait with the screen kept on while this screen is shown.
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}


	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		return super.onMenuOpened(featureId, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Opens the same screen as a row click, adding ID set to 0 to the extras.
		if (item.getItemId() == R.id.menu_new) {
			intent = new Intent(this, MemViewActivity.class);
			bundle = new Bundle();
			bundle.putSerializable("GUBUM", "DazheInfo");
			bundle.putSerializable("ID", "0");
			intent.putExtras(bundle);
			startActivityForResult(intent, 1);
		}
		return super.onOptionsItemSelected(item);
	}

}
