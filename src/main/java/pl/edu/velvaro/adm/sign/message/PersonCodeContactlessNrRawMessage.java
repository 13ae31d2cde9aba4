/*
 * Repeatable message of type PERSON_CODE_CONTACTLESS_NR that carries a mifareKeys string.
 */
package pl.edu.velvaro.adm.sign.message;

public class PersonCodeContactlessNrRawMessage extends RepeatRawMessage {
	private String mifareKeys;
	
	public PersonCodeContactlessNrRawMessage() {
	}
	
	/**
	 * The repeat flag goes to RepeatRawMessage together with the fixed type.
	 */
	public PersonCodeContactlessNrRawMessage(final String id, final String mifareKeys, final boolean repeat) {
		super(id, MessageTypes.PERSON_CODE_CONTACTLESS_NR, repeat);
		this.mifareKeys = mifareKeys;
	}
	
	public String getMifareKeys() {
		return mifareKeys;
	}
	
	public void setMifareKeys(final String mifareKeys) {
		this.mifareKeys = mifareKeys;
	}
}
