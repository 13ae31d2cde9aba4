/*
 * Holds the three Base64 strings of a hybrid-encrypted message: an RSA-encrypted AES key, the
 * initialisation vector and the AES ciphertext. Rsa.encryptMessage builds it from an
 * AesEncryptedMessage, and Rsa.decryptMessage reads the same three fields back.
 */
package pl.edu.velvaro.adm.sign.message;

public class WebSocketEncodedMessage {
	private String encodedKey;
	private String initVector;
	private String encodedData;

	public WebSocketEncodedMessage() { }
	
	/**
	 * With this constructor initVector stays null.
	 */
	public WebSocketEncodedMessage(String encodedKey, String encodedData) {
		super();
		this.encodedKey = encodedKey;
		this.encodedData = encodedData;
	}
	
	public WebSocketEncodedMessage(String encodedKey, String initVector, String encodedData) {
		super();
		this.encodedKey = encodedKey;
		this.encodedData = encodedData;
		this.initVector = initVector;
	}

	public String getEncodedData() {
		return encodedData;
	}
	
	public String getEncodedKey() {
		return encodedKey;
	}

	public String getInitVector() {
		return initVector;
	}
	
	public void setEncodedData(String encodedData) {
		this.encodedData = encodedData;
	}

	public void setEncodedKey(String encodedKey) {
		this.encodedKey = encodedKey;
	}

	public void setInitVector(String initVector) {
		this.initVector = initVector;
	}
}
