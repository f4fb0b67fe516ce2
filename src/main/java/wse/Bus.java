package wse;

import java.net.ConnectException;
import java.net.Inet4Address;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class encode the notion of bus of messages of WSE. We can
 * connect to a server to exchange messages in this bus.
 */
public class Bus extends Thread {
	
	// The serveur URL
	private String serverUrl;
	
	// The name of the session
	private String sessionName;
	
	// The requester used to query the WSE server
	private Requester requester = null;
	
	// The listeners on the bus
	private ArrayList<Listener> listeners;
	
	/**
	 * The constructor of the bus
	 * @param serverUrl : The URL of the server
	 * @param sessionName : The name of the session with the server
	 * @throws ConnectException 
	 */
	public Bus (String serverUrl, String sessionName) throws ConnectException {
		this.serverUrl = serverUrl;
		this.sessionName = sessionName;
		listeners = new ArrayList<Listener>();
		requester = new Requester(this.serverUrl);
		// The session is joined during construction. An answer that cannot be read throws
		// ConnectException, as a server that cannot be reached does.
		requester.joinSession(this.sessionName);
	}
	
	/**
	 * The constructor of the bus. It includes all the informations required
	 * to connect through a proxy.
	 * @param serverUrl : The URL of the server
	 * @param sessionName : The name of the session with the server
	 * @param proxyUrl : The URL of the proxy
	 * @param proxyPort : The port of the proxy
	 * @throws ConnectException 
	 */
	public Bus (String serverUrl, String sessionName, String proxyUrl, int proxyPort) throws ConnectException {
		this.serverUrl = serverUrl;
		this.sessionName = sessionName;
		listeners = new ArrayList<Listener>();
		requester = new Requester(this.serverUrl, proxyUrl, proxyPort);
		requester.joinSession(this.sessionName);
	}
	
	/**
	 * The constructor of the bus. In this constructor, the first parameter
	 * is an object that encode the ip adress of the server.
	 * @param ipserver : The IPAdress of the server
	 * @param sessionName : The name of the session with the server
	 * @throws ConnectException 
	 */
	public Bus (Inet4Address ipserver, String sessionName) throws ConnectException{
		this.serverUrl = buildServerUrl(ipserver);
		this.sessionName = sessionName;
		listeners = new ArrayList<Listener>();
		requester = new Requester(this.serverUrl);
		requester.joinSession(this.sessionName);
	}

	/**
	 * Build the valid url of the server starting from the first parameter of 
	 * the constructor of the class.
	 * @param ipserver Object that encode the ip adress of the server
	 * @return a String that encode teh valid url.
	 */
	private static String buildServerUrl(Inet4Address ipserver) {
		return "http://"+ipserver.getHostAddress()+"/WSE/traceSession.php";
	}
	
	public Requester getRequester() {
		return this.requester;
	}
	
	/*********** GETTERS ************/
	public String getServerUrl() {
		return serverUrl;
	}

	public String getSessionName() {
		return sessionName;
	}
	
	public ArrayList<Listener> getListeners() {
		// This returns the live list, not a copy. Changes to it should hold its lock, as
		// addListener and removeListener do.
		return listeners;
	}
	/********************************/
	
	/**
	 * Associate a listener on the bus.
	 * @param listener The Listener that have to be associated.
	 */
	public void addListener(Listener listener){
		synchronized(this.listeners){
			this.listeners.add(listener);
		}
	}
	
	/**
	 * Remove a listener from the listeners of the bus.
	 * @param listener the Listener to delete from the listeners of the bus.
	 */
	public void removeListener(Listener listener){
		synchronized(this.listeners){
			this.listeners.remove(listener);
		}
	}
	
	/**
	 * This function sends to the server the JSONObject, supposed to encode 
	 * a bus message
	 * @param message encode as a JSONObjec the message of the bus
	 * @throws JSONException
	 * @throws ConnectException
	 */
	public void sendBusMessage(JSONObject message) throws JSONException, ConnectException {
			// A server that cannot be reached or answers an error status throws ConnectException.
			requester.sendMessage(message);
	}
	
	/**
	 * Acknowledge the stop of the bus with a message
	 */
	public void stopBus(JSONObject jobj) throws JSONException, ConnectException {
		// This only sends the given message. It does not end the run loop by itself.
		this.sendBusMessage(jobj);
	}
	
	/**
	 * Method that runs the bus.
	 */
	public void run() {
		// The loop ends on a null response or on any exception, including a failed request and
		// one thrown by a listener.
		boolean flag = true;
		while(flag) {
			try {
				Messages messages = requester.getMessages();
				if( messages != null){								
					for(int i = 0 ; i < messages.getMessages().length ; i++){
						// Every listener gets each message in array order. The listeners are
						// copied first, so that another thread may add or remove one meanwhile.
						Listener[] current;
						synchronized(listeners){
							current = listeners.toArray(new Listener[0]);
						}
						for(Listener li : current){									
							li.newMessageReceive(messages.getMessages()[i].getSource(), messages.getMessages()[i].getMessageObject());
						}
					}
				}
				else flag = false; // Stop Bus when no response is received
			}	
			catch (Exception e){
				System.out.println("Dans run exception : ");
				e.printStackTrace();
				flag = false;
			}
		}
	}
}
