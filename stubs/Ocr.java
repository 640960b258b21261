package stubs;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the cloud OCR service of the menu photo → dishes job (GoodsAddActivity), recognising
 * with Debian's tesseract (chi_sim). Protocol, for the app side:
 * <pre>
 * POST https://ocr.&lt;domain&gt;/ocr/general      (domain = MainApplication.domain, ocr.shop.example)
 *   body: the photo's bytes as is (JPEG or PNG), with Content-Length; any Content-Type
 * 200 application/json; charset=utf-8:
 *   {"words_result":[{"words":"<line>"},…],"words_result_num":n}
 *   one entry per non-empty recognised line, top to bottom (spaces between two Chinese characters removed)
 * 400 {"error_code":400,"error_msg":"…"} empty body or other path; 500 {"error_code":500,…} OCR failed
 * </pre>
 */
final class Ocr {
	private Ocr() {
	}

	static CloudServer.Resp handle(CloudServer.Req request) {
		if (!request.path.equals("/ocr/general") || request.body.length == 0)
			return error(400, "POST the image bytes to /ocr/general");
		File imageFile = null;
		try {
			imageFile = File.createTempFile("ocr", ".img");
			Files.write(imageFile.toPath(), request.body);
			Process process = new ProcessBuilder("tesseract", imageFile.getPath(), "stdout", "-l", "chi_sim")
					.redirectError(ProcessBuilder.Redirect.DISCARD).start();
			String text = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			if (!process.waitFor(60, TimeUnit.SECONDS) || process.exitValue() != 0)
				return error(500, "tesseract failed");
			List<String> words = new ArrayList<>();
			for (String line : text.split("\r?\n")) {
				String cleaned = line.trim().replaceAll("(?<=[\\u4e00-\\u9fff]) +(?=[\\u4e00-\\u9fff])", "");
				if (!cleaned.isEmpty())
					words.add("{\"words\":\"" + json(cleaned) + "\"}");
			}
			return CloudServer.Resp.json("{\"words_result\":[" + String.join(",", words) + "],\"words_result_num\":"
					+ words.size() + "}");
		} catch (IOException | InterruptedException e) {
			return error(500, String.valueOf(e.getMessage()));
		} finally {
			if (imageFile != null)
				imageFile.delete();
		}
	}

	private static CloudServer.Resp error(int code, String msg) {
		CloudServer.Resp reply = CloudServer.Resp.json("{\"error_code\":" + code + ",\"error_msg\":\"" + json(msg) + "\"}");
		return new CloudServer.Resp(code, reply.type, reply.body);
	}

	static String json(String text) {
		StringBuilder escaped = new StringBuilder();
		for (char ch : text.toCharArray())
			if (ch == '"' || ch == '\\')
				escaped.append('\\').append(ch);
			else if (ch < 0x20)
				escaped.append(String.format("\\u%04x", (int) ch));
			else
				escaped.append(ch);
		return escaped.toString();
	}
}
