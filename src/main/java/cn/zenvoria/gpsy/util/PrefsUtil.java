/*
 * Reads and writes string values in the private shared-preferences file named by prefsName. Each
 * call looks the file up again through the given context, so any context of the app can be passed.
 */
package cn.zenvoria.gpsy.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsUtil{
	private static String prefsName="MYAPP";
	private static SharedPreferences prefs;

	public static String getString(Context context,String name){
		prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		// A missing key reads as an empty string.
		return prefs.getString(name, "");   //  @Return    Returns the stored value	
	}
	
	public static void putString(Context context,String name, String value){
		prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
		// WARNING - Hard COMMIT 2 TRIGGER Disk IO	
		 SharedPreferences.Editor editor=prefs.edit();
		 editor.putString(name, value);
		 editor.commit();
	}
}
