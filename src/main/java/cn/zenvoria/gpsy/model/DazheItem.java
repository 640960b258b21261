/*
 * Holds one discount plan; the constructor parses the id text into an int.
 */
package cn.zenvoria.gpsy.model;

/** One discount plan (GetDazheList) */
public class DazheItem {
	public int id;
	public String name;
	public String rate;
	public String usage;

	public DazheItem(String id, String name, String rate, String usage) {
		// An id text that is not numeric throws NumberFormatException.
		this.id = Integer.parseInt(id);
		this.name = name;
		this.rate = rate;
		this.usage = usage;
	}
}
