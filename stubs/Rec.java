package stubs;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the shop's cloud database: the records the {@link Store} keeps (public fields, so a
 * test can read or set them directly).
 */
public final class Rec {
	private Rec() {
	}

	public static class Shop {
		public String id, pw, name, address = "", notice = "";
		public boolean webOrder;            // getWaimaiOrder flg
		public String systemType = "1";     // SetSystemType tp
		public String config = "";          // SaveSystemConfig data, as sent
		public byte[] logo, photo;          // uploaded on ShopBase / ShopPhoto
		public LocalDateTime lastEndWork;   // EndWork page: start of the current shift
	}

	public static class User {
		public String id, name, pw, tel = "", type = "收银员";
	}

	/** B1 row; an open order lives on its table (inputId, lines, deposit). */
	public static class Table {
		public String id, name, inputId = "", bookingId = "", checkIn = "1900-01-01 00:00:00", userId = "0", persons = "";
		public int area, state = 1, type, order = 1; // state 1 free, 2 in use, 3 reserved, 4 fault, 5 temp-settled
		public double deposit;
		public List<Line> lines = new ArrayList<>();
	}

	/** One order line; multiple 1 ordered, 0 gift, -1 returned (returned=true) or given away (a gift's pair). */
	public static class Line implements Cloneable {
		public int id, classId, multiple;
		public String menuId, name, unit, remark = "";
		public double qty, price, mprice;
		public boolean settled, returned;

		public Line copy() {
			try {
				return (Line) clone();
			} catch (CloneNotSupportedException e) {
				throw new AssertionError(e);
			}
		}
	}

	public static class MenuClass {
		public int id, parent, flag = 1, order = 1, use;
		public String name, printName = "", printAddr = "";
	}

	/** A dish (TBMenuList row + goods/stock data). */
	public static class Goods {
		public String id, name, queryId = "", unit = "盘", remark = "";
		public int classId, order = 1, hot, bixuan;
		public double price, mprice, stock, stockTotal;
		public boolean stockManaged;
		public byte[] image;
	}

	public static class Remark {
		public int id, type;
		public String name, queryId = "";
	}

	public static class Unit {
		public int id;
		public String name;
		public boolean use = true;
	}

	/** TBDiscountType row; classes = ClassIDs (comma separated) the rate applies to (B8). */
	public static class Discount {
		public int id, flag, order = 1, isDefault, use;
		public String name, days = "0000000", strDate = "0000", endDate = "0000", classes = "";
		public double value = 1;
	}

	public static class MemberType {
		public int id;
		public String name;
	}

	/** state 0 valid, 1 disabled, 3 expired (the GetMemberInfoByAPP codes); an unknown card is "wrong". */
	public static class Member {
		public int id, typeId = 1, state;
		public String card, code, name, password = "000000", tel = "";
		public double cash, points;
	}

	public static class Coupon {
		public String code;
		public double value, min;
		public boolean expired, used;
	}

	/** Service call: plain (0,0), customer voice (0,1) or intercom (1,1); handled "1". */
	public static class Call {
		public String id, table, intercom = "0", voice = "0", date, handled = "0", message = "";
		public byte[] audio;
	}

	public static class QueueType {
		public String id, name, mem;
	}

	public static class QueueEntry {
		public String id, typeId, name, num;
		public int called;
	}

	/** Takeaway (orderType "1") or scan order; fields as cn.zenvoria.gpsy.model.WaimaiRecord. */
	public static class Waimai {
		public String recordId = "", orderType = "1", date = "", payStatus = "0", customerName = "", customerTel = "",
				address = "", totalPrice = "0", deliveryFee = "0", settleInfo = "", orderExtra = "", menuList = "",
				sequenceNo = "", boxFee = "0", discount = "0", paidPrice = "0", tableNo = "", deliveryTime = "",
				cardInfo = "";
		public String status = "0"; // 0 new, 1 seen by the till (SetOrderInfo); later states: the list endpoints' business
	}

	/** A settled bill (dine-in "S" or fast food / delivery "B"). */
	public static class Bill {
		public String no, orderId, kind, tableId, tableName, discountId = "0", discountName = "", couponName = "", couponNo = "",
				paid = "0", payType = "0", memberCard = "", memberCode = "", memberPayMode = "0", userId = "",
				cashier = "", shiftNo = "", phone = "", address = "", fee = "0";
		public double total, payable, gift, discount, coupon, rounding, memberPay, deposit;
		public boolean tempSettle, returnMode;
		public LocalDateTime time;
		public List<Line> lines = new ArrayList<>();
	}

	/** Native (QR) or barcode payment; kind = the path's last name part, purpose "C" activation, "A" checkout. */
	public static class Payment {
		public String id, kind, purpose, shopId, device, amount, code = "";
		public boolean paid;
		public LocalDateTime time;
	}
}
