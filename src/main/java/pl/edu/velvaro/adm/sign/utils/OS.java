/*
 * Detects Windows or Linux from the os.name property, read once at class load, and checks that
 * required files exist.
 */
package pl.edu.velvaro.adm.sign.utils;

import java.io.File;
import java.io.FileNotFoundException;

public class OS {

	private static final String WINDOWS_OS = "Windows";
	private static final String LINUX_OS = "Linux";
	
	private static final String operatingSystemName = System.getProperty("os.name");
	
	public static void checkRequiredFiles( String[] paths ) throws FileNotFoundException {
		for ( String path : paths ) {
	        // isFile is false for directories and missing paths alike; the first failing path ends
	        // the loop.
	        if ( !new File( path ).isFile() ) {
                throw new FileNotFoundException( path );
            }
		}
	}
	
	public static boolean isLinux() {
		// Substring match, so names such as "Windows 10" also count.
		return operatingSystemName.contains( LINUX_OS );
	}
	
	public static boolean isWindows() {
		return operatingSystemName.contains( WINDOWS_OS );
	}
}
