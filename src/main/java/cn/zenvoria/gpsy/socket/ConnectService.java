package cn.zenvoria.gpsy.socket;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;

import cn.zenvoria.gpsy.MainApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Keeps one connection to the LAN server (MainApplication.orderNo : port) and hands each line the
 * server pushes to MainActivity's handler (what 1), or PAY_OK to the open pay screen (what 5).
 * On connect it sends "A0001" + shopId so the server knows this is the push channel. A dropped
 * connection is opened again after 5 s.
 */
public class ConnectService extends Service {
	private final ServerConnection connection = new ServerConnection();
	private volatile boolean running;

	Runnable listenTask = new Runnable() {
		public void run() {
			while (running) {
				try {
					connection.connect(MainApplication.getInstance().orderNo, MainApplication.getInstance().port);
					connection.getSocket().getOutputStream()
							.write(("A0001" + MainApplication.getInstance().shopId + "\r\n").getBytes("UTF-8"));
					BufferedReader reader = new BufferedReader(
							new InputStreamReader(connection.getSocket().getInputStream(), "UTF-8"));
					String line;
					while ((line = reader.readLine()) != null) {
						Handler handler = line.trim().equals("PAY_OK") ? MainApplication.getInstance().mainHandler
								: MainApplication.getInstance().uiHandler;
						if (handler != null) {
							handler.obtainMessage(line.trim().equals("PAY_OK") ? 5 : 1, line).sendToTarget();
						}
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				connection.close();
				if (running) {
					SystemClock.sleep(5000);
				}
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		MainApplication.getInstance().serverConnection = connection;
		running = true;
		new Thread(listenTask).start();
	}

	@Override
	public void onDestroy() {
		running = false;
		connection.close();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
