/*
 * Checked exception that, in every constructor except the empty one, also reports the error to the
 * connected client through ConnectionUtils. The report goes out while the exception is being
 * built, before anything throws it.
 */
package pl.edu.velvaro.adm.sign.exception;

import pl.edu.velvaro.adm.sign.ConnectionUtils;
import pl.edu.velvaro.adm.sign.utils.ConnectionInfo;
import pl.edu.velvaro.adm.sign.utils.Msgs;

public class SignException extends Exception {
	private static final long serialVersionUID = 7381444249518651358L;
	
	public SignException() { }
	
	/**
	 * Looks up the description in Msgs by error code and marks the error fatal.
	 */
	public SignException(final ConnectionInfo connectionInfo, final int errorCode) {
		this(connectionInfo, errorCode, Msgs.getError(errorCode), true);
	}
	
	public SignException(final ConnectionInfo connectionInfo, final int errorCode, final String errorDesc) {
		this(connectionInfo, errorCode, errorDesc, true);
	}
	
	public SignException(final ConnectionInfo connectionInfo, final int errorCode, final String errorDesc,
			final boolean fatal) {
		// The message is set first; the client report follows, so connectionInfo must not be null
		// or a NullPointerException replaces this exception.
		super(errorDesc);
		ConnectionUtils.sendErrorMessage(connectionInfo.getSession(), connectionInfo.getId(), errorCode, errorDesc,
				fatal);
	}
}
