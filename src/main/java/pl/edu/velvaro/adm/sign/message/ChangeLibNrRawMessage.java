/*
 * Message of type CHANGE_LIBRARY_NR carrying a library number together with a system key and a
 * library key.
 */
package pl.edu.velvaro.adm.sign.message;

public class ChangeLibNrRawMessage extends WebSocketRawMessage {
	private String libraryNr;
	private String systemKey;
	private String libraryKey;
	
	/**
	 * With this constructor no type is set here; the fields are filled through the setters.
	 */
	public ChangeLibNrRawMessage() {
	}
	
	public ChangeLibNrRawMessage(final String id, final String libraryNr, final String systemKey,
			final String libraryKey) {
		super(id, MessageTypes.CHANGE_LIBRARY_NR);
		this.libraryNr = libraryNr;
		this.systemKey = systemKey;
		this.libraryKey = libraryKey;
	}
	
	public String getLibraryKey() {
		return libraryKey;
	}
	
	public String getLibraryNr() {
		return libraryNr;
	}
	
	public String getSystemKey() {
		return systemKey;
	}
	
	public void setLibraryKey(final String libraryKey) {
		this.libraryKey = libraryKey;
	}
	
	public void setLibraryNr(final String libraryNr) {
		this.libraryNr = libraryNr;
	}
	
	public void setSystemKey(final String systemKey) {
		this.systemKey = systemKey;
	}
}
