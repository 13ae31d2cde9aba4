/*
 * Describes one card type for the PKCSCard base class. It supplies the ATR patterns that
 * CardHandler matches against and candidate native library paths for Linux and Windows. It also
 * supplies the display name, software name, website, qualifier and identifier document reference
 * that other code reads. Each override returns a constant, and the class inherits everything else
 * from PKCSCard.
 */
package pl.edu.velvaro.adm.sign.card.card;

import pl.edu.velvaro.adm.sign.card.params.CardTypes;
import pl.edu.velvaro.adm.sign.utils.ConnectionInfo;

public class CenCert extends PKCSCard {
    private static final String      DOCUMENT_REFERENCE  = "https://www.cencert.pl/wp-content/uploads/2021/10/Polityka-kwalifikowanych-uslug-zaufania-w.-1.31.pdf";
    private static final String      QUALIFIER           = "https://www.nccert.pl/files/CenCert_QCA2_2017.crt";
    
	/**
	 * Candidate library locations on Linux, returned in this order by getLinuxLibPaths.
	 */
	private static final String[] LINUX_LIB_FILES = {
		"/usr/local/lib/ENCARD/enigmap11.so",
		"/opt/pemheart_signer/lib/libencardp11.so"
	};
	
	private static final String[] WINDOWS_LIB_FILES = {
            "C:\\Program Files (x86)\\ENCARD\\enigmap11.dll",
            "C:\\Program Files\\ENCARD\\enigmap11.dll"
	};
	/**
	 * Each row is one complete ATR pattern of 21 or 22 bytes. CardHandler compares a card's ATR
	 * only with rows of the same length, and applies any mask from getClassMask to these rows in
	 * place when the handler is registered.
	 */
	private byte[][]  classATR = { 
            {0x3b, (byte) 0xfb, (byte) 0x96, 0x00, 0x00, (byte) 0x81, 0x31, (byte) 0xfe, 0x45, 0x00, 0x31, (byte) 0xe8, 0x54, 0x27, (byte) 0xe6, 0x01, 0x00, 0x07, (byte) 0x90, 0x00, (byte) 0xbc},
            {0x3b, (byte) 0xdb, (byte) 0x96, 0x00, (byte) 0x80, (byte) 0xb1, (byte) 0xfe, 0x45, 0x1f, (byte) 0x83, 0x00, 0x31, (byte) 0xe8, 0x54, 0x27, (byte) 0xe6, 0x05, 0x00, 0x07, (byte) 0x90, 0x00, (byte) 0x85},
            {0x3b, (byte) 0xdb, (byte) 0x96, 0x00, (byte) 0x80, (byte) 0xb1, (byte) 0xfe, 0x45, 0x1f, (byte) 0x83, 0x00, 0x31, (byte) 0xe8, 0x54, 0x27, (byte) 0xe6, 0x04, 0x00, 0x0f, (byte) 0x90, 0x00, (byte) 0x8c},
        };

    /**
     * Passes the connection info to PKCSCard unchanged.
     */
    public CenCert(ConnectionInfo connectionInfo) {
        super(connectionInfo);
    }

    @Override
    public byte[][] getClassATR() {
        return classATR;
    }

    @Override
    public String getIdentifierDocumentReference() {
        return DOCUMENT_REFERENCE;
    }

    @Override
    protected String[] getLinuxLibPaths() {
            return LINUX_LIB_FILES;
    }

    @Override
    public String getName() {
        return "CenCert";
    }

    @Override
    public String getQualifier() {
        return QUALIFIER;
    }

    @Override
    public String getSoftwareName() {
        return "PEM-HEART Signature";
    }

    /**
     * Ties this handler to its CardTypes constant.
     */
    @Override
    protected CardTypes.TYPE getType() {
    	return CardTypes.TYPE.CENCERT;
    }

    @Override
    public String getWebsite() {
        return "http://www.cencert.pl";
    }

    @Override
    protected String[] getWindowsLibPaths() {
            return WINDOWS_LIB_FILES;
    }
}
