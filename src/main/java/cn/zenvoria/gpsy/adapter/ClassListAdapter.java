/*
 * Feeds a RecyclerView with CategoryItem rows followed by one footer row that shows load-more
 * status. Callers add pages with appendData and read isLoadComplete to learn when the end of the
 * data has been shown. The adapter itself is the click listener for clickable rows: during binding
 * it encodes each item's id into the row container's view id, and onClick searches the list for
 * that id to report a position to the registered OnItemClickListener. The footer's text and
 * loadComplete depend on hasMore, which appendData updates before it asks for a full rebind.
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
import cn.zenvoria.gpsy.model.CategoryItem;

import java.util.ArrayList;

public class ClassListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {
    private ArrayList<CategoryItem> items;
    private Context context;
    private OnItemClickListener listener;
    /**
     * Becomes true only through the delayed runnable posted when the footer binds with hasMore
     * false and a non-empty list; a footer bind with hasMore true clears it again.
     */
    private boolean loadComplete = false;
    private int footerType = 1;
    private boolean hasMore = true;
    private Handler handler;
    private int itemType = 0;

    public ClassListAdapter(ArrayList<CategoryItem> items, Context context, boolean hasMore) {
        // The handler uses the main looper, so the delayed footer update touches views on the UI
        // thread.
        this.handler = new Handler(Looper.getMainLooper());
        this.items = items;
        this.context = context;
        this.hasMore = hasMore;
    }

    @Override
    public int getItemCount() {
        // One extra position holds the footer, so an empty list still gives a count of 1, the
        // footer alone.
        return items.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // The last position, index items.size(), is the footer; with 3 items, positions 0 to 2 are
        // category rows and 3 is the footer.
        if (position == getItemCount() - 1)
            return footerType;
        else
            return itemType;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ClassViewHolder) {
            CategoryItem item = items.get(position);
            ClassViewHolder viewHolder = (ClassViewHolder) holder;

            viewHolder.nameView.setText(item.name);
            viewHolder.useView.setText(item.usage);
            // The view id carries the item id, onClick maps it back to a position
            viewHolder.container.setId(item.id*10);
            // Only items whose status is not "0" get a click listener here; the others lose one
            // left by a recycled row. status must not be null.
            if (!item.status.equals("0")) {
                viewHolder.container.setOnClickListener(this);
            } else {
                viewHolder.container.setOnClickListener(null);
            }
        } else {
            final ClassListFooterHolder footerHolder = (ClassListFooterHolder) holder;
            footerHolder.tipsView.setVisibility(View.GONE);
            // With more data expected, loadComplete is cleared and the loading text is set only
            // when there are items; an empty list leaves the tip text as it was.
            if (hasMore) {
                loadComplete = false;
                if (items.size() > 0)
                    footerHolder.tipsView.setText("正在加载更多...");
            } else {
                if (items.size() > 0) {
                    footerHolder.tipsView.setText("没有更多数据了");
                    // After 500 ms on the main thread, the tip is hidden and loadComplete becomes
                    // true. hasMore stays false, so a later footer bind keeps the end.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ((ClassListFooterHolder) holder).tipsView.setVisibility(View.GONE);
                            loadComplete = true;
                        }
                    }, 500);
                }
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == itemType) {
            // Both layouts are inflated without a parent view.
            View view = LayoutInflater.from(context).inflate(R.layout.item_class, null);
            return new ClassViewHolder(view);
        } else {
            View view = LayoutInflater.from(context).inflate(R.layout.footview, null);
            return new ClassListFooterHolder(view);
        }
    }

    @Override
    public void onClick(View v) {
        if (listener != null) {
            // The loop takes the first item whose id equals the view id divided by 10; an item
            // with id 7 was stored as 70, and 70/10 gives 7 back. If no item matches, pos stays 0.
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
        // Swaps in a new empty list without notifying the RecyclerView. The next appendData fills
        // this list and triggers the rebind, and the list the caller passed in is no longer
        // touched.
        this.items = new ArrayList<>();
    }

    class ClassViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        private TextView useView;
        private LinearLayout container;

        public ClassViewHolder(View itemView) {
            super(itemView);

            nameView = (TextView) itemView.findViewById(R.id.item_class_name);
            useView = (TextView) itemView.findViewById(R.id.item_class_use);
            container = (LinearLayout) itemView.findViewById(R.id.item_class_id);
        }
    }

    class ClassListFooterHolder extends RecyclerView.ViewHolder {
        private TextView tipsView;

        public ClassListFooterHolder(View itemView) {
            super(itemView);
            tipsView = (TextView) itemView.findViewById(R.id.tips);
        }
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void appendData(ArrayList<CategoryItem> data, boolean hasMore) {
        // Adds in place to the current list, which after construction is the caller's own list. A
        // null page adds nothing, but hasMore is still updated and every row is rebound.
        if (data != null)
            this.items.addAll(data);
        this.hasMore = hasMore;
        notifyDataSetChanged();
    }
}
