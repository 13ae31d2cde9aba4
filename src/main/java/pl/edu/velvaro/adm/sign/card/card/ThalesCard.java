/*
 * Card kind derived from CenCert that supplies its own ATR, Windows driver path and card type, and
 * a fixed PKCS#11 slot that replaces the base class's shared slot counter.
 */
package pl.edu.velvaro.adm.sign.card.card;

import pl.edu.velvaro.adm.sign.card.params.CardTypes;
import pl.edu.velvaro.adm.sign.utils.ConnectionInfo;

public class ThalesCard extends CenCert {

    /**
     * Returned by getDefaultSlot, so createProvider always uses slot 8 for this card and the
     * provider name ends in 8, whatever the shared counter holds.
     */
    private final static int THALES_CARD_SLOT_INDEX = 8;
    private final static String[] WINDOWS_LIB_FILES = new String[]{
            "C:\\Program Files (x86)\\Gemalto\\IDGo 800 PKCS#11\\IDPrimePKCS11.dll",};
    private byte[][] classATR = {{(byte) 0x3b, (byte) 0x7f, (byte) 0x96, (byte) 0x00, (byte) 0x00, (byte) 0x80,
            (byte) 0x31, (byte) 0x80, (byte) 0x65, (byte) 0xb0, (byte) 0x85, (byte) 0x59, (byte) 0x56, (byte) 0xfb,
            (byte) 0x12, (byte) 0x0f, (byte) 0xfe, (byte) 0x82, (byte) 0x90, (byte) 0x00}};

    public ThalesCard(ConnectionInfo connectionInfo) {
        super(connectionInfo);
    }

    @Override
    public byte[][] getClassATR() {
        return classATR;
    }

    @Override
    protected int getDefaultSlot() {
        return THALES_CARD_SLOT_INDEX;
    }

    @Override
    protected CardTypes.TYPE getType() {
        return CardTypes.TYPE.THALES;
    }

    @Override
    protected String[] getWindowsLibPaths() {
        return WINDOWS_LIB_FILES;
    }
}
