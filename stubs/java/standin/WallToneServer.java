package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the app's wallpaper and ringtone server (Constants: wallpaper-server.example:8080,
 * paths under /walltone/), which can't be had here. It serves the same contract, computed from a
 * data folder:
 * <pre>
 *   ad_id                    the ad unit id, as text
 *   wallpaper/CODE-NAME/     a wallpaper category; its files are its images, the first its icon
 *   ringtone/CODE-NAME/      a ringtone category; its files are its tones
 * </pre>
 * The files themselves are served under /walltone/files/ with their Content-Length; a missing file
 * answers 404 and an unknown category code answers []. GET and POST both answer.
 * Run alone: java standin.WallToneServer [port] [data folder]
 */
public class WallToneServer implements HttpHandler {
	private static final String FILES = "walltone/files/";

	private final HttpServer server;
	private final File data;

	private WallToneServer(int port, File data) throws IOException {
		this.data = data.getCanonicalFile();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this);
		server.start();
	}

	public static WallToneServer start(int port, File data) throws IOException {
		return new WallToneServer(port, data);
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		File data = new File(args.length > 1 ? args[1] : "stubs/data");
		start(port, data);
		System.out.println("serving " + data + " on 127.0.0.1:" + port);
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		// Constants.getAdmob asks for "//walltone/getAds", so repeated slashes count as one (the
		// URI itself would read "//walltone" as a host).
		String path = exchange.getRequestURI().toString().replaceFirst("\\?.*", "").replaceAll("/+", "/");
		String code = param(exchange.getRequestURI().getQuery(), "categoryCode");
		try {
			if (path.equals("/walltone/getCategoryInfo")) {
				send(exchange, categories("wallpaper", true));
			} else if (path.equals("/walltone/getAds")) {
				String id = new String(Files.readAllBytes(new File(data, "ad_id").toPath()), StandardCharsets.UTF_8).trim();
				send(exchange, "{\"id\":" + quote(id) + "}");
			} else if (path.equals("/walltone/getToneCategoryInfo")) {
				send(exchange, categories("ringtone", false));
			} else if (path.equals("/walltone/GetCategoryImages")) {
				send(exchange, items("wallpaper", code, false));
			} else if (path.equals("/walltone/GetCategoryTones")) {
				send(exchange, items("ringtone", code, true));
			} else if (path.startsWith("/" + FILES)) {
				File file = new File(data, path.substring(FILES.length() + 1)).getCanonicalFile();
				if (!file.isFile() || !file.getPath().startsWith(data.getPath() + File.separator)) {
					throw new IOException("no file " + path);
				}
				exchange.getResponseHeaders().set("Content-Type",
						URLConnection.guessContentTypeFromName(file.getName()));
				respond(exchange, Files.readAllBytes(file.toPath()));
			} else {
				throw new IOException("no such path " + path);
			}
		} catch (IOException e) {
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		}
	}

	/** [{"cName":..,"code":..(,"cPath":..)}], one per folder CODE-NAME of kind. */
	private String categories(String kind, boolean withIcon) {
		List<String> out = new ArrayList<String>();
		for (File folder : list(new File(data, kind))) {
			String[] codeName = folder.getName().split("-", 2);
			String entry = "{\"cName\":" + quote(codeName[1]) + ",\"code\":" + quote(codeName[0]);
			File[] files = list(folder);
			if (withIcon && files.length > 0) {
				// cPath is relative to Constants.baseURL, which ends in /walltone/.
				entry += ",\"cPath\":" + quote(relative(files[0]).substring("walltone/".length()));
			}
			out.add(entry + "}");
		}
		return "[" + String.join(",", out) + "]";
	}

	/** The files of the category whose code is given; paths relative to Constants.baseTomcatURL. */
	private String items(String kind, String code, boolean tones) {
		List<String> out = new ArrayList<String>();
		for (File folder : list(new File(data, kind))) {
			if (!folder.getName().split("-", 2)[0].equals(code)) {
				continue;
			}
			for (File file : list(folder)) {
				String path = quote(relative(file));
				String name = file.getName().replaceFirst("\\.[^.]*$", "");
				out.add(tones ? "{\"name\":" + quote(name) + ",\"path\":" + path + "}"
						: "{\"path\":" + path + ",\"thumb\":" + path + "}");
			}
		}
		return "[" + String.join(",", out) + "]";
	}

	private String relative(File file) {
		return FILES + file.getPath().substring(data.getPath().length() + 1).replace(File.separatorChar, '/');
	}

	private static File[] list(File folder) {
		File[] files = folder.listFiles();
		if (files == null) {
			return new File[0];
		}
		Arrays.sort(files);
		return files;
	}

	private static String param(String query, String name) {
		if (query != null) {
			for (String pair : query.split("&")) {
				if (pair.startsWith(name + "=")) {
					return pair.substring(name.length() + 1);
				}
			}
		}
		return null;
	}

	private static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static void send(HttpExchange exchange, String json) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		respond(exchange, json.getBytes(StandardCharsets.UTF_8));
	}

	private static void respond(HttpExchange exchange, byte[] body) throws IOException {
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
