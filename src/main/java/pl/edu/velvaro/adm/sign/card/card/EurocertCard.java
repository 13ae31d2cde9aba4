/*
 * Describes one card type for the PKCSCard base class through constant overrides: one ATR pattern,
 * Windows library paths, and descriptive strings for name, software, website, qualifier and
 * document reference. It gives no Linux library path.
 */
package pl.edu.velvaro.adm.sign.card.card;

import pl.edu.velvaro.adm.sign.card.params.CardTypes;
import pl.edu.velvaro.adm.sign.utils.ConnectionInfo;

public class EurocertCard extends PKCSCard {
	/**
	 * Empty, so getLinuxLibPaths returns a zero-length array for this card type.
	 */
	private static final String[] LINUX_LIB_FILES = { };
	
	private static final String[] WINDOWS_LIB_FILES = {
        "C:\\Windows\\System32\\cmP11.dll",
        "C:\\Windows\\SysWOW64\\cmP11.dll"
    };
        
	/**
	 * A single 11-byte pattern, so only 11-byte card ATRs are compared with it.
	 */
	private static byte[][] classATR = {
        {0x3b, (byte) 0xd2, 0x18, 0x00, (byte) 0x81, 0x31, (byte) 0xfe, 0x58, (byte) 0xc9, 0x03, 0x16}
    };

    /**
     * Passes the connection info to PKCSCard unchanged.
     */
    public EurocertCard(ConnectionInfo connectionInfo) {
        super(connectionInfo);
    }

    @Override
    public byte[][] getClassATR() {
            return classATR;
    }

    @Override
    public String getIdentifierDocumentReference() {
        // The reference and qualifier strings are returned as inline literals rather than
        // constants.
        return "https://repozytorium.eurocert.pl/Polit_certyf_i_kodeks_post_certyf/aktualne/0-PT-025-04-Polit_certyf_i_kodeks_post_certyf_kwalif_usl_EuroCert.pdf";
    }

    @Override
    protected String[] getLinuxLibPaths() {
        return LINUX_LIB_FILES;
    }

    @Override
    public String getName() {
            return "Eurocert";
    }

    @Override
    public String getQualifier() {
            return "https://eurocert.pl/pub/Prawo/QCA03_Eurocert_2017.der";
    }

    @Override
    public String getSoftwareName() {
        return "Smart Security Interface";
    }

    @Override
    public String getWebsite() {
        return "https://eurocert.pl/oprogramowanie/";
    }

    @Override
    protected String[] getWindowsLibPaths() {
        return WINDOWS_LIB_FILES;
    }

    /**
     * Ties this handler to its CardTypes constant.
     */
    @Override
    protected CardTypes.TYPE getType() {
    	return CardTypes.TYPE.EUROCERT;
    }

}
