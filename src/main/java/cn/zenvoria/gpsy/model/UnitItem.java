package cn.zenvoria.gpsy.model;

/** One unit (GetUnitList); id is the number the adapter turns into a view id, state "0" is the placeholder */
public class UnitItem {
	public int id;
	public String name;
	public String use;
	public String state;

	public UnitItem(String id, String name, String use) {
		this.id = Integer.parseInt(id);
		this.state = id;
		this.name = name;
		this.use = use;
	}
}
