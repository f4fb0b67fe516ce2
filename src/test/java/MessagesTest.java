/*
 * Tests of how Messages reads the answer of a poll: a JSON array whose entries are JSON texts,
 * each with a source and a message object. The index of the last message is passed in separately.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Test;

import wse.Message;
import wse.Messages;

/**
 * How Messages reads the answer of a poll.
 */
public class MessagesTest {

	@Test
	public void messageTextsAreReadInOrderWithTheLastIndex() throws Exception {
		JSONArray texts = new JSONArray()
				.put("{\"source\": 11, \"message\": {\"text\": \"one\"}}")
				.put("{\"source\": 12, \"message\": {\"text\": \"two\"}}");
		// The index 7 is kept as given, not counted from the two entries.
		Messages messages = new Messages(texts.toString(), 7);
		Message[] read = messages.getMessages();
		assertEquals(2, read.length);
		// The numeric source 11 is read back as the string "11".
		assertEquals("11", read[0].getSource());
		assertEquals("one", read[0].getMessageObject().getString("text"));
		assertEquals("12", read[1].getSource());
		assertEquals("two", read[1].getMessageObject().getString("text"));
		assertEquals(7, messages.getIndexOfLastMessage());
	}

	@Test
	public void entryMissingSourceOrMessageThrows() {
		// Each entry lacks one of the two keys, and either gap must make the constructor throw.
		for (String entry : new String[] { "{\"message\": {}}", "{\"source\": 11}" }) {
			try {
				new Messages(new JSONArray().put(entry).toString(), 1);
				fail(entry);
			} catch (JSONException expected) {
			}
		}
	}
}
