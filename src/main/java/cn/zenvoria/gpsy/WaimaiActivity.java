package cn.zenvoria.gpsy;

import android.support.v7.app.AppCompatActivity;

/** Takeaway and scan-order list (completed by the takeaway work) */
public class WaimaiActivity extends AppCompatActivity {
    public Runnable updateOrderStatusTask;
    public Runnable scanOrderTask;
}
