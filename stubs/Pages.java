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

	Resp www(Req r) {
		Matcher m = Pattern.compile("/Shops/APP/(\\w+)/0").matcher(r.path);
		String g = m.matches() ? m.group(1) : r.path.equals("/WX_TYSH_JJ") ? "ApplayWXPay" : null;
		boolean save = r.method.equals("POST") || r.q("save").equals("1");
		String html;
		synchronized (store) {
			html = g == null ? null : page(g, r, save);
		}
		return html == null ? Resp.status(404) : Resp.html(html);
	}

	Resp mobile(Req r) {
		String html;
		synchronized (store) {
			html = mobilePage(r.path, r, r.method.equals("POST") || r.q("save").equals("1"));
		}
		return html == null ? Resp.status(404) : Resp.html(html);
	}

	private String page(String g, Req r, boolean save) {
		String pid = r.q("pid");
		boolean isNew = pid.isEmpty() || pid.equals("0");
		Rec.Shop shop = store.shop(r.q("shopid"));
		switch (g) {
		case "MemInfo": {
			Rec.Member m = isNew ? new Rec.Member() : find(store.members, x -> String.valueOf(x.id).equals(pid));
			Rec.Member holder = store.member(r.formValue("card"));
			if (save && (r.formValue("card").isEmpty() || holder != null && holder != m))
				return doc("会员信息", "<p>会员卡号为空或已使用</p>");
			return edit("会员信息", m, isNew, () -> {
				m.id = store.members.size() + 1;
				m.code = String.format("M%04d", m.id);
				store.members.add(m);
			}, r, save, "card:会员卡号", "name:姓名", "tel:电话", "typeId:会员类型编号", "cash:余额", "points:积分",
					"password:密码", "state:状态(0正常 1停用 3过期)");
		}
		case "MemTypeInfo": {
			Rec.MemberType t = isNew ? new Rec.MemberType() : store.memberTypes.get(intOf(pid));
			return edit("会员类型", t, isNew, () -> {
				t.id = store.memberTypes.keySet().stream().mapToInt(x -> x).max().orElse(0) + 1;
				store.memberTypes.put(t.id, t);
			}, r, save, "name:类型名称");
		}
		case "UnitInfo": {
			Rec.Unit u = isNew ? new Rec.Unit() : store.units.get(intOf(pid));
			return edit("计量单位", u, isNew, () -> {
				u.id = store.units.keySet().stream().mapToInt(x -> x).max().orElse(0) + 1;
				store.units.put(u.id, u);
			}, r, save, "name:单位名称", "use:使用(1/0)");
		}
		case "DazheInfo": {
			Rec.Discount d = isNew ? new Rec.Discount() : store.discounts.get(intOf(pid));
			return edit("打折信息", d, isNew, () -> {
				d.id = store.discounts.keySet().stream().mapToInt(x -> x).max().orElse(0) + 1;
				store.discounts.put(d.id, d);
			}, r, save, "name:方案名称", "value:折扣率(0.8 = 八折)", "use:使用(1/0)", "isDefault:开台默认(1/0)",
					"classes:适用类别编号(逗号分隔)");
		}
		case "PaiduiTableInfo": {
			Rec.QueueType t = isNew ? new Rec.QueueType() : find(store.queueTypes, x -> x.id.equals(pid));
			if (save && r.formValue("mem").isEmpty())
				return doc("排队餐位", "<p>人数不能为空</p>");
			return edit("排队餐位", t, isNew, () -> {
				t.id = store.nextId();
				store.queueTypes.add(t);
			}, r, save, "name:餐位名称", "mem:人数");
		}
		case "UserInfo": {
			Rec.User u = isNew ? new Rec.User() : store.users.get(pid);
			if (isNew && save && (r.formValue("id").isEmpty() || store.users.containsKey(r.formValue("id"))))
				return doc("员工信息", "<p>员工编号为空或已存在</p>");
			return edit("员工信息", u, isNew, () -> store.users.put(u.id, u), r, save,
					isNew ? new String[] {"id:员工编号", "name:姓名", "pw:密码", "tel:电话", "type:类型"}
							: new String[] {"name:姓名", "pw:密码", "tel:电话", "type:类型"});
		}
		case "GoodsInfo": {
			Rec.Goods x = isNew ? new Rec.Goods() : store.goods.get(pid);
			if (save && x != null && r.parts().get("image") instanceof byte[] && ((byte[]) r.parts().get("image")).length > 0)
				x.image = (byte[]) r.parts().get("image");
			return edit("商品信息", x, isNew, () -> {
				x.id = String.valueOf(store.goods.keySet().stream().mapToLong(s -> (long) Store.num(s)).max().orElse(0) + 10);
				store.goods.put(x.id, x);
			}, r, save, "name:商品名称", "queryId:助记码", "price:价格", "mprice:会员价", "unit:单位", "classId:类别编号",
					"stockManaged:库存管理(1/0)", "image:图片:file");
		}
		case "MemChongzhi":
		case "Chongzhi": {
			if (!save)
				return doc("会员充值", fields("card:会员卡号", "amount:充值金额"));
			Rec.Member m = store.member(r.formValue("card"));
			if (m == null || !Store.isNum(r.formValue("amount")))
				return doc("会员充值", "<p>会员卡号或金额不正确</p>");
			m.cash += Store.num(r.formValue("amount"));
			return done("会员充值", "OK", "余额 " + Store.decimal(m.cash));
		}
		case "MemChangeCard": {
			if (!save)
				return doc("会员换卡", fields("card:原卡号", "newCard:新卡号"));
			Rec.Member m = store.member(r.formValue("card"));
			if (m == null || r.formValue("newcard").isEmpty() || store.member(r.formValue("newcard")) != null)
				return doc("会员换卡", "<p>原卡号不正确或新卡号已使用</p>");
			m.card = r.formValue("newcard");
			return done("会员换卡", "OK", "新卡号 " + esc(m.card));
		}
		case "Coupons": {
			if (save && !r.formValue("code").isEmpty())
				store.addCoupon(r.formValue("code"), Store.num(r.formValue("value")), Store.num(r.formValue("min")), false, false);
			List<Object[]> rows = new ArrayList<>();
			store.coupons.values().forEach(c -> rows.add(new Object[] {c.code, Store.decimal(c.value), Store.decimal(c.min),
					c.expired ? "过期" : c.used ? "已使用" : "有效"}));
			return doc("优惠券", table(new String[] {"券号", "金额", "最低消费", "状态"}, rows)
					+ fields("code:券号", "value:金额", "min:最低消费") + close());
		}
		case "Zhuanpan":
		case "Guaguaka":
			return settings(g.equals("Zhuanpan") ? "幸运大转盘" : "刮刮卡", g, r, save, "prizes:奖品(逗号分隔)", "open:开启(1/0)");
		case "ShopTakeaway":
			return settings("外卖设置", g, r, save, "takeoutSwitch:开启外卖(1/0)", "deliveryArea:配送范围",
					"deliveryFee:配送费", "minOrderPrice:起送价", "openTime:营业开始", "closeTime:营业结束");
		case "ApplayAliPay":
			return settings("申请支付宝支付", g, r, save, "name:商户名称", "account:支付宝账号", "tel:联系电话");
		case "ApplayWXPay":
			if (save)
				settings("申请微信支付", g, r, true, "name:商户名称", "tel:联系电话");
			return save ? done("申请微信支付", "https://www." + store.domain + "/WX_TYSH_JJ?shopId=" + shop.id, "已提交")
					: doc("申请微信支付", fields("name:商户名称", "tel:联系电话"));
		case "ShopBase": {
			boolean create = r.q("shopid").equals("0");
			Rec.Shop s = create ? new Rec.Shop() : shop;
			if (!save)
				return form("店铺信息", s, "name:店铺名称", "address:地址", "notice:公告", "logo:店铺LOGO:file");
			if (create)
				s = store.newShop(r.formValue("name"));
			bind(s, r, "name:", "address:", "notice:");
			if (r.parts().get("logo") instanceof byte[] && ((byte[]) r.parts().get("logo")).length > 0)
				s.logo = (byte[]) r.parts().get("logo");
			return done("店铺信息", s.id + Store.UP + s.name, "已保存");
		}
		case "ShopPhoto":
			if (!save)
				return doc("店铺照片", fields("photo:照片:file"));
			if (r.parts().get("photo") instanceof byte[])
				shop.photo = (byte[]) r.parts().get("photo");
			return done("店铺照片", "OK", "已上传");
		case "MenuQRCode":
			return doc("菜单二维码", qr("https://m." + store.domain + "/Android/ShopOrder?ShopID=" + shop.id) + close());
		case "TableQRCode": {
			StringBuilder b = new StringBuilder();
			store.tables.values().forEach(t -> b.append("<div><b>").append(esc(t.name)).append("</b>").append(
					qr("https://m." + store.domain + "/Android/ShopOrder/0?shopId=" + shop.id + "&tableId=" + t.id)).append("</div>"));
			return doc("餐台二维码", b + close());
		}
		case "StockInfo": {
			List<Object[]> rows = new ArrayList<>();
			store.goods.values().stream().filter(x -> x.stockManaged)
					.forEach(x -> rows.add(new Object[] {x.id, x.name, Store.decimal(x.stock), Store.whole(x.stockTotal)}));
			return doc("库存信息", table(new String[] {"编号", "商品", "库存", "累计采购"}, rows) + close());
		}
		case "TodayConsum":
			return doc("今日营业", summary(bills(b -> b.time.toLocalDate().equals(LocalDate.now()))) + close());
		case "CountConsum": {
			Map<LocalDate, List<Rec.Bill>> days = new LinkedHashMap<>();
			store.bills.forEach(b -> days.computeIfAbsent(b.time.toLocalDate(), k -> new ArrayList<>()).add(b));
			List<Object[]> rows = new ArrayList<>();
			days.forEach((d, bs) -> rows.add(new Object[] {d, bs.size(), Store.decimal(sum(bs, b -> b.total)),
					Store.decimal(sum(bs, b -> Store.num(b.paid)))}));
			return doc("营业统计", table(new String[] {"日期", "单数", "消费总额", "实收"}, rows) + close());
		}
		case "GoodsConsum": {
			Map<String, double[]> m = new LinkedHashMap<>();
			for (Rec.Bill b : store.bills)
				for (Object[] it : Store.netItems(b)) {
					Rec.Line l = (Rec.Line) it[0];
					double[] a = m.computeIfAbsent(l.name, k -> new double[3]);
					a[0] += (Double) it[1];
					a[1] += (Double) it[1] * l.price;
					a[2] += (Double) it[3];
				}
			List<Object[]> rows = new ArrayList<>();
			m.forEach((k, a) -> rows.add(new Object[] {k, Store.decimal(a[0]), Store.decimal(a[1]), Store.decimal(a[2])}));
			return doc("商品销售统计", table(new String[] {"商品", "数量", "金额", "赠送数量"}, rows) + close());
		}
		case "EndWork": {
			LocalDateTime from = shop.lastEndWork == null ? LocalDateTime.MIN : shop.lastEndWork;
			if (save) {
				shop.lastEndWork = LocalDateTime.now();
				return done("交班", "OK", "已交班");
			}
			return doc("交班", "<p>本班开始：" + (shop.lastEndWork == null ? "-" : shop.lastEndWork.format(Store.TIME))
					+ "</p>" + summary(bills(b -> b.time.isAfter(from))) + fields() + close());
		}
		case "MemCardCount": {
			List<Object[]> rows = new ArrayList<>();
			store.memberTypes.values().forEach(t -> {
				List<Rec.Member> ms = new ArrayList<>();
				store.members.stream().filter(x -> x.typeId == t.id).forEach(ms::add);
				rows.add(new Object[] {t.name, ms.size(), Store.decimal(ms.stream().mapToDouble(x -> x.cash).sum()),
						Store.decimal(ms.stream().mapToDouble(x -> x.points).sum())});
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

	private String mobilePage(String path, Req r, boolean save) {
		Rec.Shop shop = store.shop(r.q("shopid"));
		switch (path) {
		case "/Android/AppHelp/0":
			return doc("使用帮助", "<div id=menu style='display:none'><a href='#start'>开台点菜</a> · <a href='#pay'>结账</a></div>"
					+ "<h3 id=start>开台点菜</h3><p>在点餐页选择空闲餐台开台，然后点菜。</p><h3 id=pay>结账</h3>"
					+ "<p>在餐台上选择结账，选择付款方式后确认。</p><script>function showLeftMenu(){var m=document"
					+ ".getElementById('menu');m.style.display=m.style.display=='none'?'block':'none';}</script>" + close());
		case "/Android/BBSList/0": {
			StringBuilder b = new StringBuilder("<ul>");
			store.feedback.forEach(f -> b.append("<li>").append(esc(f)).append("</li>"));
			return doc("意见反馈", b + "</ul><p><a href='/Android/BBSWrit/0?shopId=" + shop.id + "'>写反馈</a></p>" + close());
		}
		case "/Android/BBSWrit/0":
			if (!save)
				return doc("写反馈", fields("text:内容"));
			store.feedback.add(r.formValue("text"));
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

	private static <T> T find(List<T> l, Predicate<T> p) {
		return l.stream().filter(p).findFirst().orElse(null);
	}

	private static int intOf(String s) {
		return (int) Store.num(s);
	}

	private List<Rec.Bill> bills(Predicate<Rec.Bill> p) {
		List<Rec.Bill> l = new ArrayList<>();
		store.bills.stream().filter(p).forEach(l::add);
		return l;
	}

	private static double sum(List<Rec.Bill> bs, java.util.function.ToDoubleFunction<Rec.Bill> f) {
		return bs.stream().mapToDouble(f).sum();
	}

	/** Figures of a set of bills: totals and the split by pay type. */
	private static String summary(List<Rec.Bill> bs) {
		String[][] pay = {{"现金", "0", "4"}, {"微信", "6", "6"}, {"支付宝", "7", "7"}};
		List<Object[]> rows = new ArrayList<>(Arrays.asList(new Object[] {"单数", bs.size()},
				new Object[] {"消费总额", Store.decimal(sum(bs, b -> b.total))}, new Object[] {"赠送", Store.decimal(sum(bs, b -> b.gift))},
				new Object[] {"折扣", Store.decimal(sum(bs, b -> b.discount))}, new Object[] {"优惠券", Store.decimal(sum(bs, b -> b.coupon))},
				new Object[] {"抹零", Store.decimal(sum(bs, b -> b.rounding))},
				new Object[] {"会员卡", Store.decimal(sum(bs, b -> b.memberPay))},
				new Object[] {"实收", Store.decimal(sum(bs, b -> Store.num(b.paid)))}));
		for (String[] p : pay)
			rows.add(new Object[] {p[0], Store.decimal(sum(bs, b -> b.payType.equals(p[1]) || b.payType.equals(p[2])
					? Store.num(b.paid) : 0))});
		return table(new String[] {"项目", "金额"}, rows);
	}

	private String settings(String title, String key, Req r, boolean save, String... specs) {
		if (save) {
			for (String s : specs) {
				String f = s.split(":")[0];
				store.settings.put(key + "." + f, r.formValue(f.toLowerCase()));
			}
			return done(title, "OK", "已保存");
		}
		StringBuilder b = new StringBuilder();
		for (String s : specs) {
			String[] p = s.split(":");
			b.append(input(p[0], p[1], store.settings.getOrDefault(key + "." + p[0], ""), false));
		}
		return doc(title, formTag(b.toString(), false));
	}

	/** Shows the record's form, or saves the posted values into it (a new record is then added). */
	private String edit(String title, Object rec, boolean isNew, Runnable add, Req r, boolean save, String... specs) {
		if (rec == null)
			return doc(title, "<p>记录不存在</p>");
		if (!save)
			return form(title, rec, specs);
		bind(rec, r, specs);
		if (isNew)
			add.run();
		return done(title, "OK", "已保存");
	}

	/** Form of public fields; spec = "field:label[:file]". */
	private static String form(String title, Object rec, String... specs) {
		StringBuilder b = new StringBuilder();
		boolean file = false;
		for (String s : specs) {
			String[] p = s.split(":");
			file |= p.length > 2;
			b.append(p.length > 2 ? input(p[0], p[1], "", true) : input(p[0], p[1], get(rec, p[0]), false));
		}
		return doc(title, formTag(b.toString(), file));
	}

	private static String fields(String... specs) {
		StringBuilder b = new StringBuilder();
		boolean file = false;
		for (String s : specs) {
			String[] p = s.split(":");
			file |= p.length > 2;
			b.append(input(p[0], p[1], "", p.length > 2));
		}
		return formTag(b.toString(), file);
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
			Object v = rec.getClass().getField(field).get(rec);
			return v == null ? "" : v instanceof Double ? Store.whole((Double) v) : v instanceof Boolean ? ((Boolean) v ? "1" : "0")
					: v.toString();
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException(field, e);
		}
	}

	/** Posted values (names case-insensitive) into the public fields named in the specs. */
	private static void bind(Object rec, Req r, String... specs) {
		for (String s : specs) {
			String[] p = s.split(":");
			String name = p[0].toLowerCase();
			if (p.length > 2 || !r.raw.containsKey(name) && !r.parts().containsKey(name))
				continue;
			String v = r.formValue(name).trim();
			try {
				Field f = rec.getClass().getField(p[0]);
				Class<?> t = f.getType();
				f.set(rec, t == int.class ? (Object) (int) Store.num(v) : t == double.class ? (Object) Store.num(v)
						: t == boolean.class ? (Object) (v.equals("1") || v.equalsIgnoreCase("true") || v.equals("on")) : v);
			} catch (ReflectiveOperationException e) {
				throw new IllegalArgumentException(p[0], e);
			}
		}
	}

	private static String table(String[] head, List<Object[]> rows) {
		StringBuilder b = new StringBuilder("<table border=1 cellspacing=0 cellpadding=4><tr>");
		for (String h : head)
			b.append("<th>").append(esc(h)).append("</th>");
		for (Object[] row : rows) {
			b.append("</tr><tr>");
			for (Object c : row)
				b.append("<td>").append(esc(String.valueOf(c))).append("</td>");
		}
		return b.append("</tr></table>").toString();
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

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("'", "&#39;").replace("\"", "&quot;");
	}

	private static String js(String s) {
		return s.replace("\\", "\\\\").replace("'", "\\'").replace("<", "\\x3c").replace("\n", "\\n");
	}
}
