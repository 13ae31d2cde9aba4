/*
 * Describes one card kind for the PKCS#11 base class: a single full ATR, one Windows driver
 * location, no Linux driver, the informational strings and the card type. No slot override is
 * given, so the slot comes from the base class's shared counter.
 */
package pl.edu.velvaro.adm.sign.card.card;

import pl.edu.velvaro.adm.sign.card.params.CardTypes;
import pl.edu.velvaro.adm.sign.utils.ConnectionInfo;

public class SigillumDarkCard extends PKCSCard {

    /**
     * Static and shared by all instances. getClassATR returns this same array, so callers must not
     * modify it.
     */
    private static byte[][] classATR = {{(byte) 0x3b, (byte) 0xdc, (byte) 0x18, (byte) 0xff,
            (byte) 0x81, (byte) 0x91, (byte) 0xfe, (byte) 0x1f, (byte) 0xc3, (byte) 0x80, (byte) 0x73, (byte) 0xc8, (byte) 0x21,
            (byte) 0x13, (byte) 0x66, (byte) 0x05, (byte) 0x03, (byte) 0x63, (byte) 0x51, (byte) 0x00, (byte) 0x02, (byte) 0x50}};

    /**
     * Because this list is empty, getLibraryPath finds no candidate on Linux and throws
     * DriverNotFoundException.
     */
    private static final String[] LINUX_LIB_FILES = new String[]{};
    private static final String[] WINDOWS_LIB_FILES = new String[]{
            "C:\\Windows\\System32\\asepkcs.dll",};

    public SigillumDarkCard(ConnectionInfo connectionInfo) {
        super(connectionInfo);
    }

    @Override
    public byte[][] getClassATR() {
        return classATR;
    }

    @Override
    public String getIdentifierDocumentReference() {
        return "https://sigillum.pl/binaries/content/assets/Pliki/Polityka_swiadczenia_uslug_zaufania_cuz_sigillum_1.1_pl.pdf";
    }

    @Override
    protected String[] getLinuxLibPaths() {
        return LINUX_LIB_FILES;
    }

    @Override
    public String getName() {
        return "SigillumDark";
    }

    /*
        Certyfikat anonsowany jako Qualified Certification Authority
     */
    @Override
    public String getQualifier() {
        return "https://sigillum.pl/binaries/content/assets/Pliki/0d.01.04.2019/Pwpw_qca_2017.cer";
    }

    @Override
    public String getSoftwareName() {
        return "ID Protect Client";
    }

    @Override
    protected CardTypes.TYPE getType() {
        return CardTypes.TYPE.SIGILLUM;
    }

    @Override
    public String getWebsite() {
        return "https://sigillum.pl";
    }

    @Override
    protected String[] getWindowsLibPaths() {
        return WINDOWS_LIB_FILES;
    }
}
