/*
 * Encrypts text under a fresh random 128-bit AES key in CBC mode with PKCS5 padding, and decrypts
 * it back as UTF-8. encryptData returns the raw key bytes with the Base64 IV and ciphertext as an
 * AesEncryptedMessage, which Rsa wraps for sending. decryptData takes the same three parts once
 * Rsa has unwrapped the key.
 */
package pl.edu.velvaro.adm.sign.security;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.DatatypeConverter;

import pl.edu.velvaro.adm.sign.message.AesEncryptedMessage;

public class Aes {
	private static final String AES_KEY = "AES";
	private static final String AES_CIPHER = "AES/CBC/PKCS5PADDING";

	public static String decryptData( AesEncryptedMessage message ) throws Exception {

		byte[] aesKey = message.getAesKey();
		// The ciphertext length is a multiple of 16 bytes; for example, 5 bytes of text pad out to
		// 16.
		byte[] encodedData = DatatypeConverter.parseBase64Binary( message.getEncodedData() );

		byte[] initVector = DatatypeConverter.parseBase64Binary( message.getInitVector());

		IvParameterSpec iv = new IvParameterSpec( initVector );
		SecretKeySpec skeySpec = new SecretKeySpec( aesKey, AES_KEY );

		Cipher cipher = Cipher.getInstance( AES_CIPHER );
		cipher.init( Cipher.DECRYPT_MODE, skeySpec, iv );

		byte[] decryptedData = cipher.doFinal( encodedData );

		return new String( decryptedData, StandardCharsets.UTF_8 );
	}

	public static AesEncryptedMessage encryptData( String data ) throws Exception {
		KeyGenerator keyGen = KeyGenerator.getInstance( AES_KEY );
		keyGen.init( 128 );
		SecretKey secretKey = keyGen.generateKey();
		Cipher cipher = Cipher.getInstance( AES_CIPHER );
		cipher.init( Cipher.ENCRYPT_MODE, secretKey );

		byte[] encrypted = cipher.doFinal( data.getBytes( StandardCharsets.UTF_8 ) );

		// init chose a random IV, which is read back here because decryption needs the same one.
		IvParameterSpec spec = cipher.getParameters().getParameterSpec( IvParameterSpec.class );

		byte[] iv = spec.getIV();
		byte[] aesKey = secretKey.getEncoded();
		String encodedData = DatatypeConverter.printBase64Binary( encrypted );
		String initVector = DatatypeConverter.printBase64Binary( iv );

		return new AesEncryptedMessage( aesKey, initVector, encodedData );
	}
}
