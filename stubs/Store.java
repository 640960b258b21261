package stubs;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Stand-in for the shop's cloud database and business rules: ONE in-memory store that the HTTPS
 * server and the LAN cash-register server both answer from. Each public operation returns the reply
 * text of its endpoint (HTTP path or LAN command); tests may also read and change the records directly.
 */
public final class Store {
	public static final String SHOP_ID = "10000000000";
	static final String DN = "\u2193", UP = "\u2191", FS = "\uFE34", FE = "\uFE4F", VS = "\u224C";
	static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	public final Map<String, Rec.Shop> shops = new LinkedHashMap<>();
	public final Map<String, Rec.User> users = new LinkedHashMap<>();
	public final Map<String, Rec.Table> tables = new LinkedHashMap<>();
	public final Map<Integer, Rec.MenuClass> classes = new LinkedHashMap<>();
	public final Map<String, Rec.Goods> goods = new LinkedHashMap<>();
	public final List<Rec.Remark> remarks = new ArrayList<>();
	public final Map<Integer, Rec.Unit> units = new LinkedHashMap<>();
	public final Map<Integer, Rec.Discount> discounts = new LinkedHashMap<>();
	public final List<String[]> composes = new ArrayList<>(), rings = new ArrayList<>(); // B5, B6 records
	public final Map<Integer, Rec.MemberType> memberTypes = new LinkedHashMap<>();
	public final List<Rec.Member> members = new ArrayList<>();
	public final Map<String, Rec.Coupon> coupons = new LinkedHashMap<>();
	public final List<Rec.Call> calls = new ArrayList<>();
	public final List<Rec.QueueType> queueTypes = new ArrayList<>();
	public final List<Rec.QueueEntry> queue = new ArrayList<>();
	public final List<Rec.Waimai> waimai = new ArrayList<>();
	public final Map<String, String> telAddress = new LinkedHashMap<>(); // GetSongcanTel
	public final List<Rec.Bill> bills = new ArrayList<>();
	public final List<Rec.Payment> payments = new ArrayList<>();
	public final Set<String> payCodes = new HashSet<>();                  // customer pay codes that will pay
	public final Map<String, Integer> agents = new LinkedHashMap<>();     // agent id -> activation stock
	public final Map<String, String> smsCodes = new LinkedHashMap<>();    // tel -> last SMS code sent
	public final Map<String, String> settings = new LinkedHashMap<>();    // web-form settings (ShopTakeaway, Zhuanpan…)
	public final List<String> journal = new ArrayList<>();                // LAN notices with no data reply: F0007, B0003, B0004
	public final List<String> feedback = new ArrayList<>();               // BBSWrit posts
	public String domain = "shop.example", version = "1.0.3.0", apkName = "gpsy";
	private int seq, ids, lineIds, queueNo, waimaiNo;
	volatile Consumer<String> pusher = line -> { };

	public Store() {
		reset();
	}

	// ---------------------------------------------------------------- seed

	/** Back to the initial state (seeded like DatabaseSchema); push connections are not touched. */
	public synchronized void reset() {
		for (Object o : new Object[] {shops, users, tables, classes, goods, units, discounts, memberTypes, coupons,
				telAddress, agents, smsCodes, settings})
			((Map<?, ?>) o).clear();
		for (Object o : new Object[] {remarks, composes, rings, members, calls, queueTypes, queue, waimai, bills,
				payments, journal, feedback})
			((List<?>) o).clear();
		payCodes.clear();
		domain = "shop.example";
		version = "1.0.3.0";
		apkName = "gpsy";
		seq = 0;
		ids = 100;
		lineIds = 0;
		queueNo = 0;
		waimaiNo = 0;
		Rec.Shop s = new Rec.Shop();
		s.id = SHOP_ID;
		s.pw = "SHOP_PASSWORD_PLACEHOLDER";
		s.name = "示例演示餐厅";
		s.address = "示例软件 0000-0000000";
		s.notice = "欢迎使用示例收银系统";
		shops.put(s.id, s);
		addUser("0000", "管理员", "0000", "管理员");
		for (int i = 1; i <= 8; i++)
			addTable((i <= 4 ? "10" + i : "20" + (i - 4)), (i <= 4 ? "快餐" + i : "正餐" + (i - 4)), i <= 4 ? 7 : 8, i <= 4 ? 1 : 0);
		Object[][] cl = {{4, "炒菜类", 3, 1}, {5, "凉菜类", 4, 1}, {6, "主食类", 5, 3}, {7, "酒水类", 6, 4}};
		for (Object[] c : cl) {
			Rec.MenuClass m = new Rec.MenuClass();
			m.id = (Integer) c[0];
			m.name = (String) c[1];
			m.parent = (Integer) c[2];
			m.order = (Integer) c[3];
			classes.put(m.id, m);
		}
		String[] menu = {"10011", "炒干明太鱼", "CGMTY", "4", "35", "10021", "干煸鱿鱼", "G**Y", "4", "30",
				"10031", "火辣鸡爪", "HLJZ", "4", "36", "10041", "金沙地瓜", "JSDG", "4", "25",
				"20011", "拌板筋", "BBJ", "5", "28", "20021", "拌栗糕", "BLG", "5", "25",
				"30011", "海鲜盖饭", "HXGF", "6", "22", "30021", "韩式炒饭", "HSCF", "6", "20",
				"40011", "啤酒", "PJ", "7", "5", "40021", "白酒", "BJ", "7", "50"};
		for (int i = 0; i < menu.length; i += 5) {
			Rec.Goods g = new Rec.Goods();
			g.id = menu[i];
			g.name = menu[i + 1];
			g.queryId = menu[i + 2];
			g.classId = Integer.parseInt(menu[i + 3]);
			g.price = g.mprice = Double.parseDouble(menu[i + 4]);
			goods.put(g.id, g);
		}
		stockItem("40011", 20);
		stockItem("40021", 10);
		String[] rm = {"淡一点", "DYD", "咸一点", "XYD", "不辣的", "BLD", "辣一点", "LYD", "点餐错误", "DDCW", "上菜太慢", "SCTM",
				"不好吃", "BHC", "没吃完", "MCW"};
		for (int i = 0; i < 8; i++) {
			Rec.Remark r = new Rec.Remark();
			r.id = i + 1;
			r.type = i < 4 ? 0 : 1;
			r.name = rm[2 * i];
			r.queryId = rm[2 * i + 1];
			remarks.add(r);
		}
		String[] un = {"盘", "瓶", "碗", "袋", "个"};
		for (int i = 0; i < un.length; i++) {
			Rec.Unit u = new Rec.Unit();
			u.id = i + 1;
			u.name = un[i];
			units.put(u.id, u);
		}
		for (int i = 1; i <= 9; i++) {
			Rec.Discount d = new Rec.Discount();
			d.id = i;
			d.name = "打折方案" + i;
			discounts.put(i, d);
		}
		String[] mt = {"普通会员", "金卡会员"};
		for (int i = 0; i < mt.length; i++) {
			Rec.MemberType t = new Rec.MemberType();
			t.id = i + 1;
			t.name = mt[i];
			memberTypes.put(t.id, t);
		}
		addMember("8001", "张三", 500, 100, "000000", 0);
		addMember("8002", "李四", 50, 20, "123456", 0);
		addMember("8003", "王五", 100, 0, "000000", 1);
		addMember("8004", "赵六", 100, 0, "000000", 3);
		addCoupon("Q10", 10, 0, false, false);
		addCoupon("Q20", 20, 100, false, false);
		addCoupon("QDT", 5, 0, true, false);
		addCoupon("QXF", 5, 0, false, true);
		addQueueType("1", "小桌", "1-4人");
		addQueueType("2", "大桌", "5-10人");
		telAddress.put("13800000000", "示例路1号");
	}

	public synchronized Rec.User addUser(String id, String name, String pw, String type) {
		Rec.User u = new Rec.User();
		u.id = id;
		u.name = name;
		u.pw = pw;
		u.type = type;
		users.put(id, u);
		return u;
	}

	private void addTable(String id, String name, int area, int type) {
		Rec.Table t = new Rec.Table();
		t.id = id;
		t.name = name;
		t.area = area;
		t.type = type;
		tables.put(id, t);
	}

	private void stockItem(String id, double n) {
		Rec.Goods g = goods.get(id);
		g.stockManaged = true;
		g.stock = g.stockTotal = n;
		g.unit = "瓶";
	}

	public synchronized Rec.Member addMember(String card, String name, double cash, double points, String pw, int state) {
		Rec.Member m = new Rec.Member();
		m.id = members.size() + 1;
		m.card = card;
		m.code = String.format("M%04d", m.id);
		m.name = name;
		m.cash = cash;
		m.points = points;
		m.password = pw;
		m.state = state;
		members.add(m);
		return m;
	}

	public synchronized Rec.Coupon addCoupon(String code, double value, double min, boolean expired, boolean used) {
		Rec.Coupon c = new Rec.Coupon();
		c.code = code;
		c.value = value;
		c.min = min;
		c.expired = expired;
		c.used = used;
		coupons.put(code, c);
		return c;
	}

	public synchronized Rec.QueueType addQueueType(String id, String name, String mem) {
		Rec.QueueType t = new Rec.QueueType();
		t.id = id;
		t.name = name;
		t.mem = mem;
		queueTypes.add(t);
		return t;
	}

	// ---------------------------------------------------------------- helpers

	static double num(String s) {
		try {
			return Double.parseDouble(s.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	static boolean isNum(String s) {
		try {
			Double.parseDouble(s.trim());
			return true;
		} catch (RuntimeException e) {
			return false;
		}
	}

	/** Double text as Java prints it, rounded to fen: 36.0 */
	static String decimal(double x) {
		return Double.toString(Math.round(x * 100) / 100.0 + 0.0);
	}

	/** Integer text when whole (B data, prices): 36 */
	static String whole(double x) {
		return x == Math.rint(x) ? Long.toString((long) x) : decimal(x);
	}

	static String joinUp(Object... f) {
		return Arrays.stream(f).map(String::valueOf).collect(Collectors.joining(UP));
	}

	static String rows(Stream<String> s) {
		String r = s.collect(Collectors.joining(DN));
		return r.isEmpty() ? "0" : r;
	}

	/** Paged list: rows [page, page+20), "0" when none. */
	static String page(Stream<String> s, String page) {
		return rows(s.skip(Math.max(0, (long) num(page))).limit(20));
	}

	static boolean match(String str, Object... fields) {
		String q = str == null ? "" : str.trim().toLowerCase();
		return q.isEmpty() || Arrays.stream(fields).anyMatch(f -> String.valueOf(f).toLowerCase().contains(q));
	}

	static String now() {
		return LocalDateTime.now().format(TIME);
	}

	/** Bill and order numbers: yyyyMMdd + 4-digit sequence (12 chars, InputID). */
	synchronized String nextNo() {
		return LocalDateTime.now().format(DateTimeFormatter.BASIC_ISO_DATE) + String.format("%04d", ++seq);
	}

	synchronized String nextId() {
		return String.valueOf(++ids);
	}

	void push(String line) {
		pusher.accept(line);
	}

	public synchronized Rec.Table table(String id) {
		return tables.get(id);
	}

	public synchronized Rec.Goods goods(String id) {
		return goods.get(id);
	}

	public synchronized Rec.Member member(String card) {
		return members.stream().filter(m -> m.card.equals(card) || m.code.equals(card)).findFirst().orElse(null);
	}

	public synchronized Rec.Bill bill(String no) {
		return bills.stream().filter(b -> b.no.equals(no)).findFirst().orElse(null);
	}

	String userName(String id) {
		Rec.User u = users.get(id);
		return u == null ? id : u.name;
	}

	// ---------------------------------------------------------------- shell, shop, licence

	/** LoginCheck / G0003 (shopId null over LAN): the user's name, or exactly U+3000. */
	public synchronized String login(String shopId, String userId, String pw) {
		Rec.User u = users.get(userId);
		if ((shopId != null && !shops.containsKey(shopId)) || u == null || !u.pw.equals(pw))
			return "\u3000";
		return u.name;
	}

	public synchronized String changePassword(String userId, String pw) {
		Rec.User u = users.get(userId);
		if (u == null)
			return "用户不存在";
		u.pw = pw;
		return "OK";
	}

	public synchronized String versionCheck() {
		return "1" + version + apkName;
	}

	public synchronized String bindingShop(String shopId, String pw) {
		Rec.Shop s = shops.get(shopId);
		return s == null ? "0" : !s.pw.equals(pw) ? "1" : s.name;
	}

	public synchronized String sms(String tel) {
		String code = String.format("%06d", new Random().nextInt(1000000));
		smsCodes.put(tel, code);
		return code;
	}

	/** Refused unless a test added the agent with stock (agents.put(id, n)). */
	public synchronized String agentPay(String shopId, String agentId) {
		Integer stock = agents.get(agentId);
		if (stock == null)
			return "1";
		if (!shops.containsKey(shopId))
			return "3";
		if (stock <= 0)
			return "2";
		agents.put(agentId, stock - 1);
		return "OK";
	}

	public synchronized String users() {
		return rows(users.values().stream().map(u -> joinUp(u.id, u.name, u.tel, u.type)));
	}

	public synchronized Rec.Shop shop(String id) {
		Rec.Shop s = shops.get(id);
		return s != null ? s : shops.get(SHOP_ID);
	}

	/** ShopBase with shopId=0: a new shop (id = last id + 1) sharing this store's data. */
	public synchronized Rec.Shop newShop(String name) {
		Rec.Shop s = new Rec.Shop();
		s.id = String.valueOf(shops.keySet().stream().mapToLong(Long::parseLong).max().orElse(9999999999L) + 1);
		s.pw = "";
		s.name = name;
		shops.put(s.id, s);
		return s;
	}

	// ---------------------------------------------------------------- base data (B1…B8)

	public synchronized String baseData(String step) {
		switch (step.toUpperCase()) {
		case "B1":
			return rows(tables.values().stream().map(t -> joinUp(t.id, t.name, t.area, t.state, t.type, t.inputId,
					t.bookingId, whole(amount(t)), whole(t.deposit), t.checkIn, t.userId, t.order)));
		case "B2":
			return rows(classes.values().stream().map(c -> joinUp(c.id, c.name, c.parent, c.flag, c.order, c.use,
					c.printName.isEmpty() ? "0" : c.printName, c.printAddr.isEmpty() ? "0" : c.printAddr)));
		case "B31":
			return rows(goods.values().stream().map(g -> joinUp(g.id, g.name, g.queryId, g.classId, g.unit, whole(g.price),
					g.order, g.remark, g.hot, whole(g.mprice), g.bixuan)));
		case "B4":
			return rows(remarks.stream().map(r -> joinUp(r.id, r.type, r.name, r.queryId.isEmpty() ? "0" : r.queryId)));
		case "B5":
			return rows(composes.stream().map(a -> String.join(UP, a)));
		case "B6":
			return rows(rings.stream().map(a -> String.join(UP, a)));
		case "B7":
			return rows(discounts.values().stream().map(d -> joinUp(d.id, d.name, whole(d.value), d.flag,
					String.join(UP, d.days.split("")), d.strDate, d.endDate, d.order, d.isDefault, d.use)));
		case "B8":
			return rows(discounts.values().stream().flatMap(d -> Arrays.stream(d.classes.split(","))
					.map(String::trim).filter(c -> !c.isEmpty()).map(c -> joinUp(d.id, c, whole(d.value)))));
		default:
			return "0";
		}
	}

	public synchronized String setSystemType(String shopId, String tp) {
		shop(shopId).systemType = tp;
		return "OK";
	}

	/** getWaimaiOrder: OK, or "0" for a shop the server does not know. */
	public synchronized String waimaiSwitch(String shopId, String flg) {
		if (!shops.containsKey(shopId))
			return "0";
		shop(shopId).webOrder = "1".equals(flg);
		return "OK";
	}

	/** SaveSystemConfig: kept as sent; the per-class printers (after ↓) go to the classes (B2). */
	public synchronized String saveSystemConfig(String shopId, String data) {
		shop(shopId).config = data;
		String[] p = data.split(DN, 2);
		if (p.length == 2)
			for (String c : p[1].split(UP)) {
				String[] f = c.split("[\uFE34\uFE74]", -1);
				Rec.MenuClass mc = f.length == 3 && isNum(f[0]) ? classes.get((int) num(f[0])) : null;
				if (mc != null) {
					mc.printName = f[1];
					mc.printAddr = f[2];
				}
			}
		return "OK";
	}

	// ---------------------------------------------------------------- dine-in orders

	static double amount(Rec.Table t) {
		return t.lines.stream().filter(l -> !l.settled).mapToDouble(l -> l.qty * l.price * l.multiple).sum();
	}

	private static boolean open(Rec.Table t) {
		return t != null && (t.state == 2 || t.state == 5);
	}

	private Rec.Line line(Rec.Goods g, double qty, int multiple, String remark) {
		Rec.Line l = new Rec.Line();
		l.id = ++lineIds;
		l.menuId = g.id;
		l.classId = g.classId;
		l.name = g.name;
		l.unit = g.unit;
		l.price = g.price;
		l.mprice = g.mprice;
		l.qty = qty;
		l.multiple = multiple;
		l.remark = remark;
		return l;
	}

	/** Dish lines `MenuID︴qty︴remark︴multiple﹏…` (U+FE74 ﹴ also taken as separator) as field arrays. */
	static List<String[]> dishLines(String payload) {
		List<String[]> r = new ArrayList<>();
		for (String s : payload.split(FE)) {
			String[] f = s.split("[\uFE34\uFE74]", -1);
			if (!s.trim().isEmpty())
				r.add(f.length >= 4 ? f : Arrays.copyOf(f, 4));
		}
		return r;
	}

	/** Ordered minus returned/given-away quantity of one dish in the open (unsettled) order. */
	private static double ordered(Rec.Table t, String menuId) {
		return t.lines.stream().filter(l -> !l.settled && l.menuId.equals(menuId) && l.multiple != 0)
				.mapToDouble(l -> l.qty * l.multiple).sum();
	}

	/** ZhengcanKaitai1 / F0002: OK, 0 bad table, 1 table not free (free or reserved tables open). */
	public synchronized String openTable(String tbl, String persons, String deposit, String uid, String yuyue) {
		Rec.Table t = tables.get(tbl);
		if (t == null)
			return "0";
		if (t.state != 1 && t.state != 3)
			return "1";
		t.state = 2;
		t.inputId = nextNo();
		t.deposit = num(deposit);
		t.persons = persons;
		t.userId = uid;
		t.checkIn = now();
		t.bookingId = "";
		t.lines = new ArrayList<>();
		return "OK";
	}

	/** AddZhengcanConsum / F0003 */
	public synchronized String addDishes(String tbl, String uid, String payload) {
		Rec.Table t = tables.get(tbl);
		if (!open(t))
			return "餐台未开台";
		List<Rec.Line> add = new ArrayList<>();
		for (String[] f : dishLines(payload)) {
			Rec.Goods g = goods.get(f[0]);
			if (g == null || num(f[1]) <= 0)
				return "菜品错误：" + f[0];
			add.add(line(g, num(f[1]), "0".equals(f[3]) ? 0 : 1, f[2] == null ? "" : f[2]));
		}
		if (add.isEmpty())
			return "没有菜品";
		t.lines.addAll(add);
		t.state = 2;
		return "OK";
	}

	/** DelZhengcanConsum / F0009 (return: a -1 row) and ZengZhengcanConsum / F0010 (gift: -1 and 0 rows). */
	public synchronized String returnOrGift(String tbl, String uid, String payload, boolean gift) {
		Rec.Table t = tables.get(tbl);
		if (!open(t))
			return "餐台未开台";
		List<Rec.Line> add = new ArrayList<>();
		for (String[] f : dishLines(payload)) {
			Rec.Goods g = goods.get(f[0]);
			double q = num(f[1]);
			double left = g == null ? 0 : ordered(t, g.id)
					- add.stream().filter(l -> l.menuId.equals(g.id) && l.multiple < 0).mapToDouble(l -> l.qty).sum();
			if (q <= 0 || q > left + 1e-9)
				return (gift ? "赠送" : "退菜") + "数量超过点菜数量";
			Rec.Line l = line(g, q, -1, "");
			l.returned = !gift;
			add.add(l);
			if (gift)
				add.add(line(g, q, 0, ""));
		}
		t.lines.addAll(add);
		return "OK";
	}

	private static String row(Rec.Line l, boolean settledFlag) {
		return joinUp(l.id, l.menuId, l.classId, decimal(l.qty), l.multiple, l.name, decimal(l.price), l.unit,
				settledFlag ? (l.settled ? 1 : 0) : decimal(l.mprice));
	}

	/** GetZhengcanConsumList / F0004: `deposit|rows` of the unsettled lines. */
	public synchronized String consumList(String tbl) {
		Rec.Table t = tables.get(tbl);
		if (t == null)
			return "0.0|0";
		return decimal(t.deposit) + "|" + rows(t.lines.stream().filter(l -> !l.settled).map(l -> row(l, false)));
	}

	/** GetZhengcanConsumList1 / F0011: every line with its settled flag. */
	public synchronized String consumList1(String tbl) {
		Rec.Table t = tables.get(tbl);
		return t == null ? "0" : rows(t.lines.stream().map(l -> row(l, true)));
	}

	/** GukeYajin / F0006 */
	public synchronized String addDeposit(String tbl, String price) {
		Rec.Table t = tables.get(tbl);
		if (!open(t))
			return "餐台未开台";
		if (!isNum(price) || num(price) <= 0)
			return "押金金额错误";
		t.deposit += num(price);
		return "OK";
	}

	/** ZhengcanZhuantai / F0008 (ZhuantaiActivity): OK, 0 bad table, 1 target not free, else error. */
	public synchronized String moveOrder(String fromTable, String toTable) {
		Rec.Table a = tables.get(fromTable), b = tables.get(toTable);
		if (a == null || b == null)
			return "0";
		if (!open(a))
			return "餐台未开台";
		if (b.state != 1)
			return "1";
		b.state = a.state;
		b.inputId = a.inputId;
		b.lines = a.lines;
		b.deposit = a.deposit;
		b.persons = a.persons;
		b.userId = a.userId;
		b.checkIn = a.checkIn;
		free(a);
		return "OK";
	}

	/** KuaicanQingtai / F0012: an in-use fast-food table is free again: OK, 0 bad table, 1 not in use. */
	public synchronized String clearTable(String tbl) {
		Rec.Table t = tables.get(tbl);
		if (t == null || t.type == 0)
			return "0";
		if (t.state != 2)
			return "1";
		free(t);
		return "OK";
	}

	private static void free(Rec.Table t) {
		t.state = 1;
		t.inputId = "";
		t.lines = new ArrayList<>();
		t.deposit = 0;
		t.persons = "";
		t.userId = "0";
		t.checkIn = "1900-01-01 00:00:00";
	}

	// ---------------------------------------------------------------- checkout, bills

	/** Fields 1–15 shared by the dine-in record D and the fast-food record R. */
	private Rec.Bill bill(String[] f, String kind) {
		Rec.Bill b = new Rec.Bill();
		b.kind = kind;
		b.total = num(f[1]);
		b.payable = num(f[2]);
		b.paid = f[3];
		b.discountId = f[4];
		b.discount = num(f[5]);
		b.couponName = f[6];
		b.couponNo = f[7];
		b.coupon = num(f[8]);
		if ("1".equals(f[9])) {
			b.memberCode = f[10];
			b.memberCard = f[11];
			b.memberPayMode = f[12];
			b.memberPay = num(f[13]);
		}
		b.userId = f[14];
		b.cashier = userName(f[14]);
		b.payType = f[15];
		b.time = LocalDateTime.now();
		Rec.Discount d = isNum(f[4]) ? discounts.get((int) num(f[4])) : null;
		b.discountName = "10".equals(f[4]) ? "会员价" : d == null ? "" : d.name;
		return b;
	}

	/** Member payment (sign 1) or refund (-1); null or the error text. */
	private String chargeMember(Rec.Bill b, int sign) {
		if (b.memberPay == 0)
			return null;
		Rec.Member m = member(b.memberCard.isEmpty() ? b.memberCode : b.memberCard);
		if (m == null)
			return "会员卡号不正确";
		double a = sign * b.memberPay;
		boolean points = "2".equals(b.memberPayMode);
		if ((points ? m.points : m.cash) < a - 1e-9)
			return points ? "会员卡积分不足" : "会员卡余额不足";
		if (points)
			m.points -= a;
		else
			m.cash -= a;
		return null;
	}

	/** Stock of stock-managed dishes, coupon use: applied (sign 1) or undone (-1). */
	private void applyBill(Rec.Bill b, int sign) {
		for (Rec.Line l : b.lines) {
			Rec.Goods g = goods.get(l.menuId);
			if (g != null && g.stockManaged)
				g.stock -= sign * l.qty * (l.multiple == 0 ? 1 : l.multiple == 2 ? -1 : l.multiple);
		}
		Rec.Coupon c = coupons.get(b.couponNo);
		if (c != null)
			c.used = sign > 0;
	}

	private static double gift(List<Rec.Line> ls) {
		return ls.stream().filter(l -> l.multiple == 0).mapToDouble(l -> l.qty * l.price).sum();
	}

	/** CheckoutInfoSByAPP (data D + `|2`) / F0005: `1<billNo>`; D[17]=1 temp-settles, else frees the table. */
	public synchronized String checkoutDineIn(String d) {
		String[] f = d.split("\\|", -1);
		if (f.length < 18)
			return "数据格式错误";
		Rec.Table t = tables.get(f[0]);
		if (!open(t))
			return "餐台未开台";
		Rec.Bill b = bill(f, "S");
		b.tableId = t.id;
		b.tableName = t.name;
		b.deposit = num(f[16]);
		b.tempSettle = "1".equals(f[17]);
		String err = chargeMember(b, 1);
		if (err != null)
			return err;
		List<Rec.Line> ls = t.lines.stream().filter(l -> !l.settled).collect(Collectors.toList());
		b.lines = ls.stream().map(Rec.Line::copy).collect(Collectors.toList());
		b.gift = gift(ls);
		b.rounding = Math.max(0, b.payable - b.discount - b.coupon - b.memberPay - b.deposit - num(b.paid));
		b.orderId = t.inputId.isEmpty() ? nextNo() : t.inputId;
		b.no = b.tempSettle ? nextNo() : b.orderId;
		applyBill(b, 1);
		if (b.tempSettle) {
			ls.forEach(l -> l.settled = true);
			t.state = 5;
			t.deposit = Math.max(0, t.deposit - b.deposit);
		} else
			free(t);
		bills.add(b);
		return "1" + b.no;
	}

	/** CheckoutInfoBByAPP (data R + `|2`/`|1`) / D0001: `1<orderNo>` (yyyyMMdd+seq). */
	public synchronized String checkoutFast(String r) {
		String[] f = r.split("\\|", -1);
		if (f.length < 23)
			return "数据格式错误";
		Rec.Bill b = bill(f, "B");
		for (String[] x : dishLines(f[22])) {
			Rec.Goods g = goods.get(x[0]);
			if (g == null || num(x[1]) == 0)
				return "菜品错误：" + x[0];
			b.lines.add(line(g, num(x[1]), (int) num(x[3]), x[2] == null ? "" : x[2]));
		}
		b.fee = f[16];
		b.phone = f[18];
		b.address = f[19];
		b.shiftNo = f[20];
		b.returnMode = f[20].length() > 1 && f[20].endsWith("3");
		Rec.Table t = tables.get(f[0]);
		b.tableId = f[0];
		b.tableName = t != null ? t.name : f[20].startsWith("2") ? "外卖" : "快餐";
		b.gift = gift(b.lines);
		b.rounding = Math.max(0, Math.abs(b.payable) - Math.abs(num(b.paid)));
		String err = chargeMember(b, b.returnMode ? -1 : 1);
		if (err != null)
			return err;
		if (!b.phone.isEmpty() && !b.address.isEmpty())
			telAddress.put(b.phone, b.address);
		b.no = b.orderId = nextNo();
		applyBill(b, 1);
		bills.add(b);
		return "1" + b.no;
	}

	/**
	 * Per dish: normal qty (ordered − returned − given away), returned qty, gift qty; the list
	 * every bill view uses (getFanjiezhangList menuList, RePrint items, reports).
	 */
	static List<Object[]> netItems(Rec.Bill b) {
		Map<String, double[]> m = new LinkedHashMap<>();
		Map<String, Rec.Line> first = new LinkedHashMap<>();
		for (Rec.Line l : b.lines) {
			double[] a = m.computeIfAbsent(l.menuId, k -> new double[3]);
			first.putIfAbsent(l.menuId, l);
			if (l.multiple == 0)
				a[2] += l.qty;
			else if (l.multiple == -1) {
				a[0] -= l.qty;
				if (l.returned)
					a[1] += l.qty;
			} else
				a[0] += l.qty;
		}
		List<Object[]> r = new ArrayList<>();
		m.forEach((id, a) -> r.add(new Object[] {first.get(id), a[0], a[1], a[2]}));
		return r;
	}

	/** getFanjiezhangList: records `no$table$time$price$menuList` joined by ↑; date 1 = 3 h, 2 = 24 h. */
	public synchronized String reverseList(String date) {
		LocalDateTime from = LocalDateTime.now().minusHours("1".equals(date) ? 3 : 24);
		String r = bills.stream().filter(b -> b.time.isAfter(from)).sorted((x, y) -> y.time.compareTo(x.time))
				.map(b -> String.join("$", b.no, b.tableName, b.time.format(TIME),
						decimal(isNum(b.paid) ? num(b.paid) : b.payable), menuList(b)))
				.collect(Collectors.joining(UP));
		return r.isEmpty() ? "0" : r;
	}

	static String menuList(Rec.Bill b) {
		List<String> r = new ArrayList<>();
		for (Object[] it : netItems(b)) {
			String id = ((Rec.Line) it[0]).menuId;
			double[] q = {(Double) it[1], (Double) it[2], (Double) it[3]};
			String[] state = {"1", "2", "3"};
			for (int k = 0; k < 3; k++)
				if (q[k] > 0)
					r.add(id + "\u2261" + decimal(q[k]) + "\u2261" + state[k]);
		}
		return String.join("\u22A5", r);
	}

	/** FanJiezhang: "0" = reversed (bill removed; a dine-in order goes back to its table). */
	public synchronized String reverse(String no) {
		Rec.Bill b = bill(no);
		if (b == null)
			return "账单不存在";
		if ("S".equals(b.kind)) {
			Rec.Table t = tables.get(b.tableId);
			boolean same = open(t) && t.inputId.equals(b.orderId);
			if (t == null || !same && t.state != 1)
				return "餐台正在使用，不能反结账";
			if (!same) {
				t.state = 2;
				t.inputId = b.orderId;
				t.checkIn = now();
			}
			for (Rec.Line l : b.lines)
				t.lines.add(l.copy());
			t.deposit += b.deposit;
			t.state = 2;
		}
		chargeMember(b, b.returnMode ? 1 : -1);
		applyBill(b, -1);
		bills.remove(b);
		return "0";
	}

	/** RePrint: 16 `$` fields. */
	public synchronized String rePrint(String no) {
		Rec.Bill b = bill(no);
		if (b == null)
			return "账单不存在";
		List<String> items = new ArrayList<>();
		for (Object[] it : netItems(b)) {
			Rec.Line l = (Rec.Line) it[0];
			if ((Double) it[1] > 0)
				items.add(String.join("\u2261", "1", l.name, decimal((Double) it[1]), decimal((Double) it[1] * l.price)));
			if ((Double) it[3] > 0)
				items.add(String.join("\u2261", "0", l.name, decimal((Double) it[3]), decimal((Double) it[3] * l.price)));
		}
		return String.join("$", b.no, b.tableName, decimal(b.total), decimal(b.gift), b.discountName, decimal(b.discount),
				b.couponName, decimal(b.coupon), decimal(b.rounding), "4".equals(b.payType) ? "0" : b.payType, decimal(num(b.paid)),
				b.memberCard, decimal(b.memberPay), b.cashier, b.time.format(TIME), String.join("\u22A5", items));
	}

	/** GetMemberInfoByAPP / C0001: 0 wrong, 1 disabled, 3 expired, else `card↑code↑cash↑points↑password`. */
	public synchronized String memberInfo(String card) {
		Rec.Member m = members.stream().filter(x -> x.card.equals(card)).findFirst().orElse(null);
		if (m == null || m.state == 1 || m.state == 3)
			return m == null ? "0" : String.valueOf(m.state);
		return joinUp(m.card, m.code, decimal(m.cash), decimal(m.points), m.password.isEmpty() ? "000000" : m.password);
	}

	/** GetDianziCoupon: value / "" invalid / DT expired / XF used / MIN below minimum. */
	public synchronized String coupon(String varData, String price) {
		String[] p = varData.split(VS, -1);
		Rec.Coupon c = coupons.get(p[p.length - 1]);
		return c == null ? "" : c.expired ? "DT" : c.used ? "XF" : num(price) < c.min ? "MIN" : decimal(c.value);
	}

	public synchronized String deliveryAddress(String tel) {
		return telAddress.getOrDefault(tel, "");
	}

	// ---------------------------------------------------------------- payments (complete only by a test's call)

	static String[] varData(String body) {
		String s = body.startsWith("var_data=") ? body.substring(9) : body;
		return Arrays.copyOf(s.split(VS, -1), 5);
	}

	/** NativePay/PreCreate QR: a pending payment; the reply is the https URL of its QR PNG. */
	public synchronized String nativePay(String kind, String body) {
		String[] f = varData(body);
		Rec.Payment p = payment(kind, f);
		p.device = f[2];
		p.amount = f[3];
		return "https://www." + domain + "/img/qr.png?t=" + URLEncoder.encode(payText(p), StandardCharsets.UTF_8);
	}

	public String payText(Rec.Payment p) {
		return "https://m." + domain + "/Pay/0?id=" + p.id;
	}

	/** MicroPay/Run, BarcodePay/AliPayBarCode: paid only if a test put the code in payCodes (used once). */
	public synchronized String barcodePay(String kind, String body) {
		String[] f = varData(body);
		Rec.Payment p = payment(kind, f);
		p.device = f[2];
		p.amount = f[3];
		p.code = f[4] == null ? "" : f[4];
		p.paid = payCodes.remove(p.code);
		return p.paid ? "SUCCESS" : "支付错误：付款码无效";
	}

	private Rec.Payment payment(String kind, String[] f) {
		Rec.Payment p = new Rec.Payment();
		p.id = nextId();
		p.kind = kind;
		p.purpose = f[0];
		p.shopId = f[1];
		p.time = LocalDateTime.now();
		payments.add(p);
		return p;
	}

	/** A test's call: the payment (by id, or the newest unpaid one if null) is paid; pushes PAY_OK. */
	public synchronized Rec.Payment markPaid(String id) {
		Rec.Payment p = null;
		for (Rec.Payment x : payments)
			if (id == null ? !x.paid : x.id.equals(id))
				p = x;
		if (p != null) {
			p.paid = true;
			push("PAY_OK");
		}
		return p;
	}

	// ---------------------------------------------------------------- goods, units, stock, members, discounts

	String className(int id) {
		Rec.MenuClass c = classes.get(id);
		return c == null ? String.valueOf(id) : c.name;
	}

	public synchronized String goodsList(String page, String str) {
		return page(goods.values().stream().filter(g -> match(str, g.id, g.name, g.queryId))
				.map(g -> joinUp(g.id, g.name, decimal(g.price), g.unit, className(g.classId))), page);
	}

	/** SaveGoodsList: new dishes `name↑price↓…` of one unit and class. */
	public synchronized String saveGoods(String unitId, String classId, String list) {
		Rec.Unit u = isNum(unitId) ? units.get((int) num(unitId)) : null;
		for (String s : list.split(DN)) {
			String[] f = s.split(UP, -1);
			if (s.trim().isEmpty() || f[0].trim().isEmpty())
				continue;
			Rec.Goods g = new Rec.Goods();
			g.id = String.valueOf(goods.keySet().stream().mapToLong(Store::longNum).max().orElse(0) + 10);
			g.name = f[0].trim();
			g.price = g.mprice = f.length > 1 ? num(f[1]) : 0;
			g.unit = u == null ? "份" : u.name;
			g.classId = (int) num(classId);
			goods.put(g.id, g);
		}
		return "OK";
	}

	private static long longNum(String s) {
		return (long) num(s);
	}

	public synchronized String unitList(String page, String str) {
		return page(units.values().stream().filter(u -> match(str, u.name))
				.map(u -> joinUp(u.id, u.name, u.use ? "使用" : "停用")), page);
	}

	public synchronized String memberList(String page, String str) {
		return page(members.stream().filter(m -> match(str, m.name, m.card, m.tel)).map(m -> joinUp(m.id, m.name, m.card)),
				page);
	}

	public synchronized String memberTypeList(String page, String str) {
		return page(memberTypes.values().stream().filter(t -> match(str, t.name)).map(t -> joinUp(t.id, t.name)), page);
	}

	public synchronized String discountList(String page, String str) {
		return page(discounts.values().stream().filter(d -> match(str, d.name))
				.map(d -> joinUp(d.id, d.name, whole(d.value), d.use == 1 ? "使用" : "不使用")), page);
	}

	public synchronized String stockList() {
		return rows(goods.values().stream().filter(g -> g.stockManaged)
				.map(g -> joinUp(g.id, g.name, decimal(g.stock), whole(g.stockTotal))));
	}

	/** StockCaigou (purchase: stock and total grow) / StockPandian (count: stock set); data `id︴qty︴text`. */
	public synchronized String stock(String data, boolean count) {
		String[] f = Arrays.copyOf(data.split("[\uFE34\uFE74]", -1), 3);
		Rec.Goods g = goods.get(f[0]);
		if (g == null || !g.stockManaged)
			return "商品不存在";
		double q = f[1] != null && isNum(f[1]) ? num(f[1]) : -1;
		if (q < 0 || q == 0 && !count)
			return "数量错误";
		if (count)
			g.stock = q;
		else {
			g.stock += q;
			g.stockTotal += q;
		}
		return "OK";
	}

	// ---------------------------------------------------------------- calls, queue, takeaway

	private Rec.Call call(String table, String intercom, String voice, String message, byte[] audio) {
		Rec.Call c = new Rec.Call();
		c.id = nextId();
		c.table = table == null || table.isEmpty() ? "-" : table;
		c.intercom = intercom;
		c.voice = voice;
		c.message = message;
		c.audio = audio;
		c.date = now();
		calls.add(c);
		return c;
	}

	/** A customer calls a waiter: pushes `D<id>↑<table>`. */
	public synchronized Rec.Call addCall(String table, String message) {
		Rec.Call c = call(table, "0", "0", message, null);
		push("D" + c.id + UP + c.table);
		return c;
	}

	/** A customer voice message (AMR; null = a generated clip): pushes `E<id>`. */
	public synchronized Rec.Call addVoiceCall(String table, byte[] amr) {
		Rec.Call c = call(table, "0", "1", "语音留言", amr == null ? Images.amr() : amr);
		push("E" + c.id);
		return c;
	}

	/** PostDuijiang: the uploaded intercom clip becomes a new voice call; pushes `E<id>`. */
	public synchronized Rec.Call intercom(String userId, byte[] audio) {
		Rec.Call c = call(userName(userId), "1", "1", "对讲", audio);
		push("E" + c.id);
		return c;
	}

	public synchronized String callList() {
		List<Rec.Call> l = new ArrayList<>(calls);
		java.util.Collections.reverse(l);
		return rows(l.stream().map(c -> joinUp(c.id, c.intercom, c.voice, c.date, c.handled, c.message, c.table)));
	}

	public synchronized String setHandled(String id) {
		calls.stream().filter(c -> c.id.equals(id)).forEach(c -> c.handled = "1");
		return "OK";
	}

	/** GetHujiaoLing: the clip of call yid, else the newest unheard (then newest) clip; null = none. Marks it handled. */
	public synchronized byte[] voice(String yid) {
		Rec.Call c = calls.stream().filter(x -> x.audio != null && x.id.equals(yid)).findFirst().orElse(null);
		for (Rec.Call x : calls)
			if (yid == null || c == null || !c.id.equals(yid))
				if (x.audio != null && (c == null || x.handled.equals("0") || !c.handled.equals("0")))
					c = x;
		if (c == null)
			return null;
		c.handled = "1";
		return c.audio;
	}

	/** A customer takes a number (typeId of queueTypes). */
	public synchronized Rec.QueueEntry takeNumber(String typeId) {
		Rec.QueueType t = queueTypes.stream().filter(x -> x.id.equals(typeId)).findFirst().orElse(queueTypes.get(0));
		Rec.QueueEntry e = new Rec.QueueEntry();
		e.id = nextId();
		e.typeId = t.id;
		e.name = t.name;
		e.num = String.format("%03d", ++queueNo);
		queue.add(e);
		return e;
	}

	public synchronized String queueList() {
		return rows(queue.stream().map(e -> joinUp(e.id, e.name, e.num)));
	}

	/** Jiaohao (call: counted) / Ruzuo (seat: leaves the queue). */
	public synchronized String queueAction(String tid, boolean seat) {
		Rec.QueueEntry e = queue.stream().filter(x -> x.id.equals(tid)).findFirst().orElse(null);
		if (e == null)
			return "0";
		if (seat)
			queue.remove(e);
		else
			e.called++;
		return "OK";
	}

	public synchronized String queueTables() {
		return rows(queueTypes.stream().map(t -> joinUp(t.id, t.name, t.mem)));
	}

	/** A new takeaway (orderType "1") or scan order: stored, then pushes `F↑<id>` / `G↑<id>`. */
	public synchronized Rec.Waimai addWaimai(Rec.Waimai w) {
		if (w.recordId.isEmpty())
			w.recordId = nextId();
		if (w.date.isEmpty())
			w.date = now();
		if (w.sequenceNo.isEmpty())
			w.sequenceNo = String.valueOf(++waimaiNo);
		waimai.add(w);
		boolean takeaway = "1".equals(w.orderType);
		if (takeaway && !w.customerTel.isEmpty() && !w.address.isEmpty())
			telAddress.put(w.customerTel, w.address);
		push((takeaway ? "F" : "G") + UP + w.recordId);
		return w;
	}

	/** SetOrderInfo (after a push F/G): the till has seen the order. */
	public synchronized String orderSeen(String id) {
		waimai.stream().filter(w -> w.recordId.equals(id) && w.status.equals("0")).forEach(w -> w.status = "1");
		return "OK";
	}

	private static boolean inState(Rec.Waimai w, String tp) {
		return w.status.equals(tp) || "1".equals(tp) && w.status.equals("0");
	}

	private Rec.Waimai waimai(String id) {
		return waimai.stream().filter(w -> w.recordId.equals(id)).findFirst().orElse(null);
	}

	/** GetWaimaiList: the orders in state tp (1 new, also unseen; 4 confirmed; 6 in delivery), fields ≌ in pinCode order + cardInfo. */
	public synchronized String waimaiList(String tp) {
		return rows(waimai.stream().filter(w -> inState(w, tp)).map(w -> String.join(VS, w.orderType, w.date,
				w.payStatus, w.customerName, w.customerTel, w.address, w.recordId, w.totalPrice, w.deliveryFee,
				w.settleInfo, w.orderExtra, w.menuList, w.sequenceNo, w.boxFee, w.discount, w.paidPrice, w.tableNo,
				w.deliveryTime, w.cardInfo)));
	}

	/** SetWaimaiState: a takeaway order in state tp moves on (1 → 4 confirmed → 6 in delivery → 7 delivered); 0 unknown, 1 not in that state. */
	public synchronized String waimaiState(String id, String tp) {
		Rec.Waimai w = waimai(id);
		if (w == null || !"1".equals(w.orderType))
			return "0";
		String next = "1".equals(tp) ? "4" : "4".equals(tp) ? "6" : "6".equals(tp) ? "7" : null;
		if (next == null || !inState(w, tp))
			return "1";
		w.status = next;
		return "OK";
	}

	/** SaomaJiezhang: data `recordId≌pay label≌0~card~≌total≌settleInfo≌menuList≌table≌paid≌customer`; the new scan order becomes a bill. */
	public synchronized String scanCheckout(String userId, String data) {
		String[] f = Arrays.copyOf(data.split(VS, -1), 9);
		Rec.Waimai w = waimai(f[0]);
		if (w == null || "1".equals(w.orderType) || !inState(w, "1"))
			return "0";
		Rec.Bill b = new Rec.Bill();
		b.kind = "B";
		b.tableId = "";
		b.tableName = w.tableNo;
		b.total = b.payable = num(w.totalPrice);
		b.paid = w.paidPrice;
		b.payType = "微信支付".equals(f[1]) ? "6" : "货到付款".equals(f[1]) ? "4" : "0";
		if (f[1].startsWith("卡")) {
			b.memberCard = f[2] == null ? "" : f[2].replaceAll("^0~|~$", "");
			b.memberPayMode = "卡积分支付".equals(f[1]) ? "2" : "1";
			b.memberPay = num(w.paidPrice);
		}
		for (String item : w.menuList.split("\u22A5")) {
			String[] x = Arrays.copyOf(item.split("\u2261", -1), 3);
			Rec.Goods g = goods.get(x[0]);
			if (g != null)
				b.lines.add(line(g, num(x[1]), 1, x[2] == null ? "" : x[2]));
		}
		b.userId = userId;
		b.cashier = userName(userId);
		b.time = LocalDateTime.now();
		b.no = b.orderId = nextNo();
		applyBill(b, 1);
		bills.add(b);
		w.status = "7";
		return "OK";
	}
}
