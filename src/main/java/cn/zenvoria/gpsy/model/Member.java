package cn.zenvoria.gpsy.model;

/** One member (GetMemList); id is the number the adapter turns into a view id, status "0" is the placeholder */
public class Member {
	public int id;
	public String name;
	public String cardNo;
	public String status;

	public Member(String id, String name, String cardNo) {
		this.id = Integer.parseInt(id);
		this.status = id;
		this.name = name;
		this.cardNo = cardNo;
	}
}
