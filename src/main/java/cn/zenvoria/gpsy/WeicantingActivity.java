/*
 * Shows a portrait, screen-on menu of four rows, each with an icon glyph from a bundled icon font,
 * plus a back image. One click handler serves all five views. Back closes the screen, and each row
 * starts WeicantingViewActivity with a different page type string under the "GUBUM" extra key.
 * That activity reads the key to pick its title and the web page it loads. No "ID" extra is sent,
 * so the view activity takes its default branch and loads the page for MainApplication's current
 * shopId.
 */
package cn.zenvoria.gpsy;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class WeicantingActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Shared by every row click, but each click builds a fresh Intent and Bundle, so no extras
     * carry over from one launch to the next.
     */
    Intent intent;
    Bundle extras ;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weicanting);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().addFlags(WindowManager.LayoutParams. FLAG_KEEP_SCREEN_ON);

        // Loaded once and shared by the four icon TextViews. createFromAsset throws if the font
        // file is not in the assets folder.
        Typeface iconFont = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");
        ((TextView)findViewById(R.id.weicanting_icon_base)).setTypeface(iconFont);
        ((TextView)findViewById(R.id.weicanting_icon_jieshao)).setTypeface(iconFont);
        ((TextView)findViewById(R.id.weicanting_icon_takeaway)).setTypeface(iconFont);
        ((TextView)findViewById(R.id.weicanting_icon_liulan)).setTypeface(iconFont);

        //绑定事件
        ((ImageView)findViewById(R.id.img_back)).setOnClickListener(this);
        ((RelativeLayout)findViewById(R.id.weicanting_lr_base)).setOnClickListener(this);
        ((RelativeLayout)findViewById(R.id.weicanting_lr_jieshao)).setOnClickListener(this);
        ((RelativeLayout)findViewById(R.id.weicanting_lr_takeaway)).setOnClickListener(this);
        ((RelativeLayout)findViewById(R.id.weicanting_lr_liulan)).setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        // Row ids map to page types in this order: ShopBase, ShopPhoto, ShopTakeaway, MenuQRCode.
        // Any other id falls through to default and does nothing.
        switch(v.getId())
        {
            case R.id.img_back:
                this.finish();
                break;

            case R.id.weicanting_lr_base:
                intent = new Intent(this, WeicantingViewActivity.class);
                extras= new Bundle();
                // WeicantingViewActivity.onCreate reads this back with getSerializable and casts
                // it to String.
                extras.putSerializable("GUBUM","ShopBase");
                intent.putExtras(extras);
                // Started with plain startActivity, so the result code 2 that the view activity
                // sets on back is not delivered here.
                startActivity(intent);
                break;
            case R.id.weicanting_lr_jieshao:
                intent = new Intent(this, WeicantingViewActivity.class);
                extras= new Bundle();
                extras.putSerializable("GUBUM","ShopPhoto");
                intent.putExtras(extras);
                startActivity(intent);
                break;
            case R.id.weicanting_lr_takeaway:
                intent = new Intent(this, WeicantingViewActivity.class);
                extras= new Bundle();
                extras.putSerializable("GUBUM", "ShopTakeaway");
                intent.putExtras(extras);
                startActivity(intent);
                break;
            case R.id.weicanting_lr_liulan:
                intent = new Intent(this, WeicantingViewActivity.class);
                extras= new Bundle();
                // MenuQRCode matches none of the title branches in
                // WeicantingViewActivity.onCreate, so that screen keeps the layout's title and
                // add-button visibility. It then loads /Shops/APP/MenuQRCode/0 for the current
                // shopId.
                extras.putSerializable("GUBUM", "MenuQRCode");
                intent.putExtras(extras);
                startActivity(intent);
                break;

            default:
                break;
        }
    }
}
