/*
 * Shows ChuicaiItem entries as checkable rows for a ChuicaiActivity and writes each tick back into
 * the item's checked field. The activity can therefore read the selections from the same list
 * objects it passed in. getView recycles rows through a holder in the view tag. On every bind it
 * sets the text fields, the checkbox state and a new listener tied to the item at that position.
 */
package cn.zenvoria.gpsy.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import cn.zenvoria.gpsy.ChuicaiActivity;
import cn.zenvoria.gpsy.R;
import cn.zenvoria.gpsy.model.ChuicaiItem;

import java.util.ArrayList;
import java.util.List;

public class ChuicaiAdapter extends BaseAdapter {
    /**
     * The initial empty list is replaced by the constructor's argument, and the adapter keeps that
     * list by reference.
     */
    private List<ChuicaiItem> items = new ArrayList<ChuicaiItem>();
    private ChuicaiActivity activity;

    public ChuicaiAdapter(ChuicaiActivity context, List<ChuicaiItem> chuicaiItems) {
        activity = context;
        items = chuicaiItems;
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
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ChuicaiViewHolder chuicaiViewHolder = null;
        // The item is read once and captured as final so the checkbox listener below can write to
        // this exact object.
        final ChuicaiItem item = items.get(position);
        if (convertView == null) {
            convertView = View.inflate(activity, R.layout.item_chuicai, null);
            chuicaiViewHolder = new ChuicaiViewHolder();
            chuicaiViewHolder.nameView = (TextView) convertView.findViewById(R.id.item_chuicai_name);
            chuicaiViewHolder.numView = (TextView) convertView.findViewById(R.id.item_chuicai_num);
            chuicaiViewHolder.idView = (TextView) convertView.findViewById(R.id.item_chuicai_id);
            chuicaiViewHolder.classIdView = (TextView) convertView.findViewById(R.id.item_class_id);
            chuicaiViewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.item_chk_chuicai);
            convertView.setTag(chuicaiViewHolder);
        } else {
            chuicaiViewHolder = (ChuicaiViewHolder) convertView.getTag();
        }
        chuicaiViewHolder.nameView.setText(item.name);
        chuicaiViewHolder.numView.setText(item.count);
        chuicaiViewHolder.idView.setText(item.menuId);
        chuicaiViewHolder.classIdView.setText(item.classId);
        // A recycled checkbox still holds the previous item's listener: drop it before the tick is
        // set, so setting it does not write into that item.
        chuicaiViewHolder.checkBox.setOnCheckedChangeListener(null);
        chuicaiViewHolder.checkBox.setChecked(item.checked);
        // Each bind installs a fresh listener that replaces the one from the view's previous bind,
        // so a view only writes into the item it currently shows.
        chuicaiViewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                item.checked = isChecked;
            }
        });
        return convertView;
    }

    class ChuicaiViewHolder {
        private TextView nameView;
        private TextView numView;
        private TextView idView;
        private TextView classIdView;
        private CheckBox checkBox;
    }
}
