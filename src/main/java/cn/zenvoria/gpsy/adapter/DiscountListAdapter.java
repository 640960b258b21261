/*
 * Feeds a RecyclerView with DazheItem discount rows, each showing the name, "打折率:" with its rate,
 * and the usage, followed by one footer row for load-more status. Pages are added with appendData,
 * which updates hasMore and rebinds everything; isLoadComplete reports whether the end-of-data
 * footer step has finished. Every row's container uses this adapter as its click listener. onClick
 * turns the container's view id, which encodes the item id, back into a list position for the
 * registered OnItemClickListener.
 */
package cn.zenvoria.gpsy.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zenvoria.gpsy.R;
import cn.zenvoria.gpsy.callback.OnItemClickListener;
import cn.zenvoria.gpsy.model.DazheItem;

import java.util.ArrayList;

public class DiscountListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
    private ArrayList<DazheItem> items;
    private Context context;
    private OnItemClickListener listener;
    /**
     * Set true by the delayed footer runnable and cleared again whenever the footer binds while
     * hasMore is true.
     */
    private boolean loadComplete = false;
    private int footerType = 1;
    private boolean hasMore = true;
    private Handler handler;
    private int itemType = 0;

    public DiscountListAdapter(ArrayList<DazheItem> items, Context context, boolean hasMore) {
        this.handler = new Handler(Looper.getMainLooper());
        this.items = items;
        this.context = context;
        this.hasMore = hasMore;
    }

    @Override
    public int getItemCount() {
        // The extra position is the footer, so an empty list still gives a count of 1.
        return items.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // With 4 items, positions 0 to 3 are discount rows and position 4 is the footer.
        if (position == getItemCount() - 1)
            return footerType;
        else
            return itemType;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof DiscountViewHolder) {
            DazheItem item = items.get(position);
            DiscountViewHolder viewHolder = (DiscountViewHolder) holder;

            viewHolder.nameView.setText(item.name);
            viewHolder.rateView.setText("打折率:"+item.rate);
            viewHolder.useView.setText(item.usage);
            // The view id carries the item id, onClick maps it back to a position
            viewHolder.container.setId(item.id*10);
            // Every discount row gets the listener; no status check is made.
            viewHolder.container.setOnClickListener(this);
        } else {
            final DiscountListFooterHolder footerHolder = (DiscountListFooterHolder) holder;
            footerHolder.tipsView.setVisibility(View.GONE);
            if (hasMore) {
                loadComplete = false;
                if (items.size() > 0)
                    footerHolder.tipsView.setText("正在加载更多...");
            } else {
                // With no more data and at least one item, the end text is set and a runnable is
                // posted to run 500 ms later on the main looper.
                if (items.size() > 0) {
                    footerHolder.tipsView.setText("没有更多数据了");
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ((DiscountListFooterHolder) holder).tipsView.setVisibility(View.GONE);
                            loadComplete = true;
                            // Setting hasMore back to true means that a footer bind after this
                            // shows the loading text again and resets loadComplete to false,
                            // unless appendData has passed false again in the meantime.
                            hasMore = true;
                        }
                    }, 500);
                }
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == itemType) {
            View view = LayoutInflater.from(context).inflate(R.layout.item_dazhe, null);
            return new DiscountViewHolder(view);
        } else {
            View view = LayoutInflater.from(context).inflate(R.layout.footview, null);
            return new DiscountListFooterHolder(view);
        }
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            // A row whose item id is 12 carries view id 120; 120/10 gives 12, and the loop picks
            // the index of the first item with that id. If no item matches, pos stays 0.
            int pos = 0;
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).id == (v.getId()/10)) {
                    pos = i; break;
                }
            }
            listener.onItemClick(v, pos);
        }
    }

    public int getDataCount() {
        return items.size();
    }

    public boolean isLoadComplete() {
        return loadComplete;
    }

    public void clearData() {
        // Replaces the list without a notify, so rows stay stale until appendData or another
        // notify call. The caller's original list is no longer modified.
        this.items = new ArrayList<>();
    }

    class DiscountViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        private TextView rateView;
        private TextView useView;
        private LinearLayout container;

        public DiscountViewHolder(View itemView) {
            super(itemView);

            nameView = (TextView) itemView.findViewById(R.id.item_dazhe_name);
            rateView = (TextView) itemView.findViewById(R.id.item_dazhe_val);
            useView = (TextView) itemView.findViewById(R.id.item_dazhe_use);
            container = (LinearLayout) itemView.findViewById(R.id.item_dazhe_id);
        }
    }

    class DiscountListFooterHolder extends RecyclerView.ViewHolder {
        private TextView tipsView;

        public DiscountListFooterHolder(View itemView) {
            super(itemView);
            tipsView = (TextView) itemView.findViewById(R.id.tips);
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void appendData(ArrayList<DazheItem> data, boolean hasMore) {
        // Adds in place to the current list, so the list given to the constructor also grows until
        // clearData swaps it out. Null data skips the add, but hasMore is still updated and the
        // full rebind still runs.
        if (data != null)
            this.items.addAll(data);
        this.hasMore = hasMore;
        notifyDataSetChanged();
    }
}
