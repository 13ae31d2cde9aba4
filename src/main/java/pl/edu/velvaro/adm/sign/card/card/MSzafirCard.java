/*
 * Describes one card type for the PKCSCard base class through constant overrides: one ATR pattern,
 * a single Windows library path, and descriptive strings. It gives no Linux library path.
 */
package pl.edu.velvaro.adm.sign.card.card;

import pl.edu.velvaro.adm.sign.card.params.CardTypes;
import pl.edu.velvaro.adm.sign.utils.ConnectionInfo;

public class MSzafirCard extends PKCSCard {
	/**
	 * Empty, so getLinuxLibPaths returns a zero-length array for this card type.
	 */
	private static final String[] LINUX_LIB_FILES = { };
	
	/**
	 * The only candidate library path, and only on Windows.
	 */
	private static final String[] WINDOWS_LIB_FILES = {
        "C:\\Program Files (x86)\\CryptoTech\\CryptoCard\\CloudSignerP11.dll"
    	};
        
	/**
	 * A single 17-byte pattern, so only 17-byte card ATRs are compared with it.
	 */
	private static byte[][] classATR = {
        {0x3b, (byte) 0xf, 0x0, 0x5a, 0x43, 0x54, 0x5f, 0x43, 0x43, 0x43, 0x53, 0x5f, 0x31, 0x30, 0x5, (byte) 0x90, 0x0}
    	};

    /**
     * Passes the connection info to PKCSCard unchanged.
     */
    public MSzafirCard(ConnectionInfo connectionInfo) {
        super(connectionInfo);
    }

    @Override
    public byte[][] getClassATR() {
            return classATR;
    }

    @Override
    public String getIdentifierDocumentReference() {
        return "https://www.elektronicznypodpis.pl/gfx/elektronicznypodpis/userfiles/_public/informacje/podstawy_prawne/20221228_polityka_kwalifikowane_zaufane_kir-sig.pdf";
    }

    @Override
    protected String[] getLinuxLibPaths() {
        return LINUX_LIB_FILES;
    }

    @Override
    public String getName() {
            return "mSzafir";
    }

    @Override
    public String getQualifier() {
            return "http://elektronicznypodpis.pl/certyfikaty/ozk62.der";
    }

    @Override
    public String getSoftwareName() {
        return "mSzafir/CryptoCard CloudSigner";
    }

    @Override
    public String getWebsite() {
        return "https://www.elektronicznypodpis.pl/informacje/aplikacje/";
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
    	return CardTypes.TYPE.M_SZAFIR;
    }

}
