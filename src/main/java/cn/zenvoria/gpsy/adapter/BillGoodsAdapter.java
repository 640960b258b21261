/*
 * Renders the cart lines of a bill as rows in a CheckOutActivity list. The adapter reads a
 * List<CartItem> by position, and getView fills a recycled row through a view holder kept in the
 * view's tag. The list is held by reference, so changes the caller makes to it show up after the
 * list view refreshes.
 */
package cn.zenvoria.gpsy.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import cn.zenvoria.gpsy.CheckOutActivity;
import cn.zenvoria.gpsy.R;

import java.util.List;

public class BillGoodsAdapter extends BaseAdapter {
    private CheckOutActivity activity;
    private List<CartItem> items;

    public BillGoodsAdapter(CheckOutActivity activity, List<CartItem> items) {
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
        // The row id is just the position, so ids are not stable when items are inserted or
        // removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        BillGoodsViewHolder billGoodsViewHolder = null;

        // A new row is inflated and its four text views are looked up once; storing the holder in
        // the tag lets later reuses of this view skip findViewById.
        if (convertView == null) {
            convertView = View.inflate(activity, R.layout.item_bill_goods, null);
            billGoodsViewHolder = new BillGoodsViewHolder();

            billGoodsViewHolder.nameView = (TextView) convertView.findViewById(R.id.tv_name_cart);
            billGoodsViewHolder.countView = (TextView) convertView.findViewById(R.id.tv_num_cart);
            billGoodsViewHolder.priceView = (TextView) convertView.findViewById(R.id.price_cart);
            billGoodsViewHolder.remarkView = (TextView) convertView.findViewById(R.id.tv_remark_cart);

            convertView.setTag(billGoodsViewHolder);
        } else {
            billGoodsViewHolder = (BillGoodsViewHolder) convertView.getTag();
        }

        // The prefix comes from getMultiple(): 0 gives "(赠)", -1 gives "(退)", and any other value,
        // such as 1 or 2, gives "(点)".
        if(items.get(position).getMultiple()==0){
            billGoodsViewHolder.nameView.setText("(赠)" + items.get(position).getName());
        }else if(items.get(position).getMultiple()==-1){
            billGoodsViewHolder.nameView.setText("(退)" + items.get(position).getName());
        }else {
            billGoodsViewHolder.nameView.setText("(点)" + items.get(position).getName());
        }
        billGoodsViewHolder.priceView.setText("￥" + items.get(position).getTotalPrice());
        billGoodsViewHolder.remarkView.setText(items.get(position).getRemark());
        // The remark view is hidden when the remark is the empty string; getRemark() must not
        // return null, or equals throws.
        billGoodsViewHolder.remarkView.setVisibility(items.get(position).getRemark().equals("") ? View.GONE : View.VISIBLE);
        // The count cell is quantity, a slash, then unit; for example quantity 2 with unit "kg"
        // shows "2/kg".
        billGoodsViewHolder.countView.setText(items.get(position).getQuantity() + "/" + items.get(position).getUnit());

        return convertView;
    }

    class BillGoodsViewHolder {
        private TextView nameView;
        private TextView countView;
        private TextView priceView;
        private TextView remarkView;
    }
}
