package stubs;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.function.Consumer;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-ins for everything outside the app, started in-process with one call: the cloud server
 * (HTTPS 127.0.0.1:443, hosts www./m./ocr.shop.example), the LAN cash-register server with its push
 * channel (TCP 127.0.0.1:5176) and the network receipt printer (TCP 127.0.0.1:9100), all answering
 * from one {@link Store}. Key store: system property {@code stub.tls.keystore}
 * (default target/tls/server.p12, PKCS12, password changeit).
 */
public final class StandIns {
	public static final int HTTPS_PORT = 443, LAN_PORT = 5176, PRINTER_PORT = 9100;
	private static final Store STORE = new Store();
	private static final PrinterServer PRINTER = new PrinterServer();
	private static final LanServer LAN = new LanServer(STORE);
	private static boolean started;

	private StandIns() {
	}

	/** Starts all servers once (later calls do nothing); works inside a Robolectric test JVM. */
	public static synchronized void start() {
		if (started)
			return;
		try {
			SSLContext tlsContext = tls();
			STORE.pusher = LAN::push;
			new CloudServer(STORE).start(tlsContext, HTTPS_PORT);
			LAN.start(LAN_PORT);
			PRINTER.start(PRINTER_PORT);
			started = true;
		} catch (Exception e) {
			throw new IllegalStateException("stand-ins did not start", e);
		}
	}

	private static SSLContext tls() throws Exception {
		char[] password = "changeit".toCharArray();
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(System.getProperty("stub.tls.keystore", "target/tls/server.p12"))) {
			keyStore.load(in, password);
		}
		KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagerFactory.init(keyStore, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagerFactory.getKeyManagers(), null, null);
		context.createSSLEngine(); // initialise SunJSSE's tables before Conscrypt is asked
		return context;
	}

	/** The store to its initial (seeded) state and the printer's jobs cleared; push connections stay. */
	public static synchronized void reset() {
		STORE.reset();
		PRINTER.clear();
	}

	public static Store store() {
		return STORE;
	}

	public static PrinterServer printer() {
		return PRINTER;
	}

	/** Sends an arbitrary line to every open push connection (ConnectService). */
	public static void push(String line) {
		LAN.push(line);
	}

	/** Number of open push connections (ConnectService registers with A0001&lt;shopId&gt;). */
	public static int pushClients() {
		return LAN.clients();
	}

	/** Waits until at least one push connection is open; false if the time ran out. */
	public static boolean awaitPushClient(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (LAN.clients() == 0 && System.currentTimeMillis() < end)
			Thread.sleep(20);
		return LAN.clients() > 0;
	}

	/** Serves each connection the server accepts on a thread of its own, until the server closes. */
	static void accept(ServerSocket server, Consumer<Socket> serve) {
		daemon(() -> {
			while (!server.isClosed())
				try {
					Socket socket = server.accept();
					daemon(() -> serve.accept(socket)).start();
				} catch (IOException e) {
					// closed, or a failed handshake: keep accepting
				}
		}).start();
	}

	static Thread daemon(Runnable task) {
		Thread thread = new Thread(task, "stand-in");
		thread.setDaemon(true);
		return thread;
	}

	/** For a person: starts everything and blocks. */
	public static void main(String[] args) throws InterruptedException {
		start();
		System.out.println("stand-ins: https://www|m|ocr.shop.example:" + HTTPS_PORT + ", LAN 127.0.0.1:" + LAN_PORT
				+ ", printer 127.0.0.1:" + PRINTER_PORT);
		Thread.currentThread().join();
	}
}
