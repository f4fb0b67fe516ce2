package wse;

import org.json.JSONObject;

/**
 * This class encode a message in the bus. In the WSE API, it is 
 * encoded as a JSONObject. In this API, we choose explicit attributes in 
 * order to enhance the readability.
 */
public class Message {

	/*** ATTRIBUTES ***/
	// The source of this message: a string that is a unique identifier 
	//	of the sender of this message
	private String source;
	
	// The content of this message. For that, we keep the format of a 
	// JSONObject.
	private JSONObject messageObject;
	
	/**
	 * The constructor of a message in the bus.
	 * @param _source : The source of the message.
	 * @param _messageObject : The message content encoded as a JSONObject.
	 */
	public Message(String _source, JSONObject _messageObject){
		// Both values are kept as given, without copies or checks. Messages builds them from the
		// required "source" and "message" keys.
		this.source = _source;
		this.messageObject = _messageObject;
	}
	
	/*****  GETTERS ******/
	/**
	 * Return the source of the message.
	 * @return : a String of the source.
	 */
	public String getSource() {
		return source;
	}

	/**
	 * Return the message content.
	 * @return : a JSONObject representing the content of the message.
	 */
	public JSONObject getMessageObject() {
		return messageObject;
	}
	
	/*******************/
}
