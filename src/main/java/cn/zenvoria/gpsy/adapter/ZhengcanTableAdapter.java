/*
 * Builds the view for each table entry in a list, one tile per table. The superclass binds the
 * list's map columns first; then the table's current row is read from TBTableList by its TableID,
 * and the row's TableType and TableState choose the tile's background, labels, visible actions and
 * click targets. Every click handler shows the loading indicator and writes the table ID into
 * staffName and the table name into tableName on the MainApplication singleton. It then either
 * starts an activity with a bare intent or calls startKaitai or startQingtai on the host activity.
 * The values reach the handlers through view tags, because the cursor is closed before getView
 * returns.
 */
package cn.zenvoria.gpsy.adapter;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import cn.zenvoria.gpsy.AddConsumActivity;
import cn.zenvoria.gpsy.CheckOutActivity;
import cn.zenvoria.gpsy.ChuicaiActivity;
import cn.zenvoria.gpsy.DelConsumActivity;
import cn.zenvoria.gpsy.KuaicanActivity;
import cn.zenvoria.gpsy.MainApplication;
import cn.zenvoria.gpsy.R;
import cn.zenvoria.gpsy.ZhengcanActivity;
import cn.zenvoria.gpsy.ZhuantaiActivity;

import java.util.List;
import java.util.Map;

/**
 * A SimpleAdapter whose views reflect the database rather than only the list maps: each map needs
 * just a TableID, and the state shown comes from a fresh query each time a tile is bound.
 */
public class ZhengcanTableAdapter extends SimpleAdapter {
    /**
     * The same list handed to the superclass, so a position indexes the same map here as in the
     * superclass's binding.
     */
    List<? extends Map<String,?>> data;
    /**
     * Serves as the Context for the superclass, for loading drawables and for starting activities,
     * and also exposes startKaitai and startQingtai.
     */
    ZhengcanActivity activity;
    /**
     * Queried on every getView call, so it must be open for as long as the adapter can bind views.
     */
    SQLiteDatabase database;
    /**
     * The activity doubles as the superclass Context. Nothing here opens or closes the database;
     * the caller keeps that ownership.
     */
    public ZhengcanTableAdapter(ZhengcanActivity activity,List<? extends Map<String,?>> data,int resource,String[] from, int[] to,SQLiteDatabase database) {
        super(activity, data, resource, from, to);
        this.activity=activity;
        this.data=data;
        this.database=database;
    }
    /**
     * Returns the tile for one table. It re-queries TBTableList on each call, so a state change in
     * the database shows up the next time the list rebinds, without editing the map list.
     */
    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        // The superclass binds the from/to columns and may hand back a recycled convertView. So the
        // tile is first put back as a new one shows it (no background, no listener, the actions
        // visible with their layout texts), or the previous row's state would show through; each
        // state branch below then sets its own.
        View row = super.getView(position, convertView, parent);
        ((LinearLayout) row.findViewById(R.id.zhengcan_table)).setBackgroundDrawable(null);
        // The loop covers the tile container and its six child views. The state branches only
        // change what they need; state 4, for example, sets no listener at all. Without this
        // reset, a recycled tile would keep the previous table's click handlers.
        for (int id : new int[]{R.id.zhengcan_table, R.id.zhengcan_table_nm, R.id.zhengcan_table_price, R.id.zhengcan_table_kt, R.id.zhengcan_table_zt, R.id.zhengcan_table_cc, R.id.zhengcan_table_jz}) {
            // Setting a null listener makes an unclickable view clickable again, as a side effect
            // of setOnClickListener.
            row.findViewById(id).setOnClickListener(null);
            // So setClickable(false) has to come after the listener is cleared. Otherwise the view
            // would stay clickable and still swallow taps.
            row.findViewById(id).setClickable(false);
            // Each branch then hides whichever of the four action views its state does not offer.
            row.findViewById(id).setVisibility(View.VISIBLE);
        }
        ((TextView) row.findViewById(R.id.zhengcan_table_kt)).setText("开台");
        ((TextView) row.findViewById(R.id.zhengcan_table_jz)).setText("结帐");
        ((TextView) row.findViewById(R.id.zhengcan_table_price)).setText("");
        // A raw Map. The TableID key must be present, or the toString in the query arguments
        // throws before any cursor is opened.
        Map item=data.get(position);
        // Starts as null so the finally block can tell whether rawQuery returned a cursor at all.
        Cursor cursor=null;
        // The try/finally closes the cursor even when a branch throws partway through, for example
        // on a missing column value.
        try{
            // Column indexes used below follow this select list: 0 is TableID, 1 is Amount, 2 is
            // TableState, 3 is TableType and 4 is TableName. Reordering the list would silently
            // change every getInt and getString below.
            cursor=database.rawQuery("select TableID,Amount,TableState,TableType,TableName from TBTableList where TableID=?",new String[]{item.get("TableID").toString()});

            // If no row matches the TableID, the tile is returned as a new one shows it, with no
            // styling or listeners. The state is also stored as the tile's plain tag,
            // separately from the keyed tags. setTag(int, Object) rejects keys that are not in
            // application resource-id form, so any new key must pass that check.
            if (cursor.moveToNext()) {
                ((LinearLayout) row.findViewById(R.id.zhengcan_table)).setTag(cursor.getInt(2));
                //tag键 83886080:桌台ID, 100663296:桌台名称
                if (cursor.getInt(3) == 0) {
                    // A TableType of 0 takes this block, which handles states 1 to 5. Any other
                    // type goes to the else block, which handles only states 1, 2 and 4.
                    if (cursor.getInt(2) == 1) {//桌台状态,1:空台.2:暂用,3:预约,4:故障,5:暂结
                        ((LinearLayout) row.findViewById(R.id.zhengcan_table)).setBackgroundDrawable(ContextCompat.getDrawable(activity, R.drawable.cantai_kong));
                        // INVISIBLE rather than GONE keeps the hidden actions' space. The tile
                        // keeps the same layout in every state, and only the open action is shown.
                        row.findViewById(R.id.zhengcan_table_kt).setVisibility(View.VISIBLE);
                        row.findViewById(R.id.zhengcan_table_zt).setVisibility(View.INVISIBLE);
                        row.findViewById(R.id.zhengcan_table_cc).setVisibility(View.INVISIBLE);
                        row.findViewById(R.id.zhengcan_table_jz).setVisibility(View.INVISIBLE);
                        ((TextView) row.findViewById(R.id.zhengcan_table_nm)).setText(cursor.getString(4));
                        ((TextView) row.findViewById(R.id.zhengcan_table_kt)).setText("开台");
                        ((TextView) row.findViewById(R.id.zhengcan_table_price)).setText("0.0元");
                        ((LinearLayout) row.findViewById(R.id.zhengcan_table)).setTag(83886080, cursor.getString(0));
                        ((LinearLayout) row.findViewById(R.id.zhengcan_table)).setTag(100663296, cursor.getString(4));
                        ((LinearLayout) row.findViewById(R.id.zhengcan_table)).setOnClickListener(new View.OnClickListener() {
                            // In the empty and reserved states only the container gets a listener,
                            // so a tap anywhere on the tile opens the table.
                            @Override
                            public void onClick(View v) {
                                // Shown before the table is handed on. Nothing in this file
                                // dismisses it.
                                MainApplication.getInstance().showLoading(activity);
                                // The table ID goes into staffName and the table name into
                                // tableName on the application singleton. No intent extras are
                                // used, so these two fields are the only way the table reaches the
                                // next step. If either column is NULL, the tag holds null and
                                // toString throws on click.
                                MainApplication.getInstance().staffName = ((LinearLayout) v).getTag(83886080).toString();
                                // The handler reads the tags from v, the clicked view, rather than
                                // from the cursor. The cursor is closed in finally before any
                                // click can happen.
                                MainApplication.getInstance().tableName = ((LinearLayout) v).getTag(100663296).toString();
                                // The next step is delegated to the host activity rather than
                                // started here with an intent. The singleton fields are assigned
                                // first, so they hold this tile's table when startKaitai runs.
                                activity.startKaitai();
                            }
                        });

                    } else if (cursor.getInt(2) == 2) {
                        ((LinearLayout) row.findViewById(R.id.zhengcan_table)).setBackgroundDrawable(ContextCompat.getDrawable(activity, R.drawable.cantai_zanyong));
                        ((TextView) row.findViewById(R.id.zhengcan_table_kt)).setText("加菜");
                        ((TextView) row.findViewById(R.id.zhengcan_table_jz)).setText("结帐");
                        // An occupied table of type 0 offers all four actions: add dishes,
                        // transfer, hurry and checkout.
                        row.findViewById(R.id.zhengcan_table_kt).setVisibility(View.VISIBLE);
                        row.findViewById(R.id.zhengcan_table_zt).setVisibility(View.VISIBLE);
                        row.findViewById(R.id.zhengcan_table_cc).setVisibility(View.VISIBLE);
                        row.findViewById(R.id.zhengcan_table_jz).setVisibility(View.VISIBLE);

                        ((TextView) row.findViewById(R.id.zhengcan_table_nm)).setText("退/赠菜");
                        ((TextView) row.findViewById(R.id.zhengcan_table_nm)).setTag(83886080, cursor.getString(0));
                        ((TextView) row.findViewById(R.id.zhengcan_table_nm)).setTag(100663296, cursor.getString(4));
                        ((TextView) row.findViewById(R.id.zhengcan_table_price)).setText(cursor.getString(4)+" ("+cursor.getFloat(1)+"元)");
                        //结帐tag
                        ((TextView) row.findViewById(R.id.zhengcan_table_jz)).setTag(83886080, cursor.getString(0));
                        ((TextView) row.findViewById(R.id.zhengcan_table_jz)).setTag(100663296, cursor.getString(4));
                        ((TextView) row.findViewById(R.id.zhengcan_table_jz)).setOnClickListener(new View.OnClickListener() {
                            // Every action view carries its own copy of the two keyed tags. A
                            // handler reads only the view it was attached to, so each view must be
                            // tagged before its listener can be used.
                            @Override
                            public void onClick(View v) {
                                // The same three steps as the container handler: show loading,
                                // publish the ID and name, then move on.
                                MainApplication.getInstance().showLoading(activity);
                                // The table ID lands in staffName, which is not a staff value.
                                // Code downstream must read it from there.
                                MainApplication.getInstance().staffName = ((TextView) v).getTag(83886080).toString();
                                MainApplication.getInstance().tableName = ((TextView) v).getTag(100663296).toString();
                                // The intent carries no extras, so CheckOutActivity can only learn
                                // the table from the two singleton fields set just above.
                                Intent intent = new Intent(activity, CheckOutActivity.class);
                                activity.startActivity(intent);
                            }
                        });
                        //加菜tag
                        ((TextView) row.findViewById(R.id.zhengcan_table_kt)).setTag(83886080, cursor.getString(0));
                        ((TextView) row.findViewById(R.id.zhengcan_table_kt)).setTag(100663296, cursor.getString(4));
                        ((TextView) row.findViewById(R.id.zhengcan_table_kt)).setOnClickListener(new View.OnClickListener() {
                            // In this state the kt view reads "加菜" and opens AddConsumActivity
                            // instead of opening the table.
                            @Override
                            public void onClick(View v) {
                                MainApplication.getInstance().showLoading(activity);
                                MainApplication.getInstance().staffName = ((TextView) v).getTag(83886080).toString();
                                MainApplication.getInstance().tableName = ((TextView) v).getTag(100663296).toString();
                                // As with checkout, no extras: AddConsumActivity depends on
                                // staffName and tableName being set first.
                                Intent intent = new Intent(activity, AddConsumActivity.class);
                                activity.startActivity(intent);
                            }
                        });
                        //退/赠tag
                        ((TextView) row.findViewById(R.id.zhengcan_table_nm)).setTag(83886080, cursor.getString(0));
                        ((TextView) row.findViewById(R.id.zhengcan_table_nm)).setTag(100663296, cursor.getString(4));
                        ((TextView) row.findViewById(R.id.zhengcan_table_nm)).setOnClickListener(new View.OnClickListener() {
                            // In this state the name label shows the "退/赠菜" action instead of the
                            // name. The table name moves to the price line, for example "A3
                            // (12.5元)" for a table named A3 with an Amount of 12.5.
                            @Override
                            public void onClick(View v) {
                                MainApplication.getInstance().showLoading(activity);
                                MainApplication.getInstance().staffName = ((TextView) v).getTag(83886080).toString();
                                MainApplication.getInstance().tableName = ((TextView) v).getTag(100663296).toString();
                                // Opens the return or gift screen for the table held in the
                                // singleton.
                                Intent intent = new Intent(activity, DelConsumActivity.class);
                                activity.startActivity(intent);
                            }
                        });
                        //退/赠tag
                        ((TextView) row.findViewById(R.id.zhengcan_table_price)).setTag(83886080, cursor.getString(0));
                        ((TextView) row.findViewById(R.id.zhengcan_table_price)).setTag(100663296, cursor.getString(4));
                        ((TextView) row.findViewById(R.id.zhengcan_table_price)).setOnClickListener(new View.OnClickListener() {
                            // The price line gets the same target as the name label, so tapping
                            // either line of text opens DelConsumActivity.
                            @Override
                            public void onClick(View v) {
                                MainApplication.getInstance().showLoading(activity);
                                MainApplication.getInstance().staffName = ((TextView) v).getTag(83886080).toString();
                                MainApplication.getInstance().tableName = ((TextView) v).getTag(100663296).toString();
                                // Identical to the name label's handler; the two views differ only
                                // in the text they show.
                                Intent intent = new Intent(activity, DelConsumActivity.class);
                                activity.startActivity(intent);
                            }
                        });
                        //转台tag
                        ((TextView) row.findViewById(R.id.zhengcan_table_zt)).setTag(83886080, cursor.getString(0));
                        ((TextView) row.findViewById(R.id.zhengcan_table_zt)).setTag(100663296, cursor.getString(4));
                        ((TextView) row.findViewById(R.id.zhengcan_table_zt)).setOnClickListener(new View.OnClickListener() {
                            // The transfer action is only offered here, for an occupied type-0
                            // table.
                            @Override
                            public void onClick(View v) {
                                MainApplication.getInstance().showLoading(activity);
                                MainApplication.getInstance().staffName = ((TextView) v).getTag(83886080).toString();
                                MainApplication.getInstance().tableName = ((TextView) v).getTag(100663296).toString();
                                // ZhuantaiActivity receives the source table through the
                                // singleton, like the other screens.
                                Intent intent = new Intent(activity, ZhuantaiActivity.class);
                                activity.startActivity(intent);
                            }
                        });
                        //催菜
                        ((TextView) row.findViewById(R.id.zhengcan_table_cc)).setTag(83886080, cursor.getString(0));
                        ((TextView) row.findViewById(R.id.zhengcan_table_cc)).setTag(100663296, cursor.getString(4));
                        ((TextView) row.findViewById(R.id.zhengcan_table_cc)).setOnClickListener(new View.OnClickListener() {
                            // The hurry action is likewise available only in this occupied type-0
                            // branch.
                            @Override
                            public void onClick(View v) {
                                MainApplication.getInstance().showLoading(activity);
                                MainApplication.getInstance().staffName = ((TextView) v).getTag(83886080).toString();
                                MainApplication.getInstance().tableName = ((TextView) v).getTag(100663296).toString();
                                // ChuicaiActivity also relies on staffName and tableName set just
                                // before the call.
                                Intent intent = new Intent(activity, ChuicaiActivity.class);
                                activity.startActivity(intent);
                            }
                        });

                    } else if (cursor.getInt(2) == 3) {
                        ((LinearLayout) row.findViewById(R.id.zhengcan_table)).setBackgroundDrawable(ContextCompat.getDrawable(activity, R.drawable.cantai_yuyue));
                        // The reserved state shows the same single open action as the empty state
                        // and differs only in its background drawable.
                        row.findViewById(R.id.zhengcan_table_kt).setVisibility(View.VISIBLE);
                        row.findViewById(R.id.zhengcan_table_zt).setVisibility(View.INVISIBLE);
                        row.findViewById(R.id.zhengcan_table_cc).setVisibility(View.INVISIBLE);
                        row.findViewById(R.id.zhengcan_table_jz).setVisibility(View.INVISIBLE);

                        ((TextView) row.findViewById(R.id.zhengcan_table_kt)).setText("开台");
                        ((TextView) row.findViewById(R.id.zhengcan_table_price)).setText("0.0元");
                        ((TextView) row.findViewById(R.id.zhengcan_table_nm)).setText(cursor.getString(4));
                        ((LinearLayout) row.findViewById(R.id.zhengcan_table)).setTag(83886080, cursor.getString(0));
                        ((LinearLayout) row.findViewById(R.id.zhengcan_table)).setTag(100663296, cursor.getString(4));
                        ((LinearLayout) row.findViewById(R.id.zhengcan_table)).setOnClickListener(new View.OnClickListener() {
                            // A reserved table opens through startKaitai, exactly like an empty
                            // one.
                            @Override
                            public void onClick(View v) {
                                MainApplication.getInstance().showLoading(activity);
                                MainApplication.getInstance().staffName = ((LinearLayout) v).getTag(83886080).toString();
                                MainApplication.getInstance().tableName = ((LinearLayout) v).getTag(100663296).toString();
                                // The singleton fields are set before the call, as in state 1.
                                activity.startKaitai();
                            }
                        });
                        
                    } else if (cursor.getInt(2) == 4) {
                        ((LinearLayout) row.findViewById(R.id.zhengcan_table)).setBackgroundDrawable(ContextCompat.getDrawable(activity, R.drawable.cantai_guzhang));
                        // All four actions are hidden, no listener is set, and the reset left
                        // every view unclickable, so a state-4 tile ignores taps.
                        row.findViewById(R.id.zhengcan_table_kt).setVisibility(View.INVISIBLE);
                        row.findViewById(R.id.zhengcan_table_zt).setVisibility(View.INVISIBLE);
                        row.findViewById(R.id.zhengcan_table_cc).setVisibility(View.INVISIBLE);
                        row.findViewById(R.id.zhengcan_table_jz).setVisibility(View.INVISIBLE);

                        ((TextView) row.findViewById(R.id.zhengcan_table_nm)).setText(cursor.getString(4));
                        ((TextView) row.findViewById(R.id.zhengcan_table_price)).setText("0.0元");
                    } else if (cursor.getInt(2) == 5) {
                        ((LinearLayout) row.findViewById(R.id.zhengcan_table)).setBackgroundDrawable(ContextCompat.getDrawable(activity, R.drawable.cantai_zanjie));
                        ((TextView) row.findViewById(R.id.zhengcan_table_kt)).setText("加菜");
                        ((TextView) row.findViewById(R.id.zhengcan_table_jz)).setText("结帐");
                        // State 5 keeps add dishes and checkout; transfer and hurry are hidden.
                        row.findViewById(R.id.zhengcan_table_kt).setVisibility(View.VISIBLE);
                        row.findViewById(R.id.zhengcan_table_zt).setVisibility(View.INVISIBLE);
                        row.findViewById(R.id.zhengcan_table_cc).setVisibility(View.INVISIBLE);
                        row.findViewById(R.id.zhengcan_table_jz).setVisibility(View.VISIBLE);

                        ((TextView) row.findViewById(R.id.zhengcan_table_nm)).setText("退/赠菜");
                        ((TextView) row.findViewById(R.id.zhengcan_table_nm)).setTag(83886080, cursor.getString(0));
                        ((TextView) row.findViewById(R.id.zhengcan_table_nm)).setTag(100663296, cursor.getString(4));
                        ((TextView) row.findViewById(R.id.zhengcan_table_price)).setText(cursor.getString(4)+" ("+cursor.getFloat(1)+"元)");
                        //加菜tag
                        ((TextView) row.findViewById(R.id.zhengcan_table_kt)).setTag(83886080, cursor.getString(0));
                        ((TextView) row.findViewById(R.id.zhengcan_table_kt)).setTag(100663296, cursor.getString(4));
                        ((TextView) row.findViewById(R.id.zhengcan_table_kt)).setOnClickListener(new View.OnClickListener() {
                            // Same target as in state 2: adding dishes to the table's existing
                            // consumption.
                            @Override
                            public void onClick(View v) {
                                MainApplication.getInstance().showLoading(activity);
                                MainApplication.getInstance().staffName = ((TextView) v).getTag(83886080).toString();
                                MainApplication.getInstance().tableName = ((TextView) v).getTag(100663296).toString();
                                Intent intent = new Intent(activity, AddConsumActivity.class);
                                activity.startActivity(intent);
                            }
                        });
                        //结帐tag
                        ((TextView) row.findViewById(R.id.zhengcan_table_jz)).setTag(83886080, cursor.getString(0));
                        ((TextView) row.findViewById(R.id.zhengcan_table_jz)).setTag(100663296, cursor.getString(4));
                        ((TextView) row.findViewById(R.id.zhengcan_table_jz)).setOnClickListener(new View.OnClickListener() {
                            // Checkout stays available in this state, through the same bare
                            // intent.
                            @Override
                            public void onClick(View v) {
                                MainApplication.getInstance().showLoading(activity);
                                MainApplication.getInstance().staffName = ((TextView) v).getTag(83886080).toString();
                                MainApplication.getInstance().tableName = ((TextView) v).getTag(100663296).toString();
                                Intent intent = new Intent(activity, CheckOutActivity.class);
                                activity.startActivity(intent);
                            }
                        });
                        //退/赠tag
                        ((TextView) row.findViewById(R.id.zhengcan_table_nm)).setTag(83886080, cursor.getString(0));
                        ((TextView) row.findViewById(R.id.zhengcan_table_nm)).setTag(100663296, cursor.getString(4));
                        ((TextView) row.findViewById(R.id.zhengcan_table_nm)).setOnClickListener(new View.OnClickListener() {
                            // The name label again shows the return or gift action and carries the
                            // table name only in its tags.
                            @Override
                            public void onClick(View v) {
                                MainApplication.getInstance().showLoading(activity);
                                MainApplication.getInstance().staffName = ((TextView) v).getTag(83886080).toString();
                                MainApplication.getInstance().tableName = ((TextView) v).getTag(100663296).toString();
                                Intent intent = new Intent(activity, DelConsumActivity.class);
                                activity.startActivity(intent);
                            }
                        });
                        //退/赠tag
                        ((TextView) row.findViewById(R.id.zhengcan_table_price)).setTag(83886080, cursor.getString(0));
                        ((TextView) row.findViewById(R.id.zhengcan_table_price)).setTag(100663296, cursor.getString(4));
                        ((TextView) row.findViewById(R.id.zhengcan_table_price)).setOnClickListener(new View.OnClickListener() {
                            // As in state 2, the price line also opens DelConsumActivity.
                            @Override
                            public void onClick(View v) {
                                MainApplication.getInstance().showLoading(activity);
                                MainApplication.getInstance().staffName = ((TextView) v).getTag(83886080).toString();
                                MainApplication.getInstance().tableName = ((TextView) v).getTag(100663296).toString();
                                Intent intent = new Intent(activity, DelConsumActivity.class);
                                activity.startActivity(intent);
                            }
                        });
                    }
                } else {

                 // For a non-zero TableType, states 3 and 5 match no branch. The tile is left as
                 // reset: no background, the layout texts, an empty price, all actions visible and
                 // no listeners. The name label keeps whatever the superclass bound.
                 if (cursor.getInt(2) == 1) {
                     ((LinearLayout) row.findViewById(R.id.zhengcan_table)).setBackgroundDrawable(ContextCompat.getDrawable(activity, R.drawable.cantai_kong));
                     row.findViewById(R.id.zhengcan_table_kt).setVisibility(View.VISIBLE);
                     row.findViewById(R.id.zhengcan_table_zt).setVisibility(View.INVISIBLE);
                     row.findViewById(R.id.zhengcan_table_cc).setVisibility(View.INVISIBLE);
                     row.findViewById(R.id.zhengcan_table_jz).setVisibility(View.INVISIBLE);

                     ((TextView) row.findViewById(R.id.zhengcan_table_kt)).setText("开台");
                     ((TextView) row.findViewById(R.id.zhengcan_table_price)).setText("0.0元");
                     ((TextView) row.findViewById(R.id.zhengcan_table_nm)).setText(cursor.getString(4));
                     ((LinearLayout) row.findViewById(R.id.zhengcan_table)).setTag(83886080, cursor.getString(0));
                     ((LinearLayout) row.findViewById(R.id.zhengcan_table)).setTag(100663296, cursor.getString(4));
                     ((LinearLayout) row.findViewById(R.id.zhengcan_table)).setOnClickListener(new View.OnClickListener() {
                         // An empty table of this type does not call startKaitai. The container's
                         // tap starts KuaicanActivity directly.
                         @Override
                         public void onClick(View v) {
                             MainApplication.getInstance().showLoading(activity);
                             MainApplication.getInstance().staffName = ((LinearLayout) v).getTag(83886080).toString();
                             MainApplication.getInstance().tableName = ((LinearLayout) v).getTag(100663296).toString();
                             // A bare intent again; KuaicanActivity reads the table from the
                             // singleton.
                             Intent intent = new Intent(activity, KuaicanActivity.class);
                             activity.startActivity(intent);
                         }
                     });

                 } else if (cursor.getInt(2) == 2) {
                     ((LinearLayout) row.findViewById(R.id.zhengcan_table)).setBackgroundDrawable(ContextCompat.getDrawable(activity, R.drawable.cantai_zanyong));
                     ((TextView) row.findViewById(R.id.zhengcan_table_kt)).setText("加菜");
                     ((TextView) row.findViewById(R.id.zhengcan_table_jz)).setText("清台");
                     // The jz view is relabelled "清台" here, and transfer and hurry are not
                     // offered.
                     row.findViewById(R.id.zhengcan_table_jz).setVisibility(View.VISIBLE);
                     row.findViewById(R.id.zhengcan_table_kt).setVisibility(View.VISIBLE);
                     row.findViewById(R.id.zhengcan_table_zt).setVisibility(View.INVISIBLE);
                     row.findViewById(R.id.zhengcan_table_cc).setVisibility(View.INVISIBLE);
                     ((TextView) row.findViewById(R.id.zhengcan_table_nm)).setText(cursor.getString(4));
                     ((TextView) row.findViewById(R.id.zhengcan_table_price)).setText(cursor.getFloat(1) + "元");
                     //加菜tag
                     ((TextView) row.findViewById(R.id.zhengcan_table_nm)).setTag(83886080, cursor.getString(0));
                     ((TextView) row.findViewById(R.id.zhengcan_table_nm)).setTag(100663296, cursor.getString(4));
                     ((TextView) row.findViewById(R.id.zhengcan_table_nm)).setOnClickListener(new View.OnClickListener() {
                         // The name label keeps the table name as its text, but a tap still opens
                         // KuaicanActivity for that table.
                         @Override
                         public void onClick(View v) {
                             MainApplication.getInstance().showLoading(activity);
                             MainApplication.getInstance().staffName = ((TextView) v).getTag(83886080).toString();
                             MainApplication.getInstance().tableName = ((TextView) v).getTag(100663296).toString();
                             // Same destination as the kt handler below.
                             Intent intent = new Intent(activity, KuaicanActivity.class);
                             activity.startActivity(intent);
                         }
                     });

                     ((TextView) row.findViewById(R.id.zhengcan_table_kt)).setTag(83886080, cursor.getString(0));
                     ((TextView) row.findViewById(R.id.zhengcan_table_kt)).setTag(100663296, cursor.getString(4));
                     ((TextView) row.findViewById(R.id.zhengcan_table_kt)).setOnClickListener(new View.OnClickListener() {
                         // Add dishes for this type goes to KuaicanActivity rather than
                         // AddConsumActivity.
                         @Override
                         public void onClick(View v) {
                             MainApplication.getInstance().showLoading(activity);
                             MainApplication.getInstance().staffName = ((TextView) v).getTag(83886080).toString();
                             MainApplication.getInstance().tableName = ((TextView) v).getTag(100663296).toString();
                             // Both the name label and kt lead to this screen.
                             Intent intent = new Intent(activity, KuaicanActivity.class);
                             activity.startActivity(intent);
                         }
                     });

                     ((TextView) row.findViewById(R.id.zhengcan_table_jz)).setTag(83886080, cursor.getString(0));
                     ((TextView) row.findViewById(R.id.zhengcan_table_jz)).setTag(100663296, cursor.getString(4));
                     ((TextView) row.findViewById(R.id.zhengcan_table_jz)).setOnClickListener(new View.OnClickListener() {
                         // Clearing the table is delegated to the host activity, like opening one
                         // in the type-0 branch.
                         @Override
                         public void onClick(View v) {
                             MainApplication.getInstance().showLoading(activity);
                             MainApplication.getInstance().staffName = ((TextView) v).getTag(83886080).toString();
                             MainApplication.getInstance().tableName = ((TextView) v).getTag(100663296).toString();
                             // The singleton fields are assigned before startQingtai, so they hold
                             // this tile's table when it runs.
                             activity.startQingtai();
                         }
                     });

                 } else if (cursor.getInt(2) == 4) {
                     ((LinearLayout) row.findViewById(R.id.zhengcan_table)).setBackgroundDrawable(ContextCompat.getDrawable(activity, R.drawable.cantai_guzhang));
                     // Same as the type-0 fault state: every action hidden and no listener, so the
                     // tile does nothing on tap.
                     row.findViewById(R.id.zhengcan_table_kt).setVisibility(View.INVISIBLE);
                     row.findViewById(R.id.zhengcan_table_zt).setVisibility(View.INVISIBLE);
                     row.findViewById(R.id.zhengcan_table_cc).setVisibility(View.INVISIBLE);
                     row.findViewById(R.id.zhengcan_table_jz).setVisibility(View.INVISIBLE);

                     ((TextView) row.findViewById(R.id.zhengcan_table_price)).setText("0.0元");
                     ((TextView) row.findViewById(R.id.zhengcan_table_nm)).setText(cursor.getString(4));
                 }

             }
            }
        }finally {
            // Null only when rawQuery threw. The cursor is closed here whether a branch completed
            // or threw.
            if(cursor!=null){
                cursor.close();
            }
        }

        // The view is returned whether or not a row matched. It may be the recycled convertView,
        // now reset and restyled for this position.
        return row;
    }
}
