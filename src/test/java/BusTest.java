/*
 * Tests of wse.Bus run against a BusServer from stubs/, started fresh before each test on a
 * loopback port the system picks and stopped after it, so that no session outlives its test. Each
 * test uses its own session name. Received listeners queue what they get, and the test thread
 * waits up to five seconds per message. listen starts the bus thread only after every listener of
 * that bus has been added. The tests cover joining by URL, by IPv4 address and through a proxy,
 * the order in which listeners get messages, removing a listener, and how buses end or throw once
 * the server stops answering.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.net.ConnectException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import wse.Bus;
import wse.Listener;
import wse.Message;

/**
 * What a bus does, against the stand-in server of stubs/ on loopback.
 */
public class BusTest {

	private HttpServer server;

	private String url;

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, so the URL below is built from the port that
		// was actually bound.
		server = BusServer.start(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0));
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@After
	public void stopServer() {
		// This also ends the bus threads of the test
		server.stop(0);
	}

	// A listener that keeps the messages it receives
	private static class Received implements Listener {

		/**
		 * A blocking queue lets next wait on the test thread for messages added from whatever
		 * thread the bus delivers on.
		 */
		private final BlockingQueue<Message> messages = new LinkedBlockingQueue<Message>();

		public void newMessageReceive(String sender, JSONObject message) {
			messages.add(new Message(sender, message));
		}

		Message next() throws InterruptedException {
			// poll gives null after five seconds, which assertNotNull turns into a failure instead
			// of a hung test.
			Message message = messages.poll(5, TimeUnit.SECONDS);
			assertNotNull("no message received", message);
			return message;
		}

		String nextText() throws Exception {
			return next().getMessageObject().getString("text");
		}
	}

	private static JSONObject text(String text) throws JSONException {
		return new JSONObject().put("text", text);
	}

	/**
	 * Tests that need more than one listener add the others before calling this, so every listener
	 * is in place before the bus thread starts.
	 */
	private static Received listen(Bus bus) {
		Received received = new Received();
		bus.addListener(received);
		bus.start();
		return received;
	}

	@Test
	public void busJoinedByUrlGetsOnlyWhatIsSentAfterItJoined() throws Exception {
		Bus sender = new Bus(url, "join");
		sender.sendBusMessage(text("before"));
		// BusServer answers this join with lastIndex 1, the count kept after "before", so only
		// "after" is newer than where this bus starts.
		Received received = listen(new Bus(url, "join"));
		sender.sendBusMessage(text("after"));
		assertEquals("after", received.nextText());
	}

	@Test
	public void busJoinedByIpv4AddressSendsAndReceives() throws Exception {
		// The address of the server that a bus builds from an Inet4Address is on port 80
		HttpServer port80 = BusServer.start(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80));
		// The second server on port 80 is stopped here even when an assertion fails, because the
		// @After method only stops the first one.
		try {
			Bus bus = new Bus((Inet4Address) InetAddress.getByName("127.0.0.1"), "ipv4");
			Received received = listen(bus);
			bus.sendBusMessage(text("by address"));
			assertEquals("by address", received.nextText());
		} finally {
			port80.stop(0);
		}
	}

	@Test
	public void busJoinedThroughProxySendsAndReceives() throws Exception {
		try {
			// The .invalid host can never be resolved, so the message can only come back if the
			// requests go to the proxy, which here is the test server itself.
			Bus bus = new Bus("http://bus.invalid/bus", "proxy", "localhost", server.getAddress().getPort());
			Received received = listen(bus);
			bus.sendBusMessage(text("through the proxy"));
			assertEquals("through the proxy", received.nextText());
		} finally {
			// Requester sets the proxy for the whole JVM
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
	}

	@Test
	public void everyListenerGetsEachMessageOfTheSenderInOrder() throws Exception {
		Bus receiver = new Bus(url, "chat");
		Received first = new Received();
		receiver.addListener(first);
		Received second = listen(receiver);
		// before and after bracket the sender's construction, so every source id it gives must
		// fall between them.
		long before = System.currentTimeMillis();
		Bus sender = new Bus(url, "chat");
		long after = System.currentTimeMillis();
		sender.sendBusMessage(text("one"));
		sender.sendBusMessage(text("two"));
		// "bye" is expected as the third message, so the message passed to stopBus is delivered
		// like any sent one.
		sender.stopBus(text("bye"));
		// Each listener's queue is checked on its own, so this proves the order for each listener,
		// not how the two interleave.
		for (Received received : new Received[] { first, second }) {
			for (String text : new String[] { "one", "two", "bye" }) {
				Message message = received.next();
				assertEquals(text, message.getMessageObject().getString("text"));
				// The id of the sender is the time its Requester was made
				long source = Long.parseLong(message.getSource());
				assertTrue(source >= before && source <= after);
			}
		}
	}

	@Test
	public void removedListenerGetsNothingMore() throws Exception {
		Bus bus = new Bus(url, "remove");
		// The first listener holds the bus in its loop over the listeners until one is removed
		CountDownLatch taking = new CountDownLatch(1);
		CountDownLatch removing = new CountDownLatch(1);
		bus.addListener((sender, message) -> {
			taking.countDown();
			try {
				removing.await();
			} catch (InterruptedException e) {
			}
		});
		Received removed = new Received();
		bus.addListener(removed);
		Received kept = listen(bus);
		bus.sendBusMessage(text("one"));
		// Once taking is counted down, the bus is inside the first listener with "one", and
		// removed is taken out while that delivery is held.
		taking.await();
		bus.removeListener(removed);
		removing.countDown();
		assertEquals("one", kept.nextText());
		bus.sendBusMessage(text("two"));
		assertEquals("two", kept.nextText());
		// removed still has "one", whose delivery began before the removal. It is checked only
		// after kept has "two", so an empty queue shows "two" never reached it.
		assertEquals("one", removed.nextText());
		assertTrue(removed.messages.isEmpty());
	}

	@Test
	public void busThreadEndsWhenTheServerStopsAnswering() throws Exception {
		Bus bus = new Bus(url, "stop");
		bus.start();
		// The pause lets the bus join and start polling before the server goes away.
		Thread.sleep(500);
		server.stop(0);
		// The join times out after five seconds, so a thread that never ends fails the test
		// instead of hanging it.
		bus.join(5000);
		assertFalse(bus.isAlive());
	}

	@Test
	public void sendOrJoinOnAServerThatDoesNotAnswerThrows() throws Exception {
		Bus bus = new Bus(url, "none");
		// With the server stopped, both a send and a new join must throw ConnectException rather
		// than swallow the failure.
		server.stop(0);
		try {
			bus.sendBusMessage(text("lost"));
			fail("the send failed silently");
		} catch (ConnectException expected) {
		}
		try {
			new Bus(url, "none");
			fail("the join failed silently");
		} catch (ConnectException expected) {
		}
	}

	@Test
	public void busWithMalformedUrlEndsAtOnce() throws Exception {
		// The join only prints its failure
		Bus bus = new Bus("no url", "none");
		// The constructor did not throw on the malformed URL, yet the thread must still end by
		// itself.
		bus.start();
		bus.join(5000);
		assertFalse(bus.isAlive());
	}
}
