package cn.zenvoria.gpsy.model;

/** One takeaway (orderType "1") or scan order; payStatus 0 unpaid, 1 WeChat, 2 card balance, 3 card points, 4 cash on delivery */
public class WaimaiRecord {
	public String recordId = "";
	public String orderType = "";
	public String date = "";
	public String payStatus = "";
	public String customerName = "";
	public String customerTel = "";
	public String address = "";
	public String totalPrice = "";
	public String deliveryFee = "";
	public String settleInfo = "";
	public String orderExtra = "";
	public String menuList = "";
	public String sequenceNo = "";
	public String boxFee = "";
	public String discount = "";
	public String paidPrice = "";
	public String tableNo = "";
	public String deliveryTime = "";
	public String cardInfo = "";
}
