package cn.zenvoria.gpsy.model;

/** One settled order (getFanjiezhangList); menuList holds the dishes, ⊥ between them and ≡ between their fields */
public class FanjiezhangItem {
	public String orderNo;
	public String tableName;
	public String date;
	public String price;
	public String menuList;

	public FanjiezhangItem(String orderNo, String tableName, String date, String price, String menuList) {
		this.orderNo = orderNo;
		this.tableName = tableName;
		this.date = date;
		this.price = price;
		this.menuList = menuList;
	}
}
