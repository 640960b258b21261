/*
 * Shows a portrait, screen-on menu of four rows with icon-font glyphs and a back image, all
 * handled by one click listener. Each row starts YingxiaoViewActivity for a result under request
 * code 1. It passes a page type under "GUBUM" (Zhuanpan, Guaguaka, Coupons or Chongzhi) and "ID"
 * set to "0". Back just finishes.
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

public class YingxiaoActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_yingxiao);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().addFlags(WindowManager.LayoutParams. FLAG_KEEP_SCREEN_ON);

        // One Typeface is loaded and shared by the four icon TextViews. createFromAsset throws if
        // the font file is not in the assets folder.
        Typeface iconFont = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");
        ((TextView)findViewById(R.id.yingxiao_icon_zhuanpan)).setTypeface(iconFont);
        ((TextView)findViewById(R.id.yingxiao_icon_guagua)).setTypeface(iconFont);
        ((TextView)findViewById(R.id.yingxiao_icon_kaquan)).setTypeface(iconFont);
        ((TextView)findViewById(R.id.yingxiao_icon_card)).setTypeface(iconFont);

        //绑定事件
        ((ImageView)findViewById(R.id.img_back)).setOnClickListener(this);
        ((RelativeLayout)findViewById(R.id.yingxiao_lr_zhuanpan)).setOnClickListener(this);
        ((RelativeLayout)findViewById(R.id.yingxiao_lr_guagua)).setOnClickListener(this);
        ((RelativeLayout)findViewById(R.id.yingxiao_lr_kaquan)).setOnClickListener(this);
        ((RelativeLayout)findViewById(R.id.yingxiao_lr_card)).setOnClickListener(this);
    }

    @Override
    public void onClick(View v)
    {
        // Declared local, so each click starts with a new Intent and Bundle and nothing outlives
        // onClick.
        Intent intent;
        Bundle extras;
        // The case order differs from the binding order above, but switch matches by id, so the
        // order has no effect. Unknown ids reach default and do nothing.
        switch(v.getId())
        {
            case R.id.img_back:
                this.finish();
                break;

            case R.id.yingxiao_lr_guagua:
                intent = new Intent(this, YingxiaoViewActivity.class);
                extras= new Bundle();
                extras.putSerializable("GUBUM", "Guaguaka");
                // Every row sends the same ID "0"; only the GUBUM value differs from row to row.
                extras.putSerializable("ID", "0");
                intent.putExtras(extras);
                // All four rows use request code 1, so a returned result could not tell which row
                // opened the screen.
                startActivityForResult(intent,1);
                break;
            case R.id.yingxiao_lr_kaquan:
                intent = new Intent(this, YingxiaoViewActivity.class);
                extras= new Bundle();
                extras.putSerializable("GUBUM", "Coupons");
                extras.putSerializable("ID", "0");
                intent.putExtras(extras);
                startActivityForResult(intent,1);
                break;
            case R.id.yingxiao_lr_card:
                intent = new Intent(this, YingxiaoViewActivity.class);
                extras= new Bundle();
                extras.putSerializable("GUBUM", "Chongzhi");
                extras.putSerializable("ID", "0");
                intent.putExtras(extras);
                startActivityForResult(intent,1);
                break;
            case R.id.yingxiao_lr_zhuanpan:
                intent = new Intent(this, YingxiaoViewActivity.class);
                extras= new Bundle();
                extras.putSerializable("GUBUM", "Zhuanpan");
                extras.putSerializable("ID", "0");
                intent.putExtras(extras);
                startActivityForResult(intent,1);
                break;
            default:
                break;
        }
    }
}
