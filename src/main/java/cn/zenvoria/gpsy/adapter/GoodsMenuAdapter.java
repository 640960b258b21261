/*
 * Lists the dishes added so far, each with its name and price and a delete button. The list is the
 * caller's own object, so a delete here removes the dish from that list and redraws the rows.
 */
package cn.zenvoria.gpsy.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import cn.zenvoria.gpsy.GoodsAddActivity;
import cn.zenvoria.gpsy.R;
import cn.zenvoria.gpsy.model.ScannedDish;

import java.util.ArrayList;
import java.util.List;

public class GoodsMenuAdapter extends BaseAdapter {
    private List<ScannedDish> items = new ArrayList<ScannedDish>();

    private GoodsAddActivity activity;

    public GoodsMenuAdapter(GoodsAddActivity activity, List<ScannedDish> items) {
        this.activity = activity;
        this.items = items;
    }

    class MenuViewHolder {
        private Button deleteButton;
        private TextView nameText, priceText;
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
        final MenuViewHolder holder;
        final ScannedDish item = items.get(position);
        // Views are looked up only when a new row is inflated and then kept in the tag for reuse.
        if (convertView == null) {
            convertView = View.inflate(activity, R.layout.item_menu_add, null);
            holder = new MenuViewHolder();
            holder.nameText = (TextView) convertView.findViewById(R.id.menu_name);
            holder.priceText = (TextView) convertView.findViewById(R.id.menu_price);
            holder.deleteButton = (Button) convertView.findViewById(R.id.btnTui);

            convertView.setTag(holder);
        } else {
            holder = (MenuViewHolder) convertView.getTag();
        }
        holder.nameText.setText(item.name);
        // Appending an empty string turns the numeric price into text for setText.
        holder.priceText.setText(item.price + "");
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // position is the one captured at this bind. After the removal,
                // notifyDataSetChanged rebinds every row, so each button again gets the position
                // it now holds.
                items.remove(position);
                GoodsMenuAdapter.this.notifyDataSetChanged();
            }
        });
        return convertView;
    }

}
