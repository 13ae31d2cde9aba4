/*
 * Describes one card type for the PKCSCard base class. It gives two ATR patterns, PKCS#11 library
 * paths for Linux and Windows, and the strings shown to users or embedded in signatures. Unlike
 * most sibling handlers, it also overrides getDefaultSlot to return its own slot index.
 */
package pl.edu.velvaro.adm.sign.card.card;

import pl.edu.velvaro.adm.sign.card.params.CardTypes;
import pl.edu.velvaro.adm.sign.utils.ConnectionInfo;

public class CryptoCard extends PKCSCard {
    /**
     * Returned by getDefaultSlot and used in place of the value inherited from PKCSCard.
     */
    private static final int         CRYPTO_CARD_SLOT_INDEX = 3;

    private static final String      IDENTIFIER_REFERENCE   = "http://www.elektronicznypodpis.pl/gfx/elektronicznypodpis/userfiles/_public/informacje/dokumenty_i_umowy/polityka_certyfikacji_cert_21_20130110.pdf";
    private static final String      QUALIFIER              = "http://elektronicznypodpis.pl/certyfikaty/ozk52.der";
    
    private static final String[] LINUX_LIB_FILES = {
            "/usr/lib/ccs/libccpkip11.so"
        };
	
    private static final String[] WINDOWS_LIB_FILES = {
        "C:\\Program Files (x86)\\CryptoTech\\CryptoCard\\CCPkiP11.dll",
        "C:\\Program Files\\CryptoTech\\CryptoCard\\CCPkiP11.dll"
    };
    /**
     * Public, static and not final, so every instance and any outside code share these same
     * arrays, and masking at registration alters them for all. The second row has the same
     * unmasked bytes as a row in CertumCard, so for that ATR the handler registered first in
     * CardHandler is tried first, and the other only if that one fails to initialize.
     */
    public static byte[][] classATR = {
        {(byte) 0x3b, (byte) 0x9f, (byte) 0x94, (byte) 0x80, (byte) 0x1f, (byte) 0xc3, (byte) 0x00, (byte) 0x68, (byte) 0x10, (byte) 0x44, (byte) 0x05, (byte) 0x01, (byte) 0x46, (byte) 0x49, (byte) 0x53, (byte) 0x45, (byte) 0x31, (byte) 0xc8, (byte) 0x07, (byte) 0x90, (byte) 0x00, (byte) 0x18},
        {(byte) 0x3b, (byte) 0x9f, (byte) 0x96, (byte) 0x81, (byte) 0xb1, (byte) 0xfe, (byte) 0x45, (byte) 0x1f, (byte) 0x07, (byte) 0x00, (byte) 0x64, (byte) 0x05, (byte) 0x1e, (byte) 0xb2, (byte) 0x00, (byte) 0x31, (byte) 0xb0, (byte) 0x73, (byte) 0x96, (byte) 0x21, (byte) 0xdb, (byte) 0x05, (byte) 0x90, (byte) 0x00, (byte) 0x5c},
    };

    /**
     * Passes the connection info to PKCSCard unchanged.
     */
    public CryptoCard(ConnectionInfo connectionInfo) {
        super(connectionInfo);
    }

    @Override
    public byte[][] getClassATR() {
        return classATR;
    }

    /**
     * Overrides the inherited default slot with the constant above.
     */
    @Override
    protected int getDefaultSlot() {
        return CRYPTO_CARD_SLOT_INDEX;
    }

    @Override
    public String getIdentifierDocumentReference() {
        return IDENTIFIER_REFERENCE;
    }

    @Override
    protected String[] getLinuxLibPaths() {
        return LINUX_LIB_FILES;
    }

    @Override
    public String getName() {
        return "CryptoCard";
    }

    @Override
    public String getQualifier() {
        return QUALIFIER;
    }

    @Override
    public String getSoftwareName() {
        return "Crypto Card Suite";
    }

    /**
     * Ties this handler to its CardTypes constant.
     */
    @Override
    protected CardTypes.TYPE getType() {
    	return CardTypes.TYPE.CRYPTOCARD;
    }

    @Override
    public String getWebsite() {
        return "http://www.elektronicznypodpis.pl/";
    }

    @Override
    protected String[] getWindowsLibPaths() {
        return WINDOWS_LIB_FILES;
    }
	
}
