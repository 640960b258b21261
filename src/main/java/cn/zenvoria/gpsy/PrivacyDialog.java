/*
 * Shows a modal privacy-consent dialog whose text holds two clickable links to agreement pages on
 * the app's domain, and which closes only through its two buttons. Accepting writes a preference
 * value and dismisses the dialog; declining ends the process. Link taps go through openUrl, which
 * aims at the first installed browser from a fixed package list and otherwise falls back to an
 * implicit VIEW intent. Callers build the dialog with a Context and then call show.
 */
package cn.zenvoria.gpsy;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.zenvoria.gpsy.util.PrefsUtil;

class PrivacyDialog
{
    private Button cancelButton;
	private Dialog dialog;
	private Button okButton;
	private TextView description;

	public PrivacyDialog(final Context context)
	{
		// Touch-outside cancel is off and the key listener below consumes the back key, so only
		// the OK and cancel buttons can close the dialog.
		dialog = new Dialog(context, R.style.dialog);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                public boolean onKey(DialogInterface dialog,
                        int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        // Returning true marks the back key as handled, so the dialog never acts
                        // on it.
                        return true;
                    } else {
                        return false; //默认返回 false
                    }
                }
            });
		Window window = dialog.getWindow();
		WindowManager.LayoutParams lp = window.getAttributes();
		lp.x = -30; 
		lp.y = 20; 
		window.setAttributes(lp);
		window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
		window.setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		dialog.setContentView(R.layout.tip);
		dialog.setFeatureDrawableAlpha(0, 0);
		
		// The text is one fixed string with spans laid over it, so the clickable ranges are plain
		// character offsets into that string.
		description = (TextView) dialog.findViewById(R.id.description);
		final SpannableStringBuilder style = new SpannableStringBuilder();  
		
		style.append("感谢您使用星禾手机收银系统，我们非常重视隐私和个人保护。在您使用的过程中，我们可能会对您的个人信息进行收集、使用和共享。请您先认真阅读《星禾收银用户服务协议》和《星禾收银隐私保护政策》的全部条款，并确定我们对您个人信息的处理规则，接受以上两个条款并点击'同意'后，再开始使用我们的服务。我们会尽力保护您的个人信息安全。");  
		// This link covers offsets 67 up to but not including 79. Editing the appended text shifts
		// which characters these offsets land on, so both ranges must be recounted with it.
		style.setSpan(new ClickableSpan() 
		{  
            @Override  
            public void onClick(View widget) {   
            	openUrl(context,"https://www." + MainApplication.getInstance().domain+ "/Shops/APP/Xieyi1/0");
            }         
        }, 67,79  , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		description.setText(style);
		style.setSpan(new ForegroundColorSpan(Color.parseColor("#0000FF")), 67, 79, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); 
		
		style.setSpan(new ClickableSpan() 
		{  
            @Override  
            public void onClick(View widget) {   
            	openUrl(context,"https://www." + MainApplication.getInstance().domain+ "/Shops/APP/Xieyi/0");
            }         
        }, 80,92 , Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		description.setText(style);
		style.setSpan(new ForegroundColorSpan(Color.parseColor("#0000FF")), 80,92, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		// LinkMovementMethod is what makes the ClickableSpans answer taps; without it the spans
		// are drawn but do nothing.
		description.setMovementMethod(LinkMovementMethod.getInstance()); 
		description.setText(style); 
		 
		okButton = (Button) dialog.findViewById(R.id.btnOK);
		okButton.setOnClickListener(new View.OnClickListener()
		{
		    public void onClick(View view)
			{
	    		// Stores "OK" under the key "zhengce" through PrefsUtil, recording acceptance for
	    		// other code to read.
	    		PrefsUtil.putString(context, "zhengce", "OK");
				dialog.dismiss();
			}
		});		
		cancelButton = (Button) dialog.findViewById(R.id.btnCancel);
		cancelButton.setOnClickListener(new View.OnClickListener()
		{
		    public void onClick(View view)
			{
				// Declining ends the whole process, not just the dialog.
				System.exit(0);
			}
		});
	}

	/**
	 * Null or empty names return false without a lookup. Otherwise getApplicationInfo throws
	 * NameNotFoundException for an unknown package, which maps to false. GET_UNINSTALLED_PACKAGES
	 * also lets uninstalled packages that kept their data count as found.
	 */
	public boolean isPackageInstalled(Context context, String packageName) 
	{ 
	    if(null == packageName || "".equals(packageName))
		{ 
        	return false; 
    	} 
    	try 
    	{ 
        	context.getPackageManager().getApplicationInfo(packageName, 
                PackageManager.GET_UNINSTALLED_PACKAGES); 
        	return true; 
    	} 
    	catch(PackageManager.NameNotFoundException e) 
    	{ 
        	return false; 
    	}     
	}
		 //使用浏览器打开
	public void openUrl(Context context, String url){
		 
		 // Browser packages in order of preference; names that are not installed are skipped.
		 String[] browserNames =  { "com.tencent.mtt", "com.UCMobile",
				 					"com.uc.browser", 
				 					"com.oupeng.browser", "com.oupeng.mini.android",
				 					"com.android.browser"  
				 					};
		 Intent intent = null;
		 for(int i=0; i<browserNames.length; i++)
		 { 
			    String packageName = browserNames[i];
			 	if(!isPackageInstalled(context, packageName))
				{
					continue;
				}
			 	String className = null;
			 	// Any exception here, such as a null launch intent for a package with no launcher
			 	// activity, leaves className null, so no explicit intent is built.
			 	try
				{
				    PackageManager packageManager = context.getApplicationContext().getPackageManager();
				    Intent launchIntent = packageManager.getLaunchIntentForPackage(packageName);
				    ComponentName componentName = launchIntent.resolveActivity(packageManager);
				    className = componentName.getClassName(); 
				}
				catch(Exception e)
				{
				}
				if(null!=className)
				{ 
					// Explicit intent that sends the URL to the resolved launch activity of that
					// browser package.
					intent = new Intent();
					intent.setAction("android.intent.action.VIEW");
		 			intent.setData(Uri.parse(url));
			    	intent.setClassName(packageName,className);  
				} 
				// only the first installed browser is tried
				break;
		 }
		 // Falls back to an implicit VIEW intent when no listed browser is installed or its
		 // activity could not be resolved, and the system then picks the app.
		 if(null==intent)
		 {
			 intent = new Intent();
			 intent.setAction("android.intent.action.VIEW");
 			intent.setData(Uri.parse(url));
		 }
		  
		 context.startActivity(intent);
	} 

	public void show()
	{
		dialog.show();
	}	
}
