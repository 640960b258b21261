/*
 * Shows takeaway and scan-to-order records as expandable rows and starts a background task from
 * each row's action button. getView fills a row from its WaimaiRecord through a cached
 * WaimaiViewHolder, and a record whose date holds the no-data marker becomes a bare placeholder
 * row. Tapping the expand label toggles selectedPosition, queries the local database for the
 * record's menu lines, fills the detail views and calls notifyDataSetChanged, so the next getView
 * pass shows or hides the detail title rows from selectedPosition. The action button packs the
 * record into shared MainApplication fields before it starts one of two task runnables held by the
 * activity.
 */
package cn.zenvoria.gpsy.adapter;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zenvoria.gpsy.MainApplication;
import cn.zenvoria.gpsy.R;
import cn.zenvoria.gpsy.WaimaiActivity;
import cn.zenvoria.gpsy.model.WaimaiRecord;
import cn.zenvoria.gpsy.print.ReceiptPrinter;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

public class WaimaiListAdapter extends BaseAdapter {

    /**
     * Used only by the expand handler to query TBMenuList; the adapter never opens or closes it.
     */
    SQLiteDatabase database; // 数据库

    /**
     * At most one row is expanded: the expand handler sets this to the tapped position, or back to
     * -1 when the expanded row is tapped again.
     */
    private int selectedPosition = -1; // 默认是-1，表示没有选中
    // 列表项数据
    private List<WaimaiRecord> items = new ArrayList<WaimaiRecord>();
    // Activity引用
    public WaimaiActivity activity;

    // 构造函数，初始化数据
    public WaimaiListAdapter(WaimaiActivity activity, List<WaimaiRecord> items, SQLiteDatabase database) {

        // All three references are kept as given; items must be non-null, and getCount and getView
        // read it live.
        this.database = database;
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
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Final so both click listeners can capture this record; each binding past the placeholder
        // check installs new listeners, so they act on the record now shown.
        final WaimaiRecord record = items.get(position);

        WaimaiViewHolder viewHolder;
        if (convertView == null) {
            convertView = View.inflate(activity, R.layout.item_waimai, null);
            viewHolder = new WaimaiViewHolder();
            // 初始化各个字段
            viewHolder.typeText = convertView.findViewById(R.id.item_waimai_qufen);
            viewHolder.tableText = convertView.findViewById(R.id.item_waimai_cantai);
            viewHolder.menuText = convertView.findViewById(R.id.item_waimai_menu);
            viewHolder.expandText = convertView.findViewById(R.id.item_waimai_biao);
            viewHolder.payText = convertView.findViewById(R.id.item_waimai_pay_type);
            viewHolder.dateText = convertView.findViewById(R.id.item_waimai_date);
            viewHolder.customerNameText = convertView.findViewById(R.id.item_waimai_kenm);
            viewHolder.phoneText = convertView.findViewById(R.id.item_waimai_ketel);
            viewHolder.deliveryFeeText = convertView.findViewById(R.id.item_waimai_paotui);
            viewHolder.packagingText = convertView.findViewById(R.id.item_waimai_canhe);
            viewHolder.totalPriceText = convertView.findViewById(R.id.item_waimai_priceZ);
            viewHolder.discountedPriceText = convertView.findViewById(R.id.item_waimai_priceX);
            viewHolder.discountText = convertView.findViewById(R.id.item_waimai_youhui);
            viewHolder.addressText = convertView.findViewById(R.id.item_waimai_adds);
            viewHolder.deliveryTimeTitle = convertView.findViewById(R.id.item_waimai_sdsjT);
            viewHolder.deliveryTimeValue = convertView.findViewById(R.id.item_waimai_sdsjV);
            viewHolder.actionButton = convertView.findViewById(R.id.item_waimai_btn);
            convertView.setTag(viewHolder);
        } else {
            // A recycled row keeps whatever state an earlier record left, so each bind resets the
            // visibility and text it may have changed.
            viewHolder = (WaimaiViewHolder) convertView.getTag();
        }

        // 设置数据
        viewHolder.expandText.setTag(position);
        // The position tag tells the listener which row was tapped, and the label follows
        // selectedPosition so it stays right after notifyDataSetChanged rebinds every row.
        viewHolder.expandText.setText(selectedPosition == position ? "收起▲" : "展开▼");
        // Placeholder row: only the table text remains, carrying the no-data message, and the
        // method returns before any detail or listener setup.
        if (record.date.equals("未发现外卖信息")) {
            viewHolder.tableText.setText("未发现外卖信息　　　　　　");
            viewHolder.typeText.setVisibility(View.GONE);
            viewHolder.payText.setVisibility(View.GONE);
            viewHolder.dateText.setVisibility(View.GONE);
            ((LinearLayout) convertView.findViewById(R.id.item_waimai_gengduo)).setVisibility(View.GONE);
            viewHolder.actionButton.setVisibility(View.GONE);
            return convertView;
        }
        // A view recycled from the placeholder gets back what the placeholder hid.
        viewHolder.typeText.setVisibility(View.VISIBLE);
        viewHolder.payText.setVisibility(View.VISIBLE);
        viewHolder.dateText.setVisibility(View.VISIBLE);
        convertView.findViewById(R.id.item_waimai_gengduo).setVisibility(View.VISIBLE);
        viewHolder.actionButton.setVisibility(View.VISIBLE);
        // orderType "1" is labelled a takeaway order and identified by its sequence number; every
        // other value is labelled scan-to-order and identified by its table number.
        if (record.orderType.equals("1")) {
            viewHolder.typeText.setText("外卖订单");
            viewHolder.tableText.setText("顺序:" + record.sequenceNo);
        } else {
            viewHolder.typeText.setText("扫码点餐");
            viewHolder.tableText.setText("餐台:" + record.tableNo);
        }
        // Status codes "0" to "4" map to unpaid, WeChat, card balance, card points and cash on delivery.
        if (record.payStatus.equals("0")) viewHolder.payText.setText("未付款");
        else if (record.payStatus.equals("1")) viewHolder.payText.setText("微信支付");
        else if (record.payStatus.equals("2")) viewHolder.payText.setText("会员卡余额支付");
        else if (record.payStatus.equals("3")) viewHolder.payText.setText("会员卡积分支付");
        else if (record.payStatus.equals("4")) viewHolder.payText.setText("货到付款");
        viewHolder.dateText.setText(record.date);

        // 配置展开功能
        if (selectedPosition == position) {
            // 显示所有字段
            viewHolder.menuText.setVisibility(View.VISIBLE);
            // Detail title rows appear only for orderType "1": the box fee, delivery fee, discount
            // and delivery time rows only when they hold a value, the other four always. For
            // example boxFee "0" with deliveryFee "3" shows title1 but not title0. Both fees must
            // parse as numbers, or Double.valueOf throws NumberFormatException.
            if (record.orderType.equals("1")) {
                if (Double.valueOf(record.boxFee) > 0) (convertView.findViewById(R.id.item_menu_title0)).setVisibility(View.VISIBLE);
                if (Double.valueOf(record.deliveryFee) > 0) (convertView.findViewById(R.id.item_menu_title1)).setVisibility(View.VISIBLE);
                if (!record.discount.equals("0") && !record.discount.equals("")) (convertView.findViewById(R.id.item_menu_title5)).setVisibility(View.VISIBLE);
                if (!record.deliveryTime.equals("0") && !record.deliveryTime.equals("")) (convertView.findViewById(R.id.item_menu_title7)).setVisibility(View.VISIBLE);
                (convertView.findViewById(R.id.item_menu_title2)).setVisibility(View.VISIBLE);
                (convertView.findViewById(R.id.item_menu_title3)).setVisibility(View.VISIBLE);
                (convertView.findViewById(R.id.item_menu_title4)).setVisibility(View.VISIBLE);
                (convertView.findViewById(R.id.item_menu_title6)).setVisibility(View.VISIBLE);
            }
        } else {
            // Collapsed rows hide the menu text and all eight title rows, which also resets a
            // recycled view that was expanded before.
            viewHolder.menuText.setVisibility(View.GONE);
            (convertView.findViewById(R.id.item_menu_title0)).setVisibility(View.GONE);
            (convertView.findViewById(R.id.item_menu_title1)).setVisibility(View.GONE);
            (convertView.findViewById(R.id.item_menu_title2)).setVisibility(View.GONE);
            (convertView.findViewById(R.id.item_menu_title3)).setVisibility(View.GONE);
            (convertView.findViewById(R.id.item_menu_title4)).setVisibility(View.GONE);
            (convertView.findViewById(R.id.item_menu_title5)).setVisibility(View.GONE);
            (convertView.findViewById(R.id.item_menu_title6)).setVisibility(View.GONE);
            (convertView.findViewById(R.id.item_menu_title7)).setVisibility(View.GONE);
        }

        // 设置操作按钮
        if (MainApplication.getInstance().staffName.equals("1")) viewHolder.actionButton.setText("确认订单");
        else if (MainApplication.getInstance().staffName.equals("4")) viewHolder.actionButton.setText("开始配送");
        else if (MainApplication.getInstance().staffName.equals("6")) viewHolder.actionButton.setText("完成配送");

        // 设置展开/收起事件
        final WaimaiViewHolder holder = viewHolder;
        // The listener takes the row position from the view tag, not from the captured position,
        // and writes to holder, the holder bound in this call.
        viewHolder.expandText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int clickedPosition = (int) v.getTag();
                // Tapping the expanded row collapses it; tapping any other row makes that row the
                // only expanded one.
                if (clickedPosition == selectedPosition) selectedPosition = -1;
                else selectedPosition = clickedPosition;

                // The label, not selectedPosition, decides whether to load the details, because
                // selectedPosition was already changed just above.
                if (((TextView) v).getText().toString().equals("展开▼")) {
                    ((TextView) v).setText("收起▲");
                    // menuList holds items split by ⊥, each being id≡count or id≡count≡spec. Each
                    // item becomes one SELECT with ? placeholders, and the SELECTs are joined with
                    // union all so one query returns a row per matching item.
                    String[] menuItems = record.menuList.split("[\u22A5]");  // 使用 Unicode 来表示 ⊥
                    String sql = "";
                    List<String> args = new ArrayList<String>();
                    for (int i = 0; i < menuItems.length; i++) {
                        String[] itemFields = menuItems[i].split("[\u2261]");  // 使用 Unicode 表示 ≡
                        if (i > 0) {
                            sql += " union all ";
                        }
                        // Arguments go in the order their placeholders appear, count before id.
                        // For "12≡2⊥15≡1≡large" the query gets two SELECTs and args
                        // "2","12","large","1","15", and the second row's name comes back as its
                        // menu name followed by [large].
                        if (itemFields.length == 2) {
                            sql += " select MenuName,SPrice,? Counts,UnitName from TBMenuList where MenuID=? ";
                            args.add(itemFields[1]);
                            args.add(itemFields[0]);
                        } else {
                            // Any item without exactly two fields takes this branch and reads
                            // index 2, so it needs at least three fields.
                            sql += " select MenuName || '[' || ? || ']',SPrice,? Counts,UnitName from TBMenuList where MenuID=? ";
                            args.add(itemFields[2]);
                            args.add(itemFields[1]);
                            args.add(itemFields[0]);
                        }
                    }
                    // A MenuID with no match in TBMenuList adds no row, so that item gets no line.
                    Cursor cursor = database.rawQuery(sql, args.toArray(new String[0]));
                    String menuLines = "";
                    while (cursor.moveToNext()) {
                        // Columns 0, 2 and 3 are the name, the count and the unit; each line
                        // passes width 40, the name and "count/unit" plus a newline to
                        // ReceiptPrinter.padWithDots.
                        menuLines += ReceiptPrinter.padWithDots(40, cursor.getString(0), cursor.getString(2) + "/" + cursor.getString(3) + "\n");
                    }
                    holder.menuText.setText(menuLines);

                    // The pattern keeps one decimal place, so "5" shows as 5.0元 and "12.34" as
                    // 12.3元.
                    DecimalFormat decimalFormat = new DecimalFormat("0.0");
                    // Customer, fee and address views are filled only for takeaway orders; other
                    // orders show the menu lines alone.
                    if (record.orderType.equals("1")) {
                        holder.customerNameText.setText(record.customerName);
                        holder.phoneText.setText(record.customerTel);
                        holder.deliveryFeeText.setText(decimalFormat.format(Double.valueOf(record.deliveryFee)) + "元");
                        holder.packagingText.setText(decimalFormat.format(Double.valueOf(record.boxFee)) + "元");
                        holder.totalPriceText.setText(decimalFormat.format(Double.valueOf(record.totalPrice)) + "元");
                        holder.discountedPriceText.setText(decimalFormat.format(Double.valueOf(record.paidPrice)) + "元");
                        holder.discountText.setText(record.discount);
                        if (!record.deliveryTime.equals("0") && !record.deliveryTime.equals("")) {
                            // The time is split on the full-width colon, so "A：B" gives title A
                            // and value B; text without that colon leaves both views unchanged.
                            if(record.deliveryTime.split("：").length >  1) {
                                holder.deliveryTimeTitle.setText(record.deliveryTime.split("：")[0]);
                                holder.deliveryTimeValue.setText(record.deliveryTime.split("：")[1]);
                            }
                        }
                        holder.addressText.setText(record.address);
                    }
                } else {
                    ((TextView) v).setText("展开▼");
                    // Collapsing clears the menu lines, so the next expand runs the database query
                    // again.
                    holder.menuText.setText("");
                }
                // Rebinding every row makes getView apply the new selectedPosition, showing the
                // title rows for the expanded row and hiding them on the one just collapsed.
                notifyDataSetChanged();
            }
        });

        // 设置操作按钮事件
        viewHolder.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The loading indicator is shown on the UI thread before any task starts.
                MainApplication.getInstance().showLoading(activity);
                Thread task;
                if (record.orderType.equals("1")) {
                    // For takeaway orders the whole record is joined with ≌ into takeawayOrderData
                    // in a fixed field order, and recordId alone goes into staffCode.
                    MainApplication.getInstance().takeawayOrderData = record.orderType + "≌" + record.date + "≌" + record.payStatus + "≌" + record.customerName + "≌" + record.customerTel + "≌" + record.address + "≌" + record.recordId + "≌" + record.totalPrice + "≌" + record.deliveryFee + "≌" + record.settleInfo + "≌" + record.orderExtra + "≌" + record.menuList + "≌" + record.sequenceNo + "≌" + record.boxFee + "≌" + record.discount + "≌" + record.paidPrice + "≌" + record.tableNo + "≌" + record.deliveryTime;
                    MainApplication.getInstance().staffCode = record.recordId;
                    // A new Thread is made on each tap, running updateOrderStatusTask for takeaway
                    // orders and scanOrderTask otherwise.
                    task = new Thread(activity.updateOrderStatusTask);
                }
                // 扫码点餐
                else {
                    // The payment label and card segment depend on payStatus. Statuses 1 and 4
                    // give an empty card segment, "0~~". Statuses 2 and 3 wrap cardInfo, as in
                    // "0~card~". Any other status (0) is sent as unpaid with an empty segment.
                    if (record.payStatus.equals("1")) {
                        // Every branch builds the same layout around its payment label: recordId,
                        // label, card segment, totalPrice, settleInfo, menuList, tableNo,
                        // paidPrice and customerName, joined with ≌.
                        MainApplication.getInstance().staffCode = record.recordId + "≌微信支付≌0~~≌" + record.totalPrice + "≌" + record.settleInfo + "≌" + record.menuList + "≌" + record.tableNo + "≌" + record.paidPrice + "≌" + record.customerName;
                    } else if (record.payStatus.equals("2")) {
                        MainApplication.getInstance().staffCode = record.recordId + "≌卡余额支付≌0~" + record.cardInfo + "~≌" + record.totalPrice + "≌" + record.settleInfo + "≌" + record.menuList + "≌" + record.tableNo + "≌" + record.paidPrice + "≌" + record.customerName;
                    } else if (record.payStatus.equals("3")) {
                        MainApplication.getInstance().staffCode = record.recordId + "≌卡积分支付≌0~" + record.cardInfo + "~≌" + record.totalPrice + "≌" + record.settleInfo + "≌" + record.menuList + "≌" + record.tableNo + "≌" + record.paidPrice + "≌" + record.customerName;
                    } else if (record.payStatus.equals("4")) {
                        MainApplication.getInstance().staffCode = record.recordId + "≌货到付款≌0~~≌" + record.totalPrice + "≌" + record.settleInfo + "≌" + record.menuList + "≌" + record.tableNo + "≌" + record.paidPrice + "≌" + record.customerName;
                    } else {
                        MainApplication.getInstance().staffCode = record.recordId + "≌未付款≌0~~≌" + record.totalPrice + "≌" + record.settleInfo + "≌" + record.menuList + "≌" + record.tableNo + "≌" + record.paidPrice + "≌" + record.customerName;
                    }
                    task = new Thread(activity.scanOrderTask);
                }
                // Both shared fields are written before start(), so the new thread sees their
                // values; the task runs off the UI thread.
                task.start();
            }
        });
        return convertView;
    }

    // ViewHolder类用于缓存视图
    class WaimaiViewHolder {
        /**
         * Found once per inflated row; the title rows and the gengduo container are not cached and
         * are looked up again on each bind.
         */
        private TextView typeText;
        private TextView tableText;
        private TextView menuText;
        private TextView expandText;
        private TextView payText;
        private TextView dateText;
        private TextView customerNameText;
        private TextView phoneText;
        private TextView deliveryFeeText;
        private TextView packagingText;
        private TextView totalPriceText;
        private TextView discountedPriceText;
        private TextView discountText;
        private TextView addressText;
        private TextView deliveryTimeTitle;
        private TextView deliveryTimeValue;
        private Button actionButton;
    }
}
