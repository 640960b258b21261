package cn.zenvoria.gpsy.print;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import cn.zenvoria.gpsy.MainApplication;
import cn.zenvoria.gpsy.R;
import cn.zenvoria.gpsy.util.HttpRequest;
import cn.zenvoria.gpsy.util.TextHolder;
import cn.zenvoria.gpsy.util.StreamUtil;

import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PrinterSettings {

	/**
	 * Null on hardware without Bluetooth, in which case every adapter call below would throw.
	 */
	private BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	 
	private ArrayList<PrinterEntry> printers = null;// 已经配对的设备
	private Button toggleButton = null;
	private ArrayList<BluetoothDevice> unbondedDevices = null; // 未配对的设备
	private ListView unbondedList = null;
	private ListView typeList=null;
	private Dialog dialog;
	class PrinterEntry{
		private String name="";
		private String address="";
		
		public PrinterEntry(String name,String address){
			this.name=name;
			this.address=address;
		}
		
		public String getAddress(){
			return this.address;
		}
		
		public String getName2(){
			return this.name;
		}
	}

	
	public Context context=null;
	// 定义一个广播Receiver, 接收发现设备的intent
	private BroadcastReceiver receiver = new BroadcastReceiver() {
        ProgressDialog progressDialog=null;
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// Get the BluetoothDevice
				// object from the Intent
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Bonded devices found by the scan become printer choices; unbonded ones are
				// offered for pairing.
				if (device.getBondState() == BluetoothDevice.BOND_BONDED) {// 如果是已经配对

					addBondedDevice(device);// 添加到已配对设备列表中
				} else {
					addUnbondedDevice(device);// 添加到未配对设备列表中
				}
			} else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
				BluetoothDevice bondDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				switch (bondDevice.getBondState()) {
				case BluetoothDevice.BOND_NONE:
					Log.d("BlueToothTestActivity", "取消配对");
					// Bond changes restart discovery, which clears both lists, so the printer
					// choices are rebuilt from the fresh scan.
					startDiscovery();// 取消配对后，重新扫描设备
					break;
				case BluetoothDevice.BOND_BONDING:
					Log.d("BlueToothTestActivity", "正在配对......");
					break;
				case BluetoothDevice.BOND_BONDED:
					Log.d("BlueToothTestActivity", "完成配对");
					startDiscovery();// 配对完成后，重新扫描设备
					break;
				default:
					break;
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_STARTED.equals(action)) {
				// The dialog is kept in the receiver so the finished broadcast can dismiss it.
				progressDialog=ProgressDialog.show(context,"请稍候...", "搜索蓝牙设备中,大概需要1分钟...", true);
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				System.out.println("设备搜索完毕");
				if(progressDialog!=null)
				 progressDialog.dismiss();
				
				// The unbonded list is rendered only once the scan ends, not per found device.
				showUnbondedDevices();// 显示未配对设备、绑定、连接
			}
            
			 if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {  
	                 if (bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {  
	                	 System.out.println("--------打开蓝牙-----------");
	                	 toggleButton.setEnabled(true);
	                 } else if (bluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF) {  
	                	 System.out.println("--------关闭蓝牙-----------");
	                	 toggleButton.setEnabled(false);
	                 }  
			 }  
		}
	};
	
	public PrinterSettings(Context con,ListView plist,ListView methodlist,Button btn,Button btn2) {
		// Register the BroadcastReceiver
		context=con;
		unbondedList=plist;
		typeList=methodlist;
		unbondedDevices=new ArrayList<BluetoothDevice>();
		printers=new ArrayList<PrinterEntry>();
		toggleButton=btn2;
		registerReceiver();
	}

	private void registerReceiver() {
		// 注册注册Receiver来获取蓝牙设备相关的结果
		IntentFilter intent = new IntentFilter();
		intent.addAction(BluetoothDevice.ACTION_FOUND);// 用BroadcastReceiver来取得搜索结果
		intent.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		intent.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		intent.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		intent.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        context.registerReceiver(receiver, intent);
	}

	public void unregisterReceiver() {
		context.unregisterReceiver(receiver);
	}

	/**
	 * 添加已配对设备
	 */
	public void addBondedDevice(BluetoothDevice device) {
		System.out.println("已绑定设备名称："+device.getName());
		PrinterEntry p=new PrinterEntry(device.getName(),device.getAddress());
		if (!printers.contains(p)) {
			printers.add(p);
		}
	}

	public void loadTypeList(){
		
		String dbPath=context.getFilesDir()+"/record.db";
		Cursor c=null;
		
		ArrayList<Map<String, Object>> typeData2 = new ArrayList<Map<String, Object>>();
 
        String typename="";
		SQLiteDatabase sysdb=SQLiteDatabase.openDatabase(dbPath, null,SQLiteDatabase.CREATE_IF_NECESSARY);
		try{
		  // Only the first TBSystemConfig row is read. An empty printer name shows as "不打印"; with
		  // no row the receipt entry shows an empty name.
		  c=sysdb.rawQuery("select PrintNM,PrintAdd from TBSystemConfig",null);
		  if(c.moveToNext())
		  {
			 typename=c.getString(0);
			  
			  if(typename.toString().trim().equals("")) typename="不打印";
			 c.getString(1);
		  }
		  
					  // Row 0 is always the receipt entry with typeID "0"; saveSettings treats
					  // child 0 as this row.
					  Map<String, Object> map00 = new HashMap<String, Object>();
						map00.put("typeNM","结帐单");
						map00.put("printNM", typename);
						map00.put("typeID","0");
						typeData2.add(map00);
					
		 c=sysdb.rawQuery("select ClassID,ClassName,PrintNM,PrintAdd from TBMenuClass where ClassID>2",null);
		 while(c.moveToNext()){
			 
			  typename=c.getString(2);
			  if(typename.toString().trim().equals("")) typename="不打印";
			 c.getString(3);
			 Map<String, Object> map = new HashMap<String, Object>();
			map.put("typeNM",c.getString(1));
			map.put("printNM", typename);
			 map.put("typeID", String.valueOf(c.getInt(0)));
			 typeData2.add(map);
		 }
		}finally{
			if(c!=null) 
				 c.close();
		}
		
		SimpleAdapter typelist2 = new SimpleAdapter(context,typeData2,R.layout.bonddevice_item,
		new String[] { "typeNM", "printNM","typeID" }, new int[] { R.id.print_device_name, R.id.print_device_peidui,R.id.print_type_id });
		typeList.setAdapter(typelist2);
		
		typeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				dialog=new Dialog(context,R.style.BottomDialog);
				View view2=LayoutInflater.from(context).inflate(R.layout.dialog_print_select, null);
				LinearLayout con=(LinearLayout)view2.findViewById(R.id.print_type_con);
				TextView t=new TextView(context);
				t.setText("不打印");
				t.setClickable(true);
				// Key 0x05000000 holds the printer address ("0" for no printing) and 0x06000000
				// the list row that opened the dialog.
				t.setTag(0x05000000,"0");
				t.setTag(0x06000000,String.valueOf(position));
				t.setHeight(110);
				t.setPadding(5, 25, 5, 5);
				t.setOnClickListener(new PrinterOptionClickListener());
				con.addView(t);
				
				// Only printers with a name are offered, and they are matched by name again when
				// saving.
				for(int i=0;i<printers.size();i++){
				   if(printers.get(i).getName2()!=null){
				   t=new TextView(context);
				   t.setText(printers.get(i).getName2());
				   t.setClickable(true);
				   t.setTag(0x05000000,printers.get(i).getAddress());
				   t.setTag(0x06000000,String.valueOf(position));
				   t.setHeight(110);
				   t.setPadding(5, 25, 5, 5);
				   t.setOnClickListener(new PrinterOptionClickListener());
				   con.addView(t);
				  }
				}
				dialog.setContentView(view2);
				//拿到Dialog的Window，进行位置的确定
				ViewGroup.LayoutParams layoutParams = view2.getLayoutParams();
				layoutParams.width = context.getResources().getDisplayMetrics().widthPixels;
				view2.setLayoutParams(layoutParams);
				Window window = dialog.getWindow();
				window.setGravity(Gravity.BOTTOM);
				window.setWindowAnimations(R.style.BottomDialog_Animation);
				dialog.show();
			}});
		
	fitListHeight(typeList);//动态计算高度
	}
	
	class PrinterOptionClickListener implements View.OnClickListener{

		@Override
		public void onClick(View v) {
		    if(v.getTag(0x05000000)!=null){
			   // The row is looked up by child index. This equals the adapter position only
			   // because fitListHeight sizes the list so every row is laid out from the top.
			   RelativeLayout con=(RelativeLayout) typeList.getChildAt(Integer.parseInt(v.getTag(0x06000000).toString()));
			   TextView t=(TextView)con.findViewById(R.id.print_device_peidui);
			   t.setText(((TextView)v).getText());
			   t.setTag(v.getTag(0x05000000).toString());
			   
			   // A new Dialog is built on each row click, so hiding rather than dismissing leaves
			   // nothing to reuse.
			   dialog.hide();
		     }
		}
		
	}
	
	/**
	 * 添加未配对设备
	 */
	public void addUnbondedDevice(BluetoothDevice device) {
		System.out.println("未绑定设备名称："+device.getName());
		// BluetoothDevice compares by address, so repeated ACTION_FOUND broadcasts for one device
		// add it once.
		if (!unbondedDevices.contains(device))
			unbondedDevices.add(device);
		
	}

	/**
	 * 显示未配对设备，并绑定
	 */
	public void showUnbondedDevices() {
		 
		ArrayList<Map<String, Object>> unbondedData = new ArrayList<Map<String, Object>>();
		int c = unbondedDevices.size();
		System.out.println("未邦定设备数量："+c);
		for (int i = 0; i < c; i++) {
			// Devices without a name are left out, so list positions differ from unbondedDevices
			// indexes.
			if(unbondedDevices.get(i).getName()!=null){
			Map<String, Object> map = new HashMap<String, Object>();
			map.put("deviceName", unbondedDevices.get(i).getName());
			map.put("peidui", "配对");
			map.put("device", unbondedDevices.get(i));
			unbondedData.add(map);
			}
		}
		String[] from = { "deviceName", "peidui" };
		int[] to = { R.id.print_undevice_name, R.id.print_undevice_peidui };
		SimpleAdapter unbonded = new SimpleAdapter(context,unbondedData, R.layout.unbonddevice_item, from, to);
		/**
		 * 配对事件
		 */
		unbondedList.setAdapter(unbonded);
		unbondedList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					// createBond is called reflectively. A missing method or a failed call both
					// end in the catch and show a toast.
					Method m = BluetoothDevice.class.getMethod("createBond");
					// 列表只显示有名称的设备，按显示项取对应设备
					Map<?, ?> item = (Map<?, ?>) parent.getItemAtPosition(position);
					m.invoke(item.get("device"));
				} catch (Exception e) {
					Toast.makeText(context, "配对失败", Toast.LENGTH_SHORT).show();
				}
			}});
		this.fitListHeight(unbondedList);
		 
	}

	public void showWifiDialog(){

		dialog=new Dialog(context,R.style.BottomDialog);
		View view=LayoutInflater.from(context).inflate(R.layout.dialog_wifi_print, null);
		TextView btn_ok=(TextView) view.findViewById(R.id.btn_print_ok);
		btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(((EditText)view.findViewById(R.id.wifi_price_nm)).getText().toString().equals("")){
					MainApplication.getInstance().showToast("请输入打印机名称");
					return;
				}
				if(((EditText)view.findViewById(R.id.wifi_price_ip)).getText().toString().equals("")){
					MainApplication.getInstance().showToast("请输入打印机IP");
					return;
				}
				if(((EditText)view.findViewById(R.id.wifi_price_dk)).getText().toString().equals("")){
					MainApplication.getInstance().showToast("请输入打印机端口");
					return;
				}

				// The Wi-Fi entry lives only in memory; the next startDiscovery clears it along
				// with the Bluetooth entries.
				PrinterEntry p=new PrinterEntry(((EditText)view.findViewById(R.id.wifi_price_nm)).getText().toString(),
				((EditText)view.findViewById(R.id.wifi_price_ip)).getText().toString()+"\ufe4f"+((EditText)view.findViewById(R.id.wifi_price_dk)).getText().toString());
                  printers.add(p);

				dialog.hide();
			}
		});
		dialog.setContentView(view);
		//拿到Dialog的Window，进行位置的确定
		ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
		layoutParams.width = context.getResources().getDisplayMetrics().widthPixels;
		view.setLayoutParams(layoutParams);
		Window window = dialog.getWindow();
		window.setGravity(Gravity.BOTTOM);
		window.setWindowAnimations(R.style.BottomDialog_Animation);
		dialog.show();
	}
	/**
	 * 关闭蓝牙
	 */
	public void disableBluetooth() {
        try{
		bluetoothAdapter.disable();
        }catch(Exception e){
        	MainApplication.getInstance().showToast(e.getMessage());
        }
	}

	/**
	 * 判断蓝牙是否开启
	 */
	public boolean isBluetoothEnabled() {
		if (bluetoothAdapter.isEnabled()){
			return true;
		}
		else{
			return false;
		}
			
	}

	/**
	 * 请求开启蓝牙
	 */
	public void requestEnableBluetooth(Activity ctx) {
		Intent enabler = new Intent(
				BluetoothAdapter.ACTION_REQUEST_ENABLE);
		// The result arrives in ctx.onActivityResult with request code 1.
		ctx.startActivityForResult(enabler, 1);
	}

	/**
	 * 搜索设备
	 */
	public void startDiscovery() {
		// Must run before startDiscovery so results from the new scan are not mixed with stale
		// ones.
		printers.clear();//清空列表后重新搜索
		unbondedDevices.clear();
		bluetoothAdapter.startDiscovery();
		 
	}

	public void fitListHeight(ListView lsv)
	{
//		获取ListView对应的Adapter
		ListAdapter listAdapter = lsv.getAdapter();
		if (listAdapter == null) {
			return;
		}

		int totalHeight = 0;
		for (int i = 0; i < listAdapter.getCount(); i++)
		{ // listAdapter.getCount()返回数据项的数目
			View listItem = listAdapter.getView(i, null, lsv);
			// Passing 0 for both specs measures each row unconstrained, i.e. at its natural
			// height.
			listItem.measure(0, 0); // 计算子项View 的宽高
			totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
		}

		ViewGroup.LayoutParams params = lsv.getLayoutParams();
		// Rows plus the gaps between them, e.g. 3 rows of 100px with a 2px divider give 300 + 2*2
		// = 304px.
		params.height = totalHeight + (lsv.getDividerHeight() * (listAdapter.getCount() - 1));
//listView.getDividerHeight()获取子项间分隔符占用的高度
//params.height最后得到整个ListView完整显示需要的高度
		lsv.setLayoutParams(params);
	}

	/**
	 * Run on a worker thread, since Android forbids network calls on the main thread. The response
	 * and any error are dropped, so the upload's outcome is not reported.
	 */
	Runnable syncTask=new Runnable(){

		@Override
		public void run() {

			String url="";

			try {

				String jsonData="";

				jsonData=MainApplication.getInstance().shopConfig+"\u2191";
				jsonData=jsonData+MainApplication.getInstance().multiShopConfig+"\u2191";
				jsonData=jsonData+MainApplication.getInstance().deliveryTime+"\u2191";
				jsonData=jsonData+MainApplication.getInstance().takeoutSwitch+"\u2191";
				jsonData=jsonData+MainApplication.getInstance().deliveryArea+"\u2191";
				jsonData=jsonData+MainApplication.getInstance().deliveryFee+"\u2191";
				jsonData=jsonData+MainApplication.getInstance().minOrderPrice+"\u2191";
				jsonData=jsonData+MainApplication.getInstance().openTime+"\u2191";
				jsonData=jsonData+MainApplication.getInstance().prepareTime+"\u2191";
				jsonData=jsonData+MainApplication.getInstance().closeTime+"\u2191";
				jsonData=jsonData+MainApplication.getInstance().announcement+"\u2193";//公告
				jsonData=jsonData+MainApplication.getInstance().classPrintConfig;//分类配置

				// The whole payload travels in the query string of a GET, so it must be
				// URL-encoded.
				jsonData = URLEncoder.encode(jsonData);

				url="https://www."+MainApplication.getInstance().domain+"/Shops/APP/SaveSystemConfig/0?shopID="+MainApplication.getInstance().shopId+"&data="+jsonData;
			 
				HttpRequest c=new HttpRequest(url);
				TextHolder s=new TextHolder();

				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				MainApplication.applyRequestConfig(conn,"GET",c);

				conn.connect();
				s.text= StreamUtil.readString(conn.getInputStream(),conn.getHeaderField("Content-Encoding"),c.charset);

                conn.getHeaderField("Set-Cookie");
				conn.disconnect();


			}catch(Exception ex){
               ex.getMessage();
			}

		}
	};


	public void saveSettings(){

		String dbPath=context.getFilesDir()+"/record.db";
		SQLiteDatabase sysdb=SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.CREATE_IF_NECESSARY);
		String deviceID="";
		// getChildCount counts only laid-out rows, so every category is saved only while
		// fitListHeight keeps the list fully expanded.
		for(int i=0;i<typeList.getChildCount();i++){

			if(i==0){//结帐单
				RelativeLayout chenkbox=(RelativeLayout)typeList.getChildAt(i);
				TextView typeID_TextView=(TextView)chenkbox.findViewById(R.id.print_type_id);
				TextView deviceNM=(TextView)chenkbox.findViewById(R.id.print_device_peidui);

				if(!deviceNM.getText().equals("不打印")){
					//结帐单
					deviceID="0";
					// The stored address is found by matching the shown name, and the first
					// printer with that name wins.
					for(int k=0;k<printers.size();k++){

						if(printers.get(k).getName2()!=null){
							if(printers.get(k).getName2().equals(deviceNM.getText())){
								deviceID=printers.get(k).getAddress();
								break;
							}
						}
					}

					// A name that matches no known printer, e.g. one saved before a rescan, is
					// skipped and its stored setting is left as it was.
					if(deviceID.equals("0")){
						continue;
					}

					sysdb.execSQL("update TBSystemConfig set PrintNM=?,PrintAdd=?",new Object[]{deviceNM.getText().toString(),deviceID});
					MainApplication.getInstance().receiptPrinterName=deviceNM.getText().toString();
					MainApplication.getInstance().receiptPrinterAddress=deviceID;//结帐单
				}else {
					sysdb.execSQL("update TBSystemConfig set PrintNM='',PrintAdd=''");
					MainApplication.getInstance().receiptPrinterName="";
					MainApplication.getInstance().receiptPrinterAddress="";//结帐单不打印即是没设置
				}
			}
			else {

				RelativeLayout chenkbox = (RelativeLayout) typeList.getChildAt(i);
				TextView typeID_TextView = (TextView) chenkbox.findViewById(R.id.print_type_id);
				TextView deviceNM = (TextView) chenkbox.findViewById(R.id.print_device_peidui);
				String sql="";

				if (!deviceNM.getText().equals("不打印")) {
					deviceID = "0";
					for (int k = 0; k < printers.size(); k++) {

						if (printers.get(k).getName2() != null){
							if (printers.get(k).getName2().equals(deviceNM.getText())) {
								deviceID = printers.get(k).getAddress();
								break;
							}
						}
					}

					if (deviceID.equals("0")) {
						continue;
					}

					// ClassID comes from the hidden id column, which loadTypeList filled from an
					// integer.
					sql = "update TBMenuClass set PrintNM=?,PrintAdd=? where ClassID=" + typeID_TextView.getText();
					sysdb.execSQL(sql,new Object[]{deviceNM.getText().toString(),deviceID});
				}else{
					sql ="update TBMenuClass set PrintNM='',PrintAdd='' where ClassID="+typeID_TextView.getText();
					sysdb.execSQL(sql);
				}
			}
		}

		// Requires context to be a BluetoothActivity; any other context throws ClassCastException
		// here.
		MainApplication.getInstance().announcement=((EditText)((BluetoothActivity)context).findViewById(R.id.shop_txt_gg)).getText().toString();//店内公告
		sysdb.execSQL("update TBSystemConfig set Guanggao=?",new Object[]{MainApplication.getInstance().announcement});
		sysdb.execSQL("update TBSystemConfig set PrintCnt=?",new Object[]{MainApplication.getInstance().checkoutPrintCount});

		// Rebuilt from the database after the updates above, so the upload carries the new
		// assignments.
		String sql="select ClassID,PrintNM,PrintAdd from TBMenuClass where ClassID>2";
		Cursor c=sysdb.rawQuery(sql,null);
		MainApplication.getInstance().classPrintConfig="";
		while(c.moveToNext()){
			MainApplication.getInstance().classPrintConfig+=Integer.toString(c.getInt(0))+"\ufe34"+c.getString(1)+"\ufe34"+c.getString(2)+"\u2191";
		}

		// Started after all local writes, so the message shown below means only that local saving
		// finished, not that the upload succeeded.
		new Thread(syncTask).start();
		MainApplication.getInstance().showToast("小票打印机设定成功");




	}


}
