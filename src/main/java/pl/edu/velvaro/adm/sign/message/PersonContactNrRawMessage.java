/*
 * Immutable PERSON_CONTACT_NR message; the contact number goes to the base class as its third
 * argument, and cardData stays here.
 */
package pl.edu.velvaro.adm.sign.message;

public class PersonContactNrRawMessage extends WebSocketRawMessage {
	private final String cardData;
	
	public PersonContactNrRawMessage(final String id, final String contactNr, final String cardData) {
		super(id, MessageTypes.PERSON_CONTACT_NR, contactNr);
		this.cardData = cardData;
	}
	
	public String getCardData() {
		return cardData;
	}
}
