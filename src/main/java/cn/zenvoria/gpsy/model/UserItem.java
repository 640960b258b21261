/*
 * Holds one staff account's id, name, tel and type strings, stored unchanged from the constructor
 * arguments.
 */
package cn.zenvoria.gpsy.model;

/** One staff account (GetUserList) */
public class UserItem {
	public String id;
	public String name;
	public String tel;
	public String type;

	public UserItem(String id, String name, String tel, String type) {
		this.id = id;
		this.name = name;
		this.tel = tel;
		this.type = type;
	}
}
