/*
 * Drives a shop screen that lists call entries fetched from the shop server and offers a
 * hold-to-talk intercom dialog that records and uploads a voice message. Network work runs in
 * runnables on fresh threads, and every result comes back as a Message to messageHandler, which is
 * the only place that touches views, the media player and the dialog. Pressing the talk button
 * starts recording through IntercomManager and releasing it stops recording and, if the network
 * authorisation date has not passed, uploads the recording with uploadFile. The list is fetched
 * again on each resume and after each successful upload. Permission codes returned by
 * MainApplication.checkPermission gate both opening the dialog and each touch.
 */
package cn.zenvoria.gpsy;

import android.Manifest;
import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;

import cn.zenvoria.gpsy.adapter.HujiaoAdapter;
import cn.zenvoria.gpsy.intercom.AuthKeyProvider;
import cn.zenvoria.gpsy.intercom.IntercomManager;
import cn.zenvoria.gpsy.model.HujiaoItem;
import cn.zenvoria.gpsy.util.DateUtil;
import cn.zenvoria.gpsy.util.HttpRequest;
import cn.zenvoria.gpsy.util.StreamUtil;
import cn.zenvoria.gpsy.util.TextHolder;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.LinkedList;
import java.util.List;

/**
 * Screen listing call entries for the shop, with a hold-to-talk intercom dialog. Background
 * runnables never touch views. They post results to messageHandler, keyed by msg.what: 1 list
 * text, 101 list error, 2 voice bytes, 201 voice error, 3 SetHujiao reply, 301 failure toast,
 * 4 intercom sent, 401 intercom upload failed.
 */
public class FaxianActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * Holds at most one player at a time: a new voice clip stops and releases the previous one
     * first, and the completion listener releases it and clears the field.
     */
    MediaPlayer mediaPlayer;

    /**
     * Rebuilt by showIntercomDialog each time the intercom button is pressed; message 4 hides
     * whichever instance is stored here last.
     */
    Dialog duijiangDialog;
    View dialogView;

    // result of the last startRecord call; 1000 means recording started
    int intercomState = -1;
    @Override
    protected void onPause(){
        System.out.println("======onPauseonPauseonPauseonPause==============================");
        super.onPause();
    }
    @Override
    protected void onRestart(){
        System.out.println("======onRestartonRestartonRestart==============================");
        super.onRestart();
    }

    /**
     * Starts a list fetch on every resume, including the first, so the list is reloaded whenever
     * the screen comes back to the front; onCreate does not fetch it itself.
     */
    @Override
    protected void onResume(){
        System.out.println("======onResumeonResumeonResumeonResumeonResume==============================");
        super.onResume();
        new Thread(loadListRunnable).start();
    }


    /**
     * Only wires the intercom button, locks the screen to portrait and keeps it awake; the list
     * itself is loaded from onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faxian);
        //set Event Listener
        Button intercomButton=(Button)findViewById(R.id.faxian_btn_duijiang);
        intercomButton.setOnClickListener(this);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);//设置顶层屏幕常亮
    }
    /**
     * Attached to the talk button inside the dialog. Both permission checks run again on every
     * touch event, so a result of 2 blocks a press and a release alike, showing a toast and
     * returning before any recording call.
     */
    private View.OnTouchListener intercomTouchListener=new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            //访问文件与录音受限制
            if (MainApplication.getInstance().checkPermission(FaxianActivity.this, Manifest.permission.RECORD_AUDIO) == 2) {
                MainApplication.getInstance().showToast("请至系统权限管理,打开拍照权限");
                return false;
            }
            if (MainApplication.getInstance().checkPermission(FaxianActivity.this,Manifest.permission.WRITE_EXTERNAL_STORAGE)==2){
                MainApplication.getInstance().showToast("请至系统权限管理,打开文件权限");
                return false;
            }
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                    {
                       System.out.println("============ananananana===================");
                        IntercomManager intercom = IntercomManager.getInstance();
                        // The result is kept in the field so the matching ACTION_UP can tell
                        // whether a recording actually began.
                        intercomState  = intercom.startRecord();//开始留言
                        // Any result other than 1000 is sent as message 301, which the handler
                        // shows as a toast; returning false here ends this touch without further
                        // work.
                        if (intercomState != 1000) {
                            Message msg=Message.obtain();
                            msg.what=301;
                            msg.obj=intercomState ;
                            messageHandler.sendMessage(msg);
                            return false;
                        }

                    }
                        break;
                    case MotionEvent.ACTION_UP:
                    {
                        // Called on every release, including after a press whose start failed.
                        IntercomManager.getInstance().stopRecord();
                        // A negative compareDate result skips the upload and leaves the dialog
                        // open. A recording that did not start (its toast already shown on
                        // press) is not uploaded either.
                        if (DateUtil.compareDates(MainApplication.getInstance().expireDate, DateUtil.currentDate())  < 0) {
                            MainApplication.getInstance().showToast("网络认证失效，无法使用此功能");
                        } else if (intercomState == 1000) {
                           //上传数据包
                            final String url =  "https://www." + MainApplication.getInstance().domain + "/Shops/APP/PostDuijiang/0?ShopID=" +
                                    MainApplication.getInstance().shopId +
                                    "&UserID=" + MainApplication.getInstance().userId +
                                    "&key=" + MainApplication.getInstance().key;
                            // Uploads on a worker thread; the outcome comes back as message 4
                            // (sent) or 401 (failed).
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    Message msg = Message.obtain();
                                    // The recording is read from the path given by
                                    // AuthKeyProvider; uploadFile never throws, so the thread
                                    // always sends exactly one of the two messages.
                                    msg.what = uploadFile(url, AuthKeyProvider.getFilePath()) ? 4 : 401;
                                    messageHandler.sendMessage(msg);
                                }
                            }).start();
                        }

                    }
                }
                // Returning false leaves the button's own touch handling in place, so the later
                // events of the same press still reach this listener.
                return false ;
        }
    };


    /**
     * Fetches the call list with the shared request setup from MainApplication and sends the
     * decoded reply text as message 1, or the exception message as 101, which the handler only
     * uses to dismiss the loading dialog.
     */
    Runnable loadListRunnable=new Runnable() {
        @Override
        public void run() {
            String strUrl = "https://www." + MainApplication.getInstance().domain + "/Shops/APP/GetHujiaoList/0?shopID=" +
                    MainApplication.getInstance().shopId;
            HttpRequest httpRequest = new HttpRequest(strUrl);
            TextHolder out = new TextHolder();
            try {
                URL url = new URL(httpRequest.url);

                HttpURLConnection connection = (HttpURLConnection) url
                        .openConnection();
                MainApplication.applyRequestConfig(connection, "GET", httpRequest);
                connection.connect();
                out.text = StreamUtil.readString(connection.getInputStream(),
                        connection.getHeaderField("Content-Encoding"), httpRequest.charset);

                connection.getHeaderField("Set-Cookie");
                connection.disconnect();

                Message message = Message.obtain();
                message.what = 1;
                message.obj = out.text;
                messageHandler.sendMessage(message);

            } catch (Exception e) {
                Message message = Message.obtain();
                message.what = 101;
                message.obj = e.getMessage();
                messageHandler.sendMessage(message);

            }
        }
    };
   /**
    * Downloads a voice clip for this shop and staff code and sends its raw bytes as message 2. A
    * reply other than HTTP 200 sends no message at all; an exception sends 201.
    */
   public Runnable loadVoiceRunnable=new Runnable() {
        @Override
        public void run() {
             String strUrl = "https://www." + MainApplication.getInstance().domain + "/Shops/APP/GetHujiaoLing/0?shopid=" +
              MainApplication.getInstance().shopId + "&yid=" + MainApplication.getInstance().staffCode;
            try {
                URL url = new URL(strUrl);
                HttpURLConnection conn = (HttpURLConnection)url.openConnection();
                conn.setRequestMethod("GET");
                conn.setConnectTimeout(5000);
                // Reading the response code performs the request, since connect is not called
                // explicitly here.
                if (conn.getResponseCode() == HttpURLConnection.HTTP_OK){
                    Message msg=Message.obtain();
                    msg.what=2;
                    msg.obj=FaxianActivity.readStreamToBytes(conn.getInputStream());
                    messageHandler.sendMessage(msg);
                }
                conn.disconnect();
            } catch (Exception ex) {
                Message msg = Message.obtain();
                msg.what = 201;
                msg.obj = ex.getMessage();
                messageHandler.sendMessage(msg);

            }
        }
    };

    /**
     * Calls SetHujiao for this shop and staff code and sends the reply text as message 3, which
     * the handler does not act on beyond dismissing the loading dialog; an exception is sent as
     * 301 and shows the same toast as a failed recording start.
     */
    public Runnable setHujiaoRunnable=new Runnable() {
        @Override
        public void run() {
            String strUrl = "https://www." + MainApplication.getInstance().domain + "/Shops/APP/SetHujiao/0?shopid=" +
                    MainApplication.getInstance().shopId + "&yid=" + MainApplication.getInstance().staffCode;
            HttpRequest httpRequest = new HttpRequest(strUrl);
            TextHolder out=new TextHolder();
            try {
                URL url = new URL(httpRequest.url);

                HttpURLConnection connection = (HttpURLConnection) url
                        .openConnection();
                MainApplication.applyRequestConfig(connection, "GET", httpRequest);
                connection.connect();
                out.text = StreamUtil.readString(connection.getInputStream(),
                        connection.getHeaderField("Content-Encoding"), httpRequest.charset);

                connection.getHeaderField("Set-Cookie");

                connection.disconnect();

                Message message = Message.obtain();
                message.what = 3;
                message.obj = out.text ;
                messageHandler.sendMessage(message);

            } catch (Exception e) {
                Message message = Message.obtain();
                message.what = 301;
                message.obj = e.getMessage();
                messageHandler.sendMessage(message);

            }

        }
    };
    /**
     * Reads the whole stream into memory in 100-byte chunks. For example, a 250-byte body is read
     * as 100, 100 and 50 bytes, then read returns -1 and the loop stops. The stream is not closed
     * here.
     */
    public static final byte[] readStreamToBytes(InputStream inStream) throws IOException {
        ByteArrayOutputStream outStream   = new ByteArrayOutputStream();
        byte[] buffer = new byte[100];
        int len = 0;
        while ((len = inStream.read(buffer, 0, 100)) > 0) {
            outStream.write(buffer, 0, len);
        }
        return outStream.toByteArray();
    }
    /**
     * Created with the no-argument constructor while the activity is being built, so it handles
     * messages on the main thread and may safely update views.
     */
    public Handler messageHandler = new Handler()
    {
        // 覆写这个方法，接收并处理消息。
        @Override
        public void handleMessage( Message msg )
        {
            // Every message, whatever its code, first closes the loading indicator.
            MainApplication.getInstance().dismissLoading();
            // 判断发送过来的消息，根据消息的Id不同进行不同的UI操作
            switch (msg.what)
            {
                case 1:
                {
                    List<HujiaoItem> items=new LinkedList<>();
                    String[] records;
                    // A bare "0" reply means no calls, and the list shows one placeholder item
                    // instead.
                    if(msg.obj.toString().equals("0")){
                        items.add(new HujiaoItem("0"," 未发现呼叫信息","0","0","","1",""));
                    }
                    else {
                        // Records are separated by ↓ and fields by ↑. Each record needs at least
                        // seven fields: for a record a↑b↑c↑d↑e↑f↑g the item is built as (a, g, b,
                        // c, d, e, f), so the seventh field becomes the second constructor
                        // argument.
                        records = msg.obj.toString().split("[↓]");
                        int i;
                        if (records.length > 0) {
                            for (i = 0; i < records.length; i++) {
                                String record = records[i];

                                String[] fields = record.split("[↑]");
                                items.add(new HujiaoItem(fields[0], fields[6], fields[1],
                                        fields[2], fields[3], fields[4], fields[5]));

                            }
                        }

                    }



                    // A fresh adapter replaces the old one on every reload rather than updating it
                    // in place.
                    HujiaoAdapter adapter = new HujiaoAdapter(FaxianActivity.this, items);
                     ListView listView= (ListView) findViewById(R.id.list_cart);
                     listView.setAdapter(adapter);




                }
                    break;
                case 2:
                {
                    // Stops and releases any clip still playing so two players never run at once.
                    if (mediaPlayer != null)
                    {
                        mediaPlayer.stop();
                        mediaPlayer.release();
                        mediaPlayer = null;
                    }
                    //播放语音
                    mediaPlayer = new MediaPlayer();
                    try {
                        //加载保存语音byte[]到文件
                        byte[] voice= (byte[]) msg.obj;
                        // MediaPlayer is fed a file descriptor, so the downloaded bytes are first
                        // written to a temporary file in the app cache directory.
                        File clipFile = File.createTempFile("kurchina", "amr", getCacheDir());
                        clipFile.deleteOnExit();
                        FileOutputStream clipOut = new FileOutputStream(clipFile);
                        clipOut.write(voice);
                        clipOut.close();
                        FileInputStream clipIn=new FileInputStream(clipFile);

                        mediaPlayer.setDataSource(clipIn.getFD());
                        mediaPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
                        // Preparation is asynchronous; playback starts at full volume from the
                        // prepared listener.
                        mediaPlayer.prepareAsync();

                        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                            @Override
                            public void onPrepared(MediaPlayer mp) {
                                mp.start();
                                mp.setVolume(1f, 1f);

                            }
                        });
                        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                if (mediaPlayer != null)
                                {
                                    mediaPlayer.stop();
                                    mediaPlayer.release();
                                    mediaPlayer = null;
                                }

                            }
                        });
                    } catch (IOException e) {
                        // On a file or data-source error the field is cleared and a toast is
                        // shown; the half-built player is not released.
                        mediaPlayer = null;
                        MainApplication.getInstance().showToast("播放语音失败11");
                    }


                }
                break;
                // Reached both from a failed recording start and from a failed SetHujiao call.
                case 301:{
                    MainApplication.getInstance().showToast("播放语音失败22");
                }
                    break;
                // After a successful upload the dialog is hidden and the list is fetched again.
                case 4:{
                    MainApplication.getInstance().showToast("对讲机发送成功");
                    duijiangDialog.hide();
                    new Thread(loadListRunnable).start();
                }
                    break;
                case 401:{
                    MainApplication.getInstance().showToast("对讲机发送失败");
                }
                    break;
                // Messages 3, 101 and 201 land here and only close the loading dialog.
                default:
            }

            // Passes the message to the base Handler after the UI work.
            super.handleMessage( msg );
        }
    };
    /**
     * Sends one file as a multipart POST. It never throws: every failure is printed and gives
     * false. The response body is read and dropped.
     */
    public static boolean uploadFile(String url, String filePath) {
        // Declared outside the try so it is visible throughout; it is not disconnected on either
        // path.
        HttpURLConnection connection = null;
        try {
            URL uploadUrl = new URL(url);
            connection = (HttpURLConnection) uploadUrl.openConnection();
            connection.setDoInput(true);
            connection.setDoOutput(true);
            connection.setUseCaches(false);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Connection", "Keep-Alive");
            connection.setRequestProperty("Charset", "UTF-8");
            // The boundary text must match the one used to frame the body below, or the server
            // cannot split the parts.
            String BOUNDARY = "*****";
            connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + BOUNDARY);

            // 请求标识开始
            String filename = filePath.substring(filePath.lastIndexOf("/") + 1);
            DataOutputStream dos = new DataOutputStream(connection.getOutputStream());
            dos.writeBytes("--" + BOUNDARY + "\r\n");
            dos.writeBytes("Content-Disposition: form-data; name=\"file1\";filename=\"" + filename + "\"\r\n");
            dos.writeBytes("\r\n");
            // 请求标识结束

            // 获取文件流
            FileInputStream fis = new FileInputStream(filePath);
            // 写入文件
            byte[] buffer = new byte[10 * 1024];
            int count = 0;
            while ((count = fis.read(buffer)) != -1) {
                dos.write(buffer, 0, count);
            }
            // Ends the file part, then writes the closing boundary, which carries two extra
            // dashes.
            dos.writeBytes("\r\n"); // 换行，结束
            dos.writeBytes("--" + BOUNDARY + "--" + "\r\n"); // 数据结束标识
            fis.close();
            dos.flush();

            // 读取服务器返回流
            InputStream is = connection.getInputStream();
            StringBuffer sb = new StringBuffer();
            int ch;
            // The reply is read byte by byte and cast to char, so multi-byte text would not decode
            // correctly; the result is not used.
            while ((ch = is.read()) != -1) {
                sb.append((char) ch);
            }

            dos.close();
            is.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
    /**
     * Audio permission is checked before storage permission, so at most one request is made per
     * click: code 3 for audio, then code 1 for storage on a later click. A result of 2 shows a
     * toast instead, and only when both checks return neither 1 nor 2 is the dialog built. The
     * requests go through getParent, which must be a MainActivity.
     */
    public void showIntercomDialog(){
        // 访问文件与录音受限制
        int audioPermission = MainApplication.getInstance().checkPermission(this, Manifest.permission.RECORD_AUDIO);
        if (audioPermission == 2) {
            MainApplication.getInstance().showToast("请至系统权限管理,打开拍照权限");
            return;
        }
        if (audioPermission == 1) {
            ((MainActivity)getParent()).requestPermission(3); //打开权限
            return;
        }
        int storagePermission = MainApplication.getInstance().checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (storagePermission == 2){
            MainApplication.getInstance().showToast("请至系统权限管理,打开文件权限");
            return;
        }
        if (storagePermission == 1) {
            ((MainActivity)getParent()).requestPermission(1); //打开权限
            return;
        }


            // A new dialog is built on every call, replacing the field. A sent message hides only the
            // latest one.
            duijiangDialog=new Dialog(this, R.style.BottomDialog);
            dialogView= LayoutInflater.from(this).inflate(R.layout.dialog_duijiang,null);
            //长按事件
            Button talkButton=(Button)dialogView.findViewById(R.id.btn_duijiang_fs);

            // Uses a touch listener instead of a click listener so both the press and the release
            // of the button can be handled.
            talkButton.setOnTouchListener(intercomTouchListener);//发送


            duijiangDialog.setContentView(dialogView);

            // These layout params exist only after setContentView has placed the view in the
            // dialog; the width is then set to the full screen width in pixels.
            ViewGroup.LayoutParams layoutParams=dialogView.getLayoutParams();
            layoutParams.width= getResources().getDisplayMetrics().widthPixels;
            dialogView.setLayoutParams(layoutParams);


            // Together with the BottomDialog style and animation, this makes the dialog a
            // full-width sheet anchored to the bottom of the screen.
            duijiangDialog.getWindow().setGravity(Gravity.BOTTOM);
            duijiangDialog.getWindow().setWindowAnimations(R.style.BottomDialog_Animation);
            duijiangDialog.show();

    }

    /**
     * Only the intercom button is registered with this listener, so any other id falls through
     * without action.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.faxian_btn_duijiang:
            {
                showIntercomDialog();
            }
        }


    }
}
