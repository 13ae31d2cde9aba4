/*
 * Holds an encrypted payload: the raw AES key bytes, plus the initialization vector and data as
 * strings. The key array is stored and returned as given, without copying, and no encryption
 * happens here.
 */
package pl.edu.velvaro.adm.sign.message;

public class AesEncryptedMessage {
	private byte[] aesKey;
	private String initVector;
	private String encodedData;
	
	public AesEncryptedMessage() {
	}
	
	/**
	 * Note the argument order: key, vector, then data.
	 */
	public AesEncryptedMessage(final byte[] aesKey, final String initVector, final String encodedData) {
		this.aesKey = aesKey;
		this.encodedData = encodedData;
		this.initVector = initVector;
	}
	
	public byte[] getAesKey() {
		return aesKey;
	}
	
	public String getEncodedData() {
		return encodedData;
	}
	
	public String getInitVector() {
		return initVector;
	}
	
	public void setAesKey(final byte[] aesKey) {
		this.aesKey = aesKey;
	}
	
	public void setEncodedData(final String encodedData) {
		this.encodedData = encodedData;
	}
	
	public void setInitVector(final String initVector) {
		this.initVector = initVector;
	}
}
