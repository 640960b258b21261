package cn.zenvoria.gpsy;

import android.support.v7.app.AppCompatActivity;

/** Moves a table's order to a free table (completed by the dine-in work) */
public class ZhuantaiActivity extends AppCompatActivity {
    public Runnable transferTableRunnable;
}
