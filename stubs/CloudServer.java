package stubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the shop's cloud server: HTTPS on 127.0.0.1:443 for www.&lt;domain&gt; (API, forms,
 * images, APK), m.&lt;domain&gt; (mobile pages) and ocr.&lt;domain&gt; (OCR), routed by the Host header.
 * Own HTTP/1.1 parsing: raw UTF-8 targets, one %-decoding, no body wait without
 * Content-Length, Connection: close.
 */
final class CloudServer {
	private final Store st;
	private final Pages pages;
	private final Map<String, Function<Req, Object>> routes = new HashMap<>();
	private ServerSocket server;

	CloudServer(Store st) {
		this.st = st;
		this.pages = new Pages(st);
		routes();
	}

	void start(SSLContext ctx, int port) throws IOException {
		server = ctx.getServerSocketFactory().createServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
		StandIns.accept(server, this::serve);
	}

	private void serve(Socket socket) {
		try (Socket connection = socket) {
			connection.setSoTimeout(30000);
			OutputStream out = connection.getOutputStream();
			Req request = Req.read(new BufferedInputStream(connection.getInputStream()));
			if (request != null)
				handle(request).write(out);
			else
				Resp.status(400).write(out);
		} catch (IOException | RuntimeException e) {
			// client went away or sent garbage
		}
	}

	Resp handle(Req request) {
		try {
			if (request.host.startsWith("ocr."))
				return Ocr.handle(request);
			if (request.host.startsWith("m."))
				return pages.mobile(request);
			Function<Req, Object> route = routes.get(request.path.toLowerCase(Locale.ROOT));
			if (route != null)
				return Resp.of(route.apply(request));
			Matcher apk = Pattern.compile("/CanyinXitong/(.+)\\.apk").matcher(request.path);
			if (apk.matches())
				return apk.group(1).equals(st.apkName) ? Resp.bytes("application/vnd.android.package-archive",
						Images.apk(st.apkName)) : Resp.status(404);
			return pages.www(request);
		} catch (RuntimeException e) {
			e.printStackTrace();
			return Resp.status(500);
		}
	}

	private void a(String name, Function<Req, Object> handler) {
		p("/Shops/APP/" + name + "/0", handler);
	}

	private void h(String name, Function<Req, Object> handler) {
		p("/Shops/Haocanyin/" + name + "/0", handler);
	}

	private void p(String path, Function<Req, Object> handler) {
		routes.put(path.toLowerCase(Locale.ROOT), handler);
	}

	private static String tableId(Req request) {
		return request.q("tbid", "tableid", "tid");
	}

	/** Every API endpoint (the WebView pages are in {@link Pages}). */
	private void routes() {
		a("LoginCheck", r -> st.login(r.q("shopid"), r.q("userid"), r.q("pw")));
		a("ChangeUserPassword", r -> st.changePassword(r.q("userid", "uid"), r.formValue("pw")));
		a("VersionCheck", r -> st.versionCheck());
		a("GetUserList", r -> st.users());
		a("BindingShop", r -> st.bindingShop(r.q("shopid"), r.q("pw")));
		a("SMSYanzheng", r -> st.sms(r.q("tel")));
		h("SetAgentPay", r -> st.agentPay(r.q("shopid"), r.q("agentid")));
		a("GetFenxiangQRImage", r -> Resp.png(Images.qr("https://m." + st.domain + "/Android/ShopJoin")));
		a("GetBaseDataByAPP", r -> st.baseData(r.q("flg")));
		a("getWaimaiOrder", r -> st.waimaiSwitch(r.q("shopid"), r.q("flg")));
		a("SetSystemType", r -> st.setSystemType(r.q("shopid"), r.q("tp")));
		a("ZhengcanKaitai1", r -> st.openTable(tableId(r), r.q("renshu"), r.q("yajin"), r.q("uid"), r.q("yuyue")));
		a("AddZhengcanConsum", r -> st.addDishes(tableId(r), r.q("userid"), r.formValue("data")));
		a("ZhengcanZhuantai", r -> st.moveOrder(tableId(r), r.q("newid")));
		a("KuaicanQingtai", r -> st.clearTable(tableId(r)));
		a("GetZhengcanConsumList", r -> st.consumList(tableId(r)));
		a("GetZhengcanConsumList1", r -> st.consumList1(tableId(r)));
		a("DelZhengcanConsum", r -> st.returnOrGift(tableId(r), r.q("userid"), r.formValue("data"), false));
		a("ZengZhengcanConsum", r -> st.returnOrGift(tableId(r), r.q("userid"), r.formValue("data"), true));
		// data = enc(D or R) + raw "|2"/"|1": the suffix is one more field the store ignores
		a("CheckoutInfoSByAPP", r -> st.checkoutDineIn(r.formValue("data")));
		a("CheckoutInfoBByAPP", r -> st.checkoutFast(r.formValue("data")));
		a("GetMemberInfoByAPP", r -> st.memberInfo(r.q("memid")));
		a("GukeYajin", r -> st.addDeposit(tableId(r), r.q("price")));
		a("GetDianziCoupon", r -> st.coupon(r.q("var_data"), r.q("price")));
		a("GetPayTypeImage", r -> Resp.png(Images.shopPay(st, st.shop(r.q("shopid")).id, r.q("filename"))));
		a("GetSongcanTel", r -> st.deliveryAddress(r.q("tel")));
		a("SaveSystemConfig", r -> st.saveSystemConfig(r.q("shopid"), r.formValue("data")));
		for (String k : new String[] {"GetWxPayQrCode", "AliPayQrCode"})
			p("/NativePay/" + k + "/0", r -> st.nativePay(k, r.text()));
		p("/PreCreate/AliPayQrCode/0", r -> st.nativePay("PreCreate", r.text()));
		p("/MicroPay/Run/0", r -> st.barcodePay("MicroPay", r.text()));
		p("/BarcodePay/AliPayBarCode/0", r -> st.barcodePay("AliPayBarCode", r.text()));
		p("/img/qr.png", r -> Resp.png(Images.qr(r.q("t"))));
		p("/img/logo.png", r -> Resp.png(Images.logo(st.shop(r.q("shopid")))));
		a("GetDazheList", r -> st.discountList(r.q("page"), r.formValue("str")));
		a("getFanjiezhangList", r -> st.reverseList(r.q("date")));
		a("FanJiezhang", r -> st.reverse(r.q("inputid")));
		a("RePrint", r -> st.rePrint(r.q("inputid")));
		a("GetGoodsList", r -> st.goodsList(r.q("page"), r.formValue("str")));
		a("GetGoodsImage", r -> {
			Rec.Goods dish = st.goods(r.q("menuid"));
			return Resp.bytes(Images.type(dish == null ? null : dish.image), dish == null ? null : dish.image);
		});
		a("SaveGoodsList", r -> st.saveGoods(r.q("unitid"), r.q("classid"), r.formValue("menulist")));
		a("GetUnitList", r -> st.unitList(r.q("page"), r.formValue("str")));
		a("GetMemList", r -> st.memberList(r.q("page"), r.formValue("str")));
		a("GetMemTypeList", r -> st.memberTypeList(r.q("page"), r.formValue("str")));
		a("GetStockGoodsList", r -> st.stockList());
		a("StockCaigou", r -> st.stock(r.formValue("data"), false));
		a("StockPandian", r -> st.stock(r.formValue("data"), true));
		a("GetHujiaoList", r -> st.callList());
		a("SetHujiao", r -> st.setHandled(r.q("yid")));
		a("GetHujiaoLing", r -> Resp.bytes("audio/amr", st.voice(r.q("yid"))));
		a("PostDuijiang", r -> {
			Object audio = r.parts().values().stream().filter(value -> value instanceof byte[]).findFirst().orElse(r.body);
			return st.intercom(r.q("userid", "uid"), (byte[]) audio) != null ? "OK" : "";
		});
		a("SetOrderInfo", r -> st.orderSeen(r.q("yid")));
		a("GetWaimaiList", r -> st.waimaiList(r.q("tp")));
		a("SetWaimaiState", r -> st.waimaiState(r.q("yid"), r.q("tp")));
		a("SaomaJiezhang", r -> st.scanCheckout(r.q("userid"), r.formValue("data")));
		a("GetPaiduiList", r -> st.queueList());
		h("Jiaohao", r -> st.queueAction(r.q("tid"), false));
		h("Ruzuo", r -> st.queueAction(r.q("tid"), true));
		h("GetPaiduiQRCode", r -> Resp.png(Images.qr("https://m." + st.domain + "/Android/Paidui/0?shopId="
				+ r.q("shopid"))));
		a("PaiduiTables", r -> st.queueTables());
		a("GetShopsLogo", r -> "https://www." + st.domain + "/img/logo.png?shopid=" + r.q("shopid"));
	}

	/** One parsed request. Query/form names are kept lower-case (matched case-insensitively). */
	static final class Req {
		String method, target, path, query = "", host = "";
		final Map<String, String> headers = new HashMap<>();
		final Map<String, String> raw = new LinkedHashMap<>(); // undecoded values
		byte[] body = new byte[0];
		private Map<String, Object> parts;

		static Req read(InputStream in) throws IOException {
			ByteArrayOutputStream head = new ByteArrayOutputStream();
			int next, newlines = 0;
			while ((next = in.read()) >= 0 && head.size() < 65536) {
				head.write(next);
				newlines = next == '\n' ? newlines + 1 : next == '\r' ? newlines : 0;
				if (newlines == 2)
					break;
			}
			String[] lines = head.toString(StandardCharsets.UTF_8).split("\r?\n");
			String first = lines[0];
			int firstSpace = first.indexOf(' '), lastSpace = first.lastIndexOf(' ');
			if (firstSpace < 0 || lastSpace <= firstSpace)
				return null;
			Req request = new Req();
			request.method = first.substring(0, firstSpace);
			request.target = first.substring(firstSpace + 1, lastSpace);
			for (int i = 1; i < lines.length; i++) {
				int colon = lines[i].indexOf(':');
				if (colon > 0)
					request.headers.put(lines[i].substring(0, colon).trim().toLowerCase(Locale.ROOT), lines[i].substring(colon + 1).trim());
			}
			request.host = request.header("host").replaceAll(":\\d+$", "").toLowerCase(Locale.ROOT);
			int question = request.target.indexOf('?');
			request.path = question < 0 ? request.target : request.target.substring(0, question);
			if (question >= 0)
				request.query = request.target.substring(question + 1);
			request.addPairs(request.query);
			String len = request.header("content-length");
			if (!len.isEmpty())
				request.body = in.readNBytes(Integer.parseInt(len));
			if (request.header("content-type").toLowerCase(Locale.ROOT).contains("x-www-form-urlencoded"))
				request.addPairs(request.text());
			return request;
		}

		private void addPairs(String text) {
			for (String pair : text.split("&")) {
				int equalsAt = pair.indexOf('=');
				if (!pair.isEmpty())
					raw.put((equalsAt < 0 ? pair : pair.substring(0, equalsAt)).toLowerCase(Locale.ROOT), equalsAt < 0 ? "" : pair.substring(equalsAt + 1));
			}
		}

		String header(String name) {
			return headers.getOrDefault(name, "");
		}

		String text() {
			return new String(body, StandardCharsets.UTF_8);
		}

		/** Value of the first name present, %-decoded once ("" if none). */
		String q(String... names) {
			for (String name : names)
				if (raw.containsKey(name))
					return percentDecode(raw.get(name));
			return "";
		}

		/** A URLEncoder / form value: '+' is a space; multipart text fields too. */
		String formValue(String... names) {
			for (String name : names) {
				Object part = parts().get(name);
				if (part instanceof String)
					return (String) part;
				if (raw.containsKey(name))
					return percentDecode(raw.get(name).replace('+', ' '));
			}
			return "";
		}

		/** %XX → bytes, other chars as their UTF-8 bytes, then UTF-8; a bad % stays as is. */
		static String percentDecode(String text) {
			if (text.indexOf('%') < 0)
				return text;
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			for (int i = 0; i < text.length(); i++) {
				char ch = text.charAt(i);
				int hi = i + 2 < text.length() ? Character.digit(text.charAt(i + 1), 16) : -1;
				int lo = hi >= 0 ? Character.digit(text.charAt(i + 2), 16) : -1;
				if (ch == '%' && lo >= 0) {
					bytes.write(hi * 16 + lo);
					i += 2;
				} else {
					int end = Character.isHighSurrogate(ch) && i + 1 < text.length() ? i + 2 : i + 1;
					bytes.writeBytes(text.substring(i, end).getBytes(StandardCharsets.UTF_8));
					i = end - 1;
				}
			}
			return bytes.toString(StandardCharsets.UTF_8);
		}

		/** multipart/form-data parts: name → String (text field) or byte[] (file). */
		Map<String, Object> parts() {
			if (parts != null)
				return parts;
			parts = new HashMap<>();
			String contentType = header("content-type");
			int boundaryIndex = contentType.indexOf("boundary=");
			if (!contentType.toLowerCase(Locale.ROOT).startsWith("multipart/") || boundaryIndex < 0)
				return parts;
			String boundary = "--" + contentType.substring(boundaryIndex + 9).split(";")[0].replace("\"", "").trim();
			String all = new String(body, StandardCharsets.ISO_8859_1);
			for (String part : all.split(Pattern.quote(boundary))) {
				int headEnd = part.indexOf("\r\n\r\n");
				if (headEnd < 0)
					continue;
				String head = new String(part.substring(0, headEnd).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
				Matcher name = Pattern.compile("(?<![A-Za-z])name=\"([^\"]*)\"").matcher(head);
				if (!name.find())
					continue;
				String value = part.substring(headEnd + 4);
				byte[] bytes = (value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value).getBytes(StandardCharsets.ISO_8859_1);
				parts.put(name.group(1).toLowerCase(Locale.ROOT), head.contains("filename=") ? bytes
						: new String(bytes, StandardCharsets.UTF_8));
			}
			return parts;
		}
	}

	/** A reply: status, content type, exact body. */
	static final class Resp {
		final int status;
		final String type;
		final byte[] body;

		Resp(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}

		static Resp of(Object reply) {
			return reply instanceof Resp ? (Resp) reply : reply == null ? status(404) : text(reply.toString());
		}

		static Resp text(String text) {
			return new Resp(200, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
		}

		static Resp html(String text) {
			return new Resp(200, "text/html; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
		}

		static Resp json(String text) {
			return new Resp(200, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
		}

		static Resp png(byte[] bytes) {
			return bytes("image/png", bytes);
		}

		/** null bytes = 404 */
		static Resp bytes(String type, byte[] bytes) {
			return bytes == null ? status(404) : new Resp(200, type, bytes);
		}

		static Resp status(int code) {
			return new Resp(code, "text/plain; charset=utf-8", (code + "").getBytes(StandardCharsets.US_ASCII));
		}

		void write(OutputStream out) throws IOException {
			// A status other than 200, 404 or 400, such as the 500 from handle, is sent with the
			// reason phrase Error rather than the standard Internal Server Error. HTTP clients act
			// on the number, not the phrase.
			String reason = status == 200 ? "OK" : status == 404 ? "Not Found" : status == 400 ? "Bad Request" : "Error";
			out.write(("HTTP/1.1 " + status + " " + reason + "\r\nContent-Type: " + type + "\r\nContent-Length: "
					+ body.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			out.write(body);
			out.flush();
		}
	}
}
