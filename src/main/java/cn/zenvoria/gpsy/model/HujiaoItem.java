package cn.zenvoria.gpsy.model;

/** One service call (GetHujiaoList); the flags tell a plain call, a customer voice message and an intercom clip apart */
public class HujiaoItem {
	public String id;
	public String table;
	public String intercomFlag;
	public String voiceFlag;
	public String date;
	public String handledFlag;
	public String message;

	public HujiaoItem(String id, String table, String intercomFlag, String voiceFlag, String date, String handledFlag, String message) {
		this.id = id;
		this.table = table;
		this.intercomFlag = intercomFlag;
		this.voiceFlag = voiceFlag;
		this.date = date;
		this.handledFlag = handledFlag;
		this.message = message;
	}
}
