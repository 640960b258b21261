package cn.zenvoria.gpsy.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zenvoria.gpsy.MainApplication;
import cn.zenvoria.gpsy.R;
import cn.zenvoria.gpsy.callback.OnItemClickListener;
import cn.zenvoria.gpsy.model.GoodsItem;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Feeds a paged goods list that has one extra footer row at the end. Each goods row shows its text
 * at once and loads its picture on a worker thread. The container view id, set to item id × 10, is
 * used both to tell whether a recycled holder still shows the same item and to map a click back to
 * a list position. appendGoods adds a page and records whether more pages exist; the footer reads
 * that flag when it binds and, at the end of the data, later sets noMoreData, which callers read
 * through hasNoMoreData.
 */
public class GoodsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements
        View.OnClickListener {

    /**
     * Shared with the constructor's caller until clearGoods replaces it with a new list.
     */
    private ArrayList<GoodsItem> goods;
    private Context context;
    private OnItemClickListener listener;
    private boolean noMoreData = false;
    /**
     * footerType 1 and itemType 0 are the only view types returned; onCreateViewHolder treats
     * anything other than itemType as the footer.
     */
    private int footerType = 1;
    /**
     * Set by the constructor and by each appendGoods call; it decides which footer text appears.
     */
    private boolean hasMore = true;
    /**
     * Bound to the main looper so worker threads can post image and footer updates to the UI
     * thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    private int itemType = 0;

    public GoodsAdapter(ArrayList<GoodsItem> goods, Context context, boolean hasMore) {
        this.goods = goods;
        this.context = context;
        this.hasMore = hasMore;
    }

    @Override
    public int getItemCount() {

        // The extra slot is the footer, so an empty list still yields one row, the footer, and its
        // tip text is then left unchanged.
        return goods.size()+1;
    }

    @Override
    public int getItemViewType(int position) {
        if (position == getItemCount() - 1) {
            return footerType;
        } else {
            return itemType;
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof GoodsViewHolder) {
            // The footer takes the last position, so a GoodsViewHolder position is always below
            // goods.size().
            final GoodsItem item = goods.get(position);
            ((GoodsViewHolder) holder).nameText.setText(item.name);
            ((GoodsViewHolder) holder).priceText.setText(item.price);
            ((GoodsViewHolder) holder).unitText.setText(item.unit);
            ((GoodsViewHolder) holder).classText.setText(item.category);
            ((GoodsViewHolder) holder).container.setId(item.id * 10);
            // Rows whose menuId is "0" get no click listener from this bind, and lose one left by
            // a recycled row.
            if (!item.menuId.equals("0")) {
                ((GoodsViewHolder) holder).container.setOnClickListener(this);
            } else {
                ((GoodsViewHolder) holder).container.setOnClickListener(null);
            }
            final RecyclerView.ViewHolder finalHolder = holder;
            // The image is fetched on a worker thread, so the bind returns at once. The bitmap is
            // set on the main thread, and only while the holder still shows this item.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    //加载图片
                    String url = "https://www." + MainApplication.getInstance().domain + "/Shops/APP/GetGoodsImage/0?shopid=" + MainApplication.getInstance().shopId + "&menuid=" + item.menuId;
                    try {
                        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                        conn.setRequestMethod("GET");
                        // Limits connecting to 5000 ms.
                        conn.setConnectTimeout(5000);
                        // Only a 200 response is decoded; any other code leaves the row's image as
                        // it was.
                        if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                            InputStream inputStream = conn.getInputStream();
                            final Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // If the holder was rebound to another item while loading, its
                                    // container id no longer matches and this bitmap is dropped.
                                    if (((GoodsViewHolder) finalHolder).container.getId() == item.id * 10)
                                        ((GoodsViewHolder) finalHolder).image.setImageBitmap(bitmap);
                                }
                            });
                        }
                        // Reached after a non-200 response too; an exception jumps past it to the
                        // catch, which discards it.
                        conn.disconnect();
                    } catch (Exception e) {
                        e.getMessage();
                    }
                }
            }).start();
        } else {
            ((FooterViewHolder) holder).tipsText.setVisibility(View.VISIBLE);

            // With more data pending, noMoreData is reset to false each time the footer binds.
            // The loading text is shown only when at least one item exists.
            if (hasMore) { //如果还有
                noMoreData = false;
                if (goods.size() > 0)
                    ((FooterViewHolder) holder).tipsText.setText("正在加载更多...");
            } else {
                if (goods.size() > 0) {
                    ((FooterViewHolder) holder).tipsText.setText("没有更多数据了");
                    final RecyclerView.ViewHolder footerHolder = holder;
                    // After 500 ms the footer tip is hidden and noMoreData is set to true, so
                    // hasNoMoreData() returns true. hasMore stays false, so a later bind of the
                    // footer still reports the end.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            ((FooterViewHolder) footerHolder).tipsText.setVisibility(View.GONE);
                            noMoreData = true;
                        }
                    }, 500);
                }
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == itemType) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.item_goods, null);
            return new GoodsViewHolder(itemView);
        } else{
            View itemView = LayoutInflater.from(context).inflate(R.layout.footview, null);
            return new FooterViewHolder(itemView);
        }
    }

    @Override
    public void onClick(View view) {
        if (listener != null) {
            int position = 0;
            // Linear search for the first item whose id equals the view id / 10, so 70 maps back
            // to id 7. With no match, position stays 0 and the listener receives the first item.
            for (int i = 0; i < goods.size(); i++) {
                if (goods.get(i).id == (view.getId() / 10)) {
                    position = i;
                    break;
                }
            }
            listener.onItemClick(view, position);
        }
    }

    public int getGoodsCount() {
        return goods.size();
    }

    /**
     * Returns noMoreData. This becomes true only 500 ms after the footer has shown its
     * no-more-data text.
     */
    public boolean hasNoMoreData() {
        return noMoreData;
    }

    public void clearGoods() {
        // Drops the reference to the earlier list, including the caller's list. Nothing is redrawn
        // until a notify, such as the one in appendGoods.
        goods = new ArrayList<>();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    public void appendGoods(ArrayList<GoodsItem> newGoods, boolean hasMore) {
        // A null page leaves the list unchanged but still updates hasMore and redraws, so a caller
        // can mark the end of the data without adding goods.
        if (newGoods != null) {
            goods.addAll(newGoods);
        }
        this.hasMore = hasMore;
        notifyDataSetChanged();
    }

    /**
     * 商品信息holder类
     */
    class GoodsViewHolder extends RecyclerView.ViewHolder {
        private ImageView image;
        private TextView nameText;
        private TextView priceText;
        private TextView unitText;
        private TextView classText;
        private LinearLayout container;

        public GoodsViewHolder(View view) {
            super(view);
            image = view.findViewById(R.id.item_goods_img);
            nameText = view.findViewById(R.id.item_goods_name);
            priceText = view.findViewById(R.id.item_goods_price);
            unitText = view.findViewById(R.id.item_goods_unit);
            classText = view.findViewById(R.id.item_goods_class);
            container = view.findViewById(R.id.item_goods_id);
        }
    }

    /**
     * FooterView的ViewHolder
     */
    class FooterViewHolder extends RecyclerView.ViewHolder {
        private TextView tipsText;

        public FooterViewHolder(View view) {
            super(view);
            tipsText = view.findViewById(R.id.tips);
        }
    }
}
