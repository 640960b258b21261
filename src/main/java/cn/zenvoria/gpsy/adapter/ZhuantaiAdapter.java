/*
 * Binds table maps into rows through SimpleAdapter and adds a click handler to each row's table
 * area that starts a transfer to that table. The handler shows the loading indicator, stores the
 * row's "TableID" value in MainApplication's selectedId, then runs the activity's
 * transferTableRunnable on a new thread.
 */
package cn.zenvoria.gpsy.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;

import cn.zenvoria.gpsy.MainApplication;
import cn.zenvoria.gpsy.R;
import cn.zenvoria.gpsy.ZhuantaiActivity;

import java.util.List;
import java.util.Map;

public class ZhuantaiAdapter extends SimpleAdapter {
    ZhuantaiActivity activity;
    List<? extends Map<String,?>> items;

    public ZhuantaiAdapter(ZhuantaiActivity activity, List<? extends Map<String, ?>> data, int resource, String[] from, int[] to) {
        super(activity, data, resource, from, to);
        this.activity = activity;
        items = data;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // SimpleAdapter fills the mapped fields first; the listener is then replaced on every
        // bind, so a recycled view acts on its current item.
        View view = super.getView(position, convertView, parent);
        final Map<String,?> item = items.get(position);
        LinearLayout button = (LinearLayout) view.findViewById(R.id.zhuantai_table);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainApplication.getInstance().showLoading(activity);
                // The map must hold a non-null "TableID", or toString throws before the thread
                // starts.
                MainApplication.getInstance().selectedId = item.get("TableID").toString();
                new Thread(activity.transferTableRunnable).start();
            }
        });
        return view;
    }
}
