/*
 * Shows PaiduiItem rows in a BaseAdapter for PaiduiActivity and reuses row views through a
 * PaiduiHolder stored in each view's tag. Each row shows its ord with a 号 suffix, its id, name and
 * num, and a call button and a 入座 button. Pressing a button writes the row's values into fields of
 * the MainApplication singleton. It then starts one of the activity's runnables on a new thread.
 * Rows with id "0" show a blank order and no num or buttons.
 */
package cn.zenvoria.gpsy.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zenvoria.gpsy.MainApplication;
import cn.zenvoria.gpsy.PaiduiActivity;
import cn.zenvoria.gpsy.R;
import cn.zenvoria.gpsy.model.PaiduiItem;

import java.util.ArrayList;
import java.util.List;

public class PaiduiAdapter extends BaseAdapter {

    private PaiduiActivity activity;
    /**
     * Replaced by the constructor's list, so the initial empty list is never used once an adapter
     * exists.
     */
    private List<PaiduiItem> items = new ArrayList<>();

    /**
     * Keeps the caller's list object itself, so the adapter sees any later change the caller makes
     * to that list.
     */
    public PaiduiAdapter(PaiduiActivity activity, List<PaiduiItem> items) {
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
        // The position doubles as the row id, so an id names a slot, not an item, and shifts when
        // the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final PaiduiItem item = items.get(position);
        PaiduiHolder holder;
        // A row view is inflated and its children looked up only when no recycled view is offered;
        // later binds fetch the cached holder from the tag.
        if (convertView == null) {
            convertView = View.inflate(activity, R.layout.item_paidui_list, null);
            holder = new PaiduiHolder();
            holder.ord = (TextView) convertView.findViewById(R.id.paidui_ord);
            holder.id = (TextView) convertView.findViewById(R.id.paidui_id);
            holder.name = (TextView) convertView.findViewById(R.id.paidui_nm);
            holder.num = (TextView) convertView.findViewById(R.id.paidui_num);
            holder.callButton = (Button) convertView.findViewById(R.id.btnCall);
            holder.ruzuoButton = (Button) convertView.findViewById(R.id.btnRuzuo);
            convertView.setTag(holder);
        } else {
            holder = (PaiduiHolder) convertView.getTag();
        }
        holder.id.setText(item.id);
        holder.ord.setText(item.ord + "号");
        holder.name.setText(item.name);
        holder.num.setText(item.num);
        // Id "0" rows blank the order and hide num and the button strip. The else branch shows
        // them again, because a recycled view may come from an id "0" row. The strip is not
        // cached, so it is looked up on each bind.
        if (item.id.equals("0")) {
            holder.ord.setText(" ");
            holder.num.setVisibility(View.GONE);
            LinearLayout buttonStrip = (LinearLayout) convertView.findViewById(R.id.paidui_btn_lst);
            buttonStrip.setVisibility(View.GONE);
        } else {
            holder.num.setVisibility(View.VISIBLE);
            convertView.findViewById(R.id.paidui_btn_lst).setVisibility(View.VISIBLE);
        }

        // Both listeners are replaced on every bind, so a recycled view acts on the item it now
        // shows, captured as final.
        holder.callButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields are set on the shared singleton before the thread starts; staffName
                // gets the row's num text, not its name.
                MainApplication.getInstance().staffName = item.num;
                MainApplication.getInstance().staffCode = item.id;
                new Thread(activity.callNumberRunnable).start();
            }
        });
        holder.ruzuoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only staffCode is written before check-in starts; staffName keeps whatever an
                // earlier call press left there.
                MainApplication.getInstance().staffCode = item.id;
                new Thread(activity.checkInRunnable).start();
            }
        });

        return convertView;
    }

    /**
     * Caches the six child views of one row so findViewById runs once per inflated view.
     */
    class PaiduiHolder {
        private TextView ord;
        private TextView id;
        private TextView name;
        private TextView num;
        private Button callButton;
        private Button ruzuoButton;
    }

}
