package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the network receipt / kitchen printer: raw ESC/POS on TCP 127.0.0.1:9100. Each
 * connection is one print job; its bytes are kept and turned into readable text (GBK, ESC/POS
 * commands stripped, a raster image as a line {@code [image WxH]}).
 */
public final class PrinterServer {
	private static final Charset GBK = Charset.forName("GBK");
	private final List<byte[]> jobs = new ArrayList<>();
	private ServerSocket server;

	void start(int port) throws IOException {
		server = new ServerSocket();
		server.setReuseAddress(true);
		server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port));
		// Like a printer, it takes one job at a time, in the order the jobs connect.
		StandIns.daemon(() -> {
			while (!server.isClosed())
				try {
					receive(server.accept());
				} catch (IOException e) {
					// closed: the loop ends
				}
		}).start();
	}

	private void receive(Socket s) {
		ByteArrayOutputStream job = new ByteArrayOutputStream();
		try (Socket c = s) {
			c.setSoTimeout(5000); // a job also ends after 5 s of silence
			InputStream in = c.getInputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) >= 0;)
				job.write(buf, 0, n);
		} catch (SocketTimeoutException e) {
			// end of job
		} catch (IOException e) {
			// connection dropped: keep what came
		}
		if (job.size() > 0)
			synchronized (this) {
				jobs.add(job.toByteArray());
			}
	}

	/** Every job so far as readable text, oldest first. */
	public synchronized List<String> jobs() {
		List<String> r = new ArrayList<>();
		for (byte[] b : jobs)
			r.add(text(b));
		return r;
	}

	public synchronized void clear() {
		jobs.clear();
	}


	/** ESC/POS bytes → text: GBK runs kept, command sequences dropped, raster images noted. */
	static String text(byte[] b) {
		StringBuilder out = new StringBuilder();
		ByteArrayOutputStream run = new ByteArrayOutputStream();
		int i = 0;
		while (i < b.length) {
			int c = b[i] & 0xFF;
			if (c != 0x1B && c != 0x1D && (c >= 0x20 || c == '\n' || c == '\t')) {
				run.write(c);
				i++;
				continue;
			}
			out.append(run.toString(GBK));
			run.reset();
			int cmd = i + 1 < b.length ? b[i + 1] & 0xFF : -1;
			if (c == 0x1B) // ESC @, ESC 2: no argument; ESC d n ends the line
				i += cmd == '@' || cmd == '2' ? 2 : 3;
			else if (c == 0x1D && cmd == 'v' && i + 7 < b.length) { // GS v 0 m xL xH yL yH data
				int w = (b[i + 4] & 0xFF) + 256 * (b[i + 5] & 0xFF), h = (b[i + 6] & 0xFF) + 256 * (b[i + 7] & 0xFF);
				lineBreak(out);
				out.append("[image ").append(w * 8).append('x').append(h).append("]\n");
				i += 8 + w * h;
			} else if (c == 0x1D && cmd == 'V') // GS V m, GS V m n for m 65/66
				i += i + 2 < b.length && (b[i + 2] & 0xFF) >= 65 ? 4 : 3;
			else if (c == 0x1D) // GS ! n
				i += 3;
			else
				i++; // CR and other control bytes
			if (c == 0x1B && cmd == 'd')
				lineBreak(out);
		}
		return out.append(run.toString(GBK)).toString();
	}

	private static void lineBreak(StringBuilder out) {
		if (out.length() > 0 && out.charAt(out.length() - 1) != '\n')
			out.append('\n');
	}
}
