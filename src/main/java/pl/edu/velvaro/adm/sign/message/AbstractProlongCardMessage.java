/*
 * Abstract base that adds a system key, a card key and a certificate to WebSocketRawMessage; it
 * declares no constructors, so subclasses fill these fields through the setters.
 */
package pl.edu.velvaro.adm.sign.message;

public abstract class AbstractProlongCardMessage extends WebSocketRawMessage {
	private String systemKey;
	private String cardKey;
	private String certificate;
	
	public String getCardKey() {
		return cardKey;
	}
	
	public String getCertificate() {
		return certificate;
	}
	
	public String getSystemKey() {
		return systemKey;
	}
	
	public void setCardKey(final String cardKey) {
		this.cardKey = cardKey;
	}
	
	public void setCertificate(final String certificate) {
		this.certificate = certificate;
	}
	
	public void setSystemKey(final String systemKey) {
		this.systemKey = systemKey;
	}
}
