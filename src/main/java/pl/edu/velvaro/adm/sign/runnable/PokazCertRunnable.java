/*
 * Runs UsosLib.library.dll_pokaz_cert on the stored buffer, with null as the second argument, as a
 * Runnable.
 */
package pl.edu.velvaro.adm.sign.runnable;

import pl.edu.velvaro.adm.sign.dll.UsosLib;

public class PokazCertRunnable implements Runnable {
	
	private byte[] buf;
	
	public PokazCertRunnable( byte[] buf ) {
		this.buf = buf;
	}
	
	@Override
	public void run() {
		UsosLib.library.dll_pokaz_cert( buf, null );
	}

}
