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
		for (Object collection : new Object[] {shops, users, tables, classes, goods, units, discounts, memberTypes, coupons,
				telAddress, agents, smsCodes, settings})
			((Map<?, ?>) collection).clear();
		for (Object collection : new Object[] {remarks, composes, rings, members, calls, queueTypes, queue, waimai, bills,
				payments, journal, feedback})
			((List<?>) collection).clear();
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
		Object[][] classRows = {{4, "炒菜类", 3, 1}, {5, "凉菜类", 4, 1}, {6, "主食类", 5, 3}, {7, "酒水类", 6, 4}};
		for (Object[] row : classRows) {
			Rec.MenuClass menuClass = new Rec.MenuClass();
			menuClass.id = (Integer) row[0];
			menuClass.name = (String) row[1];
			menuClass.parent = (Integer) row[2];
			menuClass.order = (Integer) row[3];
			classes.put(menuClass.id, menuClass);
		}
		String[] menu = {"10011", "炒干明太鱼", "CGMTY", "4", "35", "10021", "干煸鱿鱼", "G**Y", "4", "30",
				"10031", "火辣鸡爪", "HLJZ", "4", "36", "10041", "金沙地瓜", "JSDG", "4", "25",
				"20011", "拌板筋", "BBJ", "5", "28", "20021", "拌栗糕", "BLG", "5", "25",
				"30011", "海鲜盖饭", "HXGF", "6", "22", "30021", "韩式炒饭", "HSCF", "6", "20",
				"40011", "啤酒", "PJ", "7", "5", "40021", "白酒", "BJ", "7", "50"};
		for (int i = 0; i < menu.length; i += 5) {
			Rec.Goods dish = new Rec.Goods();
			dish.id = menu[i];
			dish.name = menu[i + 1];
			dish.queryId = menu[i + 2];
			dish.classId = Integer.parseInt(menu[i + 3]);
			dish.price = dish.mprice = Double.parseDouble(menu[i + 4]);
			goods.put(dish.id, dish);
		}
		stockItem("40011", 20);
		stockItem("40021", 10);
		String[] remarkPairs = {"淡一点", "DYD", "咸一点", "XYD", "不辣的", "BLD", "辣一点", "LYD", "点餐错误", "DDCW", "上菜太慢", "SCTM",
				"不好吃", "BHC", "没吃完", "MCW"};
		for (int i = 0; i < 8; i++) {
			Rec.Remark remark = new Rec.Remark();
			remark.id = i + 1;
			remark.type = i < 4 ? 0 : 1;
			remark.name = remarkPairs[2 * i];
			remark.queryId = remarkPairs[2 * i + 1];
			remarks.add(remark);
		}
		String[] unitNames = {"盘", "瓶", "碗", "袋", "个"};
		for (int i = 0; i < unitNames.length; i++) {
			Rec.Unit unit = new Rec.Unit();
			unit.id = i + 1;
			unit.name = unitNames[i];
			units.put(unit.id, unit);
		}
		for (int i = 1; i <= 9; i++) {
			Rec.Discount discount = new Rec.Discount();
			discount.id = i;
			discount.name = "打折方案" + i;
			discounts.put(i, discount);
		}
		String[] typeNames = {"普通会员", "金卡会员"};
		for (int i = 0; i < typeNames.length; i++) {
			Rec.MemberType type = new Rec.MemberType();
			type.id = i + 1;
			type.name = typeNames[i];
			memberTypes.put(type.id, type);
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
		Rec.User user = new Rec.User();
		user.id = id;
		user.name = name;
		user.pw = pw;
		user.type = type;
		users.put(id, user);
		return user;
	}

	private void addTable(String id, String name, int area, int type) {
		Rec.Table table = new Rec.Table();
		table.id = id;
		table.name = name;
		table.area = area;
		table.type = type;
		tables.put(id, table);
	}

	private void stockItem(String id, double count) {
		Rec.Goods dish = goods.get(id);
		dish.stockManaged = true;
		dish.stock = dish.stockTotal = count;
		dish.unit = "瓶";
	}

	public synchronized Rec.Member addMember(String card, String name, double cash, double points, String pw, int state) {
		Rec.Member member = new Rec.Member();
		member.id = members.size() + 1;
		member.card = card;
		member.code = String.format("M%04d", member.id);
		member.name = name;
		member.cash = cash;
		member.points = points;
		member.password = pw;
		member.state = state;
		members.add(member);
		return member;
	}

	public synchronized Rec.Coupon addCoupon(String code, double value, double min, boolean expired, boolean used) {
		Rec.Coupon coupon = new Rec.Coupon();
		coupon.code = code;
		coupon.value = value;
		coupon.min = min;
		coupon.expired = expired;
		coupon.used = used;
		coupons.put(code, coupon);
		return coupon;
	}

	public synchronized Rec.QueueType addQueueType(String id, String name, String mem) {
		Rec.QueueType type = new Rec.QueueType();
		type.id = id;
		type.name = name;
		type.mem = mem;
		queueTypes.add(type);
		return type;
	}

	// ---------------------------------------------------------------- helpers

	static double num(String text) {
		try {
			return Double.parseDouble(text.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}

	static boolean isNum(String text) {
		try {
			Double.parseDouble(text.trim());
			return true;
		} catch (RuntimeException e) {
			return false;
		}
	}

	/** Double text as Java prints it, rounded to fen: 36.0 */
	static String decimal(double value) {
		return Double.toString(Math.round(value * 100) / 100.0 + 0.0);
	}

	/** Integer text when whole (B data, prices): 36 */
	static String whole(double value) {
		return value == Math.rint(value) ? Long.toString((long) value) : decimal(value);
	}

	static String joinUp(Object... fields) {
		return Arrays.stream(fields).map(String::valueOf).collect(Collectors.joining(UP));
	}

	static String rows(Stream<String> records) {
		String joined = records.collect(Collectors.joining(DN));
		return joined.isEmpty() ? "0" : joined;
	}

	/** Paged list: rows [page, page+20), "0" when none. */
	static String page(Stream<String> records, String page) {
		return rows(records.skip(Math.max(0, (long) num(page))).limit(20));
	}

	static boolean match(String str, Object... fields) {
		String query = str == null ? "" : str.trim().toLowerCase();
		return query.isEmpty() || Arrays.stream(fields).anyMatch(field -> String.valueOf(field).toLowerCase().contains(query));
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
		return members.stream().filter(candidate -> candidate.card.equals(card) || candidate.code.equals(card)).findFirst().orElse(null);
	}

	public synchronized Rec.Bill bill(String no) {
		return bills.stream().filter(candidate -> candidate.no.equals(no)).findFirst().orElse(null);
	}

	String userName(String id) {
		Rec.User user = users.get(id);
		return user == null ? id : user.name;
	}

	// ---------------------------------------------------------------- shell, shop, licence

	/** LoginCheck / G0003 (shopId null over LAN): the user's name, or exactly U+3000. */
	public synchronized String login(String shopId, String userId, String pw) {
		Rec.User user = users.get(userId);
		if ((shopId != null && !shops.containsKey(shopId)) || user == null || !user.pw.equals(pw))
			return "\u3000";
		return user.name;
	}

	public synchronized String changePassword(String userId, String pw) {
		Rec.User user = users.get(userId);
		if (user == null)
			return "用户不存在";
		user.pw = pw;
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
		return rows(users.values().stream().map(user -> joinUp(user.id, user.name, user.tel, user.type)));
	}

	public synchronized Rec.Shop shop(String id) {
		Rec.Shop shop = shops.get(id);
		return shop != null ? shop : shops.get(SHOP_ID);
	}

	/** ShopBase with shopId=0: a new shop (id = last id + 1) sharing this store's data. */
	public synchronized Rec.Shop newShop(String name) {
		Rec.Shop shop = new Rec.Shop();
		shop.id = String.valueOf(shops.keySet().stream().mapToLong(Long::parseLong).max().orElse(9999999999L) + 1);
		shop.pw = "";
		shop.name = name;
		shops.put(shop.id, shop);
		return shop;
	}

	// ---------------------------------------------------------------- base data (B1…B8)

	public synchronized String baseData(String step) {
		switch (step.toUpperCase()) {
		case "B1":
			return rows(tables.values().stream().map(table -> joinUp(table.id, table.name, table.area, table.state, table.type, table.inputId,
					table.bookingId, whole(amount(table)), whole(table.deposit), table.checkIn, table.userId, table.order)));
		case "B2":
			return rows(classes.values().stream().map(menuClass -> joinUp(menuClass.id, menuClass.name, menuClass.parent, menuClass.flag, menuClass.order, menuClass.use,
					menuClass.printName.isEmpty() ? "0" : menuClass.printName, menuClass.printAddr.isEmpty() ? "0" : menuClass.printAddr)));
		case "B31":
			return rows(goods.values().stream().map(dish -> joinUp(dish.id, dish.name, dish.queryId, dish.classId, dish.unit, whole(dish.price),
					dish.order, dish.remark, dish.hot, whole(dish.mprice), dish.bixuan)));
		case "B4":
			return rows(remarks.stream().map(remark -> joinUp(remark.id, remark.type, remark.name, remark.queryId.isEmpty() ? "0" : remark.queryId)));
		case "B5":
			return rows(composes.stream().map(record -> String.join(UP, record)));
		case "B6":
			return rows(rings.stream().map(record -> String.join(UP, record)));
		case "B7":
			return rows(discounts.values().stream().map(discount -> joinUp(discount.id, discount.name, whole(discount.value), discount.flag,
					String.join(UP, discount.days.split("")), discount.strDate, discount.endDate, discount.order, discount.isDefault, discount.use)));
		case "B8":
			return rows(discounts.values().stream().flatMap(discount -> Arrays.stream(discount.classes.split(","))
					.map(String::trim).filter(classId -> !classId.isEmpty()).map(classId -> joinUp(discount.id, classId, whole(discount.value)))));
		default:
			return "0";
		}
	}

	public synchronized String setSystemType(String shopId, String systemType) {
		shop(shopId).systemType = systemType;
		return "OK";
	}

	/** getWaimaiOrder: OK, or "0" for a shop the server does not know. */
	public synchronized String waimaiSwitch(String shopId, String flag) {
		if (!shops.containsKey(shopId))
			return "0";
		shop(shopId).webOrder = "1".equals(flag);
		return "OK";
	}

	/** SaveSystemConfig: kept as sent; the per-class printers (after ↓) go to the classes (B2). */
	public synchronized String saveSystemConfig(String shopId, String data) {
		shop(shopId).config = data;
		String[] parts = data.split(DN, 2);
		if (parts.length == 2)
			for (String classConfig : parts[1].split(UP)) {
				String[] fields = classConfig.split("[\uFE34\uFE74]", -1);
				Rec.MenuClass menuClass = fields.length == 3 && isNum(fields[0]) ? classes.get((int) num(fields[0])) : null;
				if (menuClass != null) {
					menuClass.printName = fields[1];
					menuClass.printAddr = fields[2];
				}
			}
		return "OK";
	}

	// ---------------------------------------------------------------- dine-in orders

	static double amount(Rec.Table table) {
		return table.lines.stream().filter(line -> !line.settled).mapToDouble(line -> line.qty * line.price * line.multiple).sum();
	}

	private static boolean open(Rec.Table table) {
		return table != null && (table.state == 2 || table.state == 5);
	}

	private Rec.Line line(Rec.Goods dish, double qty, int multiple, String remark) {
		Rec.Line line = new Rec.Line();
		line.id = ++lineIds;
		line.menuId = dish.id;
		line.classId = dish.classId;
		line.name = dish.name;
		line.unit = dish.unit;
		line.price = dish.price;
		line.mprice = dish.mprice;
		line.qty = qty;
		line.multiple = multiple;
		line.remark = remark;
		return line;
	}

	/** Dish lines `MenuID︴qty︴remark︴multiple﹏…` (U+FE74 ﹴ also taken as separator) as field arrays. */
	static List<String[]> dishLines(String payload) {
		List<String[]> lines = new ArrayList<>();
		for (String text : payload.split(FE)) {
			String[] fields = text.split("[\uFE34\uFE74]", -1);
			if (!text.trim().isEmpty())
				lines.add(fields.length >= 4 ? fields : Arrays.copyOf(fields, 4));
		}
		return lines;
	}

	/** Ordered minus returned/given-away quantity of one dish in the open (unsettled) order. */
	private static double ordered(Rec.Table table, String menuId) {
		return table.lines.stream().filter(line -> !line.settled && line.menuId.equals(menuId) && line.multiple != 0)
				.mapToDouble(line -> line.qty * line.multiple).sum();
	}

	/** ZhengcanKaitai1 / F0002: OK, 0 bad table, 1 table not free (free or reserved tables open). */
	public synchronized String openTable(String tableId, String persons, String deposit, String userId, String yuyue) {
		Rec.Table table = tables.get(tableId);
		if (table == null)
			return "0";
		if (table.state != 1 && table.state != 3)
			return "1";
		table.state = 2;
		table.inputId = nextNo();
		table.deposit = num(deposit);
		table.persons = persons;
		table.userId = userId;
		table.checkIn = now();
		table.bookingId = "";
		table.lines = new ArrayList<>();
		return "OK";
	}

	/** AddZhengcanConsum / F0003 */
	public synchronized String addDishes(String tableId, String userId, String payload) {
		Rec.Table table = tables.get(tableId);
		if (!open(table))
			return "餐台未开台";
		List<Rec.Line> added = new ArrayList<>();
		for (String[] fields : dishLines(payload)) {
			Rec.Goods dish = goods.get(fields[0]);
			if (dish == null || num(fields[1]) <= 0)
				return "菜品错误：" + fields[0];
			added.add(line(dish, num(fields[1]), "0".equals(fields[3]) ? 0 : 1, fields[2] == null ? "" : fields[2]));
		}
		if (added.isEmpty())
			return "没有菜品";
		table.lines.addAll(added);
		table.state = 2;
		return "OK";
	}

	/** DelZhengcanConsum / F0009 (return: a -1 row) and ZengZhengcanConsum / F0010 (gift: -1 and 0 rows). */
	public synchronized String returnOrGift(String tableId, String userId, String payload, boolean gift) {
		Rec.Table table = tables.get(tableId);
		if (!open(table))
			return "餐台未开台";
		List<Rec.Line> added = new ArrayList<>();
		for (String[] fields : dishLines(payload)) {
			Rec.Goods dish = goods.get(fields[0]);
			double qty = num(fields[1]);
			double left = dish == null ? 0 : ordered(table, dish.id)
					- added.stream().filter(line -> line.menuId.equals(dish.id) && line.multiple < 0).mapToDouble(line -> line.qty).sum();
			if (qty <= 0 || qty > left + 1e-9)
				return (gift ? "赠送" : "退菜") + "数量超过点菜数量";
			Rec.Line line = line(dish, qty, -1, "");
			line.returned = !gift;
			added.add(line);
			if (gift)
				added.add(line(dish, qty, 0, ""));
		}
		table.lines.addAll(added);
		return "OK";
	}

	private static String row(Rec.Line line, boolean settledFlag) {
		return joinUp(line.id, line.menuId, line.classId, decimal(line.qty), line.multiple, line.name, decimal(line.price), line.unit,
				settledFlag ? (line.settled ? 1 : 0) : decimal(line.mprice));
	}

	/** GetZhengcanConsumList / F0004: `deposit|rows` of the unsettled lines. */
	public synchronized String consumList(String tableId) {
		Rec.Table table = tables.get(tableId);
		if (table == null)
			return "0.0|0";
		return decimal(table.deposit) + "|" + rows(table.lines.stream().filter(line -> !line.settled).map(line -> row(line, false)));
	}

	/** GetZhengcanConsumList1 / F0011: every line with its settled flag. */
	public synchronized String consumList1(String tableId) {
		Rec.Table table = tables.get(tableId);
		return table == null ? "0" : rows(table.lines.stream().map(line -> row(line, true)));
	}

	/** GukeYajin / F0006 */
	public synchronized String addDeposit(String tableId, String price) {
		Rec.Table table = tables.get(tableId);
		if (!open(table))
			return "餐台未开台";
		if (!isNum(price) || num(price) <= 0)
			return "押金金额错误";
		table.deposit += num(price);
		return "OK";
	}

	/** ZhengcanZhuantai / F0008 (ZhuantaiActivity): OK, 0 bad table, 1 target not free, else error. */
	public synchronized String moveOrder(String fromTable, String toTable) {
		Rec.Table from = tables.get(fromTable), to = tables.get(toTable);
		if (from == null || to == null)
			return "0";
		if (!open(from))
			return "餐台未开台";
		if (to.state != 1)
			return "1";
		to.state = from.state;
		to.inputId = from.inputId;
		to.lines = from.lines;
		to.deposit = from.deposit;
		to.persons = from.persons;
		to.userId = from.userId;
		to.checkIn = from.checkIn;
		free(from);
		return "OK";
	}

	/** KuaicanQingtai / F0012: an in-use fast-food table is free again: OK, 0 bad table, 1 not in use. */
	public synchronized String clearTable(String tableId) {
		Rec.Table table = tables.get(tableId);
		if (table == null || table.type == 0)
			return "0";
		if (table.state != 2)
			return "1";
		free(table);
		return "OK";
	}

	private static void free(Rec.Table table) {
		table.state = 1;
		table.inputId = "";
		table.lines = new ArrayList<>();
		table.deposit = 0;
		table.persons = "";
		table.userId = "0";
		table.checkIn = "1900-01-01 00:00:00";
	}

	// ---------------------------------------------------------------- checkout, bills

	/** Fields 1–15 shared by the dine-in record D and the fast-food record R. */
	private Rec.Bill bill(String[] fields, String kind) {
		Rec.Bill bill = new Rec.Bill();
		bill.kind = kind;
		bill.total = num(fields[1]);
		bill.payable = num(fields[2]);
		bill.paid = fields[3];
		bill.discountId = fields[4];
		bill.discount = num(fields[5]);
		bill.couponName = fields[6];
		bill.couponNo = fields[7];
		bill.coupon = num(fields[8]);
		if ("1".equals(fields[9])) {
			bill.memberCode = fields[10];
			bill.memberCard = fields[11];
			bill.memberPayMode = fields[12];
			bill.memberPay = num(fields[13]);
		}
		bill.userId = fields[14];
		bill.cashier = userName(fields[14]);
		bill.payType = fields[15];
		bill.time = LocalDateTime.now();
		Rec.Discount discount = isNum(fields[4]) ? discounts.get((int) num(fields[4])) : null;
		bill.discountName = "10".equals(fields[4]) ? "会员价" : discount == null ? "" : discount.name;
		return bill;
	}

	/** Member payment (sign 1) or refund (-1); null or the error text. */
	private String chargeMember(Rec.Bill bill, int sign) {
		if (bill.memberPay == 0)
			return null;
		Rec.Member member = member(bill.memberCard.isEmpty() ? bill.memberCode : bill.memberCard);
		if (member == null)
			return "会员卡号不正确";
		double amount = sign * bill.memberPay;
		boolean points = "2".equals(bill.memberPayMode);
		if ((points ? member.points : member.cash) < amount - 1e-9)
			return points ? "会员卡积分不足" : "会员卡余额不足";
		if (points)
			member.points -= amount;
		else
			member.cash -= amount;
		return null;
	}

	/** Stock of stock-managed dishes, coupon use: applied (sign 1) or undone (-1). */
	private void applyBill(Rec.Bill bill, int sign) {
		for (Rec.Line line : bill.lines) {
			Rec.Goods dish = goods.get(line.menuId);
			if (dish != null && dish.stockManaged)
				dish.stock -= sign * line.qty * (line.multiple == 0 ? 1 : line.multiple == 2 ? -1 : line.multiple);
		}
		Rec.Coupon coupon = coupons.get(bill.couponNo);
		if (coupon != null)
			coupon.used = sign > 0;
	}

	private static double gift(List<Rec.Line> lines) {
		return lines.stream().filter(line -> line.multiple == 0).mapToDouble(line -> line.qty * line.price).sum();
	}

	/** CheckoutInfoSByAPP (data D + `|2`) / F0005: `1<billNo>`; D[17]=1 temp-settles, else frees the table. */
	public synchronized String checkoutDineIn(String record) {
		String[] fields = record.split("\\|", -1);
		if (fields.length < 18)
			return "数据格式错误";
		Rec.Table table = tables.get(fields[0]);
		if (!open(table))
			return "餐台未开台";
		Rec.Bill bill = bill(fields, "S");
		bill.tableId = table.id;
		bill.tableName = table.name;
		bill.deposit = num(fields[16]);
		bill.tempSettle = "1".equals(fields[17]);
		String err = chargeMember(bill, 1);
		if (err != null)
			return err;
		List<Rec.Line> unsettled = table.lines.stream().filter(line -> !line.settled).collect(Collectors.toList());
		bill.lines = unsettled.stream().map(Rec.Line::copy).collect(Collectors.toList());
		bill.gift = gift(unsettled);
		bill.rounding = Math.max(0, bill.payable - bill.discount - bill.coupon - bill.memberPay - bill.deposit - num(bill.paid));
		bill.orderId = table.inputId.isEmpty() ? nextNo() : table.inputId;
		bill.no = bill.tempSettle ? nextNo() : bill.orderId;
		applyBill(bill, 1);
		if (bill.tempSettle) {
			unsettled.forEach(line -> line.settled = true);
			table.state = 5;
			table.deposit = Math.max(0, table.deposit - bill.deposit);
		} else
			free(table);
		bills.add(bill);
		return "1" + bill.no;
	}

	/** CheckoutInfoBByAPP (data R + `|2`/`|1`) / D0001: `1<orderNo>` (yyyyMMdd+seq). */
	public synchronized String checkoutFast(String record) {
		String[] fields = record.split("\\|", -1);
		if (fields.length < 23)
			return "数据格式错误";
		Rec.Bill bill = bill(fields, "B");
		for (String[] dishFields : dishLines(fields[22])) {
			Rec.Goods dish = goods.get(dishFields[0]);
			if (dish == null || num(dishFields[1]) == 0)
				return "菜品错误：" + dishFields[0];
			bill.lines.add(line(dish, num(dishFields[1]), (int) num(dishFields[3]), dishFields[2] == null ? "" : dishFields[2]));
		}
		bill.fee = fields[16];
		bill.phone = fields[18];
		bill.address = fields[19];
		bill.shiftNo = fields[20];
		bill.returnMode = fields[20].length() > 1 && fields[20].endsWith("3");
		Rec.Table table = tables.get(fields[0]);
		bill.tableId = fields[0];
		bill.tableName = table != null ? table.name : fields[20].startsWith("2") ? "外卖" : "快餐";
		bill.gift = gift(bill.lines);
		bill.rounding = Math.max(0, Math.abs(bill.payable) - Math.abs(num(bill.paid)));
		String err = chargeMember(bill, bill.returnMode ? -1 : 1);
		if (err != null)
			return err;
		if (!bill.phone.isEmpty() && !bill.address.isEmpty())
			telAddress.put(bill.phone, bill.address);
		bill.no = bill.orderId = nextNo();
		applyBill(bill, 1);
		bills.add(bill);
		return "1" + bill.no;
	}

	/**
	 * Per dish: normal qty (ordered − returned − given away), returned qty, gift qty; the list
	 * every bill view uses (getFanjiezhangList menuList, RePrint items, reports).
	 */
	static List<Object[]> netItems(Rec.Bill bill) {
		Map<String, double[]> counts = new LinkedHashMap<>();
		Map<String, Rec.Line> first = new LinkedHashMap<>();
		for (Rec.Line line : bill.lines) {
			double[] count = counts.computeIfAbsent(line.menuId, menuId -> new double[3]);
			first.putIfAbsent(line.menuId, line);
			if (line.multiple == 0)
				count[2] += line.qty;
			else if (line.multiple == -1) {
				count[0] -= line.qty;
				if (line.returned)
					count[1] += line.qty;
			} else
				count[0] += line.qty;
		}
		List<Object[]> items = new ArrayList<>();
		counts.forEach((id, count) -> items.add(new Object[] {first.get(id), count[0], count[1], count[2]}));
		return items;
	}

	/** getFanjiezhangList: records `no$table$time$price$menuList` joined by ↑; date 1 = 3 h, 2 = 24 h. */
	public synchronized String reverseList(String date) {
		LocalDateTime from = LocalDateTime.now().minusHours("1".equals(date) ? 3 : 24);
		String list = bills.stream().filter(bill -> bill.time.isAfter(from)).sorted((first, second) -> second.time.compareTo(first.time))
				.map(bill -> String.join("$", bill.no, bill.tableName, bill.time.format(TIME),
						decimal(isNum(bill.paid) ? num(bill.paid) : bill.payable), menuList(bill)))
				.collect(Collectors.joining(UP));
		return list.isEmpty() ? "0" : list;
	}

	static String menuList(Rec.Bill bill) {
		List<String> items = new ArrayList<>();
		for (Object[] item : netItems(bill)) {
			String id = ((Rec.Line) item[0]).menuId;
			double[] quantities = {(Double) item[1], (Double) item[2], (Double) item[3]};
			String[] state = {"1", "2", "3"};
			for (int k = 0; k < 3; k++)
				if (quantities[k] > 0)
					items.add(id + "\u2261" + decimal(quantities[k]) + "\u2261" + state[k]);
		}
		return String.join("\u22A5", items);
	}

	/** FanJiezhang: "0" = reversed (bill removed; a dine-in order goes back to its table). */
	public synchronized String reverse(String no) {
		Rec.Bill bill = bill(no);
		if (bill == null)
			return "账单不存在";
		if ("S".equals(bill.kind)) {
			Rec.Table table = tables.get(bill.tableId);
			boolean same = open(table) && table.inputId.equals(bill.orderId);
			if (table == null || !same && table.state != 1)
				return "餐台正在使用，不能反结账";
			if (!same) {
				table.state = 2;
				table.inputId = bill.orderId;
				table.checkIn = now();
			}
			for (Rec.Line line : bill.lines)
				table.lines.add(line.copy());
			table.deposit += bill.deposit;
			table.state = 2;
		}
		chargeMember(bill, bill.returnMode ? 1 : -1);
		applyBill(bill, -1);
		bills.remove(bill);
		return "0";
	}

	/** RePrint: 16 `$` fields. */
	public synchronized String rePrint(String no) {
		Rec.Bill bill = bill(no);
		if (bill == null)
			return "账单不存在";
		List<String> items = new ArrayList<>();
		for (Object[] item : netItems(bill)) {
			Rec.Line line = (Rec.Line) item[0];
			if ((Double) item[1] > 0)
				items.add(String.join("\u2261", "1", line.name, decimal((Double) item[1]), decimal((Double) item[1] * line.price)));
			if ((Double) item[3] > 0)
				items.add(String.join("\u2261", "0", line.name, decimal((Double) item[3]), decimal((Double) item[3] * line.price)));
		}
		return String.join("$", bill.no, bill.tableName, decimal(bill.total), decimal(bill.gift), bill.discountName, decimal(bill.discount),
				bill.couponName, decimal(bill.coupon), decimal(bill.rounding), "4".equals(bill.payType) ? "0" : bill.payType, decimal(num(bill.paid)),
				bill.memberCard, decimal(bill.memberPay), bill.cashier, bill.time.format(TIME), String.join("\u22A5", items));
	}

	/** GetMemberInfoByAPP / C0001: 0 wrong, 1 disabled, 3 expired, else `card↑code↑cash↑points↑password`. */
	public synchronized String memberInfo(String card) {
		Rec.Member member = members.stream().filter(candidate -> candidate.card.equals(card)).findFirst().orElse(null);
		if (member == null || member.state == 1 || member.state == 3)
			return member == null ? "0" : String.valueOf(member.state);
		return joinUp(member.card, member.code, decimal(member.cash), decimal(member.points), member.password.isEmpty() ? "000000" : member.password);
	}

	/** GetDianziCoupon: value / "" invalid / DT expired / XF used / MIN below minimum. */
	public synchronized String coupon(String varData, String price) {
		String[] fields = varData.split(VS, -1);
		Rec.Coupon coupon = coupons.get(fields[fields.length - 1]);
		return coupon == null ? "" : coupon.expired ? "DT" : coupon.used ? "XF" : num(price) < coupon.min ? "MIN" : decimal(coupon.value);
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
		Rec.MenuClass menuClass = classes.get(id);
		return menuClass == null ? String.valueOf(id) : menuClass.name;
	}

	public synchronized String goodsList(String page, String str) {
		return page(goods.values().stream().filter(dish -> match(str, dish.id, dish.name, dish.queryId))
				.map(dish -> joinUp(dish.id, dish.name, decimal(dish.price), dish.unit, className(dish.classId))), page);
	}

	/** SaveGoodsList: new dishes `name↑price↓…` of one unit and class. */
	public synchronized String saveGoods(String unitId, String classId, String list) {
		Rec.Unit unit = isNum(unitId) ? units.get((int) num(unitId)) : null;
		for (String text : list.split(DN)) {
			String[] fields = text.split(UP, -1);
			if (text.trim().isEmpty() || fields[0].trim().isEmpty())
				continue;
			Rec.Goods dish = new Rec.Goods();
			dish.id = String.valueOf(goods.keySet().stream().mapToLong(Store::longNum).max().orElse(0) + 10);
			dish.name = fields[0].trim();
			dish.price = dish.mprice = fields.length > 1 ? num(fields[1]) : 0;
			dish.unit = unit == null ? "份" : unit.name;
			dish.classId = (int) num(classId);
			goods.put(dish.id, dish);
		}
		return "OK";
	}

	private static long longNum(String text) {
		return (long) num(text);
	}

	public synchronized String unitList(String page, String str) {
		return page(units.values().stream().filter(unit -> match(str, unit.name))
				.map(unit -> joinUp(unit.id, unit.name, unit.use ? "使用" : "停用")), page);
	}

	public synchronized String memberList(String page, String str) {
		return page(members.stream().filter(member -> match(str, member.name, member.card, member.tel)).map(member -> joinUp(member.id, member.name, member.card)),
				page);
	}

	public synchronized String memberTypeList(String page, String str) {
		return page(memberTypes.values().stream().filter(type -> match(str, type.name)).map(type -> joinUp(type.id, type.name)), page);
	}

	public synchronized String discountList(String page, String str) {
		return page(discounts.values().stream().filter(discount -> match(str, discount.name))
				.map(discount -> joinUp(discount.id, discount.name, whole(discount.value), discount.use == 1 ? "使用" : "不使用")), page);
	}

	public synchronized String stockList() {
		return rows(goods.values().stream().filter(dish -> dish.stockManaged)
				.map(dish -> joinUp(dish.id, dish.name, decimal(dish.stock), whole(dish.stockTotal))));
	}

	/** StockCaigou (purchase: stock and total grow) / StockPandian (count: stock set); data `id︴qty︴text`. */
	public synchronized String stock(String data, boolean count) {
		String[] fields = Arrays.copyOf(data.split("[\uFE34\uFE74]", -1), 3);
		Rec.Goods dish = goods.get(fields[0]);
		if (dish == null || !dish.stockManaged)
			return "商品不存在";
		double qty = fields[1] != null && isNum(fields[1]) ? num(fields[1]) : -1;
		if (qty < 0 || qty == 0 && !count)
			return "数量错误";
		if (count)
			dish.stock = qty;
		else {
			dish.stock += qty;
			dish.stockTotal += qty;
		}
		return "OK";
	}

	// ---------------------------------------------------------------- calls, queue, takeaway

	private Rec.Call call(String table, String intercom, String voice, String message, byte[] audio) {
		Rec.Call call = new Rec.Call();
		call.id = nextId();
		call.table = table == null || table.isEmpty() ? "-" : table;
		call.intercom = intercom;
		call.voice = voice;
		call.message = message;
		call.audio = audio;
		call.date = now();
		calls.add(call);
		return call;
	}

	/** A customer calls a waiter: pushes `D<id>↑<table>`. */
	public synchronized Rec.Call addCall(String table, String message) {
		Rec.Call call = call(table, "0", "0", message, null);
		push("D" + call.id + UP + call.table);
		return call;
	}

	/** A customer voice message (AMR; null = a generated clip): pushes `E<id>`. */
	public synchronized Rec.Call addVoiceCall(String table, byte[] amr) {
		Rec.Call call = call(table, "0", "1", "语音留言", amr == null ? Images.amr() : amr);
		push("E" + call.id);
		return call;
	}

	/** PostDuijiang: the uploaded intercom clip becomes a new voice call; pushes `E<id>`. */
	public synchronized Rec.Call intercom(String userId, byte[] audio) {
		Rec.Call call = call(userName(userId), "1", "1", "对讲", audio);
		push("E" + call.id);
		return call;
	}

	public synchronized String callList() {
		List<Rec.Call> newestFirst = new ArrayList<>(calls);
		java.util.Collections.reverse(newestFirst);
		return rows(newestFirst.stream().map(call -> joinUp(call.id, call.intercom, call.voice, call.date, call.handled, call.message, call.table)));
	}

	public synchronized String setHandled(String id) {
		calls.stream().filter(call -> call.id.equals(id)).forEach(call -> call.handled = "1");
		return "OK";
	}

	/** GetHujiaoLing: the clip of call callId, else the newest unheard (then newest) clip; null = none. Marks it handled. */
	public synchronized byte[] voice(String callId) {
		Rec.Call chosen = calls.stream().filter(candidate -> candidate.audio != null && candidate.id.equals(callId)).findFirst().orElse(null);
		for (Rec.Call candidate : calls)
			if (callId == null || chosen == null || !chosen.id.equals(callId))
				if (candidate.audio != null && (chosen == null || candidate.handled.equals("0") || !chosen.handled.equals("0")))
					chosen = candidate;
		if (chosen == null)
			return null;
		chosen.handled = "1";
		return chosen.audio;
	}

	/** A customer takes a number (typeId of queueTypes). */
	public synchronized Rec.QueueEntry takeNumber(String typeId) {
		Rec.QueueType type = queueTypes.stream().filter(candidate -> candidate.id.equals(typeId)).findFirst().orElse(queueTypes.get(0));
		Rec.QueueEntry entry = new Rec.QueueEntry();
		entry.id = nextId();
		entry.typeId = type.id;
		entry.name = type.name;
		entry.num = String.format("%03d", ++queueNo);
		queue.add(entry);
		return entry;
	}

	public synchronized String queueList() {
		return rows(queue.stream().map(entry -> joinUp(entry.id, entry.name, entry.num)));
	}

	/** Jiaohao (call: counted) / Ruzuo (seat: leaves the queue). */
	public synchronized String queueAction(String entryId, boolean seat) {
		Rec.QueueEntry entry = queue.stream().filter(candidate -> candidate.id.equals(entryId)).findFirst().orElse(null);
		if (entry == null)
			return "0";
		if (seat)
			queue.remove(entry);
		else
			entry.called++;
		return "OK";
	}

	public synchronized String queueTables() {
		return rows(queueTypes.stream().map(type -> joinUp(type.id, type.name, type.mem)));
	}

	/** A new takeaway (orderType "1") or scan order: stored, then pushes `F↑<id>` / `G↑<id>`. */
	public synchronized Rec.Waimai addWaimai(Rec.Waimai order) {
		if (order.recordId.isEmpty())
			order.recordId = nextId();
		if (order.date.isEmpty())
			order.date = now();
		if (order.sequenceNo.isEmpty())
			order.sequenceNo = String.valueOf(++waimaiNo);
		waimai.add(order);
		boolean takeaway = "1".equals(order.orderType);
		if (takeaway && !order.customerTel.isEmpty() && !order.address.isEmpty())
			telAddress.put(order.customerTel, order.address);
		push((takeaway ? "F" : "G") + UP + order.recordId);
		return order;
	}

	/** SetOrderInfo (after a push F/G): the till has seen the order. */
	public synchronized String orderSeen(String id) {
		waimai.stream().filter(order -> order.recordId.equals(id) && order.status.equals("0")).forEach(order -> order.status = "1");
		return "OK";
	}

	private static boolean inState(Rec.Waimai order, String state) {
		return order.status.equals(state) || "1".equals(state) && order.status.equals("0");
	}

	private Rec.Waimai waimai(String id) {
		return waimai.stream().filter(order -> order.recordId.equals(id)).findFirst().orElse(null);
	}

	/** GetWaimaiList: the orders in the state (1 new, also unseen; 4 confirmed; 6 in delivery), fields ≌ in takeawayOrderData order + cardInfo. */
	public synchronized String waimaiList(String state) {
		return rows(waimai.stream().filter(order -> inState(order, state)).map(order -> String.join(VS, order.orderType, order.date,
				order.payStatus, order.customerName, order.customerTel, order.address, order.recordId, order.totalPrice, order.deliveryFee,
				order.settleInfo, order.orderExtra, order.menuList, order.sequenceNo, order.boxFee, order.discount, order.paidPrice, order.tableNo,
				order.deliveryTime, order.cardInfo)));
	}

	/** SetWaimaiState: a takeaway order in the given state moves on (1 → 4 confirmed → 6 in delivery → 7 delivered); 0 unknown, 1 not in that state. */
	public synchronized String waimaiState(String id, String state) {
		Rec.Waimai order = waimai(id);
		if (order == null || !"1".equals(order.orderType))
			return "0";
		String next = "1".equals(state) ? "4" : "4".equals(state) ? "6" : "6".equals(state) ? "7" : null;
		if (next == null || !inState(order, state))
			return "1";
		order.status = next;
		return "OK";
	}

	/** SaomaJiezhang: data `recordId≌pay label≌0~card~≌total≌settleInfo≌menuList≌table≌paid≌customer`; the new scan order becomes a bill. */
	public synchronized String scanCheckout(String userId, String data) {
		String[] fields = Arrays.copyOf(data.split(VS, -1), 9);
		Rec.Waimai order = waimai(fields[0]);
		if (order == null || "1".equals(order.orderType) || !inState(order, "1"))
			return "0";
		Rec.Bill bill = new Rec.Bill();
		bill.kind = "B";
		bill.tableId = "";
		bill.tableName = order.tableNo;
		bill.total = bill.payable = num(order.totalPrice);
		bill.paid = order.paidPrice;
		bill.payType = "微信支付".equals(fields[1]) ? "6" : "货到付款".equals(fields[1]) ? "4" : "0";
		if (fields[1].startsWith("卡")) {
			bill.memberCard = fields[2] == null ? "" : fields[2].replaceAll("^0~|~$", "");
			bill.memberPayMode = "卡积分支付".equals(fields[1]) ? "2" : "1";
			bill.memberPay = num(order.paidPrice);
		}
		for (String item : order.menuList.split("\u22A5")) {
			String[] itemFields = Arrays.copyOf(item.split("\u2261", -1), 3);
			Rec.Goods dish = goods.get(itemFields[0]);
			if (dish != null)
				bill.lines.add(line(dish, num(itemFields[1]), 1, itemFields[2] == null ? "" : itemFields[2]));
		}
		bill.userId = userId;
		bill.cashier = userName(userId);
		bill.time = LocalDateTime.now();
		bill.no = bill.orderId = nextNo();
		applyBill(bill, 1);
		bills.add(bill);
		order.status = "7";
		return "OK";
	}
}
