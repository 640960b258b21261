package cn.zenvoria.gpsy.model;

/** One queue entry (GetPaiduiList); ord is its place in the list */
public class PaiduiItem {
	public String id;
	public String name;
	public String num;
	public int ord;

	public PaiduiItem(String id, String name, String num, int ord) {
		this.id = id;
		this.name = name;
		this.num = num;
		this.ord = ord;
	}
}
