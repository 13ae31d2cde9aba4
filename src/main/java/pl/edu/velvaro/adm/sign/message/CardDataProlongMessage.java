/*
 * Card data with a system key and a card key added; there is only the implicit constructor, so
 * these fields come through setters.
 */
package pl.edu.velvaro.adm.sign.message;

public class CardDataProlongMessage extends CardDataRawMessage {
	private String systemKey;
	private String cardKey;
	
	public String getCardKey() {
		return cardKey;
	}
	
	public String getSystemKey() {
		return systemKey;
	}
	
	public void setCardKey(final String cardKey) {
		this.cardKey = cardKey;
	}
	
	public void setSystemKey(final String systemKey) {
		this.systemKey = systemKey;
	}
}
