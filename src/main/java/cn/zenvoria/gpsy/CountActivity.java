/*
 * Shows a portrait reports menu whose back button closes it. Each of its six rows calls openReport
 * with a fixed page key, so every report opens in the same viewer activity and differs only by
 * that key.
 */
package cn.zenvoria.gpsy;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * Reports menu of the More tab. Each row opens CountViewActivity with its report page under "GUBUM".
 */
public class CountActivity extends AppCompatActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_count);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        findViewById(R.id.img_back).setOnClickListener(this);
        findViewById(R.id.count_lr_today).setOnClickListener(this);
        findViewById(R.id.count_lr_consum).setOnClickListener(this);
        findViewById(R.id.count_lr_goods).setOnClickListener(this);
        findViewById(R.id.count_lr_stock).setOnClickListener(this);
        findViewById(R.id.count_lr_endwork).setOnClickListener(this);
        findViewById(R.id.count_lr_memcard).setOnClickListener(this);
    }

    /**
     * Wraps the page key in a Bundle as a Serializable under "GUBUM". The receiving screen has to
     * read it back under that exact key, so renaming the key on one side alone breaks every report
     * row.
     */
    private void openReport(String page) {
        Intent intent = new Intent(this, CountViewActivity.class);
        Bundle extras = new Bundle();
        extras.putSerializable("GUBUM", page);
        intent.putExtras(extras);
        startActivity(intent);
    }

    @Override
    public void onClick(View v) {
        // Adding a report means registering its row in onCreate and adding a case here with a new
        // page key. An id without a case is ignored.
        switch (v.getId()) {
            case R.id.img_back:
                finish();
                break;
            case R.id.count_lr_today:
                openReport("TodayConsum");
                break;
            case R.id.count_lr_consum:
                openReport("CountConsum");
                break;
            case R.id.count_lr_goods:
                openReport("GoodsConsum");
                break;
            case R.id.count_lr_stock:
                openReport("StockInfo");
                break;
            case R.id.count_lr_endwork:
                openReport("EndWork");
                break;
            case R.id.count_lr_memcard:
                openReport("MemCardCount");
                break;
            default:
                break;
        }
    }
}
