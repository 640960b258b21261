package cn.zenvoria.gpsy.model;

/** One goods row of the stock list (GetStockGoodsList); id "0" is the placeholder */
public class StockItem {
	public String id;
	public String name;
	public double stock;
	public String total;

	public StockItem(String id, String name, double stock, String total) {
		this.id = id;
		this.name = name;
		this.stock = stock;
		this.total = total;
	}
}
