/*
 * Holds one queue table type's id, name and mem text, stored unchanged from the constructor.
 */
package cn.zenvoria.gpsy.model;

/** One queue table type (PaiduiTables) */
public class PaiduiTableItem {
	public String id;
	public String name;
	public String mem;

	public PaiduiTableItem(String id, String name, String mem) {
		this.id = id;
		this.name = name;
		this.mem = mem;
	}
}
