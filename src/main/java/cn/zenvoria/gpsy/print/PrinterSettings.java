/*
 * Lets the user pick a printer for each print type and saves those choices. A broadcast receiver
 * follows Bluetooth discovery and bonding: bonded devices go into printers and unbonded ones into
 * unbondedDevices, and showWifiDialog adds typed-in Wi-Fi printers to printers. loadTypeList reads
 * record.db into typeList, and tapping a row opens a bottom dialog that rewrites that row's
 * printer. saveSettings maps each row's printer name back to an address through printers, writes
 * the database and application fields, and starts syncTask to upload them. The constructor
 * registers the receiver, so unregisterReceiver must be called when the owner is finished.
 */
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

	private BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
	 
	/**
	 * Shared by the printer-choice dialog, showWifiDialog and saveSettings. startDiscovery clears
	 * it, and that also drops the Wi-Fi entries added by hand.
	 */
	private ArrayList<PrinterEntry> printers = null;// 已经配对的设备
	private Button searchButton = null;
	private ArrayList<BluetoothDevice> unbondedDevices = null; // 未配对的设备
	private ListView unbondedList = null;
	private ListView typeList=null;
	private Dialog dialog;
	/**
	 * Pairs a display name with an address. For Bluetooth the address is the device MAC; for Wi-Fi
	 * it is the IP and port joined by U+FE4F.
	 */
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
		
		public String getName(){
			return this.name;
		}
	}

	
	public Context context=null;
	// 定义一个广播Receiver, 接收发现设备的intent
	private BroadcastReceiver receiver = new BroadcastReceiver() {
        // Kept across broadcasts so that DISCOVERY_FINISHED can dismiss the dialog that
        // DISCOVERY_STARTED showed. It stays null if a finish arrives without a start.
        ProgressDialog progressDialog=null;
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// Get the BluetoothDevice
				// object from the Intent
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// A found device is sorted by its bond state at the moment of the broadcast; a
				// device bonded later appears again only after a new scan.
				if (device.getBondState() == BluetoothDevice.BOND_BONDED) {// 如果是已经配对

					addBondedDevice(device);// 添加到已配对设备列表中
				} else {
					addUnbondedDevice(device);// 添加到未配对设备列表中
				}
			} else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
				BluetoothDevice bondDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Both losing and completing a bond restart discovery. startDiscovery clears both
				// lists, so the new scan rebuilds them with the device in its new state.
				switch (bondDevice.getBondState()) {
				case BluetoothDevice.BOND_NONE:
					Log.d("BlueToothTestActivity", "取消配对");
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
				// Uses the context handed to onReceive. The dialog cannot be cancelled by the
				// user, so only DISCOVERY_FINISHED closes it.
				progressDialog=ProgressDialog.show(context,"请稍候...", "搜索蓝牙设备中,大概需要1分钟...", true);
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				System.out.println("设备搜索完毕");
				if(progressDialog!=null)
				 progressDialog.dismiss();
				
				// The unbonded list is rebuilt only when a scan ends, not as each device is found.
				showUnbondedDevices();// 显示未配对设备、绑定、连接
			}
            
			 // The search button is usable only while the adapter is fully on. The transitional
			 // states leave the button as it is.
			 if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {  
	                 if (bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {  
	                	 System.out.println("--------打开蓝牙-----------");
	                	 searchButton.setEnabled(true);
	                 } else if (bluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF) {  
	                	 System.out.println("--------关闭蓝牙-----------");
	                	 searchButton.setEnabled(false);
	                 }  
			 }  
		}
	};
	
	/**
	 * Stores the views, creates empty device lists, and registers the receiver at once, so
	 * broadcasts can arrive before any other call.
	 */
	public PrinterSettings(Context activityContext,ListView unbondedListView,ListView typeListView,Button switchButton,Button searchDevicesButton) {
		// Register the BroadcastReceiver
		context=activityContext;
		unbondedList=unbondedListView;
		typeList=typeListView;
		unbondedDevices=new ArrayList<BluetoothDevice>();
		printers=new ArrayList<PrinterEntry>();
		searchButton=searchDevicesButton;
		registerReceiver();
	}

	/**
	 * The five actions here are the only ones onReceive can see; an action added to onReceive must
	 * also be added to this filter.
	 */
	private void registerReceiver() {
		// 注册注册Receiver来获取蓝牙设备相关的结果
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_FOUND);// 用BroadcastReceiver来取得搜索结果
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        context.registerReceiver(receiver, filter);
	}

	/**
	 * unregisterReceiver throws IllegalArgumentException if the receiver is not registered, so
	 * call this once for each construction.
	 */
	public void unregisterReceiver() {
		context.unregisterReceiver(receiver);
	}

	/**
	 * 添加已配对设备
	 */
	public void addBondedDevice(BluetoothDevice device) {
		System.out.println("已绑定设备名称："+device.getName());
		PrinterEntry entry=new PrinterEntry(device.getName(),device.getAddress());
		if (!printers.contains(entry)) {
			printers.add(entry);
		}
	}

	/**
	 * Builds typeList: first a checkout-receipt row with typeID "0" from the first TBSystemConfig
	 * row, then one row per TBMenuClass entry with ClassID above 2. A blank printer name is shown
	 * as "不打印". If TBSystemConfig has no row, the receipt row shows an empty printer name.
	 */
	public void loadTypeList(){
		
		String dbPath=context.getFilesDir()+"/record.db";
		Cursor cursor=null;
		
		ArrayList<Map<String, Object>> typeRows = new ArrayList<Map<String, Object>>();
 
        String printerName="";
		// CREATE_IF_NECESSARY only creates the file. The queries below still need TBSystemConfig
		// and TBMenuClass to exist.
		SQLiteDatabase db=SQLiteDatabase.openDatabase(dbPath, null,SQLiteDatabase.CREATE_IF_NECESSARY);
		try{
		  cursor=db.rawQuery("select PrintNM,PrintAdd from TBSystemConfig",null);
		  if(cursor.moveToNext())
		  {
			 printerName=cursor.getString(0);
			  
			  if(printerName.trim().equals("")) printerName="不打印";
			 cursor.getString(1);
		  }
		  
					  // This receipt row is always added and always comes first; saveSettings
					  // treats child index 0 as the receipt.
					  Map<String, Object> receiptRow = new HashMap<String, Object>();
						receiptRow.put("typeNM","结帐单");
						receiptRow.put("printNM", printerName);
						receiptRow.put("typeID","0");
						typeRows.add(receiptRow);
					
		 cursor=db.rawQuery("select ClassID,ClassName,PrintNM,PrintAdd from TBMenuClass where ClassID>2",null);
		 while(cursor.moveToNext()){
			 
			  printerName=cursor.getString(2);
			  if(printerName.trim().equals("")) printerName="不打印";
			 cursor.getString(3);
			 Map<String, Object> classRow = new HashMap<String, Object>();
			classRow.put("typeNM",cursor.getString(1));
			classRow.put("printNM", printerName);
			 // Kept as text so SimpleAdapter can bind it to print_type_id. saveSettings reads it
			 // back and puts it into the ClassID condition.
			 classRow.put("typeID", String.valueOf(cursor.getInt(0)));
			 typeRows.add(classRow);
		 }
		}finally{
			if(cursor!=null) 
				 cursor.close();
		}
		
		// The keys and view ids pair up by position: type name, then printer name, then the hidden
		// type id.
		SimpleAdapter typeAdapter = new SimpleAdapter(context,typeRows,R.layout.bonddevice_item,
		new String[] { "typeNM", "printNM","typeID" }, new int[] { R.id.print_device_name, R.id.print_device_peidui,R.id.print_type_id });
		typeList.setAdapter(typeAdapter);
		
		typeList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// A new dialog is built on each tap and replaces the field, so
				// PrinterOptionClickListener always hides the most recent one.
				dialog=new Dialog(context,R.style.BottomDialog);
				View dialogView=LayoutInflater.from(context).inflate(R.layout.dialog_print_select, null);
				LinearLayout optionList=(LinearLayout)dialogView.findViewById(R.id.print_type_con);
				TextView option=new TextView(context);
				option.setText("不打印");
				option.setClickable(true);
				// Tag key 0x05000000 holds the printer address ("0" for the no-print option), and
				// key 0x06000000 holds the tapped row position that the click listener uses to
				// find the row.
				option.setTag(0x05000000,"0");
				option.setTag(0x06000000,String.valueOf(position));
				option.setHeight(110);
				option.setPadding(5, 25, 5, 5);
				option.setOnClickListener(new PrinterOptionClickListener());
				optionList.addView(option);
				
				for(int i=0;i<printers.size();i++){
				   // Devices whose name is null are left out of the choices. saveSettings matches
				   // by name, so an unnamed printer could never be saved anyway.
				   if(printers.get(i).getName()!=null){
				   option=new TextView(context);
				   option.setText(printers.get(i).getName());
				   option.setClickable(true);
				   option.setTag(0x05000000,printers.get(i).getAddress());
				   option.setTag(0x06000000,String.valueOf(position));
				   option.setHeight(110);
				   option.setPadding(5, 25, 5, 5);
				   option.setOnClickListener(new PrinterOptionClickListener());
				   optionList.addView(option);
				  }
				}
				dialog.setContentView(dialogView);
				//拿到Dialog的Window，进行位置的确定
				ViewGroup.LayoutParams layoutParams = dialogView.getLayoutParams();
				layoutParams.width = context.getResources().getDisplayMetrics().widthPixels;
				dialogView.setLayoutParams(layoutParams);
				Window window = dialog.getWindow();
				window.setGravity(Gravity.BOTTOM);
				window.setWindowAnimations(R.style.BottomDialog_Animation);
				dialog.show();
			}});
		
	// Called after setAdapter, because fitListHeight returns early when there is no adapter.
	fitListHeight(typeList);//动态计算高度
	}
	
	/**
	 * Copies the chosen option into the row it was opened from. It finds that row with
	 * getChildAt(position), which treats the adapter position as the child index; fitListHeight
	 * makes every row visible so the two match.
	 */
	class PrinterOptionClickListener implements View.OnClickListener{

		@Override
		public void onClick(View option) {
		    if(option.getTag(0x05000000)!=null){
			   RelativeLayout row=(RelativeLayout) typeList.getChildAt(Integer.parseInt(option.getTag(0x06000000).toString()));
			   TextView printerView=(TextView)row.findViewById(R.id.print_device_peidui);
			   printerView.setText(((TextView)option).getText());
			   // The address goes into the row's tag, but saveSettings finds the address again by
			   // matching the displayed name against printers.
			   printerView.setTag(option.getTag(0x05000000).toString());
			   
			   dialog.hide();
		     }
		}
		
	}
	
	/**
	 * 添加未配对设备
	 */
	public void addUnbondedDevice(BluetoothDevice device) {
		System.out.println("未绑定设备名称："+device.getName());
		// BluetoothDevice.equals compares hardware addresses, so a device reported more than once
		// is kept only once.
		if (!unbondedDevices.contains(device))
			unbondedDevices.add(device);
		
	}

	/**
	 * 显示未配对设备，并绑定
	 */
	public void showUnbondedDevices() {
		 
		ArrayList<Map<String, Object>> unbondedData = new ArrayList<Map<String, Object>>();
		int deviceCount = unbondedDevices.size();
		System.out.println("未邦定设备数量："+deviceCount);
		for (int i = 0; i < deviceCount; i++) {
			// Devices with no name are skipped, so list positions can differ from indexes in
			// unbondedDevices. That is why the click handler reads the device from the row's map.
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
		SimpleAdapter unbondedAdapter = new SimpleAdapter(context,unbondedData, R.layout.unbonddevice_item, from, to);
		/**
		 * 配对事件
		 */
		unbondedList.setAdapter(unbondedAdapter);
		unbondedList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				try {
					// createBond is called through reflection and any failure shows a toast. On
					// success the bond-state broadcasts restart discovery.
					Method createBond = BluetoothDevice.class.getMethod("createBond");
					// 列表只显示有名称的设备，按显示项取对应设备
					Map<?, ?> item = (Map<?, ?>) parent.getItemAtPosition(position);
					createBond.invoke(item.get("device"));
				} catch (Exception e) {
					Toast.makeText(context, "配对失败", Toast.LENGTH_SHORT).show();
				}
			}});
		this.fitListHeight(unbondedList);
		 
	}

	/**
	 * Bottom dialog for adding a network printer. All three fields must be non-empty. Example:
	 * name N, IP X and port P become an entry named N with address X + U+FE4F + P.
	 */
	public void showWifiDialog(){

		dialog=new Dialog(context,R.style.BottomDialog);
		View view=LayoutInflater.from(context).inflate(R.layout.dialog_wifi_print, null);
		TextView okButton=(TextView) view.findViewById(R.id.btn_print_ok);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View clicked) {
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

				PrinterEntry entry=new PrinterEntry(((EditText)view.findViewById(R.id.wifi_price_nm)).getText().toString(),
				((EditText)view.findViewById(R.id.wifi_price_ip)).getText().toString()+"\ufe4f"+((EditText)view.findViewById(R.id.wifi_price_dk)).getText().toString());
                  // Added without a duplicate check. The entry appears in the next printer-choice
                  // dialog until startDiscovery clears the list.
                  printers.add(entry);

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
		// Any exception from disable is shown as a toast with its message.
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
		// Request code 1; the user's answer arrives in ctx.onActivityResult.
		ctx.startActivityForResult(enabler, 1);
	}

	/**
	 * 搜索设备
	 */
	public void startDiscovery() {
		// Bonded printers come back only when discovery reports them again through ACTION_FOUND.
		printers.clear();//清空列表后重新搜索
		unbondedDevices.clear();
		bluetoothAdapter.startDiscovery();
		 
	}

	/**
	 * Sets the list height to fit every item, so a ListView inside a scrolling parent shows all
	 * rows. Example: three items of 60 px each with a 2 px divider give 180 + 2 × 2 = 184 px.
	 */
	public void fitListHeight(ListView listView)
	{
//		获取ListView对应的Adapter
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null) {
			return;
		}

		int totalHeight = 0;
		for (int i = 0; i < listAdapter.getCount(); i++)
		{ // listAdapter.getCount()返回数据项的数目
			View listItem = listAdapter.getView(i, null, listView);
			// A MeasureSpec of 0 is UNSPECIFIED with size 0, so each item reports its
			// unconstrained natural size.
			listItem.measure(0, 0); // 计算子项View 的宽高
			totalHeight += listItem.getMeasuredHeight(); // 统计所有子项的总高度
		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
//listView.getDividerHeight()获取子项间分隔符占用的高度
//params.height最后得到整个ListView完整显示需要的高度
		listView.setLayoutParams(params);
	}

	/**
	 * Uploads the shop configuration. It joins the application fields with U+2191 and puts U+2193
	 * after the announcement before the class printer string, URL-encodes the result, and sends it
	 * as a GET to SaveSystemConfig. It runs on a separate thread because Android forbids network
	 * calls on the main thread. Exceptions are caught and dropped.
	 */
	Runnable syncTask=new Runnable(){

		@Override
		public void run() {

			String url="";

			try {

				String configData="";

				configData=MainApplication.getInstance().shopConfig+"\u2191";
				configData=configData+MainApplication.getInstance().multiShopConfig+"\u2191";
				configData=configData+MainApplication.getInstance().deliveryTime+"\u2191";
				configData=configData+MainApplication.getInstance().takeoutSwitch+"\u2191";
				configData=configData+MainApplication.getInstance().deliveryArea+"\u2191";
				configData=configData+MainApplication.getInstance().deliveryFee+"\u2191";
				configData=configData+MainApplication.getInstance().minOrderPrice+"\u2191";
				configData=configData+MainApplication.getInstance().openTime+"\u2191";
				configData=configData+MainApplication.getInstance().prepareTime+"\u2191";
				configData=configData+MainApplication.getInstance().closeTime+"\u2191";
				configData=configData+MainApplication.getInstance().announcement+"\u2193";//公告
				configData=configData+MainApplication.getInstance().classPrintConfig;//分类配置

				// The one-argument encode uses the platform default charset.
				configData = URLEncoder.encode(configData);

				url="https://www."+MainApplication.getInstance().domain+"/Shops/APP/SaveSystemConfig/0?shopID="+MainApplication.getInstance().shopId+"&data="+configData;
			 
				HttpRequest request=new HttpRequest(url);
				TextHolder reply=new TextHolder();

				HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
				MainApplication.applyRequestConfig(conn,"GET",request);

				conn.connect();
				reply.text= StreamUtil.readString(conn.getInputStream(),conn.getHeaderField("Content-Encoding"),request.charset);

                conn.getHeaderField("Set-Cookie");
				conn.disconnect();


			}catch(Exception ex){
               ex.getMessage();
			}

		}
	};


	/**
	 * Writes each visible typeList row to record.db. Row 0 updates TBSystemConfig and the
	 * application's receipt fields; the other rows update TBMenuClass by their hidden typeID.
	 * Example: a row showing K, where printers holds K with address A, stores PrintNM=K and
	 * PrintAdd=A.
	 */
	public void saveSettings(){

		String dbPath=context.getFilesDir()+"/record.db";
		SQLiteDatabase db=SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.CREATE_IF_NECESSARY);
		String printerAddress="";
		for(int i=0;i<typeList.getChildCount();i++){

			if(i==0){//结帐单
				RelativeLayout row=(RelativeLayout)typeList.getChildAt(i);
				TextView typeIdView=(TextView)row.findViewById(R.id.print_type_id);
				TextView printerNameView=(TextView)row.findViewById(R.id.print_device_peidui);

				if(!printerNameView.getText().equals("不打印")){
					//结帐单
					printerAddress="0";
					for(int k=0;k<printers.size();k++){

						if(printers.get(k).getName()!=null){
							if(printers.get(k).getName().equals(printerNameView.getText())){
								printerAddress=printers.get(k).getAddress();
								break;
							}
						}
					}

					// The sentinel "0" is still set, so no printer has that name (for example
					// after a rescan cleared the list). The row is skipped and its stored values
					// stay as they were.
					if(printerAddress.equals("0")){
						continue;
					}

					db.execSQL("update TBSystemConfig set PrintNM=?,PrintAdd=?",new Object[]{printerNameView.getText().toString(),printerAddress});
					MainApplication.getInstance().receiptPrinterName=printerNameView.getText().toString();
					MainApplication.getInstance().receiptPrinterAddress=printerAddress;//结帐单
				}else {
					db.execSQL("update TBSystemConfig set PrintNM='',PrintAdd=''");
					MainApplication.getInstance().receiptPrinterName="";
					MainApplication.getInstance().receiptPrinterAddress="";//结帐单不打印即是没设置
				}
			}
			else {

				RelativeLayout row = (RelativeLayout) typeList.getChildAt(i);
				TextView typeIdView = (TextView) row.findViewById(R.id.print_type_id);
				TextView printerNameView = (TextView) row.findViewById(R.id.print_device_peidui);
				String sql="";

				if (!printerNameView.getText().equals("不打印")) {
					printerAddress = "0";
					for (int k = 0; k < printers.size(); k++) {

						if (printers.get(k).getName() != null){
							if (printers.get(k).getName().equals(printerNameView.getText())) {
								printerAddress = printers.get(k).getAddress();
								break;
							}
						}
					}

					if (printerAddress.equals("0")) {
						continue;
					}

					// ClassID comes from the row's type-id text, which loadTypeList filled from
					// the database.
					sql = "update TBMenuClass set PrintNM=?,PrintAdd=? where ClassID=" + typeIdView.getText();
					db.execSQL(sql,new Object[]{printerNameView.getText().toString(),printerAddress});
				}else{
					sql ="update TBMenuClass set PrintNM='',PrintAdd='' where ClassID="+typeIdView.getText();
					db.execSQL(sql);
				}
			}
		}

		// The cast requires this object to have been built with a BluetoothActivity context,
		// because the announcement is read from that activity's shop_txt_gg field.
		MainApplication.getInstance().announcement=((EditText)((BluetoothActivity)context).findViewById(R.id.shop_txt_gg)).getText().toString();//店内公告
		db.execSQL("update TBSystemConfig set Guanggao=?",new Object[]{MainApplication.getInstance().announcement});
		db.execSQL("update TBSystemConfig set PrintCnt=?",new Object[]{MainApplication.getInstance().checkoutPrintCount});

		// Rebuilds classPrintConfig from the saved rows. Example: class 3 with printer K at
		// address A adds 3, K and A joined by U+FE34 and ends with U+2191.
		String sql="select ClassID,PrintNM,PrintAdd from TBMenuClass where ClassID>2";
		Cursor cursor=db.rawQuery(sql,null);
		MainApplication.getInstance().classPrintConfig="";
		while(cursor.moveToNext()){
			MainApplication.getInstance().classPrintConfig+=Integer.toString(cursor.getInt(0))+"\ufe34"+cursor.getString(1)+"\ufe34"+cursor.getString(2)+"\u2191";
		}

		// Started only after classPrintConfig and the announcement are updated, because syncTask
		// reads both. The toast appears without waiting for the upload.
		new Thread(syncTask).start();
		MainApplication.getInstance().showToast("小票打印机设定成功");




	}


}
