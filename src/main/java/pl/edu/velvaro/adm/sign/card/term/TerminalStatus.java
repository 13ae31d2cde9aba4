/*
 * Holds one reader's connection state and the PKCSCard found in it. Terminal updates its status or
 * replaces it whole after a successful connection. Type checks delegate to the card and answer
 * false while no card is set.
 */
package pl.edu.velvaro.adm.sign.card.term;

import pl.edu.velvaro.adm.sign.card.card.PKCSCard;
import pl.edu.velvaro.adm.sign.card.params.CardTypes;

/**
 * Klasa status dla czytnika
 * - status połączenia z kartą lub brak tegoż
 */
class TerminalStatus {
	public enum TSTAT {NO_CARD, COULD_NOT_CONNECT,
		TERMINAL_EXCEPTION, CONNECTED, UNKNOWN}
	private TSTAT status = TSTAT.UNKNOWN;
	private PKCSCard card;
	
	public TerminalStatus() {
		card = null;
	}
	public boolean check(CardTypes.STYPE type) {
		if(card != null) {
			return card.check(type);
		}
		return false;
	}
	public boolean check(TSTAT status) {
		return (this.status == status);
	}
	public PKCSCard getCard(){
		return this.card;
	}
	public void setCard(PKCSCard card) {
		this.card = card;
	}
	public void setStatus(TSTAT newStatus) {
		this.status = newStatus;
	}
}
