/*
 * Immutable holder for one public key string, fixed at construction.
 */
package pl.edu.velvaro.adm.sign.message;

public class WebSocketInitMessage {
	private final String publicKey;

	public WebSocketInitMessage(String publicKey) {
		this.publicKey = publicKey;
	}

	public String getPublicKey() {
		return publicKey;
	}
}
