/*
 * Serves the HTML pages that the app opens in its WebView. www maps /Shops/APP/<name>/0, and
 * /WX_TYSH_JJ as ApplayWXPay, to page(); mobile maps fixed /Android paths to mobilePage(). Both
 * build the page while holding the store's lock, and answer 404 when no page matches. A request
 * saves when it is a POST or carries save=1, which every form posts as a hidden field. Record
 * forms read and write the public fields of Rec objects by reflection through get and bind,
 * settings pages keep values in store.settings under "page.field" keys, and report pages total the
 * stored bills into tables. Once a page has saved, its script r(value) hands the result to the
 * app, or writes it into the page title when there is no app bridge.
 */
package stubs;

import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import stubs.CloudServer.Req;
import stubs.CloudServer.Resp;

/**
 * Stand-in for the server's WebView pages: plain HTML forms that edit the matching
 * store record and then call {@code Android.WebViewResult(…)}, and report pages computed from the
 * stored bills. A form is shown on GET and saved when posted (or with save=1).
 */
final class Pages {
	private final Store store;

	Pages(Store store) {
		this.store = store;
	}

	Resp www(Req request) {
		Matcher matcher = Pattern.compile("/Shops/APP/(\\w+)/0").matcher(request.path);
		String pageName = matcher.matches() ? matcher.group(1) : request.path.equals("/WX_TYSH_JJ") ? "ApplayWXPay" : null;
		boolean save = request.method.equals("POST") || request.q("save").equals("1");
		String html;
		synchronized (store) {
			html = pageName == null ? null : page(pageName, request, save);
		}
		return html == null ? Resp.status(404) : Resp.html(html);
	}

	Resp mobile(Req request) {
		String html;
		synchronized (store) {
			html = mobilePage(request.path, request, request.method.equals("POST") || request.q("save").equals("1"));
		}
		return html == null ? Resp.status(404) : Resp.html(html);
	}

	private String page(String pageName, Req request, boolean save) {
		String pid = request.q("pid");
		boolean isNew = pid.isEmpty() || pid.equals("0");
		Rec.Shop shop = store.shop(request.q("shopid"));
		switch (pageName) {
		case "MemInfo": {
			Rec.Member member = isNew ? new Rec.Member() : find(store.members, candidate -> String.valueOf(candidate.id).equals(pid));
			Rec.Member holder = store.member(request.formValue("card"));
			if (save && (request.formValue("card").isEmpty() || holder != null && holder != member))
				return doc("会员信息", "<p>会员卡号为空或已使用</p>");
			return edit("会员信息", member, isNew, () -> {
				member.id = store.members.size() + 1;
				member.code = String.format("M%04d", member.id);
				store.members.add(member);
			}, request, save, "card:会员卡号", "name:姓名", "tel:电话", "typeId:会员类型编号", "cash:余额", "points:积分",
					"password:密码", "state:状态(0正常 1停用 3过期)");
		}
		case "MemTypeInfo": {
			Rec.MemberType type = isNew ? new Rec.MemberType() : store.memberTypes.get(intOf(pid));
			return edit("会员类型", type, isNew, () -> {
				type.id = store.memberTypes.keySet().stream().mapToInt(id -> id).max().orElse(0) + 1;
				store.memberTypes.put(type.id, type);
			}, request, save, "name:类型名称");
		}
		case "UnitInfo": {
			Rec.Unit unit = isNew ? new Rec.Unit() : store.units.get(intOf(pid));
			return edit("计量单位", unit, isNew, () -> {
				unit.id = store.units.keySet().stream().mapToInt(id -> id).max().orElse(0) + 1;
				store.units.put(unit.id, unit);
			}, request, save, "name:单位名称", "use:使用(1/0)");
		}
		case "DazheInfo": {
			Rec.Discount discount = isNew ? new Rec.Discount() : store.discounts.get(intOf(pid));
			return edit("打折信息", discount, isNew, () -> {
				discount.id = store.discounts.keySet().stream().mapToInt(id -> id).max().orElse(0) + 1;
				store.discounts.put(discount.id, discount);
			}, request, save, "name:方案名称", "value:折扣率(0.8 = 八折)", "use:使用(1/0)", "isDefault:开台默认(1/0)",
					"classes:适用类别编号(逗号分隔)");
		}
		case "PaiduiTableInfo": {
			Rec.QueueType type = isNew ? new Rec.QueueType() : find(store.queueTypes, candidate -> candidate.id.equals(pid));
			if (save && request.formValue("mem").isEmpty())
				return doc("排队餐位", "<p>人数不能为空</p>");
			return edit("排队餐位", type, isNew, () -> {
				type.id = store.nextId();
				store.queueTypes.add(type);
			}, request, save, "name:餐位名称", "mem:人数");
		}
		case "UserInfo": {
			Rec.User user = isNew ? new Rec.User() : store.users.get(pid);
			if (isNew && save && (request.formValue("id").isEmpty() || store.users.containsKey(request.formValue("id"))))
				return doc("员工信息", "<p>员工编号为空或已存在</p>");
			return edit("员工信息", user, isNew, () -> store.users.put(user.id, user), request, save,
					isNew ? new String[] {"id:员工编号", "name:姓名", "pw:密码", "tel:电话", "type:类型"}
							: new String[] {"name:姓名", "pw:密码", "tel:电话", "type:类型"});
		}
		case "GoodsInfo": {
			Rec.Goods dish = isNew ? new Rec.Goods() : store.goods.get(pid);
			if (save && dish != null && request.parts().get("image") instanceof byte[] && ((byte[]) request.parts().get("image")).length > 0)
				dish.image = (byte[]) request.parts().get("image");
			return edit("商品信息", dish, isNew, () -> {
				dish.id = String.valueOf(store.goods.keySet().stream().mapToLong(id -> (long) Store.num(id)).max().orElse(0) + 10);
				store.goods.put(dish.id, dish);
			}, request, save, "name:商品名称", "queryId:助记码", "price:价格", "mprice:会员价", "unit:单位", "classId:类别编号",
					"stockManaged:库存管理(1/0)", "image:图片:file");
		}
		case "MemChongzhi":
		case "Chongzhi": {
			if (!save)
				return doc("会员充值", fields("card:会员卡号", "amount:充值金额"));
			Rec.Member member = store.member(request.formValue("card"));
			if (member == null || !Store.isNum(request.formValue("amount")))
				return doc("会员充值", "<p>会员卡号或金额不正确</p>");
			member.cash += Store.num(request.formValue("amount"));
			return done("会员充值", "OK", "余额 " + Store.decimal(member.cash));
		}
		case "MemChangeCard": {
			if (!save)
				return doc("会员换卡", fields("card:原卡号", "newCard:新卡号"));
			Rec.Member member = store.member(request.formValue("card"));
			if (member == null || request.formValue("newcard").isEmpty() || store.member(request.formValue("newcard")) != null)
				return doc("会员换卡", "<p>原卡号不正确或新卡号已使用</p>");
			member.card = request.formValue("newcard");
			return done("会员换卡", "OK", "新卡号 " + esc(member.card));
		}
		case "Coupons": {
			if (save && !request.formValue("code").isEmpty())
				store.addCoupon(request.formValue("code"), Store.num(request.formValue("value")), Store.num(request.formValue("min")), false, false);
			List<Object[]> rows = new ArrayList<>();
			store.coupons.values().forEach(coupon -> rows.add(new Object[] {coupon.code, Store.decimal(coupon.value), Store.decimal(coupon.min),
					coupon.expired ? "过期" : coupon.used ? "已使用" : "有效"}));
			return doc("优惠券", table(new String[] {"券号", "金额", "最低消费", "状态"}, rows)
					+ fields("code:券号", "value:金额", "min:最低消费") + close());
		}
		case "Zhuanpan":
		case "Guaguaka":
			return settings(pageName.equals("Zhuanpan") ? "幸运大转盘" : "刮刮卡", pageName, request, save, "prizes:奖品(逗号分隔)", "open:开启(1/0)");
		case "ShopTakeaway":
			return settings("外卖设置", pageName, request, save, "takeoutSwitch:开启外卖(1/0)", "deliveryArea:配送范围",
					"deliveryFee:配送费", "minOrderPrice:起送价", "openTime:营业开始", "closeTime:营业结束");
		case "ApplayAliPay":
			return settings("申请支付宝支付", pageName, request, save, "name:商户名称", "account:支付宝账号", "tel:联系电话");
		case "ApplayWXPay":
			if (save)
				settings("申请微信支付", pageName, request, true, "name:商户名称", "tel:联系电话");
			return save ? done("申请微信支付", "https://www." + store.domain + "/WX_TYSH_JJ?shopId=" + shop.id, "已提交")
					: doc("申请微信支付", fields("name:商户名称", "tel:联系电话"));
		case "ShopBase": {
			boolean create = request.q("shopid").equals("0");
			Rec.Shop edited = create ? new Rec.Shop() : shop;
			if (!save)
				return form("店铺信息", edited, "name:店铺名称", "address:地址", "notice:公告", "logo:店铺LOGO:file");
			if (create)
				edited = store.newShop(request.formValue("name"));
			bind(edited, request, "name:", "address:", "notice:");
			if (request.parts().get("logo") instanceof byte[] && ((byte[]) request.parts().get("logo")).length > 0)
				edited.logo = (byte[]) request.parts().get("logo");
			return done("店铺信息", edited.id + Store.UP + edited.name, "已保存");
		}
		case "ShopPhoto":
			if (!save)
				return doc("店铺照片", fields("photo:照片:file"));
			if (request.parts().get("photo") instanceof byte[])
				shop.photo = (byte[]) request.parts().get("photo");
			return done("店铺照片", "OK", "已上传");
		case "MenuQRCode":
			return doc("菜单二维码", qr("https://m." + store.domain + "/Android/ShopOrder?ShopID=" + shop.id) + close());
		case "TableQRCode": {
			StringBuilder html = new StringBuilder();
			store.tables.values().forEach(table -> html.append("<div><b>").append(esc(table.name)).append("</b>").append(
					qr("https://m." + store.domain + "/Android/ShopOrder/0?shopId=" + shop.id + "&tableId=" + table.id)).append("</div>"));
			return doc("餐台二维码", html + close());
		}
		case "StockInfo": {
			List<Object[]> rows = new ArrayList<>();
			store.goods.values().stream().filter(dish -> dish.stockManaged)
					.forEach(dish -> rows.add(new Object[] {dish.id, dish.name, Store.decimal(dish.stock), Store.whole(dish.stockTotal)}));
			return doc("库存信息", table(new String[] {"编号", "商品", "库存", "累计采购"}, rows) + close());
		}
		case "TodayConsum":
			return doc("今日营业", summary(bills(bill -> bill.time.toLocalDate().equals(LocalDate.now()))) + close());
		case "CountConsum": {
			Map<LocalDate, List<Rec.Bill>> days = new LinkedHashMap<>();
			store.bills.forEach(bill -> days.computeIfAbsent(bill.time.toLocalDate(), date -> new ArrayList<>()).add(bill));
			List<Object[]> rows = new ArrayList<>();
			days.forEach((date, ofDay) -> rows.add(new Object[] {date, ofDay.size(), Store.decimal(sum(ofDay, bill -> bill.total)),
					Store.decimal(sum(ofDay, bill -> Store.num(bill.paid)))}));
			return doc("营业统计", table(new String[] {"日期", "单数", "消费总额", "实收"}, rows) + close());
		}
		case "GoodsConsum": {
			Map<String, double[]> byName = new LinkedHashMap<>();
			for (Rec.Bill bill : store.bills)
				for (Object[] item : Store.netItems(bill)) {
					Rec.Line line = (Rec.Line) item[0];
					double[] figures = byName.computeIfAbsent(line.name, dishName -> new double[3]);
					figures[0] += (Double) item[1];
					figures[1] += (Double) item[1] * line.price;
					figures[2] += (Double) item[3];
				}
			List<Object[]> rows = new ArrayList<>();
			byName.forEach((dishName, figures) -> rows.add(new Object[] {dishName, Store.decimal(figures[0]), Store.decimal(figures[1]), Store.decimal(figures[2])}));
			return doc("商品销售统计", table(new String[] {"商品", "数量", "金额", "赠送数量"}, rows) + close());
		}
		case "EndWork": {
			LocalDateTime from = shop.lastEndWork == null ? LocalDateTime.MIN : shop.lastEndWork;
			if (save) {
				shop.lastEndWork = LocalDateTime.now();
				return done("交班", "OK", "已交班");
			}
			return doc("交班", "<p>本班开始：" + (shop.lastEndWork == null ? "-" : shop.lastEndWork.format(Store.TIME))
					+ "</p>" + summary(bills(bill -> bill.time.isAfter(from))) + fields() + close());
		}
		case "MemCardCount": {
			List<Object[]> rows = new ArrayList<>();
			store.memberTypes.values().forEach(type -> {
				List<Rec.Member> ofType = new ArrayList<>();
				store.members.stream().filter(member -> member.typeId == type.id).forEach(ofType::add);
				rows.add(new Object[] {type.name, ofType.size(), Store.decimal(ofType.stream().mapToDouble(member -> member.cash).sum()),
						Store.decimal(ofType.stream().mapToDouble(member -> member.points).sum())});
			});
			return doc("会员卡统计", table(new String[] {"会员类型", "人数", "余额合计", "积分合计"}, rows) + close());
		}
		case "Xieyi":
			return doc("隐私政策", "<p>本软件为示例收银系统的测试服务，仅用于功能验证。</p>");
		case "Xieyi1":
			return doc("用户协议", "<p>测试服务只在内存中保存数据，重启即清空。</p>");
		default:
			return null;
		}
	}

	private String mobilePage(String path, Req request, boolean save) {
		Rec.Shop shop = store.shop(request.q("shopid"));
		switch (path) {
		case "/Android/AppHelp/0":
			return doc("使用帮助", "<div id=menu style='display:none'><a href='#start'>开台点菜</a> · <a href='#pay'>结账</a></div>"
					+ "<h3 id=start>开台点菜</h3><p>在点餐页选择空闲餐台开台，然后点菜。</p><h3 id=pay>结账</h3>"
					+ "<p>在餐台上选择结账，选择付款方式后确认。</p><script>function showLeftMenu(){var m=document"
					+ ".getElementById('menu');m.style.display=m.style.display=='none'?'block':'none';}</script>" + close());
		case "/Android/BBSList/0": {
			StringBuilder html = new StringBuilder("<ul>");
			store.feedback.forEach(post -> html.append("<li>").append(esc(post)).append("</li>"));
			return doc("意见反馈", html + "</ul><p><a href='/Android/BBSWrit/0?shopId=" + shop.id + "'>写反馈</a></p>" + close());
		}
		case "/Android/BBSWrit/0":
			if (!save)
				return doc("写反馈", fields("text:内容"));
			store.feedback.add(request.formValue("text"));
			return done("写反馈", "OK", "已提交");
		case "/Android/MallHomeAPP/0":
			return doc("商城", "<p>示例商城（测试服务）。</p>" + close());
		case "/GongZhongHao/Index/0":
		case "/Android/ShopExplain/0":
			String prize = store.settings.getOrDefault("Zhuanpan.prizes", shop.notice);
			return doc(shop.name, "<p>" + esc(shop.notice) + "</p><p>奖品：" + esc(prize) + "</p><button onclick=\"r('1"
					+ Store.UP + js(prize) + "')\">分享</button>");
		default:
			return null;
		}
	}

	// ---------------------------------------------------------------- building blocks

	private static <T> T find(List<T> list, Predicate<T> test) {
		return list.stream().filter(test).findFirst().orElse(null);
	}

	private static int intOf(String text) {
		return (int) Store.num(text);
	}

	private List<Rec.Bill> bills(Predicate<Rec.Bill> test) {
		List<Rec.Bill> list = new ArrayList<>();
		store.bills.stream().filter(test).forEach(list::add);
		return list;
	}

	private static double sum(List<Rec.Bill> bills, java.util.function.ToDoubleFunction<Rec.Bill> figure) {
		return bills.stream().mapToDouble(figure).sum();
	}

	/** Figures of a set of bills: totals and the split by pay type. */
	private static String summary(List<Rec.Bill> bills) {
		String[][] pay = {{"现金", "0", "4"}, {"微信", "6", "6"}, {"支付宝", "7", "7"}};
		List<Object[]> rows = new ArrayList<>(Arrays.asList(new Object[] {"单数", bills.size()},
				new Object[] {"消费总额", Store.decimal(sum(bills, bill -> bill.total))}, new Object[] {"赠送", Store.decimal(sum(bills, bill -> bill.gift))},
				new Object[] {"折扣", Store.decimal(sum(bills, bill -> bill.discount))}, new Object[] {"优惠券", Store.decimal(sum(bills, bill -> bill.coupon))},
				new Object[] {"抹零", Store.decimal(sum(bills, bill -> bill.rounding))},
				new Object[] {"会员卡", Store.decimal(sum(bills, bill -> bill.memberPay))},
				new Object[] {"实收", Store.decimal(sum(bills, bill -> Store.num(bill.paid)))}));
		for (String[] kind : pay)
			rows.add(new Object[] {kind[0], Store.decimal(sum(bills, bill -> bill.payType.equals(kind[1]) || bill.payType.equals(kind[2])
					? Store.num(bill.paid) : 0))});
		return table(new String[] {"项目", "金额"}, rows);
	}

	private String settings(String title, String key, Req request, boolean save, String... specs) {
		if (save) {
			for (String spec : specs) {
				String field = spec.split(":")[0];
				store.settings.put(key + "." + field, request.formValue(field.toLowerCase()));
			}
			return done(title, "OK", "已保存");
		}
		StringBuilder html = new StringBuilder();
		for (String spec : specs) {
			String[] pieces = spec.split(":");
			html.append(input(pieces[0], pieces[1], store.settings.getOrDefault(key + "." + pieces[0], ""), false));
		}
		return doc(title, formTag(html.toString(), false));
	}

	/** Shows the record's form, or saves the posted values into it (a new record is then added). */
	private String edit(String title, Object rec, boolean isNew, Runnable add, Req request, boolean save, String... specs) {
		if (rec == null)
			return doc(title, "<p>记录不存在</p>");
		if (!save)
			return form(title, rec, specs);
		bind(rec, request, specs);
		if (isNew)
			add.run();
		return done(title, "OK", "已保存");
	}

	/** Form of public fields; spec = "field:label[:file]". */
	private static String form(String title, Object rec, String... specs) {
		StringBuilder html = new StringBuilder();
		boolean file = false;
		for (String spec : specs) {
			String[] pieces = spec.split(":");
			file |= pieces.length > 2;
			html.append(pieces.length > 2 ? input(pieces[0], pieces[1], "", true) : input(pieces[0], pieces[1], get(rec, pieces[0]), false));
		}
		return doc(title, formTag(html.toString(), file));
	}

	private static String fields(String... specs) {
		StringBuilder html = new StringBuilder();
		boolean file = false;
		for (String spec : specs) {
			String[] pieces = spec.split(":");
			file |= pieces.length > 2;
			html.append(input(pieces[0], pieces[1], "", pieces.length > 2));
		}
		return formTag(html.toString(), file);
	}

	private static String formTag(String inner, boolean multipart) {
		return "<form method=post" + (multipart ? " enctype='multipart/form-data'" : "") + ">" + inner
				+ "<input type=hidden name=save value=1><p><button type=submit>确定</button></p></form>";
	}

	private static String input(String name, String label, String value, boolean file) {
		return "<p><label>" + esc(label) + "<br><input name='" + name + "'" + (file ? " type=file accept='image/*'>"
				: " value='" + esc(value) + "'>") + "</label></p>";
	}

	private static String get(Object rec, String field) {
		try {
			Object value = rec.getClass().getField(field).get(rec);
			return value == null ? "" : value instanceof Double ? Store.whole((Double) value) : value instanceof Boolean ? ((Boolean) value ? "1" : "0")
					: value.toString();
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException(field, e);
		}
	}

	/** Posted values (names case-insensitive) into the public fields named in the specs. */
	private static void bind(Object rec, Req request, String... specs) {
		for (String spec : specs) {
			String[] pieces = spec.split(":");
			String name = pieces[0].toLowerCase();
			if (pieces.length > 2 || !request.raw.containsKey(name) && !request.parts().containsKey(name))
				continue;
			String value = request.formValue(name).trim();
			try {
				Field target = rec.getClass().getField(pieces[0]);
				Class<?> type = target.getType();
				target.set(rec, type == int.class ? (Object) (int) Store.num(value) : type == double.class ? (Object) Store.num(value)
						: type == boolean.class ? (Object) (value.equals("1") || value.equalsIgnoreCase("true") || value.equals("on")) : value);
			} catch (ReflectiveOperationException e) {
				throw new IllegalArgumentException(pieces[0], e);
			}
		}
	}

	private static String table(String[] head, List<Object[]> rows) {
		StringBuilder html = new StringBuilder("<table border=1 cellspacing=0 cellpadding=4><tr>");
		for (String title : head)
			html.append("<th>").append(esc(title)).append("</th>");
		for (Object[] row : rows) {
			html.append("</tr><tr>");
			for (Object cell : row)
				html.append("<td>").append(esc(String.valueOf(cell))).append("</td>");
		}
		return html.append("</tr></table>").toString();
	}

	private String qr(String text) {
		return "<p><img width=240 src='https://www." + store.domain + "/img/qr.png?t="
				+ URLEncoder.encode(text, StandardCharsets.UTF_8) + "' alt='" + esc(text) + "'></p>";
	}

	private static String close() {
		return "<p><button onclick=\"r('close')\">关闭</button></p>";
	}

	private static String doc(String title, String body) {
		return "<!DOCTYPE html><html><head><meta charset=utf-8><meta name=viewport content='width=device-width'><title>"
				+ esc(title) + "</title><script>function r(v){if(window.Android)Android.WebViewResult(v);"
				+ "else document.title='WebViewResult: '+v;}</script></head><body><h2>" + esc(title) + "</h2>" + body
				+ "</body></html>";
	}

	/** A saved page: tells the app at once (WebViewResult(value)). */
	private static String done(String title, String value, String message) {
		return doc(title, "<p class=result>" + esc(message) + "</p><script>r('" + js(value) + "')</script>");
	}

	static String esc(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;").replace("\"", "&quot;");
	}

	private static String js(String text) {
		return text.replace("\\", "\\\\").replace("'", "\\'").replace("<", "\\x3c").replace("\n", "\\n");
	}
}
