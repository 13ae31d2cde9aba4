/*
 * Base message for the WebSocket exchange: an id, a type from MessageTypes and an optional string
 * content, all replaceable through setters. Each constructor fills a longer prefix of id, type and
 * content and leaves the rest null. RepeatRawMessage builds on it and adds its own field on top.
 */
package pl.edu.velvaro.adm.sign.message;

public class WebSocketRawMessage {
	public enum MessageTypes {
		CARD_TEST, 
		XML_SIGNING, 
		PDF_SIGNING, 
		SHOW_CERT, 
		SHOW_CERT_CARD, 
		LOAD_CERT, 
		LOAD_DATA,
		
		PIN, 
		REQUEST_PIN, KEY_NR, CONTACTLESS_NR, CONTACT_NR, 
		PROLONG_CARD, PROLONG_CARD_WITH_DATA, PROLONG_CARD_WITH_STRUCTURE,
		GENERATE_STRUCT,
		LIBRARY_NR,
		LOAD_DATA_WITH_LIBRARY_NR,
		CHANGE_LIBRARY_NR,
		PERSON_CODE_PRINT,PERSON_CODE_CONTACTLESS_NR,PERSON_CONTACTLESS_NR,
		PERSON_CONTACT_NR,
		PERSON_INIT,PERSON_INIT_CONTACT,
		
		PRINT_TEMPLATE,
		PRINT_PREP,
		
		CONFIG_VALUE,
		
		ERROR, STATUS, SUCCESS
	}

	private String id;
	private MessageTypes type;
	/**
	 * Free-form payload; null unless given to the three-argument constructor or set through
	 * setContent.
	 */
	private String content;

	
	public WebSocketRawMessage() { }
	
	public WebSocketRawMessage( String id ) { 
		this.id = id; 
	}

	public WebSocketRawMessage(String id, MessageTypes type) {
		this.id = id;
		this.type = type;
	}
	
	public WebSocketRawMessage(String id, MessageTypes type, String content) {
		super();
		this.type = type;
		this.content = content;
		this.id = id;
	}

	public String getContent() {
		return content;
	}

	public String getId() {
		return id;
	}

	public MessageTypes getType() {
		return type;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setType(MessageTypes type) {
		this.type = type;
	}
}
