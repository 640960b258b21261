package cn.zenvoria.gpsy.model;

/** One member type (GetMemTypeList); id is the number the adapter turns into a view id, status "0" is the placeholder */
public class MemTypeItem {
	public int id;
	public String name;
	public String status;

	public MemTypeItem(String id, String name) {
		this.id = Integer.parseInt(id);
		this.status = id;
		this.name = name;
	}
}
