// Stand-in for the maker's report and update server, which cannot be had: a small HTTP server that
// takes what com.dalverex.nebesht.ui.ReportApi posts, keeps each report in a file and answers the
// update check. Start: java stubs/reportserver/ReportServer.java PORT FOLDER LATEST_BUILD [NOTE_LINE...]
package reportserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * POST /bug, /poem, /feedback (form fields, UTF-8): the fields go into a new file in the folder and
 * the answer is "SUCCESS", or "ERROR: ..." when a field the report needs is missing or wrong.
 * POST /update: "NEWVERSION LATEST_BUILD" and the note lines, joined by &lt;br&gt;, when the sent
 * build is lower than LATEST_BUILD, else an empty answer.
 */
public class ReportServer {
	/** The fields each path needs, besides app, version, build and package; numbers must parse. */
	private static final Map<String, String[]> NEEDS = Map.of(
			"update", new String[0],
			"bug", new String[]{"description"},
			"poem", new String[]{"title", "name_id", "description"},
			"feedback", new String[]{"feedback"});

	private final HttpServer server;
	private final File folder;
	private final int latestBuild;
	private final String notes;

	/** Port 0 takes a free port (see getPort). */
	public ReportServer(int port, File folder, int latestBuild, String notes) throws IOException {
		this.folder = folder;
		this.latestBuild = latestBuild;
		this.notes = notes;
		folder.mkdirs();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 3) {
			System.err.println("Usage: java stubs/reportserver/ReportServer.java PORT FOLDER LATEST_BUILD [NOTE_LINE...]");
			System.exit(2);
		}
		ReportServer server = new ReportServer(Integer.parseInt(args[0]), new File(args[1]), Integer.parseInt(args[2]),
				String.join("<br>", Arrays.copyOfRange(args, 3, args.length)));
		System.out.println("Report server on http://127.0.0.1:" + server.getPort() + "/, reports kept in " + args[1]);
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring(1);
		int status = 200;
		String answer;
		if (!NEEDS.containsKey(path)) {
			status = 404;
			answer = "ERROR: no such path";
		} else if (!"POST".equals(exchange.getRequestMethod())) {
			status = 405;
			answer = "ERROR: POST only";
		} else {
			Map<String, String> fields = new LinkedHashMap<>();
			String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			for (String pair : form.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) fields.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
			answer = check(path, fields);
			if (answer == null) answer = "update".equals(path) ? update(fields) : keep(path, fields);
		}
		System.out.println(exchange.getRequestMethod() + " /" + path + " -> " + status + " " + answer);
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** null when the request has what its path needs, else the error text. */
	private static String check(String path, Map<String, String> fields) {
		List<String> needs = new ArrayList<>(List.of("app", "version", "build", "package"));
		needs.addAll(List.of(NEEDS.get(path)));
		for (String name : needs) {
			String value = fields.getOrDefault(name, "").trim();
			if (value.isEmpty()) return "ERROR: " + name + " is missing";
			if ((name.equals("build") || name.equals("name_id")) && !value.matches("\\d{1,18}"))
				return "ERROR: " + name + " is not a number";
		}
		return null;
	}

	private String update(Map<String, String> fields) {
		if (Long.parseLong(fields.get("build").trim()) >= latestBuild) return "";
		return "NEWVERSION " + latestBuild + (notes.isEmpty() ? "" : "<br>" + notes);
	}

	/** Writes the fields, "name: value" a line, to a new file named after the path. */
	private String keep(String path, Map<String, String> fields) throws IOException {
		File file = File.createTempFile(path + "-", ".txt", folder);
		try (Writer out = new OutputStreamWriter(Files.newOutputStream(file.toPath()), StandardCharsets.UTF_8)) {
			for (Map.Entry<String, String> field : fields.entrySet())
				out.write(field.getKey() + ": " + field.getValue() + "\n");
		}
		System.out.println("kept " + file);
		return "SUCCESS";
	}
}
