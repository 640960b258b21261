package cn.zenvoria.gpsy;

import android.app.Dialog;
import android.content.Context;

/** The wait dialog that MainApplication shows while a request runs */
public class LoadingDialog extends Dialog {

	public LoadingDialog(Context context, int theme) {
		super(context, theme);
		setContentView(R.layout.dialog_loading);
		setCancelable(false);
	}
}
