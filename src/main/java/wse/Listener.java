package wse;

import org.json.JSONObject;

/**
 * This explicit listeners associated to a bus of messages. It encapsulates
 * the notion of WSEListener from the API of WSE server. 
 */
public interface Listener {
	
	/**
	 * This method is called when a new message is received on the bus
	 * associated to this listener. 
	 * @param sender : The source of the message
	 * @param message : A JSONObject encoding the message.
	 */
	public void newMessageReceive(String sender, JSONObject message);
}
