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

	private void receive(Socket socket) {
		ByteArrayOutputStream job = new ByteArrayOutputStream();
		try (Socket connection = socket) {
			connection.setSoTimeout(5000); // a job also ends after 5 s of silence
			InputStream in = connection.getInputStream();
			byte[] buffer = new byte[8192];
			for (int count; (count = in.read(buffer)) >= 0;)
				job.write(buffer, 0, count);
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
		List<String> texts = new ArrayList<>();
		for (byte[] job : jobs)
			texts.add(text(job));
		return texts;
	}

	public synchronized void clear() {
		jobs.clear();
	}


	/** ESC/POS bytes → text: GBK runs kept, command sequences dropped, raster images noted. */
	static String text(byte[] bytes) {
		StringBuilder out = new StringBuilder();
		ByteArrayOutputStream run = new ByteArrayOutputStream();
		int i = 0;
		while (i < bytes.length) {
			int code = bytes[i] & 0xFF;
			if (code != 0x1B && code != 0x1D && (code >= 0x20 || code == '\n' || code == '\t')) {
				run.write(code);
				i++;
				continue;
			}
			out.append(run.toString(GBK));
			run.reset();
			int cmd = i + 1 < bytes.length ? bytes[i + 1] & 0xFF : -1;
			if (code == 0x1B) // ESC @, ESC 2: no argument; ESC d n ends the line
				i += cmd == '@' || cmd == '2' ? 2 : 3;
			else if (code == 0x1D && cmd == 'v' && i + 7 < bytes.length) { // GS v 0 m xL xH yL yH data
				int width = (bytes[i + 4] & 0xFF) + 256 * (bytes[i + 5] & 0xFF), height = (bytes[i + 6] & 0xFF) + 256 * (bytes[i + 7] & 0xFF);
				lineBreak(out);
				out.append("[image ").append(width * 8).append('x').append(height).append("]\n");
				i += 8 + width * height;
			} else if (code == 0x1D && cmd == 'V') // GS V m, GS V m n for m 65/66
				i += i + 2 < bytes.length && (bytes[i + 2] & 0xFF) >= 65 ? 4 : 3;
			else if (code == 0x1D) // GS ! n
				i += 3;
			else
				i++; // CR and other control bytes
			if (code == 0x1B && cmd == 'd')
				lineBreak(out);
		}
		return out.append(run.toString(GBK)).toString();
	}

	private static void lineBreak(StringBuilder out) {
		if (out.length() > 0 && out.charAt(out.length() - 1) != '\n')
			out.append('\n');
	}
}
