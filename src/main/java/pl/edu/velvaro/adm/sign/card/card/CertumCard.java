/*
 * Describes one card type for the PKCSCard base class. It gives the ATR patterns CardHandler uses
 * to recognise the card and the candidate PKCS#11 library paths for each operating system. It also
 * gives the descriptive strings that other code reads: name, software name, website, qualifier and
 * identifier document reference. All values are constants, and connection and signing behaviour
 * are inherited.
 */
package pl.edu.velvaro.adm.sign.card.card;

import pl.edu.velvaro.adm.sign.card.params.CardTypes;
import pl.edu.velvaro.adm.sign.utils.ConnectionInfo;

public class CertumCard extends PKCSCard {
	private static final String[] LINUX_LIB_FILES = {
            "/usr/local/lib/Unizeto/libcryptoCertum3PKCS.so", 
            "/usr/lib/libcryptoCertum3PKCS.so"
	};
	
	/**
	 * Seven candidate Windows paths covering both program-files folders and a system folder,
	 * returned in this order by getWindowsLibPaths.
	 */
	private static final String[] WINDOWS_LIB_FILES = {
            "C:\\Program Files (x86)\\Unizeto\\proCertum SmartSign\\cryptoCertum3PKCS.dll",
            "C:\\Program Files\\Unizeto\\proCertum SmartSign\\cryptoCertum3PKCS.dll",
            "C:\\Program Files (x86)\\Certum\\proCertum SmartSign\\cryptoCertum3PKCS.dll",
            "C:\\Program Files\\Certum\\proCertum SmartSign\\cryptoCertum3PKCS.dll",
            "C:\\Program Files (x86)\\Certum\\SimplySign Desktop\\proCertum SmartSign\\cryptoCertum3PKCS.dll",
            "C:\\Program Files\\Certum\\SimplySign Desktop\\proCertum SmartSign\\cryptoCertum3PKCS.dll",
            "C:\\WINDOWS\\system32\\cryptoCertum3PKCS.dll"
	};
        
        /**
         * Returned by getQualifier; the next constant is returned by
         * getIdentifierDocumentReference.
         */
        private static final String QUALIFIER                           = "http://www.certum.pl/OIDAsURI/signedFile/1.2.616.1.113527.3.1.1.3.1";
        private static final String IDENTIFIER_DOCUMENT_REFERENCE	= "http://www.certum.pl/OIDAsURI/signedFile.pdf";
    
	/**
	 * Unlike the pattern arrays in the sibling classes, this field is an instance field, so each
	 * object gets its own arrays and masking at registration touches only that object. The rows
	 * run from 20 to 25 bytes, and a card ATR is compared only with rows of its own length.
	 */
	protected byte[][] classATR = {
            {59, -69, 24, 0, -64, 16, 49, -2, 69, -128, 103, 4, 18, -80, 3, 3, 0, 0, -127, 5, 60},
            {59, -35, -106, -1, -127, 49, -2, 69, -128, 89, 95, 83, 116, 100, 95, 73, 110, 105, 116, -127, 5, -101},
            {59, -97, -106, -127, -79, -2, 69, 31, 7, 0, 100, 5, 30, -78, 0, 49, -80, 115, -106, 33, -37, 5, -112, 0, 92},
            {59, 127, -106, 0, 0, -128, 49, -128, 88, 67, 101, 114, 116, 117, 109, 48, 49, -126, -112, 0},
            {59, -97, -106, -127, -79, -2, 69, 31, 7, 0, 100, 5, 30, -78, 0, 49, -80, 115, -106, 33, -37, 5, -112, 0, 92}
        };

    /**
     * Passes the connection info to PKCSCard unchanged.
     */
    public CertumCard(ConnectionInfo connectionInfo) {
        super(connectionInfo);
    }

    @Override
    public byte[][] getClassATR() {
            return classATR;
    }

    @Override
    public String getIdentifierDocumentReference() {
            return IDENTIFIER_DOCUMENT_REFERENCE;
    }

    @Override
    protected String[] getLinuxLibPaths() {
            return LINUX_LIB_FILES;
    }

    @Override
    public String getName() {
            return "Certum";
    }

    @Override
    public String getQualifier() {
            return QUALIFIER;
    }

    @Override
    public String getSoftwareName() {
        return "proCertum SmartSign";
    }

    /**
     * Ties this handler to its CardTypes constant.
     */
    @Override
    protected CardTypes.TYPE getType() {
    	return CardTypes.TYPE.CERTUM;
    }

    @Override
    public String getWebsite() {
            return "http://www.certum.pl";
    }

    @Override
    protected String[] getWindowsLibPaths() {
            return WINDOWS_LIB_FILES;
    }
}
