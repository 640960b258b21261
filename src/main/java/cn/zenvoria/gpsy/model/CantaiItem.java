/*
 * Plain holder for one entry's id, name, num and price.
 */
package cn.zenvoria.gpsy.model;

public class CantaiItem {
	public int id;
	public String name;
	public String num;
	public String price;
}
