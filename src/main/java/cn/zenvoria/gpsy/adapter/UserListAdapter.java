/*
 * Binds a list of UserItem objects to rows of the item_user layout and opens MemViewActivity when
 * a row with a real id is tapped. The adapter reads the caller's list directly in getCount,
 * getItem and getView, so changes to that list appear when the list view redraws. getView reuses a
 * recycled row through the UserViewHolder kept in its tag, fills four text views, then sets or
 * clears the row's click listener.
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
import cn.zenvoria.gpsy.R;
import cn.zenvoria.gpsy.UserActivity;
import cn.zenvoria.gpsy.model.UserItem;

import java.util.ArrayList;
import java.util.List;

public class UserListAdapter extends BaseAdapter {

    private UserActivity activity;
    private List<UserItem> items = new ArrayList<UserItem>();

    // 构造函数，初始化数据
    public UserListAdapter(UserActivity activity, List<UserItem> items) {
        this.activity = activity;
        // The caller's list is kept by reference, replacing the field's initial empty list, so a
        // null argument would make getCount throw.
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
        // Row ids are plain positions, so an item's id shifts when items before it are added or
        // removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        UserItem item = items.get(position);
        UserViewHolder holder;

        // Only a freshly inflated row looks up its child views; later calls get the cached views
        // from the holder stored as the tag.
        if (convertView == null) {
            convertView = View.inflate(activity, R.layout.item_user, null);
            holder = new UserViewHolder();
            holder.container = convertView.findViewById(R.id.item_user_ll);
            holder.nameText = convertView.findViewById(R.id.item_user_nm);
            holder.idText = convertView.findViewById(R.id.item_user_id);
            holder.telText = convertView.findViewById(R.id.item_tel);
            holder.typeText = convertView.findViewById(R.id.item_gubum);
            convertView.setTag(holder);
        } else {
            holder = (UserViewHolder) convertView.getTag();
        }

        // 设置数据
        holder.idText.setText(item.id);
        holder.nameText.setText(item.name);
        holder.telText.setText(item.tel);
        holder.typeText.setText(item.type);

        // 处理点击事件
        if (!item.id.equals("0")) {
            // Rows whose id is "0" get no listener; every other row opens the member view for its
            // own id.
            holder.container.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The extras ask MemViewActivity for user info on this id, and request code 1
                    // is what the activity's result callback receives.
                    Intent intent = new Intent(activity, MemViewActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("GUBUM", "UserInfo");
                    bundle.putSerializable("ID", item.id);
                    intent.putExtras(bundle);
                    activity.startActivityForResult(intent, 1);
                }
            });
        } else {
            // A recycled row must not keep the listener of the user it showed before.
            holder.container.setOnClickListener(null);
        }

        return convertView;
    }

    // ViewHolder 类用于缓存视图
    class UserViewHolder {
        private LinearLayout container;
        private TextView nameText;
        private TextView idText;
        private TextView telText;
        private TextView typeText;
    }
}
