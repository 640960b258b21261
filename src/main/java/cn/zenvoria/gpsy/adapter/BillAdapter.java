/*
 * Shows the goods of a bill for BillActivity as read-only rows of name, total price, remark, and
 * quantity with unit, built from a list of CartItem. Rows reuse a view holder stored in the tag
 * and have no click handling.
 */
package cn.zenvoria.gpsy.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.zenvoria.gpsy.BillActivity;
import cn.zenvoria.gpsy.R;

import java.util.List;

public class BillAdapter extends BaseAdapter{
	
	private BillActivity activity;
	private List<CartItem> items;

	public BillAdapter(BillActivity activity, List<CartItem> items) {
		this.activity = activity;
		this.items = items;
	}

	public int getCount() {
		return items.size();
	}

	public Object getItem(int position) {
		return items.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		BillViewHolder holder = null;
		if (convertView == null) {
			convertView = View.inflate(activity, R.layout.item_bill_goods, null);
			holder = new BillViewHolder();
			holder.nameView = (TextView) convertView
					.findViewById(R.id.tv_name_cart);
			holder.numView = (TextView) convertView
					.findViewById(R.id.tv_num_cart);
			holder.priceView = (TextView) convertView
					.findViewById(R.id.price_cart);
			holder.remarkView = (TextView) convertView
					.findViewById(R.id.tv_remark_cart);
			convertView.setTag(holder);
		} else {
			holder = (BillViewHolder) convertView.getTag();
		}
 
		// A multiple of 0 marks a free item, so its name gets the "(赠)" suffix.
		if (items.get(position).getMultiple() == 0) {
			holder.nameView.setText(items.get(position).getName() + "(赠)");
		} else {
			holder.nameView.setText(items.get(position).getName());
		}
		// Uses the item's total price, not its unit price.
		holder.priceView.setText("￥" + String.valueOf(items.get(position).getTotalPrice()));
		holder.remarkView.setText(items.get(position)
				.getRemark());
		// An empty remark hides its view. The else branch is needed because a recycled row may
		// have been hidden for an earlier item.
		if (items.get(position).getRemark().equals("")) {
			holder.remarkView.setVisibility(View.GONE);
		} else {
			holder.remarkView.setVisibility(View.VISIBLE);
		}
		// Quantity and unit are joined by a slash, so 1.5 with "kg" shows as "1.5/kg".
		holder.numView.setText(items.get(position).getQuantity() + "/" + items.get(position).getUnit());
 
		return convertView;
	}

	private class BillViewHolder {
		private TextView nameView, numView, priceView, remarkView;
	}

}
