/*
 * Backs the category list, where each row shows a name and a count badge and one row is drawn as
 * selected. getView binds the name, calls updateBadge to recount the badge from the category's
 * items, then colours the row by comparing its position with selectedPosition. setSelectedPosition
 * changes that shared index and redraws every row.
 */
package cn.zenvoria.gpsy.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.zenvoria.gpsy.R;

import java.util.ArrayList;
import java.util.List;

public class CategoryAdapter extends BaseAdapter {

    /**
     * Replaced by the constructor's list, which is stored by reference, so changes made to it
     * elsewhere appear on the next redraw.
     */
    private List<Category> categories = new ArrayList<>();
    private int selectedPosition = 0;
    private Context context;

    public CategoryAdapter(Context context, List<Category> list) {
        this.context = context;
        this.categories = list;
    }

    public void setSelectedPosition(int position) {

        selectedPosition = position;
        notifyDataSetChanged();
    }

    public void updateBadge(int position, TextView badge) {

        int count = 0;
        // Items count only when the category code parses to more than 1. parseInt runs inside the
        // loop, so a category with no items never parses its code.
        for (int i = 0; i < categories.get(position).getItems().size(); i++) {
            if (Integer.parseInt(categories.get(position).getCode()) > 1) {
                // The compound += casts back to int after each add: quantities 2.0 and 1.5 give 2,
                // then (int) 3.5 = 3.
                count += categories.get(position).getItems().get(i).getQuantity();
            }
        }
        categories.get(position).setCount(count);
        if (count == 0) {
            badge.setVisibility(View.GONE);
        } else {
            badge.setVisibility(View.VISIBLE);
            badge.getPaint().setAntiAlias(true);
            badge.setText(count + "");
        }
        // The first category never shows a badge, whatever its count.
        if (position == 0) {
            badge.setVisibility(View.GONE);
        }
    }

    @Override
    public int getCount() {
        return categories.size();
    }

    @Override
    public Object getItem(int position) {

        return categories.get(position);
    }

    @Override
    public long getItemId(int position) {

        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Category category = categories.get(position);
        CategoryViewHolder holder = null;
        View row;
        // A recycled row reuses the holder stored in its tag, so findViewById runs only when a row
        // is first inflated.
        if (convertView == null) {
            row = View.inflate(context, R.layout.item_kuaican_goods, null);
            holder = new CategoryViewHolder();
            holder.nameText = row.findViewById(R.id.tv_name);
            holder.countText = row.findViewById(R.id.tv_count);
            row.setTag(holder);
        } else {
            row = convertView;
            holder = (CategoryViewHolder) row.getTag();
        }
        holder.nameText.setText(category.getName());
        updateBadge(position, holder.countText);
        if (selectedPosition == position) {
            row.setBackgroundColor(Color.WHITE);
            holder.nameText.setTextColor(Color.parseColor("#188e0c"));
        } else {
            row.setBackgroundColor(Color.LTGRAY);
            holder.nameText.setTextColor(Color.GRAY);
        }

        return row;
    }

    /**
     * 分类信息holder类
     */
    class CategoryViewHolder {
        private TextView nameText;
        private TextView countText;
    }
}
