package cn.zenvoria.gpsy.model;

/** One dish read from a menu photo: name and price */
public class ScannedDish {
	public String name;
	public double price;

	public ScannedDish(String name, double price) {
		this.name = name;
		this.price = price;
	}
}
