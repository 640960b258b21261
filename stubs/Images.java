package stubs;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * Stand-in for the server's media: QR PNGs of the text they carry (zxing, encoding only), the
 * default shop logo, the shop's static pay QR, a voice clip (AMR) and the update APK bytes.
 */
final class Images {
	private Images() {
	}

	static byte[] qr(String text) {
		try {
			BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300,
					Map.of(EncodeHintType.CHARACTER_SET, "UTF-8", EncodeHintType.MARGIN, 2));
			BufferedImage img = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
			for (int y = 0; y < matrix.getHeight(); y++)
				for (int x = 0; x < matrix.getWidth(); x++)
					img.setRGB(x, y, matrix.get(x, y) ? 0 : 0xFFFFFF);
			return png(img);
		} catch (WriterException e) {
			throw new IllegalArgumentException(e);
		}
	}

	static byte[] png(BufferedImage img) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "png", out);
			return out.toByteArray();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** The uploaded logo, else a plain 200×200 square. */
	static byte[] logo(Rec.Shop shop) {
		if (shop.logo != null)
			return shop.logo;
		BufferedImage img = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 200; y++)
			for (int x = 0; x < 200; x++)
				img.setRGB(x, y, x > 40 && x < 160 && y > 40 && y < 160 ? 0xFFFFFF : 0xC62828);
		return png(img);
	}

	/** GetPayTypeImage / E0001 / E0002: the shop's static WeChat or Alipay QR; null for another name. */
	static byte[] shopPay(Store store, String shopId, String fileName) {
		String type = fileName.toUpperCase().startsWith("WEIXIN") ? "WEIXIN" : fileName.toUpperCase().startsWith("ZHIFUBAO")
				? "ZHIFUBAO" : null;
		return type == null ? null : qr("https://m." + store.domain + "/Android/ShopPay/0?shopId=" + shopId + "&type=" + type);
	}

	/** An AMR-NB file: header and one second of 12.2 kbit/s frames. */
	static byte[] amr() {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes("#!AMR\n".getBytes(StandardCharsets.US_ASCII));
		for (int i = 0; i < 50; i++) {
			out.write(0x3C);
			out.writeBytes(new byte[31]);
		}
		return out.toByteArray();
	}

	/** The update package: plain bytes with the name (the app only stores them). */
	static byte[] apk(String name) {
		return ("stand-in update package " + name + "\n").repeat(512).getBytes(StandardCharsets.US_ASCII);
	}

	static String type(byte[] bytes) {
		return bytes != null && bytes.length > 3 && (bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xFF) == 0xD8 ? "image/jpeg" : "image/png";
	}
}
