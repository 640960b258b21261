/*
 * Shows pay options in a RecyclerView with one footer row after the data, used as a paging status
 * line. Each data row's clickable layout gets the item id times ten as its view id. The shared
 * onClick divides that back to find the list position and passes it to the OnItemClickListener.
 * addData appends a page and records whether more pages exist. Binding the footer then shows a
 * loading or end message, and at the end a 500 ms delayed task hides the text, sets loadComplete
 * and turns hasMore back on.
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
import cn.zenvoria.gpsy.model.PayOptionItem;

import java.util.ArrayList;

public class PayOptionAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    /**
     * addData appends to this list in place; the constructor stores the caller's list itself.
     */
    private ArrayList<PayOptionItem> items;
    private Context context;
    private OnItemClickListener listener;
    private boolean loadComplete = false;//是否已全部加载
    /**
     * footType and itemType are the two view types; getItemViewType gives footType to the last
     * position only.
     */
    private int footType = 1;
    private boolean hasMore = true;//是否有更多
    /**
     * Posts the delayed footer reset on the main thread, where views may be touched.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private int itemType = 0;

    public PayOptionAdapter(ArrayList<PayOptionItem> items, Context context, boolean hasMore) {
        this.items = items;
        this.context = context;
        this.hasMore = hasMore;
    }

    /**
     * 显示数据
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof PayOptionHolder) {
            // Data holders only occur below items.size(), so get(position) is in range. Example:
            // id 12 gives the layout view id 120, which onClick turns back into 12.
            PayOptionItem item = items.get(position);
            ((PayOptionHolder) holder).name.setText(item.name);
            ((PayOptionHolder) holder).layout.setId(item.id * 10);
            // Rows whose state is "0" get no click listener here, and lose one from an earlier bind.
            if (!item.state.equals("0")) {
                ((PayOptionHolder) holder).layout.setOnClickListener(this);
            } else {
                ((PayOptionHolder) holder).layout.setOnClickListener(null);
            }
        } else {
            // The tips view starts GONE on every footer bind; the branches below only change its
            // text.
            PayOptionFootHolder footHolder = (PayOptionFootHolder) holder;
            footHolder.tips.setVisibility(View.GONE);
            if (hasMore) {
                // While more pages exist, isLoadComplete reports false. It turns true only after
                // the end-of-data branch below has run its delayed reset.
                loadComplete = false;//尚未全部加载
                if (items.size() > 0) {
                    footHolder.tips.setText("正在加载更多...");
                }
            } else {
                // With an empty list no end message is set and no reset is posted, so loadComplete
                // keeps its earlier value.
                if (items.size() > 0) {
                    footHolder.tips.setText("没有更多数据了");
                    // The runnable keeps the holder. Because it sets hasMore true again, a footer
                    // bind before the next addData takes the first branch and clears loadComplete.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ((PayOptionFootHolder) holder).tips.setVisibility(View.GONE);
                            loadComplete = true;//已全部加载
                            hasMore = true;
                        }
                    }, 500);
                }
            }
        }
    }

    /**
     * 创建视图
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder;
        // viewType 0 builds a data row and any other value builds the footer; both layouts are
        // inflated without a parent.
        if (viewType == itemType) {
            holder = new PayOptionHolder(LayoutInflater.from(context).inflate(R.layout.item_pay_option, null));
        } else {
            holder = new PayOptionFootHolder(LayoutInflater.from(context).inflate(R.layout.footview, null));
        }
        return holder;
    }

    @Override
    public void onClick(View view) {
        if (listener != null) {
            // pos starts at 0, so a view id matching no item reports position 0. Integer division
            // also maps view ids 120 to 129 to item id 12.
            int pos = 0;
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).id == view.getId() / 10) {
                    pos = i;
                    break;
                }
            }
            listener.onItemClick(view, pos);
        }
    }

    /**
     * 获取数据数目
     */
    public int getDataCount() {
        return items.size();
    }

    /**
     * 是否已全部加载
     */
    public boolean isLoadComplete() {
        return loadComplete;
    }

    /**
     * 获取数据类型
     */
    @Override
    public int getItemViewType(int position) {
        // Example: 3 items give a count of 4, so position 3 is the footer and positions 0 to 2 are
        // data; an empty list has only the footer at 0.
        if (position == getItemCount() - 1) {
            return footType;
        } else {
            return itemType;
        }
    }

    /**
     * 获取条目数目
     */
    @Override
    public int getItemCount() {
        // The extra slot is the footer, present even when there is no data.
        return items.size() + 1;
    }

    class PayOptionFootHolder extends RecyclerView.ViewHolder {

        private TextView tips;

        public PayOptionFootHolder(View view) {
            super(view);
            tips = (TextView) view.findViewById(R.id.tips);
        }
    }

    class PayOptionHolder extends RecyclerView.ViewHolder {
        private LinearLayout layout;
        private TextView name;

        public PayOptionHolder(View view) {
            super(view);
            name = (TextView) view.findViewById(R.id.item_option_name);
            layout = (LinearLayout) view.findViewById(R.id.item_option_id);
        }
    }

    public void clear() {
        // Swaps in a new empty list without notifying the RecyclerView. The caller's original list
        // is untouched, and later addData calls append to the new one.
        this.items = new ArrayList<>();
    }

    /**
     * 点击事件接口
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    /**
     * 添加数据
     */
    public void addData(ArrayList<PayOptionItem> items, boolean hasMore) {
        // A null page only updates hasMore; notifyDataSetChanged then rebinds every row, including
        // the footer.
        if (items != null) {
            this.items.addAll(items);
        }
        this.hasMore = hasMore;
        this.notifyDataSetChanged();
    }
}
