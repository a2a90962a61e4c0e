/*
 * One handler parses the urlencoded body into a map, where a repeated field keeps its last value.
 * It writes a ticket only when description and email are non-empty, numbering it by counting files
 * while holding the folder's lock.
 */
package tool.sms.secret.boxes.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

/**
 * Stand-in for the help desk that SendSupportEmailActivity posts to (setting support_url): HTTP on
 * this machine that takes the form (description, email, subject, set_tags and the header
 * X-Zendesk-Mobile-API), refuses one without a description or an email (400), keeps each other
 * as TICKETS/N.txt and answers with its number N.
 * By hand: mvn -q test-compile exec:java -Dexec.classpathScope=test
 * -Dexec.mainClass=tool.sms.secret.boxes.stubs.HelpDesk (tickets in target/helpdesk).
 */
public class HelpDesk {

	public static HttpServer start(URL url, final File tickets) throws IOException {
		tickets.mkdirs();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), url.getPort()), 0);
		server.createContext(url.getPath(), new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				HashMap<String, String> form = new HashMap<String, String>();
				for (String field : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
					String[] pair = field.split("=", 2);
					if (pair.length == 2)
						form.put(pair[0], URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
				}
				int status = 400;
				String answer = "a description and an email are required";
				if (!form.getOrDefault("description", "").isEmpty() && !form.getOrDefault("email", "").isEmpty()) {
					StringBuilder ticket = new StringBuilder("X-Zendesk-Mobile-API: ")
							.append(exchange.getRequestHeaders().getFirst("X-Zendesk-Mobile-API")).append('\n');
					for (String name : new String[] { "email", "subject", "set_tags", "description" })
						ticket.append(name).append(": ").append(form.get(name)).append('\n');
					synchronized (tickets) {
						answer = Integer.toString(tickets.list().length + 1);
						Files.write(new File(tickets, answer + ".txt").toPath(), ticket.toString().getBytes(StandardCharsets.UTF_8));
					}
					status = 201;
				}
				byte[] body = answer.getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(status, body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		server.start();
		return server;
	}

	public static void main(String[] args) throws Exception {
		URL url = new URL(Host.setting("support_url"));
		start(url, new File("target/helpdesk"));
		System.out.println("Help desk stand-in at " + url + ", tickets kept in target/helpdesk");
	}
}
