package cn.zenvoria.gpsy.intercom;

import cn.zenvoria.gpsy.MainApplication;

/** Where the intercom voice message is recorded before it is uploaded */
public class AuthKeyProvider {

	public static String getFilePath() {
		return MainApplication.getInstance().getFilesDir() + "/duijiang.amr";
	}
}
