/*
 * Stand-in for the real bus server, which is not part of this project. It keeps the messages of
 * each session in memory and answers the requests that wse.Requester posts, one line of JSON
 * each. A request that comes through an HTTP proxy is answered the same way, so it also stands
 * in for that proxy. Argument: the port to listen on.
 */
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class BusServer {

	// How long a poll with nothing newer waits for a message before it answers an empty array
	private static final long POLL_WAIT_MILLIS = 5000;

	// The message texts kept by each session, in the order they were sent
	private final Map<String, List<String>> sessions = new HashMap<String, List<String>>();

	public static void main(String[] args) throws IOException {
		start(new InetSocketAddress(Integer.parseInt(args[0])));
	}

	/**
	 * Start a stand-in server with no sessions.
	 * @param address : The address to listen on
	 * @return the running server
	 */
	public static HttpServer start(InetSocketAddress address) throws IOException {
		HttpServer server = HttpServer.create(address, 0);
		server.createContext("/", new BusServer()::handle);
		// Waiting polls must not hold up the other requests
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return server;
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> fields = new HashMap<String, String>();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String field : body.split("&")) {
			String[] pair = field.split("=", 2);
			fields.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8),
					pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
		}
		byte[] bytes;
		try {
			bytes = (answer(fields) + "\n").getBytes(StandardCharsets.UTF_8);
		} catch (JSONException | InterruptedException e) {
			throw new IOException(e);
		}
		exchange.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private JSONObject answer(Map<String, String> fields) throws JSONException, InterruptedException {
		List<String> session;
		synchronized (sessions) {
			session = sessions.computeIfAbsent(fields.get("sessionName"), name -> new ArrayList<String>());
		}
		JSONObject answer = new JSONObject();
		synchronized (session) {
			String action = fields.get("action");
			if ("sendMessage".equals(action)) {
				session.add(fields.get("message"));
				session.notifyAll();
			} else if ("getMessagesForJava".equals(action)) {
				int since = Integer.parseInt(fields.get("since"));
				if (session.size() <= since) {
					session.wait(POLL_WAIT_MILLIS);
				}
				int from = Math.min(since, session.size());
				answer.put("lastMessages", new JSONArray(session.subList(from, session.size())).toString());
				answer.put("lastIndex", Math.max(since, session.size()));
				return answer;
			}
			// The join and the send answer the number of messages kept so far
			answer.put("lastIndex", session.size());
		}
		return answer;
	}
}
