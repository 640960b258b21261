package cn.zenvoria.gpsy.print;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.util.Log;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.Map;
import java.util.UUID;

/**
 * ESC/POS receipt and kitchen-ticket printer, reached over TCP ("host﹏port" in the settings) or
 * over a Bluetooth SPP socket (a MAC address). The printer opened last is the current one: the
 * static write members send to it. Text goes out GBK-encoded, so a Chinese character takes two
 * columns in the column helpers.
 */
public class ReceiptPrinter {

	private static final String TAG = "ReceiptPrinter";
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
	private static final Charset GBK = Charset.forName("GBK");
	private static final int CONNECT_TIMEOUT = 3000;

	public static final byte[] RESET = {0x1b, 0x40};                  // ESC @
	public static final byte[] LINE_SPACING = {0x1b, 0x32};           // ESC 2: default line spacing
	public static final byte[] ALIGN_LEFT = {0x1b, 0x61, 0x00};       // ESC a 0
	public static final byte[] ALIGN_CENTER = {0x1b, 0x61, 0x01};     // ESC a 1
	public static final byte[] BOLD_ON = {0x1b, 0x45, 0x01};          // ESC E 1
	public static final byte[] BOLD_OFF = {0x1b, 0x45, 0x00};         // ESC E 0
	public static final byte[] DOUBLE_SIZE = {0x1d, 0x21, 0x11};      // GS ! : double width and height
	public static final byte[] NORMAL_SIZE = {0x1d, 0x21, 0x00};      // GS ! 0
	public static final byte[] CUT_PAPER = {0x1d, 0x56, 0x42, 0x00};  // GS V 66 0: feed to the cutter, cut

	/** Paper width setting (MainApplication.checkoutPrintWidth / kitchenPrintWidth): 0 = 60 mm, 32 columns; else 80 mm, 47 columns. */
	public static int paperWidth = 0;

	/** Stream of the printer opened last; null when it failed to open or was closed. */
	private static OutputStream current;

	private String mac;
	private Socket socket;
	private BluetoothSocket btSocket;
	private OutputStream out;

	/** Network printer: connects at once and becomes the current printer. */
	public ReceiptPrinter(Context context, String host, int port) throws IOException {
		setCurrent(null);
		Socket newSocket = new Socket();
		try {
			newSocket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
			out = newSocket.getOutputStream();
		} catch (IOException e) {
			closeQuietly(newSocket);
			throw e;
		}
		socket = newSocket;
		setCurrent(out);
	}

	/** Bluetooth printer by MAC address; connect() or connectQuietly() opens it. */
	public ReceiptPrinter(Context context, String mac) {
		this.mac = mac;
	}

	/** Opens the Bluetooth SPP socket and makes this the current printer; throws when it cannot. */
	public void connect() throws IOException {
		setCurrent(null);
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null)
			throw new IOException("no Bluetooth on this device");
		BluetoothSocket newSocket = null;
		try {
			adapter.cancelDiscovery();
			newSocket = adapter.getRemoteDevice(mac).createRfcommSocketToServiceRecord(SPP_UUID);
			newSocket.connect();
			out = newSocket.getOutputStream();
		} catch (IOException | IllegalArgumentException | SecurityException e) {
			closeQuietly(newSocket);
			throw e instanceof IOException ? (IOException) e : new IOException(e.getMessage(), e);
		}
		btSocket = newSocket;
		setCurrent(out);
	}

	/** connect() that logs a failure instead of throwing; the writes that follow then go nowhere. */
	public void connectQuietly() {
		try {
			connect();
		} catch (IOException e) {
			Log.w(TAG, "Bluetooth printer " + mac + ": " + e.getMessage());
		}
	}

	/** Closes the connection; it stops being the current printer. Safe to call twice. */
	public void close() {
		synchronized (ReceiptPrinter.class) {
			if (current == out)
				current = null;
		}
		closeQuietly(out);
		closeQuietly(socket);
		closeQuietly(btSocket);
		out = null;
		socket = null;
		btSocket = null;
	}

	/** Prints content as a width x height QR code (ESC/POS raster image, GS v 0) at the current alignment. */
	public void printQrCode(String content, int width, int height) throws WriterException, IOException {
		if (out == null)
			throw new IOException("printer not connected");
		Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
		hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
		hints.put(EncodeHintType.MARGIN, 1);
		BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);
		int matrixWidth = matrix.getWidth(), matrixHeight = matrix.getHeight(), rowBytes = (matrixWidth + 7) / 8;
		byte[] image = new byte[8 + rowBytes * matrixHeight];
		image[0] = 0x1d;
		image[1] = 0x76;
		image[2] = 0x30;
		image[3] = 0x00;
		image[4] = (byte) rowBytes;
		image[5] = (byte) (rowBytes >> 8);
		image[6] = (byte) matrixHeight;
		image[7] = (byte) (matrixHeight >> 8);
		for (int y = 0; y < matrixHeight; y++)
			for (int x = 0; x < matrixWidth; x++)
				if (matrix.get(x, y))
					image[8 + y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
		out.write(image);
		out.flush();
	}

	/** Sends raw bytes to the current printer. A failed write is logged and drops the connection. */
	public static synchronized void writeBytes(byte[] data) {
		if (current == null)
			return;
		try {
			current.write(data);
			current.flush();
		} catch (IOException e) {
			Log.w(TAG, "print failed: " + e.getMessage());
			current = null;
		}
	}

	/** Prints text, GBK-encoded. */
	public static void printText(String text) {
		writeBytes(text.getBytes(GBK));
	}

	/** left at the line start, right flush with the right edge; right goes to its own line when both do not fit. */
	public static String formatTwoColumns(String left, String right) {
		left = orEmpty(left);
		right = orEmpty(right);
		int width = lineWidth(), rightWidth = textWidth(right);
		int gap = width - textWidth(left) - rightWidth;
		if (gap < 1)
			return left + "\n" + repeat(' ', width - rightWidth) + right;
		return left + repeat(' ', gap) + right;
	}

	/**
	 * Item row: left in the first half, middle centred in the third quarter, right flush with the
	 * right edge. A left text that fills its half gets a line of its own.
	 */
	public static String formatThreeColumns(String left, String middle, String right) {
		left = orEmpty(left);
		middle = orEmpty(middle);
		right = orEmpty(right);
		int width = lineWidth(), leftColumn = width / 2, middleColumn = (width - leftColumn) / 2;
		int leftWidth = textWidth(left), middleWidth = textWidth(middle);
		StringBuilder line = new StringBuilder(left);
		int column = leftWidth;
		if (leftWidth >= leftColumn) {
			line.append('\n');
			column = 0;
		}
		int middleStart = leftColumn + Math.max(0, (middleColumn - middleWidth) / 2);
		line.append(repeat(' ', middleStart - column)).append(middle);
		column = middleStart + middleWidth;
		line.append(repeat(' ', Math.max(1, width - textWidth(right) - column))).append(right);
		return line.toString();
	}

	/** left, a run of dots, then right, filling width columns (at least one dot). */
	public static String padWithDots(int width, String left, String right) {
		left = orEmpty(left);
		right = orEmpty(right);
		return left + repeat('.', Math.max(1, width - textWidth(left) - textWidth(right))) + right;
	}

	private static int lineWidth() {
		return paperWidth == 0 ? 32 : 47;
	}

	/** Printed columns of text: its GBK byte count, line breaks not counted. */
	private static int textWidth(String text) {
		return text.replace("\n", "").replace("\r", "").getBytes(GBK).length;
	}

	private static String orEmpty(String text) {
		return text == null ? "" : text;
	}

	private static String repeat(char filler, int count) {
		char[] chars = new char[Math.max(0, count)];
		Arrays.fill(chars, filler);
		return new String(chars);
	}

	private static synchronized void setCurrent(OutputStream stream) {
		current = stream;
	}

	private static void closeQuietly(Closeable closeable) {
		if (closeable == null)
			return;
		try {
			closeable.close();
		} catch (IOException e) {
			Log.w(TAG, "close: " + e.getMessage());
		}
	}
}
