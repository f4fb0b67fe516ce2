package wse;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class encapsulates the message management. So far, it contains the whole
 * mechanisms for requesting the server. 
 */
public class Requester {

	/*** ATTRIBUTES ***/
	// The id used as the source of the messages sent
	private long id_req; 
	
	// The url of the server
	private String serverUrl;
	
	// The name of the session
	private String sessionName;
	
	// The index of the last message
	private int indexLastMessage = 0;
	
	// The url of the proxy
	private String proxyUrl;
	
	// The port of the proxy (as a String)
	private String proxyPort;
	
	// The pause, in milliseconds, before a query whose response cannot be parsed is repeated
	private static final long RETRY_PAUSE = 1000;
	/*******************/
	
	//--------------------------------------------------------------------------------
	/**
	 * Constructor of the Request class. Assign a unique id to be used as the source 
	 * of the messages sent.
	 * @param _serverUrl : The URL of the server
	 */
	public Requester(String _serverUrl){
		this.serverUrl = _serverUrl;
		// The id is the creation time in milliseconds. Two Requesters created in the same
		// millisecond share a source id.
		this.id_req = new Date().getTime(); // Give an unique id for anonymous
	}
	
	/**
	 * Constructor of the Request class. Assign a unique id to be used as the source 
	 * of the messages sent. 
	 * @param _serverUrl : The URL of the server
	 * @param _proxyUrl : The URL of the proxy
	 * @param _proxyPort : The PORT of the proxy
	 */
	public Requester(String _serverUrl, String _proxyUrl, int _proxyPort){
		this.serverUrl = _serverUrl;
		this.proxyUrl = _proxyUrl;
		// This is kept as a String because the System properties it is copied into take string
		// values.
		this.proxyPort = "" + _proxyPort;
		this.id_req = new Date().getTime(); // Give an unique id for anonymous
	}
	//--------------------------------------------------------------------------------
	
	
	/**
	 * This methods joint the current session. It supposes that the sessionName is
	 * already created in the server url known by this Requester.
	 * @param sessionName : The name of the session on the server.
	 */
	public void joinSession(String sessionName) throws ConnectException {
		try{
			
			this.sessionName = sessionName;
			String request = null;
			
			// The arguments corresponding to the query
			String args[] = new String[] {
					"action", "joinSessionForJava",
					"sessionName", this.sessionName
			};
			
			// Make the query
			request = makeRequest(args);
			
			if(request !=null){
				JSONObject response = new JSONObject(request);
				// Starting from the server's lastIndex means the first getMessages call asks only
				// for later messages. On a null answer the index stays 0.
				this.indexLastMessage = response.getInt("lastIndex");
			}
		}
		catch (JSONException e) {
			// Going on from index 0 would replay the whole session as new messages
			throw new ConnectException("Erreur joinSession: " + e.getMessage());
		}		
	}
	
	
	/**
	 * Query the server for the messages received since the last known index.
	 * The query is repeated as long as the response cannot be parsed.
	 * @return the received messages, or null if the server's answer was empty
	 * @throws ConnectException 
	 */
	public Messages getMessages() throws ConnectException{
		
		boolean manageTimeOut = false;
		String lastMessages;
		int lastIndex;
		Messages messages = null;
		
		// The query repeats, after a pause and with no limit, for as long as the response fails
		// to parse.
		while( !manageTimeOut){
			try {
				// The arguments of the query
				String args[] = new String[] {
						"action", "getMessagesForJava", 
						"sessionName", this.sessionName,
						"since", this.indexLastMessage + ""
				};
				// Make the query
				String requestResponse = makeRequest(args);
				
				// Create a Messages object from the response of the query
				if(requestResponse !=null){
					JSONObject response = new JSONObject(requestResponse);
					lastMessages = response.getString("lastMessages");
					lastIndex = response.getInt("lastIndex");
					// The index advances only once the messages are parsed, so that the retry
					// asks for them again.
					messages = new Messages(lastMessages, lastIndex);
					this.indexLastMessage = lastIndex;
				}
				// A null response also ends the loop, and null is returned. That null stops
				// Bus.run.
				manageTimeOut = true;
			}
			catch (JSONException e) {
				// Retry the query
				manageTimeOut =  false;
				// Pause first. An interrupted pause ends the query with null.
				try {
					Thread.sleep(RETRY_PAUSE);
				} catch (InterruptedException interrupted) {
					manageTimeOut = true;
				}
			}
		}
		return messages;
	}
	
	public void sendMessage(JSONObject jobject) throws JSONException, ConnectException {
		
		JSONObject message = new JSONObject();
		message.put("message", jobject);
		// The source is sent as the numeric id, not as a string.
		message.put("source", this.id_req);
		String args[] = new String[] {
				"action", "sendMessage",
				"sessionName", this.sessionName,
				"message", message+""
			};
		makeRequest(args);
	}
	
	/**
	 * This method makes the request to the server.
	 */
	public String makeRequest(String args[]) throws ConnectException {
	
		try {
			// Construct data
			String data = "";
			// Arguments alternate key then value, so an odd length throws
			// ArrayIndexOutOfBoundsException. For example,
			// {"action","sendMessage","sessionName","s1"} gives
			// "action=sendMessage&sessionName=s1".
			for(int i = 0 ; i < args.length ; i+=2){
				data += URLEncoder.encode(args[i], "UTF-8") + "=" + URLEncoder.encode(args[i+1], "UTF-8");
				if (i != args.length-2)
					data += "&";
			}
			// Send data
            URL url = new URL(this.serverUrl);
      
            //Configuration du proxy si necessaire.
            if(proxyUrl!=null && proxyPort != null){
				// These are JVM-wide properties that affect every connection in the process. They
				// must be set before openConnection.
				Properties props= System.getProperties();
				props.put("firewallSet","true");
				props.put("firewallHost",proxyUrl);
				props.put("firewallPort",proxyPort);
				props.put("http.proxyHost",proxyUrl);
				props.put("http.proxyPort",proxyPort);
            }
      
            URLConnection conn = url.openConnection();
            // Enabling output makes the HTTP request a POST carrying the encoded data.
            conn.setDoOutput(true);
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(data);
            wr.flush();        
            // Get the response
            BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
            // Only the first line is read, so the server's JSON answer must fit on one line.
            String response = rd.readLine();
            wr.close();
            rd.close();
			return response;
        } catch (UnsupportedEncodingException e) {
        	System.out.println("Encodage Exception");
		} catch (MalformedURLException e) {
			System.out.println("Url server malformed");
		} catch (IOException e) {
			// The server could not be reached or answered with an error status
			throw new ConnectException("Request to " + this.serverUrl + " failed: " + e);
		}
		// An encoding or URL error returns null.
		return null;
	}
}
