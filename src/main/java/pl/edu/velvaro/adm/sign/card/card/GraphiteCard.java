/*
 * Describes one card type for the PKCSCard base class. It gives two ATR patterns, one Linux and
 * three Windows library paths, and descriptive strings. It overrides getDefaultSlot with its own
 * slot index. All values are constants, and the rest of the behaviour is inherited.
 */
package pl.edu.velvaro.adm.sign.card.card;

import pl.edu.velvaro.adm.sign.card.params.CardTypes;
import pl.edu.velvaro.adm.sign.utils.ConnectionInfo;

public class GraphiteCard extends PKCSCard {
    /**
     * Returned by getDefaultSlot and used in place of the value inherited from PKCSCard.
     */
    private static final int         GRAPHITE_CARD_SLOT_INDEX  = 1;
    private static final String[] LINUX_LIB_FILES              = { "/usr/lib/libccgraphitep11.so" };
    /**
     * The same qualifier string that MSzafirCard returns inline.
     */
    private static final String      QUALIFIER                 = "http://elektronicznypodpis.pl/certyfikaty/ozk62.der";
    private static final String      IDENTIFIER_REFERENCE      = "https://www.elektronicznypodpis.pl/gfx/elektronicznypodpis/userfiles/_public/informacje/podstawy_prawne/20190531_polityka_kwalifikowane_zaufane_kir-sig.pdf";
    /**
     * Three candidate Windows paths, returned in this order by getWindowsLibPaths.
     */
    private static final String[] WINDOWS_LIB_FILES          = {
        "C:\\Program Files\\CryptoTech\\CryptoCard\\CCGraphiteP11.dll",
        "C:\\Program Files (x86)\\CryptoTech\\CryptoCard\\CCGraphiteP11.dll",
        "C:\\Program Files\\Krajowa Izba Rozliczeniowa S.A\\Szafir 2.0\\bin\\CCGraphiteP11p.x86.dll"
    };
    /**
     * Two 20-byte patterns that differ only at indexes 11 to 13, so a card ATR must be 20 bytes
     * long to be compared with either.
     */
    private static byte[][] classATR = {
        {(byte) 0x3b, (byte) 0x7f, (byte) 0x96, (byte) 0x00, (byte) 0x00, (byte) 0x80, (byte) 0x31, (byte) 0x80, (byte) 0x65, (byte) 0xb0, (byte) 0x85, (byte) 0x59, (byte) 0x56, (byte) 0xfb, (byte) 0x12, (byte) 0x02, (byte) 0x68, (byte) 0x82, (byte) 0x90, (byte) 0x00},
        {(byte) 0x3b, (byte) 0x7f, (byte) 0x96, (byte) 0x00, (byte) 0x00, (byte) 0x80, (byte) 0x31, (byte) 0x80, (byte) 0x65, (byte) 0xb0, (byte) 0x85, (byte) 0x03, (byte) 0x00, (byte) 0xef, (byte) 0x12, (byte) 0x02, (byte) 0x68, (byte) 0x82, (byte) 0x90, (byte) 0x00},
    };

    /**
     * Passes the connection info to PKCSCard unchanged.
     */
    public GraphiteCard(ConnectionInfo connectionInfo) {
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
            return GRAPHITE_CARD_SLOT_INDEX;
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
            return "CryptoCard Graphite";
    }

    @Override
    public String getQualifier() {
            return QUALIFIER;
    }

    @Override
    public String getSoftwareName() {
        return "Szafir";
    }

    /**
     * Ties this handler to its CardTypes constant.
     */
    @Override
    protected CardTypes.TYPE getType() {
    	return CardTypes.TYPE.GRAPHITE;
    }

    @Override
    public String getWebsite() {
        return "https://www.elektronicznypodpis.pl/informacje/pakiet-szafir-dla-kart-graphite/";
    }

    @Override
    protected String[] getWindowsLibPaths() {
        return WINDOWS_LIB_FILES;
    }
}
