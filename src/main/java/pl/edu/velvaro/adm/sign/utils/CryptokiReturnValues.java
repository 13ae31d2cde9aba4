/*
 * Names PKCS#11 return-value strings and tells whether a message is one of four device or token
 * failures.
 */
package pl.edu.velvaro.adm.sign.utils;

public class CryptokiReturnValues {
	// CK_RV values
	private static final String CKR_DEVICE_ERR = "CKR_DEVICE_ERROR";
	private static final String CKR_DEVICE_REMOVED_ERR = "CKR_DEVICE_REMOVED";
	private static final String CKR_FUNCTION_FAILED_ERR = "CKR_FUNCTION_FAILED";
	private static final String CKR_TOKEN_REMOVED_ERR = "CKR_TOKEN_REMOVED";
	public static final String CKR_PIN_LOCKED = "CKR_PIN_LOCKED";
	public static final String CKR_PIN_INCORRECT = "CKR_PIN_INCORRECT";

	/**
	 * Exact, case-sensitive match, and null gives false because equals is called on the constants;
	 * the PIN values are not counted.
	 */
	public static boolean isDeviceOrTokenError( String msg ) {
		return CKR_FUNCTION_FAILED_ERR.equals( msg ) ||
				CKR_TOKEN_REMOVED_ERR.equals( msg ) ||
				CKR_DEVICE_ERR.equals( msg ) ||
				CKR_DEVICE_REMOVED_ERR.equals( msg );
	}
}
