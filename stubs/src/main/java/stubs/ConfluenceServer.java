/* Stand-in for a Confluence server's SOAP service, answering the client library stand-in.
 * A page is the folder <data>/<space>/<title>; attachments are written into it and listed in its attachments.txt. */
package stubs;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class ConfluenceServer implements HttpHandler {
	private final String user, password;
	private final File data;
	private final Set<String> tokens = new HashSet<String>();
	private final List<File> pages = new ArrayList<File>();

	ConfluenceServer(String user, String password, File data) {
		this.user = user;
		this.password = password;
		this.data = data;
		tokens.add(""); // anonymous access
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), args[1], args[2], new File(args[3]));
		System.out.println("Listening on http://localhost:" + server.getAddress().getPort());
	}

	public static HttpServer start(int port, String user, String password, File data) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/wikis/rpc/soap-axis/confluenceservice-v2", new ConfluenceServer(user, password, data));
		server.start();
		return server;
	}

	public void handle(HttpExchange exchange) throws IOException {
		String[] args = new String[7];
		for (int i = 0; i < args.length; i++) {
			String value = exchange.getRequestHeaders().getFirst("Arg" + i);
			args[i] = value == null ? null : URLDecoder.decode(value, "UTF-8");
		}
		int status = 200;
		String answer;
		try {
			answer = answer(args, exchange.getRequestBody().readAllBytes());
		} catch (IllegalArgumentException e) {
			// Every failure comes back as status 500 with plain message text, not as the SOAP
			// fault a real server sends.
			status = 500;
			answer = e.getMessage();
		}
		byte[] bytes = answer.getBytes("UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	private synchronized String answer(String[] args, byte[] body) throws IOException {
		if (args[0].equals("login")) {
			if (args[1] == null)
				return "";
			if (!args[1].equals(user) || !password.equals(args[2]))
				throw new IllegalArgumentException("Authentication failed for user " + args[1]);
			String token = UUID.randomUUID().toString();
			tokens.add(token);
			return token;
		}
		if (!tokens.contains(args[1]))
			throw new IllegalArgumentException("Not logged in: unknown token");
		if (args[0].equals("getPage")) {
			File page = new File(new File(data, args[2]), args[3]);
			if (!page.isDirectory())
				throw new IllegalArgumentException("No page '" + args[3] + "' in space '" + args[2] + "'");
			if (!pages.contains(page))
				pages.add(page);
			// Page ids are 1-based positions in the order pages are first looked up, not the
			// stored ids a real Confluence server hands out.
			return String.valueOf(pages.indexOf(page) + 1);
		}
		int id = Integer.parseInt(args[2]);
		if (id < 1 || id > pages.size())
			throw new IllegalArgumentException("No page with id " + id);
		File page = pages.get(id - 1);
		Files.write(new File(page, args[3]).toPath(), body);
		String line = args[3] + "\t" + args[4] + "\t" + args[5] + "\t" + args[6];
		Files.write(new File(page, "attachments.txt").toPath(), (line + "\n").getBytes("UTF-8"),
				StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		return "";
	}
}
