package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the PC cash-register server on the LAN: TCP 127.0.0.1:5176, one command line in,
 * one reply line out, then close, against the same {@link Store}. A connection
 * whose first line is {@code A0001<shopId>} is ConnectService's push channel: it stays open and
 * receives each pushed line followed by CRLF.
 */
final class LanServer {
	private final Store store;
	private final List<OutputStream> clients = new CopyOnWriteArrayList<>();
	private ServerSocket server;

	LanServer(Store store) {
		this.store = store;
	}

	void start(int port) throws IOException {
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new java.net.InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
		StandIns.accept(server, this::serve);
	}

	int clients() {
		return clients.size();
	}

	/** Sends one line to every open push connection (dropping the dead ones). */
	void push(String line) {
		byte[] b = (line + "\r\n").getBytes(StandardCharsets.UTF_8);
		for (OutputStream o : clients)
			try {
				synchronized (o) {
					o.write(b);
					o.flush();
				}
			} catch (IOException e) {
				clients.remove(o);
			}
	}

	private void serve(Socket s) {
		try (Socket c = s) {
			c.setSoTimeout(10000);
			InputStream in = c.getInputStream();
			OutputStream out = c.getOutputStream();
			String line = readLine(in);
			if (line == null)
				return;
			if (line.startsWith("A0001")) {
				c.setSoTimeout(0);
				clients.add(out);
				try {
					while (in.read() >= 0) {
						// the client only reads; wait for it to go away
					}
				} finally {
					clients.remove(out);
				}
				return;
			}
			Object reply = handle(line);
			if (reply instanceof byte[])
				out.write((byte[]) reply);
			else if (reply != null)
				out.write((reply + "\r\n").getBytes(StandardCharsets.UTF_8));
			out.flush();
		} catch (IOException e) {
			// client went away
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) >= 0 && c != '\n')
			b.write(c);
		if (c < 0 && b.size() == 0)
			return null;
		String s = b.toString(StandardCharsets.UTF_8);
		return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
	}

	/** The reply line, raw bytes (E0001/E0002) or null (no reply: B0004, F0007). */
	Object handle(String line) {
		if (!line.matches("^[A-Z]\\d{4}.*"))
			return store.baseData(line.trim()); // B1…B8, B31
		String cmd = line.substring(0, 5), p = line.substring(5);
		String[] bar = p.split("\\|", 3), up = p.split(Store.UP, -1);
		String a1 = bar.length > 1 ? bar[1] : "", a2 = bar.length > 2 ? bar[2] : "";
		switch (cmd) {
		case "G0003":
			return store.login(null, bar[0], a1);
		case "G0002":
			return store.changePassword(bar[0], a1);
		case "F0002":
			return up.length < 5 ? "0" : store.openTable(up[0], up[1], up[2], up[3], up[4]);
		case "F0003":
			return store.addDishes(bar[0], a1, a2);
		case "F0008":
			return store.moveOrder(up[0], up.length > 1 ? up[1] : "");
		case "F0012":
			return store.clearTable(p);
		case "F0004":
			return store.consumList(p);
		case "F0011":
			return store.consumList1(p);
		case "F0009":
		case "F0010":
			return store.returnOrGift(bar[0], a1, a2, cmd.equals("F0010"));
		case "F0005":
			return store.checkoutDineIn(p);
		case "F0006":
			return store.addDeposit(up[0], up.length > 1 ? up[1] : "");
		case "C0001":
			return store.memberInfo(p);
		case "D0001":
			return store.checkoutFast(p);
		case "E0001":
		case "E0002":
			return Images.shopPay(store, Store.SHOP_ID, cmd.equals("E0001") ? "WEIXIN" : "ZHIFUBAO");
		case "F0007": // pre-bill print on the PC
		case "B0003": // kitchen notice (rush / hold)
		case "B0004": // call a queue number
			synchronized (store) {
				store.journal.add(line);
			}
			return cmd.equals("B0003") ? "OK" : null;
		default:
			return "未知命令";
		}
	}
}
