package cn.zenvoria.gpsy.model;

/** One ordered dish to urge; count is the quantity text "qty/unit", checked is the row's tick */
public class ChuicaiItem {
	public String classId;
	public String menuId;
	public String name;
	public String count;
	public boolean checked;

	public ChuicaiItem(String classId, String menuId, String name, String count, boolean checked) {
		this.classId = classId;
		this.menuId = menuId;
		this.name = name;
		this.count = count;
		this.checked = checked;
	}
}
