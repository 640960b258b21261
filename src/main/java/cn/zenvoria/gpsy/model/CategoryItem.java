/*
 * Plain holder for a category's numeric id, name, usage and status.
 */
package cn.zenvoria.gpsy.model;

public class CategoryItem {
	public int id;
	public String name;
	public String usage;
	public String status;
}
