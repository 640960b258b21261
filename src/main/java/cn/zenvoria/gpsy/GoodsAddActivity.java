/*
 * Lets a shop user photograph a printed menu, turn the recognised text into editable dish rows,
 * and upload them with a chosen category and unit. The camera path runs takePhoto (after
 * checkCameraPermission on newer systems). onActivityResult then loads and shrinks the image into
 * photo and starts ocrTask on a worker thread. Both network tasks report back to handler with
 * message codes 1 (OCR reply), 2 (save done) and 601 (any exception), and handler fills the list
 * from the parsed lines. The save button checks the rows, joins them into menuList and starts
 * saveMenuTask, which also reads the category and unit ids that the two bottom dialogs store as
 * view tags.
 */
package cn.zenvoria.gpsy;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.zenvoria.gpsy.adapter.GoodsMenuAdapter;
import cn.zenvoria.gpsy.model.ScannedDish;
import cn.zenvoria.gpsy.util.HttpRequest;
import cn.zenvoria.gpsy.util.StreamUtil;
import cn.zenvoria.gpsy.util.TextHolder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GoodsAddActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Holds the rows joined by the save button, then is replaced by its URL-encoded form in
     * saveMenuTask. onClick resets it to empty before each build, so an earlier save's text is not
     * carried into the next one.
     */
    String menuList = "";
    private Dialog typeDialog;
    private Dialog unitDialog;
    /**
     * Set by takePhoto to where the camera writes the picture and read back in onActivityResult;
     * it is the only link between those two calls.
     */
    private Uri photoUri;
    /**
     * Written on the main thread in onActivityResult and read by ocrTask on its worker thread,
     * which is started after the assignment.
     */
    private Bitmap photo;
    SQLiteDatabase database;
    /**
     * Checks the price column on save: null or empty gives false; otherwise the whole string must
     * be an optional sign followed by digits and dots. So "28" and "-3.5" pass, while "28元" fails;
     * callers trim first.
     */
    private boolean isNumeric(String str){
        if (str==null||"".equals(str)){
            return false;
        }
        Pattern pattern = Pattern.compile("^[+-]?[0-9.]+$");
        Matcher matcher = pattern.matcher(str);
        if( !matcher.find() ) {
            return false;
        }
        return true;
    }
    private void takePhoto() {
        //判断权限(拍照和文件读写权限)
        int checkcode = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
        // Only checks and never asks, so on newer systems checkCameraPermission must already have
        // run the request flow.
        if(checkcode!=PackageManager.PERMISSION_GRANTED){
            MainApplication.getInstance().showToast("请至系统权限管理,打开拍照权限");
            return;
        }
        checkcode = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(checkcode!=PackageManager.PERMISSION_GRANTED){
            MainApplication.getInstance().showToast("请至系统权限管理,打开文件权限");
            return;
        }
        //保存路径
        File sdDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File dir = new File(sdDir, "GPSYApp");
        if (!dir.exists()) {
            dir.mkdirs();
        }

        //开启拍照功能,指定照片存储位置
        File file = new File(dir + File.separator + "IMG_" + String.valueOf(System.currentTimeMillis()) + ".jpg");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            photoUri = FileProvider.getUriForFile(GoodsAddActivity.this, "cn.zenvoria.gpsy.fileprovider", file);
        } else {
            photoUri = Uri.fromFile(file);
        }
        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        // Request code 1 is what onActivityResult tests for before loading the picture.
        startActivityForResult(intent, 1);
    }
    /**
     * Re-encodes the image as JPEG until the bytes fit in about 100 KB, then decodes those bytes
     * into a new Bitmap, which the caller uses in place of the input.
     */
    public Bitmap compressBitmap(Bitmap bitmap){
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        //将bitmap放入字节数组流中

        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
        //将bitmap压缩成jpg图片，100表示不进行压缩,并把压缩后的数据存放到bos中

        int option = 100;
        // Integer division means anything up to 103,423 bytes counts as 100 and stops the loop.
        // Passes encode at quality 100, 90, … 10; after the pass at 10, option reaches 0 and the
        // loop ends whatever the size.
        while ( bos.toByteArray().length / 1024 > 100 ) {
            //判断如果字节流中的图片文件大于100kb，则继续压缩
            bos.reset();
            //重置bos,清空
            bitmap.compress(Bitmap.CompressFormat.JPEG, option, bos);
            //压缩option%，把压缩后的数据存放到bos中
            option -= 10;
            //每次都减少10
            if(option<=0) break;
        }
        bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(bos.toByteArray()), null, null);
        return  bitmap;
    }
    /**
     * Opens the image twice through the content resolver: first for its bounds only, then to
     * decode it with a sample size that brings the longer side near 480 (landscape) or 800
     * (portrait). The decoded bitmap then goes through compressBitmap.
     */
    public Bitmap loadBitmap(Uri file) throws IOException{
        int imageWidth,imageHeight;
        int desWidth,desHeight;
        desWidth = 480;
        desHeight = 800;

        InputStream inputStream = getContentResolver().openInputStream(file);

        BitmapFactory.Options opts = new BitmapFactory.Options();
        // With inJustDecodeBounds only outWidth and outHeight are filled and no pixels are
        // allocated. The stream is consumed, which is why it is closed and reopened below.
        opts.inJustDecodeBounds = true;
        opts.inDither = true;
        opts.inPreferredConfig = Bitmap.Config.RGB_565;

        //读取图片的长和高，不加载图片
        BitmapFactory.decodeStream(inputStream, null, opts);

        inputStream.close();

        imageWidth = opts.outWidth;
        imageHeight = opts.outHeight;

        //没有图片
        if (imageWidth == -1 || imageHeight == -1){
            return null;
        }

        int inSampleSize = 1;
        float selfScale;

        // The ratio is truncated: a 1920x1080 photo gives 1920/480 = 4.0, so 4, and a 1080x1920
        // one gives 1920/800 = 2.4, so 2. A square image, or one whose long side is within the
        // limit, keeps 1.
        if (imageWidth>imageHeight){
            if (imageWidth>desWidth){
                selfScale = (float) imageWidth/desWidth;
                inSampleSize = (int) selfScale;
            }
        } else if (imageWidth<imageHeight){
            if (imageHeight>desHeight){
                selfScale = (float) imageHeight/desHeight;
                inSampleSize = (int) selfScale;
            }
        }

        if (inSampleSize<=0)
            inSampleSize = 1;

        // A fresh Options object is needed because the first one still has inJustDecodeBounds set,
        // which would return no bitmap.
        opts = new BitmapFactory.Options();
        opts.inSampleSize = inSampleSize;
        opts.inDither = true;
        opts.inPreferredConfig = Bitmap.Config.RGB_565;

        //生成压缩后的Bitmap
        inputStream=getContentResolver().openInputStream(file);
        Bitmap bitmap  = BitmapFactory.decodeStream(inputStream, null, opts);
        inputStream.close();
        return compressBitmap(bitmap);
    }

    /**
     * Runs on a worker thread started by the save button, sends the rows as one GET query and
     * reports back through handler.
     */
    Runnable saveMenuTask = new Runnable() {
        @Override
        public void run() {
            // Encodes the ↑ and ↓ separators and the dish names so they survive in the query
            // string.
            menuList=URLEncoder.encode(menuList);

            // UnitID and ClassID are the tags that UnitClickListener and TypeClickListener stored
            // on these TextViews; the save button does not start this task while either tag is
            // "0".
            String fullUrl = "https://www." + MainApplication.getInstance().domain + "/Shops/APP/SaveGoodsList/0?sid=" + MainApplication.getInstance().shopId+"&UnitID="+((TextView) findViewById(R.id.menu_unit)).getTag().toString() +"&ClassID="+((TextView) findViewById(R.id.menu_tp)).getTag().toString()+"&MenuList="+menuList;
            try {
                HttpRequest request = new HttpRequest(fullUrl);
                TextHolder result = new TextHolder();
                URL url = new URL(fullUrl);
                HttpURLConnection httpConn = (HttpURLConnection) url.openConnection();

                MainApplication.applyRequestConfig(httpConn, "GET", request);
                httpConn.connect();
                InputStream in = httpConn.getInputStream();
                // The body is decoded using the response's Content-Encoding and the request's
                // charset; handler does not inspect it for message 2.
                result.text = StreamUtil.readString(in, httpConn.getHeaderField("Content-Encoding"), request.charset);

                httpConn.getHeaderField("Set-Cookie");

                httpConn.disconnect();

                Message msg = Message.obtain();
                msg.what = 2;
                msg.obj = result.text;
                handler.sendMessage(msg);
            } catch (Exception e) {
                Message msg = Message.obtain();
                msg.what = 601;
                msg.obj = e.getMessage();
                handler.sendMessage(msg);
            }
        }
    };

    /**
     * Sends the menu photo to the OCR service and hands its JSON reply to the handler as what 1.
     */
    Runnable ocrTask = new Runnable() {
        @Override
        public void run() {
            try {
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // The photo is sent at full JPEG quality; loadBitmap has already reduced both its
                // pixel size and its byte size.
                photo.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                HttpURLConnection conn = (HttpURLConnection) new URL("https://ocr." + MainApplication.getInstance().domain + "/ocr/general").openConnection();
                conn.setRequestMethod("POST");
                // Five seconds to connect but thirty to read, giving the service time to recognise
                // the text.
                conn.setConnectTimeout(5000);
                conn.setReadTimeout(30000);
                conn.setRequestProperty("Content-Type", "image/jpeg");
                conn.setDoOutput(true);
                conn.getOutputStream().write(bos.toByteArray());
                Message msg = Message.obtain();
                msg.what = 1;
                // The body is read as UTF-8; of the response headers, only Content-Encoding is
                // used.
                msg.obj = StreamUtil.readString(conn.getInputStream(), conn.getHeaderField("Content-Encoding"), "utf-8");
                conn.disconnect();
                handler.sendMessage(msg);
            } catch (Exception e) {
                Message msg = Message.obtain();
                msg.what = 601;
                msg.obj = e.getMessage();
                handler.sendMessage(msg);
            }
        }
    } ;

    /**
     * Rebuilt from scratch on every OCR reply and handed to GoodsMenuAdapter; the save button
     * reads its rows from the list, not from this field.
     */
    private List<ScannedDish> menuItems;
    /**
     * Created on the main thread, so handleMessage runs there and may touch views; each worker run
     * ends by posting one message.
     */
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            try {
                // The loading dialog opened before the OCR thread is closed for every message
                // code, errors included.
                MainApplication.getInstance().dismissLoading();
                if (msg.what == 1) {

                    // Each entry of "words_result" gives one text line in its "words" field, and
                    // each kept line becomes one ScannedDish.
                    JSONArray wordsResult = JSON.parseArray(JSON.parseObject(msg.obj.toString()).getString("words_result"));
                    menuItems = new ArrayList<ScannedDish>();

                    // Each line is sorted by where its price sits: before 元 on the same line, as
                    // bare digits with no 元, or on the following line, which then starts with
                    // digits and contains 元.
                    for (int i=0; i<wordsResult.size(); i++){
                        String txt = wordsResult.getJSONObject(i).getString("words");
                        String mname = "";
                        String mprice = "0";
                        //以数字开头并带"元"的行是价格行，跳过
                        if (Character.isDigit(txt.charAt(0))&&(txt.indexOf("元")>0)){
                        } else {
                            int yuanIndex = txt.indexOf("元");
                            if (yuanIndex>=0) {
                                //从"元"往前取连续数字作为价格
                                int q = yuanIndex-1;
                                // Digits directly before 元: in "宫保鸡丁28元", 元 is at index 6. The
                                // walk collects 8 and then 2 into "28", stops at q = 3, and the
                                // name becomes "宫保鸡丁".
                                if (q>=0 && Character.isDigit(txt.charAt(q))){
                                    mprice = "";
                                    while(((q)>=0)&&(Character.isDigit(txt.charAt(q)))){
                                        mprice = txt.charAt(q)+mprice;
                                        q--;
                                    }
                                    mname = txt.substring(0,q+1);
                                    mname = mname.trim();
                                } else if (yuanIndex>=2 && Character.isDigit(txt.charAt(yuanIndex-2))) {
                                    q = yuanIndex-2;
                                    mprice = "";
                                    while(((q)>=0)&&(Character.isDigit(txt.charAt(q)))){
                                        mprice = txt.charAt(q)+mprice;
                                        q--;
                                    }
                                    mname = txt.substring(0,q+1);
                                    mname = mname.trim();
                                }
                            } else {
                                // Without 元, every digit in the line is appended to "0": "红烧肉 45"
                                // gives "045", later read as 45.0, and first records the first
                                // digit's index, 4 here.
                                int first = 0;
                                for(int q=0;q<txt.length();q++){
                                    if (Character.isDigit(txt.charAt(q))){
                                        if (first==0) first=q;
                                        mprice = mprice+txt.charAt(q);
                                    }
                                }
                                if (first>0)
                                {
                                    // The name is kept only when a space or a slash comes just
                                    // before the first digit, so "红烧肉 45" and "红烧肉/45" both give
                                    // "红烧肉", while "红烧肉45" gives an empty name.
                                    if (txt.substring(first-1,first).equals(" ") || txt.substring(first-1,first).equals("/")){
                                        mname = txt.substring(0, first - 1);
                                        mname = mname.trim();
                                    }else {
                                        mname = "";
                                    }
                                }  else {
                                    mname = "";
                                }
                            }
                            //价格在下一行时，把下一行开头的数字并入价格
                            if (mname.equals("")&&(i<wordsResult.size()-1)){
                                String nextTxt = wordsResult.getJSONObject(i+1).getString("words");
                                if (Character.isDigit(nextTxt.charAt(0))&&(nextTxt.indexOf("元")>0)){
                                    int q = 0;
                                    while ((q<nextTxt.length())){
                                        if (Character.isDigit(nextTxt.charAt(q))) {
                                            mprice = mprice + nextTxt.charAt(q);
                                            q++;
                                        } else{
                                            break;
                                        }
                                    }
                                    mname = txt;
                                }
                            }
                            // A line with no recognised name keeps its full text as the dish name
                            // with price 0; for example "招牌菜" becomes a dish at 0.0, and the price
                            // can then be filled in the list.
                            if (!mname.equals("")) {
                                txt = mname;
                            } else {
                                mprice="0";
                            }
                            // mprice holds only digits here, and a leading zero from the "0" start
                            // does not change the value.
                            ScannedDish dish = new ScannedDish(txt, Double.valueOf(mprice));
                            menuItems.add(dish);

                        }
                    }

                    // Replacing the adapter discards any edits made to the previous list.
                    ListView listview = (ListView) findViewById(R.id.list_menu);
                    listview.setAdapter(new GoodsMenuAdapter(GoodsAddActivity.this, menuItems));
                } else if(msg.what == 2){
                    // Message 2 only means the save request returned a readable reply; its text is
                    // not checked.
                    MainApplication.getInstance().showToast("菜品保存成功，请重新下载基础数据");
                } else if(msg.what == 601){
                    MainApplication.getInstance().showToast("系统发生错误！");
                }
            } catch (Exception e) {
                String message = e.getMessage();
            }
            super.handleMessage(msg);
        }
    };
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled camera returns a different result code, and then nothing happens.
        if(resultCode == RESULT_OK){//当返回码为OK时，才能进行后续操作
            if(requestCode == 1)
            {
                try
                {
                    photo = loadBitmap(photoUri);
                }
                catch (FileNotFoundException e)
                {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                // The loading indicator stays up until handler receives the OCR result or an
                // error.
                MainApplication.getInstance().showLoading(this);
                Thread ocrThread = new Thread(ocrTask);
                ocrThread.start();
            }
        }
    }

    /**
     * Handles a tap on a category option: copies its text to menu_tp and its ClassID tag as a
     * String, which the save button compares with "0" and saveMenuTask sends as ClassID. Views
     * without a tag are ignored; hide() keeps the dialog for the next show().
     */
    class TypeClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (v.getTag() != null) {
                TextView classText = findViewById(R.id.menu_tp);
                classText.setText(((TextView) v).getText());
                classText.setTag(v.getTag().toString());
                typeDialog.hide();
            }
        }
    }
    /**
     * Same as TypeClickListener, but for menu_unit, whose tag saveMenuTask sends as UnitID.
     */
    class UnitClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (v.getTag() != null) {
                TextView unitText = findViewById(R.id.menu_unit);
                unitText.setText(((TextView) v).getText());
                unitText.setTag(v.getTag().toString());
                unitDialog.hide();
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.img_back:
                finish();
                break;
            case R.id.scanCaipu:
                // Android 6 and later need runtime permission requests, so they go through
                // checkCameraPermission; older versions go straight to takePhoto.
                if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M)
                    checkCameraPermission();
                else
                    takePhoto();
                break;
            case R.id.menu_tp_ll:
                typeDialog.show();
                break;
            case R.id.menu_unit_ll:
                unitDialog.show();
                break;
            case R.id.btn_menu_save:
                // getChildCount counts only rows currently laid out, so a list with no scanned
                // rows is refused here.
                if (((ListView) findViewById(R.id.list_menu)).getChildCount()==0){
                    MainApplication.getInstance().showToast("未发现菜品信息");
                } else if (findViewById(R.id.menu_tp).getTag().toString().equals("0")){
                    MainApplication.getInstance().showToast("请选择菜品分类");
                } else if (findViewById(R.id.menu_unit).getTag().toString().equals("0")){
                    MainApplication.getInstance().showToast("请选择计量单位");
                } else {
                    menuList = "";
                    boolean invalidRow = false;
                    // Rows are joined as name↑price↓, for example "宫保鸡丁↑28↓鱼香肉丝↑32↓". The first
                    // row with an empty name or a non-numeric price stops the loop and nothing is
                    // sent. Every row of the list is read: a row on screen from its view (it may
                    // have been edited), a row scrolled off from the adapter.
                    ListView list = (ListView) findViewById(R.id.list_menu);
                    for (int i = 0; i < list.getCount(); i++) {
                        // getChildAt returns null for an index outside the laid-out children,
                        // including the negative index of a row above the first visible one; that
                        // null triggers the adapter fallback.
                        View row = list.getChildAt(i - list.getFirstVisiblePosition());
                        if (row == null) row = list.getAdapter().getView(i, null, list);
                        TextView mname = (TextView) row.findViewById(R.id.menu_name);
                        TextView mprice = (TextView) row.findViewById(R.id.menu_price);
                        if (mname.getText().toString().trim().equals("")||!isNumeric(mprice.getText().toString().trim())){
                            invalidRow = true;
                            break;
                        }
                        menuList = menuList + mname.getText().toString().trim() + "↑" + mprice.getText().toString().trim() + "↓";
                    }
                    // Only a list whose every row passed the checks starts the upload.
                    if (!invalidRow) {
                        Thread saveThread = new Thread(saveMenuTask);
                        saveThread.start();
                    } else {
                        MainApplication.getInstance().showToast("请正确录入菜品名称或价格");
                    }
                }
                break;
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goods_add);

        // record.db sits in the app's private files folder; CREATE_IF_NECESSARY opens it, or
        // creates it empty if it is absent.
        database = SQLiteDatabase.openDatabase(getFilesDir() + "/record.db", null, SQLiteDatabase.CREATE_IF_NECESSARY);

        ImageView imgBack;

        imgBack = (ImageView) findViewById(R.id.img_back);
        imgBack.setOnClickListener(this);

        ((Button) findViewById(R.id.scanCaipu)).setOnClickListener(this);

        Button saveButton = findViewById(R.id.btn_menu_save);
        saveButton.setOnClickListener(this);
		((RelativeLayout) findViewById(R.id.menu_tp_ll)).setOnClickListener(this);
		((RelativeLayout) findViewById(R.id.menu_unit_ll)).setOnClickListener(this);
		typeDialog = new Dialog(this, R.style.BottomDialog);
		View root = LayoutInflater.from(this).inflate(
				R.layout.dialog_menu_type, null);
		LinearLayout optionList = ((LinearLayout) root.findViewById(R.id.menu_type_con));
		//动态加载
		TextView option = new TextView(this);
		Cursor cursor;
		// Only classes with ClassID above 2 are offered; each option keeps its ClassID as an
		// Integer tag, which TypeClickListener turns into a String.
		cursor = database.rawQuery("select ClassID,ClassName from TBMenuClass where ClassID>2", null);

		while (cursor.moveToNext()) {
			option = new TextView(this);
			option.setText(cursor.getString(1));
			option.setClickable(true);
			option.setTag(cursor.getInt(0));
			option.setHeight(110);
			option.setPadding(5, 25, 5, 5);
			option.setOnClickListener(new TypeClickListener());
			optionList.addView(option);
		}

		typeDialog.setContentView(root);
		// Read after setContentView has attached the root and given it layout params; the width is
		// then set to the screen width so the sheet spans the bottom edge.
		ViewGroup.LayoutParams layoutParams = root.getLayoutParams();
		layoutParams.width = getResources().getDisplayMetrics().widthPixels;
		root.setLayoutParams(layoutParams);

		typeDialog.getWindow().setGravity(Gravity.BOTTOM);
		typeDialog.getWindow().setWindowAnimations(R.style.BottomDialog_Animation);

		// The unit dialog reuses the same layout and container id; only the query and the listener
		// differ.
		unitDialog = new Dialog(this, R.style.BottomDialog);
		root = LayoutInflater.from(this).inflate(
				R.layout.dialog_menu_type, null);
		optionList = ((LinearLayout) root.findViewById(R.id.menu_type_con));
		//动态加载
		option = new TextView(this);
		// Every unit is offered, with its UnitID as the tag.
		cursor = database.rawQuery("select UnitID,UnitName from TBUnit", null);

		while (cursor.moveToNext()) {
			option = new TextView(this);
			option.setText(cursor.getString(1));
			option.setClickable(true);
			option.setTag(cursor.getInt(0));
			option.setHeight(110);
			option.setPadding(5, 25, 5, 5);
			option.setOnClickListener(new UnitClickListener());
			optionList.addView(option);
		}

		unitDialog.setContentView(root);
		root.getLayoutParams();
		layoutParams.width = getResources().getDisplayMetrics().widthPixels;
		root.setLayoutParams(layoutParams);

		unitDialog.getWindow().setGravity(Gravity.BOTTOM);
		unitDialog.getWindow().setWindowAnimations(R.style.BottomDialog_Animation);

        // Portrait only, and the screen stays on while the activity is shown, for example while
        // waiting for the OCR reply.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Setting an empty VmPolicy turns off every VM policy check for the process from here on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {  //7.0
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
        }
    }

    /**
     * Handles the permissions one at a time: each request returns at once, and
     * onRequestPermissionsResult calls back in on a grant, so takePhoto is reached only once
     * camera and storage are both allowed. For MainApplication.checkPermission's result, 2 leads
     * to a toast, 1 to a system request, and any other value to the next step.
     */
    public void checkCameraPermission(){
            //判断权限(拍照和文件读写权限)
        int checkcode = MainApplication.getInstance().checkPermission(this, Manifest.permission.CAMERA);
        if(checkcode==2){
            MainApplication.getInstance().showToast("请至系统权限管理,打开拍照权限");
            return;
        } else if(checkcode==1){
            //如果未曾有授权状况，则申请授权
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 11031);
            return;
        }

        checkcode = MainApplication.getInstance().checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if(checkcode==2){
            MainApplication.getInstance().showToast("请至系统权限管理,打开文件权限");
            return;
        } else if(checkcode==1){
            //如果未曾有授权状况，则申请授权
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 11004);
            return;
        }
        takePhoto();
    }

    //监听权限申请的返回
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The codes 11031 and 11004 match the two requests in checkCameraPermission. A grant
        // re-enters it to check the next permission, while a denial or an empty result from a
        // cancelled dialog ends the flow without a message.
        if (requestCode == 11031) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkCameraPermission();
            } else {
                //用户不允许
                return;
            }
        } else if(requestCode == 11004){
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                checkCameraPermission();
            } else {
                //用户不允许
                return;
            }
        }
    }
}
