/*
 * Shows remark entries, each with a name and a type, in a RecyclerView followed by one footer row
 * used for paging status. A data row's clickable layout carries the item id times ten as its view
 * id. The adapter's own onClick reverses that to a list position for the OnItemClickListener.
 * addData appends a page and sets hasMore, which decides on the next footer bind between a loading
 * message and an end message. The end message starts a 500 ms task that hides the text, sets
 * loadComplete and turns hasMore back on.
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
import cn.zenvoria.gpsy.model.RemarkItem;

import java.util.ArrayList;

public class RemarkAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {

    /**
     * Held by reference from the constructor and grown in place by addData.
     */
    private ArrayList<RemarkItem> items;
    private Context context;
    private OnItemClickListener listener;
    private boolean loadComplete = false;//是否已全部加载
    /**
     * The two view types: footType goes to the last position only, itemType to all others.
     */
    private int footType = 1;
    private boolean hasMore = true;//是否有更多
    /**
     * Main-looper handler, so the delayed footer change runs on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private int itemType = 0;

    public RemarkAdapter(ArrayList<RemarkItem> items, Context context, boolean hasMore) {
        this.items = items;
        this.context = context;
        this.hasMore = hasMore;
    }

    /**
     * 显示数据
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof RemarkHolder) {
            // Positions below items.size() are data rows, so this lookup stays in range. Example:
            // id 5 gives layout view id 50, which onClick divides back to 5.
            RemarkItem item = items.get(position);
            ((RemarkHolder) holder).name.setText(item.name);
            ((RemarkHolder) holder).type.setText(item.type);
            ((RemarkHolder) holder).layout.setId(item.id * 10);
            // Rows whose state is "0" get no click listener; a recycled row drops the one it had.
            if (!item.state.equals("0")) {
                ((RemarkHolder) holder).layout.setOnClickListener(this);
            } else {
                ((RemarkHolder) holder).layout.setOnClickListener(null);
            }
        } else {
            // Tips are hidden first on each footer bind; only the text is changed after that in
            // this method.
            RemarkFootHolder footHolder = (RemarkFootHolder) holder;
            footHolder.tips.setVisibility(View.GONE);
            if (hasMore) {
                // While more pages exist, isLoadComplete reports false. It becomes true only
                // through the delayed reset in the end-of-data branch.
                loadComplete = false;//尚未全部加载
                if (items.size() > 0) {
                    footHolder.tips.setText("正在加载更多...");
                }
            } else {
                // An empty list sets no end text and posts nothing, leaving loadComplete
                // unchanged.
                if (items.size() > 0) {
                    footHolder.tips.setText("没有更多数据了");
                    // After 500 ms the captured holder's tips are hidden, and hasMore goes back to
                    // true. The next footer bind before another addData therefore takes the first
                    // branch again and resets loadComplete to false.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ((RemarkFootHolder) holder).tips.setVisibility(View.GONE);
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
        // Type 0 gives a remark row and any other type the shared footer layout, each inflated
        // with no parent.
        if (viewType == itemType) {
            holder = new RemarkHolder(LayoutInflater.from(context).inflate(R.layout.item_remark, null));
        } else {
            holder = new RemarkFootHolder(LayoutInflater.from(context).inflate(R.layout.footview, null));
        }
        return holder;
    }

    @Override
    public void onClick(View view) {
        if (listener != null) {
            // With no matching id, pos stays 0 and position 0 is reported. Because of integer
            // division, view ids 50 to 59 all match item id 5.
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
        // Example: with 2 remarks the count is 3, position 2 is the footer, and 0 and 1 are
        // remarks.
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
        // Always one more than the data size, for the footer.
        return items.size() + 1;
    }

    class RemarkFootHolder extends RecyclerView.ViewHolder {

        private TextView tips;

        public RemarkFootHolder(View view) {
            super(view);
            tips = (TextView) view.findViewById(R.id.tips);
        }
    }

    class RemarkHolder extends RecyclerView.ViewHolder {
        private LinearLayout layout;
        private TextView name;
        private TextView type;
        public RemarkHolder(View view) {
            super(view);
            name = (TextView) view.findViewById(R.id.item_remark_name);
            type = (TextView) view.findViewById(R.id.item_remark_type);
            layout = (LinearLayout) view.findViewById(R.id.item_remark_id);
        }
    }

    public void clear() {
        // Points the adapter at a new empty list and does not notify the RecyclerView. The list
        // given to the constructor is left as it was.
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
    public void addData(ArrayList<RemarkItem> items, boolean hasMore) {
        // A null page still updates hasMore and triggers a full rebind through
        // notifyDataSetChanged.
        if (items != null) {
            this.items.addAll(items);
        }
        this.hasMore = hasMore;
        this.notifyDataSetChanged();
    }
}
