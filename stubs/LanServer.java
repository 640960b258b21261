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
		byte[] bytes = (line + "\r\n").getBytes(StandardCharsets.UTF_8);
		for (OutputStream client : clients)
			try {
				synchronized (client) {
					client.write(bytes);
					client.flush();
				}
			} catch (IOException e) {
				clients.remove(client);
			}
	}

	private void serve(Socket socket) {
		try (Socket connection = socket) {
			connection.setSoTimeout(10000);
			InputStream in = connection.getInputStream();
			OutputStream out = connection.getOutputStream();
			String line = readLine(in);
			if (line == null)
				return;
			if (line.startsWith("A0001")) {
				connection.setSoTimeout(0);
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
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		int next;
		while ((next = in.read()) >= 0 && next != '\n')
			bytes.write(next);
		if (next < 0 && bytes.size() == 0)
			return null;
		String line = bytes.toString(StandardCharsets.UTF_8);
		return line.endsWith("\r") ? line.substring(0, line.length() - 1) : line;
	}

	/** The reply line, raw bytes (E0001/E0002) or null (no reply: B0004, F0007). */
	Object handle(String line) {
		if (!line.matches("^[A-Z]\\d{4}.*"))
			return store.baseData(line.trim()); // B1…B8, B31
		String cmd = line.substring(0, 5), payload = line.substring(5);
		String[] barFields = payload.split("\\|", 3), upFields = payload.split(Store.UP, -1);
		String second = barFields.length > 1 ? barFields[1] : "", third = barFields.length > 2 ? barFields[2] : "";
		switch (cmd) {
		case "G0003":
			return store.login(null, barFields[0], second);
		case "G0002":
			return store.changePassword(barFields[0], second);
		case "F0002":
			return upFields.length < 5 ? "0" : store.openTable(upFields[0], upFields[1], upFields[2], upFields[3], upFields[4]);
		case "F0003":
			return store.addDishes(barFields[0], second, third);
		case "F0008":
			return store.moveOrder(upFields[0], upFields.length > 1 ? upFields[1] : "");
		case "F0012":
			return store.clearTable(payload);
		case "F0004":
			return store.consumList(payload);
		case "F0011":
			return store.consumList1(payload);
		case "F0009":
		case "F0010":
			return store.returnOrGift(barFields[0], second, third, cmd.equals("F0010"));
		case "F0005":
			return store.checkoutDineIn(payload);
		case "F0006":
			return store.addDeposit(upFields[0], upFields.length > 1 ? upFields[1] : "");
		case "C0001":
			return store.memberInfo(payload);
		case "D0001":
			return store.checkoutFast(payload);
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
