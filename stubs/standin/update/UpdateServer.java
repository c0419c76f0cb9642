// Stand-in for the update server that com.belnenex.update talks to (see the class comment).
package standin.update;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stands in for the update server of com.belnenex.update (BelneNexUpdate/UpdateApi), which cannot
 * be had here. It holds one release and answers on 127.0.0.1:
 * POST /app_update.php (the form UpdateApi.checkUpdate sends) with a ServerInfo JSON computed from
 * the client's app_key and version_code; GET /apk/NAME with the release's package; POST /api/log
 * (UpdateApi.uploadLog's multipart form) by storing the file and fields under DIR/logs/N/.
 * Started in-process by the tests and the start command; the app reaches it with
 * -Dbelnenex.update.server=http://127.0.0.1:PORT. setRelease sets the release; an apk that does
 * not exist is made (random bytes).
 */
public class UpdateServer {
	/** The app key of the app's manifest (meta-data belnenex_app_key). */
	public static final String APP_KEY = "0123456789abcdef0123456789abcdef";

	private final HttpServer server;
	private final ExecutorService executor;
	private final File dir;
	private int logCount;

	private String appKey;
	private int versionCode;
	private String versionName;
	private String updateInfo;
	private int updateFlag;
	private File apk;
	private String md5Code;
	private String updateTime;

	public UpdateServer(int port, File dir) throws IOException {
		this.dir = dir;
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("cannot make " + dir);
		}
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		executor = Executors.newFixedThreadPool(4, r -> {
			Thread t = new Thread(r, "update-standin");
			t.setDaemon(true);
			return t;
		});
		server.setExecutor(executor);
		server.createContext("/app_update.php", this::check);
		server.createContext("/apk/", this::download);
		server.createContext("/api/log", this::log);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public File getLogsDir() {
		return new File(dir, "logs");
	}

	/**
	 * Publishes a release: the size and MD5 are those of the apk now; the apk is served as it is
	 * at download time.
	 */
	public synchronized void setRelease(String appKey, int versionCode, String versionName, String updateInfo,
										int updateFlag, File apk) throws IOException {
		if (!apk.isFile()) {
			byte[] bytes = new byte[64 * 1024];
			new Random(versionCode).nextBytes(bytes);
			Files.write(apk.toPath(), bytes);
		}
		this.appKey = appKey;
		this.versionCode = versionCode;
		this.versionName = versionName;
		this.updateInfo = updateInfo;
		this.updateFlag = updateFlag;
		this.apk = apk;
		this.md5Code = md5(apk);
		this.updateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(apk.lastModified()));
	}

	private void check(HttpExchange ex) throws IOException {
		if (!"POST".equals(ex.getRequestMethod())) {
			send(ex, 405, "text/plain", "POST only".getBytes(StandardCharsets.UTF_8));
			return;
		}
		Map<String, String> form = parseForm(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
		StringBuilder json = new StringBuilder("{");
		synchronized (this) {
			String key = form.get("app_key");
			int clientVersion = -1;
			try {
				clientVersion = Integer.parseInt(form.get("version_code"));
			} catch (NumberFormatException e) {
				// stays -1
			}
			if (key == null || !key.equals(appKey)) {
				field(json, "code", 1).append(',');
				field(json, "message", "App Key Unknown!").append(',');
				field(json, "detail", "app_key=" + key);
			} else if (clientVersion < 0) {
				field(json, "code", 2).append(',');
				field(json, "message", "Version Code Invalid!").append(',');
				field(json, "detail", "version_code=" + form.get("version_code"));
			} else {
				String host = ex.getRequestHeaders().getFirst("Host");
				field(json, "code", 0).append(',');
				field(json, "message", "OK").append(',');
				field(json, "needUpdate", clientVersion < versionCode).append(',');
				field(json, "appKey", appKey).append(',');
				field(json, "versionCode", versionCode).append(',');
				field(json, "versionName", versionName).append(',');
				field(json, "updateFlag", updateFlag).append(',');
				field(json, "packageUrl", "http://" + host + "/apk/" + apk.getName()).append(',');
				field(json, "packageSize", formatSize(apk.length())).append(',');
				field(json, "md5Code", md5Code).append(',');
				field(json, "updateInfo", updateInfo).append(',');
				field(json, "updateTime", updateTime).append(',');
				json.append("\"exclusion\":[]");
			}
		}
		json.append('}');
		send(ex, 200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
	}

	private void download(HttpExchange ex) throws IOException {
		File file;
		synchronized (this) {
			file = apk;
		}
		String name = ex.getRequestURI().getPath().substring("/apk/".length());
		if (file == null || !file.getName().equals(name) || !file.isFile()) {
			send(ex, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		send(ex, 200, "application/vnd.android.package-archive", Files.readAllBytes(file.toPath()));
	}

	private void log(HttpExchange ex) throws IOException {
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		int b = type == null ? -1 : type.indexOf("boundary=");
		if (!"POST".equals(ex.getRequestMethod()) || b < 0) {
			send(ex, 400, "text/plain", "multipart POST only".getBytes(StandardCharsets.UTF_8));
			return;
		}
		String boundary = type.substring(b + "boundary=".length()).replace("\"", "");
		byte[] body = readAll(ex.getRequestBody());
		Properties fields = new Properties();
		String fileName = null;
		byte[] fileData = null;
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delimiter, 0);
		while (pos >= 0) {
			int start = pos + delimiter.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
				break;
			}
			start += 2; // CRLF after the delimiter
			int next = indexOf(body, delimiter, start);
			int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (next < 0 || headerEnd < 0 || headerEnd > next) {
				break;
			}
			String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
			byte[] content = java.util.Arrays.copyOfRange(body, headerEnd + 4, next - 2);
			String name = param(headers, "name");
			String file = param(headers, "filename");
			if (file != null) {
				fileName = new File(file).getName();
				fileData = content;
			} else if (name != null) {
				fields.setProperty(name, new String(content, StandardCharsets.UTF_8));
			}
			pos = next;
		}
		StringBuilder json = new StringBuilder("{");
		if (fileData == null || fileName.isEmpty()) {
			field(json, "code", 1).append(',');
			field(json, "message", "Log File Missing!");
		} else {
			File logDir;
			synchronized (this) {
				logDir = new File(getLogsDir(), String.valueOf(++logCount));
			}
			if (!logDir.mkdirs()) {
				throw new IOException("cannot make " + logDir);
			}
			Files.write(new File(logDir, fileName).toPath(), fileData);
			try (OutputStream out = new FileOutputStream(new File(logDir, "fields.properties"))) {
				fields.store(out, "upload of " + fileName);
			}
			field(json, "code", 0).append(',');
			field(json, "message", "OK");
		}
		json.append('}');
		send(ex, 200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static String param(String headers, String key) {
		String marker = "; " + key + "=\"";
		int i = headers.indexOf(marker);
		if (i < 0) {
			return null;
		}
		int start = i + marker.length();
		return headers.substring(start, headers.indexOf('"', start));
	}

	private static int indexOf(byte[] data, byte[] pattern, int from) {
		outer:
		for (int i = from; i <= data.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (data[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static Map<String, String> parseForm(String body) {
		Map<String, String> form = new HashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	private static StringBuilder field(StringBuilder json, String name, Object value) {
		json.append('"').append(name).append("\":");
		if (value instanceof String) {
			json.append('"');
			for (char c : ((String) value).toCharArray()) {
				if (c == '"' || c == '\\') {
					json.append('\\').append(c);
				} else if (c < 0x20) {
					json.append(String.format("\\u%04x", (int) c));
				} else {
					json.append(c);
				}
			}
			json.append('"');
		} else {
			json.append(value);
		}
		return json;
	}

	private static String formatSize(long bytes) {
		if (bytes < 1024) {
			return bytes + " B";
		}
		if (bytes < 1024 * 1024) {
			return String.format(Locale.US, "%.2f KB", bytes / 1024.0);
		}
		return String.format(Locale.US, "%.2f MB", bytes / (1024.0 * 1024.0));
	}

	private static String md5(File file) throws IOException {
		try (InputStream in = new FileInputStream(file)) {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) != -1) {
				digest.update(buffer, 0, len);
			}
			StringBuilder b = new StringBuilder();
			for (byte d : digest.digest()) {
				b.append(String.format("%02X", d & 0xff));
			}
			return b.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IOException(e);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int len;
		while ((len = in.read(buffer)) != -1) {
			out.write(buffer, 0, len);
		}
		return out.toByteArray();
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
