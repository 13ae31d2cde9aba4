/*
 * Immutable message of type ERROR holding an error code, a description and a fatal flag.
 */
package pl.edu.velvaro.adm.sign.message;

public class ErrorMessage extends WebSocketRawMessage {
	private final int errorCode;
	private final String errorDesc;
	private final boolean fatal;
	
	/**
	 * Note the order: the code and the description come before the message id.
	 */
	public ErrorMessage(final int errorCode, final String errorDesc, final String msgId, final boolean fatal) {
		super(msgId, MessageTypes.ERROR);
		this.errorCode = errorCode;
		this.errorDesc = errorDesc;
		this.fatal = fatal;
	}
	
	public int getErrorCode() {
		return errorCode;
	}
	
	public String getErrorDesc() {
		return errorDesc;
	}
	
	/**
	 * Named getFatal rather than isFatal; bean-style tools still read it as the fatal property.
	 */
	public boolean getFatal() {
		return fatal;
	}
}
