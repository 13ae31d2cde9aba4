/*
 * Negative numeric error codes: the -1xx values cover card, reader, signing, connection, PIN and
 * key problems, and -200 marks a missing file. Msgs.getError turns a code into the message key
 * "error." plus the number, so PUBLIC_KEY_FILE_MISSING looks up error.-115, as Rsa does. A missing
 * key is returned as the key text itself.
 */
package pl.edu.velvaro.adm.sign.utils;

public class Errors {
	public static final int NO_CARD_ERROR_NO = -101;
	public static final int CARD_NOT_CONFIGURATED_ERROR_NO = -102;
	public static final int UNKNOWN_CARD_TYPE_ERROR_NO = -103;
	public static final int NO_VALID_CERT_ON_CARD = -104;
	public static final int CHANGE_CARD_READER_ERROR_NO = -105;
	public static final int CARD_BLOCKED_ERROR_NO = -106;
	public static final int SIGNING_ERROR_NO = -107;
	public static final int TERMINAL_CONNECTION_ERROR_NO = -108;
	public static final int SENDING_COMMUNICATION_ERROR_NO = -109;
	public static final int UNSUPPORTED_OS_ERROR_NO = -110;
	public static final int NO_PIN_ERROR_NO = -111;
	public static final int WRONG_PIN_ERROR_NO = -112;
	public static final int WRONG_MSG_TYPE = -113;
	public static final int PDF_SIGNING_ERROR = -114;
	public static final int PUBLIC_KEY_FILE_MISSING = -115;
	public static final int ONLY_ON_WINDOWS = -116;
	public static final int CARD_SERVER_BUSY = -117;
	public static final int INCORRECT_KEY_NR = -118;
	public static final int PHOTO_PATH = -119;
	public static final int CARD_REMOVED = -120;
	public static final int PIN_LOCKED = -121;

	public static final int FILE_NOT_FOUND = -200;

}
