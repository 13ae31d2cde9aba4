/*
 * Wraps and unwraps AES keys with RSA and PKCS#1 padding, and loads or formats RSA public keys.
 * encryptMessage encrypts only the AES key and passes the IV and ciphertext through unchanged.
 * decryptMessage reverses this with the private key, giving an AesEncryptedMessage that
 * Aes.decryptData can open. Public keys are read from a DER X.509 file or from Base64 text, or
 * written as 64-column Base64 between header lines.
 */
package pl.edu.velvaro.adm.sign.security;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;
import javax.xml.bind.DatatypeConverter;

import pl.edu.velvaro.adm.sign.message.AesEncryptedMessage;
import pl.edu.velvaro.adm.sign.message.WebSocketEncodedMessage;
import pl.edu.velvaro.adm.sign.utils.Errors;
import pl.edu.velvaro.adm.sign.utils.Msgs;

public class Rsa {
	private static final String RSA_KEY = "RSA";
	private static final String RSA_CIPHER = "RSA/ECB/PKCS1Padding";

	/**
	 * Decodes the Base64 first; the result is raw bytes, in decryptMessage the AES key.
	 */
	public static byte[] decryptData( String data, PrivateKey privateKey ) throws Exception {
		byte[] rawData = DatatypeConverter.parseBase64Binary( data );

		Cipher dec = Cipher.getInstance( RSA_CIPHER );
		dec.init( Cipher.DECRYPT_MODE, privateKey );

		return dec.doFinal( rawData );
	}

	public static AesEncryptedMessage decryptMessage( WebSocketEncodedMessage message, PrivateKey privateKey ) throws Exception {
		return new AesEncryptedMessage(
				decryptData( message.getEncodedKey(), privateKey ),
				message.getInitVector(), message.getEncodedData()
				);
	}

	/**
	 * PKCS#1 padding caps the input at the key size in bytes minus 11; for a 2048-bit key that is
	 * 245 bytes, so a 16-byte AES key fits.
	 */
	public static String encryptData( byte[] data, PublicKey publicKey ) throws Exception {
		Cipher c = Cipher.getInstance( RSA_CIPHER );
		c.init( Cipher.ENCRYPT_MODE, publicKey );

		return DatatypeConverter.printBase64Binary( c.doFinal( data ) );
	}

	public static WebSocketEncodedMessage encryptMessage( AesEncryptedMessage message, PublicKey publicKey ) throws Exception {
		return new WebSocketEncodedMessage(
				encryptData( message.getAesKey(), publicKey ), message.getInitVector(), message.getEncodedData() );
	}

	public static PublicKey publicKeyFromFile( String filename ) {

		File file = new File( filename );

		try ( FileInputStream fis = new FileInputStream( file );
				DataInputStream dis = new DataInputStream( fis ) ) {

			// Reads the whole file as raw DER bytes; PEM text would fail in X509EncodedKeySpec.
			byte[] keyBytes = new byte[(int) file.length()];
			dis.readFully( keyBytes );

			X509EncodedKeySpec spec = new X509EncodedKeySpec( keyBytes );
			KeyFactory kf = KeyFactory.getInstance( RSA_KEY );

			return kf.generatePublic( spec );
		} catch ( IOException | NoSuchAlgorithmException | InvalidKeySpecException e ) {
			// Each of the three failures, a malformed key included, surfaces as the same unchecked
			// error built from Errors.PUBLIC_KEY_FILE_MISSING.
			throw new RuntimeException( Msgs.getError( Errors.PUBLIC_KEY_FILE_MISSING ) );
		}
	}

	public static String publicKeyToString( PublicKey publ ) throws GeneralSecurityException {

		KeyFactory fact = KeyFactory.getInstance( RSA_KEY );
		X509EncodedKeySpec spec = fact.getKeySpec( publ, X509EncodedKeySpec.class );

		// Inserts CRLF after every full 64 characters; for example, 392 characters become six full
		// lines and one of 8.
		String keyBase64 = DatatypeConverter.printBase64Binary( spec.getEncoded() )
				.replaceAll( "(.{64})", "$1\r\n" );

		return "-----BEGIN RSA PUBLIC KEY-----\r\n" + keyBase64
				+ "\r\n-----END RSA PUBLIC KEY-----";
	}

	public static PublicKey stringToPublicKey( String data ) throws NoSuchAlgorithmException, InvalidKeySpecException {
		// Expects the Base64 of a DER X.509 key.
		byte[] rawData = DatatypeConverter.parseBase64Binary( data );

		X509EncodedKeySpec spec = new X509EncodedKeySpec( rawData );

		KeyFactory fact = KeyFactory.getInstance( RSA_KEY );
		return fact.generatePublic( spec );
	}
}
