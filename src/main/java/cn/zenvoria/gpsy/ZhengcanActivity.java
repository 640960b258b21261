package cn.zenvoria.gpsy;

import android.database.sqlite.SQLiteDatabase;
import android.support.v7.app.AppCompatActivity;

/** Table grid of the dine-in tab (completed by the dine-in work) */
public class ZhengcanActivity extends AppCompatActivity {
    public static SQLiteDatabase database;

    public void startKaitai() {
    }

    public void startQingtai() {
    }

    public void startCameraScan() {
    }
}
