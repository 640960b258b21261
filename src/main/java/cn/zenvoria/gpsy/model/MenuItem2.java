package cn.zenvoria.gpsy.model;

/** One dish read from a menu photo: name and price */
public class MenuItem2 {
	public String name;
	public double price;

	public MenuItem2(String name, double price) {
		this.name = name;
		this.price = price;
	}
}
