/*
 * Lists PaiduiTableItem rows, each showing a name and a mem text, in a BaseAdapter that recycles
 * row views through a PaiduiTableHolder kept in the view's tag. Tapping a row's layout opens
 * MemViewActivity for a result with request code 1. The extras carry "GUBUM" set to
 * "PaiduiTableInfo" and the row's id under "ID", so the result returns to PaiduiTableActivity.
 */
package cn.zenvoria.gpsy.adapter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zenvoria.gpsy.MemViewActivity;
import cn.zenvoria.gpsy.PaiduiTableActivity;
import cn.zenvoria.gpsy.R;
import cn.zenvoria.gpsy.model.PaiduiTableItem;

import java.util.ArrayList;
import java.util.List;

public class PaiduiTableAdapter extends BaseAdapter {

    private PaiduiTableActivity activity;
    private List<PaiduiTableItem> items = new ArrayList<>();

    /**
     * Stores the given list by reference, not a copy.
     */
    public PaiduiTableAdapter(PaiduiTableActivity activity, List<PaiduiTableItem> items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids are not tied to items across list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final PaiduiTableItem item = items.get(position);
        PaiduiTableHolder holder;
        // Inflation and child lookups happen only for new views; a recycled view brings its holder
        // back through getTag.
        if (convertView == null) {
            convertView = View.inflate(activity, R.layout.item_paidui_table, null);
            holder = new PaiduiTableHolder();
            holder.layout = (LinearLayout) convertView.findViewById(R.id.item_paidui_id);
            holder.name = (TextView) convertView.findViewById(R.id.item_paidui_name);
            holder.mem = (TextView) convertView.findViewById(R.id.item_paidui_mem);
            convertView.setTag(holder);
        } else {
            holder = (PaiduiTableHolder) convertView.getTag();
        }
        holder.name.setText(item.name);
        holder.mem.setText(item.mem);

        // A new listener is set on each bind so the captured item always matches the row the view
        // now shows.
        holder.layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, MemViewActivity.class);
                Bundle bundle = new Bundle();
                // Both extras go in as serializable values under fixed keys.
                // startActivityForResult with code 1 routes the reply to the activity's
                // onActivityResult.
                bundle.putSerializable("GUBUM", "PaiduiTableInfo");
                bundle.putSerializable("ID", item.id);
                intent.putExtras(bundle);
                activity.startActivityForResult(intent, 1);
            }
        });

        return convertView;
    }

    class PaiduiTableHolder {
        private LinearLayout layout;
        private TextView name;
        private TextView mem;
    }

}
