package cn.zenvoria.gpsy.model;

/** One goods row (GetGoodsList); id is menuId as a number for the adapter's view ids, menuId "0" is the placeholder */
public class GoodsItem {
	public int id;
	public String menuId;
	public String name;
	public String price;
	public String unit;
	public String category;

	public GoodsItem(String menuId, String name, String price, String unit, String category) {
		this.id = Integer.parseInt(menuId);
		this.menuId = menuId;
		this.name = name;
		this.price = price;
		this.unit = unit;
		this.category = category;
	}
}
