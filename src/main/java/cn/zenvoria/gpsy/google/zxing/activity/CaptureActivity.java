package cn.zenvoria.gpsy.google.zxing.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import cn.zenvoria.gpsy.MainApplication;
import cn.zenvoria.gpsy.R;

/**
 * The QR scanner screen. It shows MainApplication.scanHint and takes the scanned text from a field,
 * as a hand scanner types it, returning it as String extra "qr_scan_result" with RESULT_OK.
 */
public class CaptureActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		((TextView) findViewById(R.id.capture_hint)).setText(MainApplication.getInstance().scanHint);
		findViewById(R.id.capture_btn_ok).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		Bundle bundle = new Bundle();
		bundle.putString("qr_scan_result", ((EditText) findViewById(R.id.capture_txt)).getText().toString().trim());
		setResult(RESULT_OK, new Intent().putExtras(bundle));
		finish();
	}
}
