import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.json.JSONObject;

import wse.Bus;

/**
 * The example of the library: a chat in a terminal. Each line read from the standard input is
 * sent on the bus, and each message of the session is printed with its sender.
 * Arguments: the URL of the server and the name of the session.
 */
public class Chat {

	public static void main(String[] args) throws Exception {
		Bus bus = new Bus(args[0], args[1]);
		bus.addListener((sender, message) -> System.out.println(sender + ": " + message.optString("text")));
		bus.start();
		BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
		for (String line = input.readLine(); line != null; line = input.readLine()) {
			bus.sendBusMessage(new JSONObject().put("text", line));
		}
		// Announce the end, then stop the bus thread with the program
		bus.stopBus(new JSONObject().put("text", "(has left)"));
		System.exit(0);
	}
}
