import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import wse.Bus;
import wse.Message;
import wse.Requester;

/**
 * How a poll deals with answers that cannot be parsed, against a server that answers the join
 * with index 0 and each poll as the test says.
 */
public class RequesterTest {

	private HttpServer server;

	// The number of polls answered so far
	private final AtomicInteger polls = new AtomicInteger();

	@After
	public void stopServer() {
		server.stop(0);
	}

	// Start the server, with the answer to a poll from the index it asks from, and give its URL
	private String serve(IntFunction<String> answer) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Matcher since = Pattern.compile("since=(\\d+)").matcher(body);
			String line = since.find() ? answer.apply(Integer.parseInt(since.group(1))) : "{\"lastIndex\": 0}";
			byte[] bytes = (line + "\n").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@Test
	public void messagesOfABatchThatFailedToParseAreAskedForAgain() throws Exception {
		String broken = new JSONObject().put("lastMessages", "[\"not an object\"]").put("lastIndex", 1).toString();
		String one = new JSONArray().put("{\"source\": 7, \"message\": {\"text\": \"one\"}}").toString();
		String fixed = new JSONObject().put("lastMessages", one).put("lastIndex", 1).toString();
		String none = new JSONObject().put("lastMessages", "[]").put("lastIndex", 1).toString();
		// The first answer is broken, the next ones hold the message from index 0
		Requester requester = new Requester(serve(since -> polls.getAndIncrement() == 0 ? broken : since == 0 ? fixed : none));
		requester.joinSession("s");
		Message[] messages = requester.getMessages().getMessages();
		assertEquals(1, messages.length);
		assertEquals("one", messages[0].getMessageObject().getString("text"));
	}

	@Test
	public void answerThatNeverParsesIsAskedForAgainOnlyAfterAPause() throws Exception {
		Bus bus = new Bus(serve(since -> polls.incrementAndGet() + " is not JSON"), "s");
		bus.start();
		Thread.sleep(900);
		assertTrue(polls.get() + " polls", polls.get() < 3);
	}
}
