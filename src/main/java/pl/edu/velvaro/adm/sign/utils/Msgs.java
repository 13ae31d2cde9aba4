package pl.edu.velvaro.adm.sign.utils;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Msgs {
	
	/**
	 * Loaded once at class load. A missing bundle makes the first use of Msgs fail.
	 */
	private static final ResourceBundle res = ResourceBundle.getBundle( "messages" );
	
	public static String get( String name ) {
		try {
			return res.getString( name );
		} catch ( MissingResourceException e ) {
			// Return the name directly if the message is not found.
			return name;
		}
	}
	
	public static String getError( int key ) {
		return get( "error." + key );
	}
}
