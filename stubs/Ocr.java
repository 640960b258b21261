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

	static CloudServer.Resp handle(CloudServer.Req r) {
		if (!r.path.equals("/ocr/general") || r.body.length == 0)
			return error(400, "POST the image bytes to /ocr/general");
		File img = null;
		try {
			img = File.createTempFile("ocr", ".img");
			Files.write(img.toPath(), r.body);
			Process p = new ProcessBuilder("tesseract", img.getPath(), "stdout", "-l", "chi_sim")
					.redirectError(ProcessBuilder.Redirect.DISCARD).start();
			String text = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0)
				return error(500, "tesseract failed");
			List<String> words = new ArrayList<>();
			for (String line : text.split("\r?\n")) {
				String w = line.trim().replaceAll("(?<=[\\u4e00-\\u9fff]) +(?=[\\u4e00-\\u9fff])", "");
				if (!w.isEmpty())
					words.add("{\"words\":\"" + json(w) + "\"}");
			}
			return CloudServer.Resp.json("{\"words_result\":[" + String.join(",", words) + "],\"words_result_num\":"
					+ words.size() + "}");
		} catch (IOException | InterruptedException e) {
			return error(500, String.valueOf(e.getMessage()));
		} finally {
			if (img != null)
				img.delete();
		}
	}

	private static CloudServer.Resp error(int code, String msg) {
		CloudServer.Resp ok = CloudServer.Resp.json("{\"error_code\":" + code + ",\"error_msg\":\"" + json(msg) + "\"}");
		return new CloudServer.Resp(code, ok.type, ok.body);
	}

	static String json(String s) {
		StringBuilder b = new StringBuilder();
		for (char c : s.toCharArray())
			if (c == '"' || c == '\\')
				b.append('\\').append(c);
			else if (c < 0x20)
				b.append(String.format("\\u%04x", (int) c));
			else
				b.append(c);
		return b.toString();
	}
}
