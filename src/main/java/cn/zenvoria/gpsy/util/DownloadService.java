/*
 * A background service that downloads the file at the intent's url into the app's private files
 * directory as gpsy_new.apk. It reports percent progress to a ResultReceiver passed in the same
 * intent. IntentService runs onHandleIntent on a worker thread, one intent at a time, so the
 * network I/O stays off the main thread.
 */
package cn.zenvoria.gpsy.util;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadService extends IntentService {
 
	public DownloadService() {
		super("DownloadService");
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		// The caller must supply both extras, "url" and "receiver".
		String urlToDownload = intent.getStringExtra("url");
		ResultReceiver receiver = intent.getParcelableExtra("receiver");
		
		try {
			URL url = new URL(urlToDownload);
			HttpURLConnection connection = (HttpURLConnection)url.openConnection();
			connection.connect();
			int fileLength = connection.getContentLength();
			Log.d("test", "fileLength:" + fileLength);
			
			InputStream in = connection.getInputStream();
			OutputStream out = new FileOutputStream(new File(getFilesDir(), "gpsy_new.apk"));
			
			byte data[] = new byte[2048];
			long total = 0;
			int count;
			while ((count = in.read(data)) != -1) {
				total += count;
				out.write(data, 0, count);
				
				//发送进度到回调
				Bundle progress = new Bundle();
				// The percent is the bytes read so far over the declared length, e.g. 1024 of 4096
				// bytes gives 25. Because total is a long, the multiplication by 100 does not
				// overflow for large files.
				progress.putInt("progress", (int) (total * 100 / fileLength));
				// A bundle is sent after every chunk of up to 2048 bytes, under a fixed result
				// code.
				receiver.send(8344, progress);
			}

			out.flush();
			out.close();
			in.close();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

}
