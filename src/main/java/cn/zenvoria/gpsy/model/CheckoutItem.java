package cn.zenvoria.gpsy.model;

/** One line of a table's open order; type is the multiple (1 ordered, 0 gift, -1 returned), settleState 0 not yet settled */
public class CheckoutItem {
	public String code;
	public String name;
	public double price;
	public double quantity;
	public String unit;
	public int type;
	public int settleState;

	public CheckoutItem(String code, String name, double price, double quantity, String unit, int type, int settleState) {
		this.code = code;
		this.name = name;
		this.price = price;
		this.quantity = quantity;
		this.unit = unit;
		this.type = type;
		this.settleState = settleState;
	}
}
