/*
 * Ties a WebSocket session to a string id and a CardHandler for that connection. The two-argument
 * constructor creates a fresh CardHandler, while the three-argument one takes a supplied handler,
 * which lets connections share one. Any of the three fields can be replaced later.
 */
package pl.edu.velvaro.adm.sign.utils;

import javax.websocket.Session;

import pl.edu.velvaro.adm.sign.card.card.CardHandler;

public class ConnectionInfo {
	private Session session;
	private String id;
	private CardHandler cardHandler;
	
	public ConnectionInfo( Session session, String id ) {
		this.session = session;
		this.id = id;
		cardHandler = new CardHandler();
	}
	
	public ConnectionInfo( Session session, String id, CardHandler cardHandler ) {
		this.session = session;
		this.id = id;
		this.cardHandler = cardHandler;
	}
	
	public CardHandler getCardHandler() {
		return cardHandler;
	}
	
	public String getId() {
		return id;
	}
	
	public Session getSession() {
		return session;
	}
	
	public void setCardHandler( CardHandler cardHandler ) {
		this.cardHandler = cardHandler;
	}
	
	public void setId( String id ) {
		this.id = id;
	}
	
	public void setSession( Session session ) {
		this.session = session;
	}
}
