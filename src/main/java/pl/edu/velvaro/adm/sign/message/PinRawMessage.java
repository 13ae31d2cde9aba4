/*
 * Holds a PIN as a char array, which is stored and returned as given; @JsonProperty fixes its JSON
 * key as PIN.
 */
package pl.edu.velvaro.adm.sign.message;

import com.fasterxml.jackson.annotation.JsonProperty;

public class PinRawMessage extends WebSocketRawMessage {
	@JsonProperty("PIN")
	private char[] PIN;
	
	public PinRawMessage() {
	}
	
	public PinRawMessage(final String id) {
		super(id);
	}
	
	public char[] getPIN() {
		return PIN;
	}
	
	public void setPIN(final char[] pIN) {
		PIN = pIN;
	}
}
