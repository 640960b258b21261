/*
 * Callback that receives the tapped view and its position in the list.
 */
package cn.zenvoria.gpsy.callback;

import android.view.View;

public interface OnItemClickListener {
	void onItemClick(View view, int position);
}
