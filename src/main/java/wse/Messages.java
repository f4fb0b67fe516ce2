package wse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is the encapsulation of a list of message plus 
 * the id of the last received message.
 */
public class Messages {

	// The array of messages in the wrapper
	private Message[] messages;
	
	// The index of the last message
	private int indexOfLastMessage;
	
	/**
	 * The public constructor for this class. In the WSE, it corresponds to the
	 * answer to the "getMessages" query.
	 * @param messagesList : The string representing the list of messages. It is
	 * 	encoded as a JSONarray that contains JSONobjects.
	 * @param indexOfLast : The index of the last message in the list
	 * @throws JSONException : If we have a problem with the encoding
	 */
	public Messages(String messagesList, int indexOfLast) throws JSONException {
		JSONObject currentMessage;
		JSONArray mess = new JSONArray(messagesList);
		this.messages = new Message[mess.length()];
		for (int i = 0 ; i < this.messages.length ; i++) {
			// Each array entry is read as a string and then parsed again as an object. An empty
			// array "[]" gives zero messages.
			currentMessage = new JSONObject(mess.getString(i)) ;
			// A missing "source" or "message" key throws JSONException, which makes
			// Requester.getMessages repeat the query.
			this.messages[i] = new Message(currentMessage.getString("source"),currentMessage.getJSONObject("message")) ;
		}
		// The index is stored as given and is not checked against the array length.
		this.indexOfLastMessage = indexOfLast;
	}
	
	/**
	 * Return the array of message of this class.
	 * @return : an array of type Message[]
	 */
	public Message[] getMessages() {
		return messages;
	}
	
	/**
	 * Return the (integer) index of the last message.
	 * @return This (integer) index
	 */
	public int getIndexOfLastMessage(){
		return this.indexOfLastMessage;
	}
	
	
}
