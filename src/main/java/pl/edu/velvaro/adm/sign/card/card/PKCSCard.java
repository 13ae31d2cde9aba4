/*
 * Connects a smart card through the JDK's SunPKCS11 provider. A subclass supplies its ATR codes,
 * driver paths, descriptive strings and card type, and this class turns them into a provider, a
 * PKCS11 key store, a certificate and a private key. The calls must run in order: initialize
 * records the card and terminal and builds or reuses the provider, putPIN stores the PIN, and
 * connectCard then loads the key store, picks a valid alias, logs in and loads the key. Failures
 * are mapped to SignException codes, and removed-card errors are recognised from provider and
 * PKCS#11 messages. A static slot counter shared by all instances supplies the default slot.
 */
package pl.edu.velvaro.adm.sign.card.card;

import java.io.File;
import java.security.AuthProvider;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.smartcardio.Card;
import javax.smartcardio.CardException;

import pl.edu.velvaro.adm.sign.ConnectionUtils;
import pl.edu.velvaro.adm.sign.card.params.CardTypes;
import pl.edu.velvaro.adm.sign.card.term.Terminal;
import pl.edu.velvaro.adm.sign.card.term.TerminalsManager;
import pl.edu.velvaro.adm.sign.exception.DriverNotFoundException;
import pl.edu.velvaro.adm.sign.exception.SignException;
import pl.edu.velvaro.adm.sign.utils.ConnectionInfo;
import pl.edu.velvaro.adm.sign.utils.CryptokiReturnValues;
import pl.edu.velvaro.adm.sign.utils.Errors;
import pl.edu.velvaro.adm.sign.utils.OS;

import sun.security.pkcs11.wrapper.PKCS11Exception;

public abstract class PKCSCard {

    /**
     * Name of the JDK's PKCS#11 provider, which is also the prefix of each card's provider name.
     * For a card of type T at slot 0 the configured name is SunPKCS11T0, and the registry lookup
     * uses SunPKCS11-SunPKCS11T0.
     */
    private static final String PKCS11_CARD_PROVIDER_NAME = "SunPKCS11";
    private static final String CHECKING_PIN_MESSAGE = "Sprawdzam PIN...";
    private static final String SIGNING_MESSAGE = "Podpisuję...";
    private static final Logger logger = Logger.getLogger(PKCSCard.class.getName());
    private static final String LOOKING_FOR_CERTIFICATES_MESSAGE = "Szukam certyfikatów na karcie...";
    /**
     * Exact KeyStoreException message that connectCard reports as a removed card instead of
     * passing it to the PIN analysis.
     */
    private static final String PKCS11_NOT_FOUND = "PKCS11 not found";
    /**
     * When a ProviderException carries exactly this message, isCardRemoved returns true without
     * looking at its cause.
     */
    private static final String TOKEN_REMOVED = "Token has been removed";
    /**
     * Static, so it is shared by every instance. It is the default slot for cards whose subclass
     * does not override getDefaultSlot, and incCurrentSlot and resetSlotIndex move it.
     */
    private static int SLOT_INDEX = 0;

    protected AuthProvider pkcsProvider;
    /**
     * Set by putPIN. readPIN refuses to go on while this is null.
     */
    private char[] PIN;
    private KeyStore.Builder keyStoreBuilder;
    private String currentAlias;
    /**
     * -1 means no slot has been chosen yet. createProvider fills it once from getDefaultSlot, and
     * from then on it fixes both the provider name and slotListIndex.
     */
    private int currentSlotIndex = -1;
    private X509Certificate certificate;
    private KeyStore keyStore;
    private PrivateKey privateKey;
    private PINCallbackHandler chp; //callback handler - obsługuje weryfikację
    /**
     * Wraps chp, so the key store builder obtains the PIN through the callback handler.
     */
    private KeyStore.CallbackHandlerProtection chprot;

    protected CardTypes.TYPE type = CardTypes.TYPE.UNKNOWN;
    protected CardTypes.STYPE sType = CardTypes.STYPE.UNKNOWN;
    protected CardTypes.CSTAT status = CardTypes.CSTAT.NOT_READY;
    protected Terminal terminal;
    public Card basicCard;
    private ConnectionInfo connectionInfo;

    /*
       Metoda powinna zwrócić wszystkie możliwe kody ATR, które będą
       testowane w jednej grupie razem
     */
    public abstract byte[][] getClassATR();

    /*
       Metoda służy do uzupełnienia maski dla kart, gdzie test ATR zależy od maski
     */
    public byte[] getClassMask() {
        // The base class returns no mask; subclasses whose ATR test depends on a mask override
        // this.
        return null;
    }

    /**
     * @return Pełne nazwy bibliotek dynamicznych dla systemu operacyjnego MS Windows.
     */
    protected abstract String[] getWindowsLibPaths();

    /**
     * @return Pełne nazwy bibliotek dynamicznych dla systemów Linux.
     */
    protected abstract String[] getLinuxLibPaths();

    public abstract String getQualifier();

    public abstract String getWebsite();

    public abstract String getName();

    public abstract String getSoftwareName();

    public abstract String getIdentifierDocumentReference(); /* Unikalna referencja do dokumentu regulującego
     prawnie zasady wydawania certyfikatów */

    protected abstract CardTypes.TYPE getType();

    /**
     * Only stores the connection info used for status messages and for every SignException; the
     * card itself is not touched until initialize.
     */
    public PKCSCard(ConnectionInfo connectionInfo) {
        this.connectionInfo = connectionInfo;
    }

    /*
        Inkrementacja slotu dla dostawcy pkcs11
     */
    public static void incCurrentSlot() {
        SLOT_INDEX++;
    }

    /**
     * Logs e, then returns true when its message is the token-removed text, or when its cause is a
     * PKCS11Exception whose message CryptokiReturnValues counts as a device or token error. Every
     * other provider failure gives false.
     */
    public static boolean isCardRemoved(ProviderException e) {
        logger.log(Level.SEVERE, e.toString(), e);
        if (TOKEN_REMOVED.equals(e.getMessage())) {
            return true;
        }
        Throwable t = e.getCause();
        if (t instanceof PKCS11Exception) {
            String msg = t.getMessage();
            if (CryptokiReturnValues.isDeviceOrTokenError(msg)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Czyści zmienione po inkrementacji wartości.
     */
    public static void resetSlotIndex() {
        SLOT_INDEX = 0;
    }

    /**
     * Never returns normally. A FailedLoginException or a PKCS#11 wrong-PIN cause gives
     * WRONG_PIN_ERROR_NO, a locked PIN gives PIN_LOCKED, and a device or token error gives
     * CARD_REMOVED. A cause that is not PKCS#11 is examined recursively down the chain. Anything
     * unrecognised is logged and ends as CHANGE_CARD_READER_ERROR_NO.
     */
    private void analyzeLoadPINException(Throwable e) throws SignException {

        if (e instanceof FailedLoginException) {
            throw new SignException(connectionInfo, Errors.WRONG_PIN_ERROR_NO);
        }

        Throwable t = e.getCause();
        if (t instanceof PKCS11Exception) {
            String msg = t.getMessage();
            if (CryptokiReturnValues.CKR_PIN_INCORRECT.equals(msg)) {
                throw new SignException(connectionInfo, Errors.WRONG_PIN_ERROR_NO);
            } else if (CryptokiReturnValues.CKR_PIN_LOCKED.equals(msg)) {
                throw new SignException(connectionInfo, Errors.PIN_LOCKED);
            } else if (CryptokiReturnValues.isDeviceOrTokenError(msg)) {
                throw new SignException(connectionInfo, Errors.CARD_REMOVED);
            }
        } else if (t != null) {
            // The recursive call itself ends by throwing, so the return only marks that this level
            // adds nothing more.
            analyzeLoadPINException(t);
            return;

        }

        logger.log(Level.SEVERE, e.toString(), e);

        throw new SignException(connectionInfo, Errors.CHANGE_CARD_READER_ERROR_NO);
    }

    public boolean check(CardTypes.CSTAT status) {
        return this.status == status;
    }

    public boolean check(CardTypes.STYPE type) {
        return this.sType == type;
    }

    /**
     * Łączenie z kartą, ładowanie najważniejszych obiektów (provider, keystore,
     * certificate, privatekey, alias).
     *
     * @return prawda, jeśli połączyło poprawnie, fałsz jeśli nie udało się połączyć
     * @throws SignException
     */
    public boolean connectCard() throws SignException {
        try {
            // readPIN needs a PIN from putPIN, and it only builds the key store when initialize
            // has created a provider.
            readPIN();

            ConnectionUtils.sendStatusMessage(connectionInfo, LOOKING_FOR_CERTIFICATES_MESSAGE);
            findValidAlias();

            // Logging out and then in again with the PIN handler leaves the provider session
            // authenticated before the private key is fetched.
            if (pkcsProvider != null) {
                pkcsProvider.logout();
                pkcsProvider.login(null, chp);
            }

            // Reads the key under the alias chosen by findValidAlias. No per-entry password is
            // passed, because the PIN was already supplied through the callback handler.
            privateKey = (PrivateKey) keyStore.getKey(currentAlias, null);

            ConnectionUtils.sendStatusMessage(connectionInfo, SIGNING_MESSAGE);
            return true;
        } catch (InterruptedException exc) {
            logger.log(Level.SEVERE, exc.toString(), exc);

            // Dropping the key store and builder makes the next connectCard build them from
            // scratch.
            keyStore = null;
            keyStoreBuilder = null;
            throw new SignException(connectionInfo, Errors.SIGNING_ERROR_NO);
        } catch (KeyStoreException exc) {
            status = CardTypes.CSTAT.NOT_READY;

            // A missing PKCS#11 token is treated as card removal. Every other key store failure
            // goes through the PIN analysis, which always throws.
            if (PKCS11_NOT_FOUND.equals(exc.getMessage())) {
                throw new SignException(connectionInfo, Errors.CARD_REMOVED);
            } else {
                analyzeLoadPINException(exc);
            }
        } catch (UnrecoverableKeyException exc) {
            status = CardTypes.CSTAT.NOT_READY;
            logger.log(Level.SEVERE, exc.toString(), exc);

            throw new SignException(connectionInfo, Errors.CHANGE_CARD_READER_ERROR_NO);
        } catch (CertificateException | NoSuchAlgorithmException exc) {
            status = CardTypes.CSTAT.NOT_READY;
            logger.log(Level.SEVERE, exc.toString(), exc);

            throw new SignException(connectionInfo, Errors.CARD_NOT_CONFIGURATED_ERROR_NO);
        } catch (LoginException exc) {
            status = CardTypes.CSTAT.NOT_READY;
            analyzeLoadPINException(exc);
        } catch (ProviderException e) {
            // A provider failure that is not a removal throws nothing here, so control reaches the
            // final return false.
            if (PKCSCard.isCardRemoved(e)) {
                throwCardRemovedException();
            }
        }
        // Reached only from the ProviderException branch when the card was not removed; every
        // other catch ends by throwing.
        return false;
    }

    /**
     * Metoda rozpoczynającą działanie dostawcy PKCS#11 (dynamicznej biblioteki).
     */
    private void createProvider() throws SignException, DriverNotFoundException {
        // The slot is fixed once per instance, before any name is built, because both the provider
        // name and slotListIndex embed it.
        if (currentSlotIndex == -1) {
            currentSlotIndex = getDefaultSlot();
        }
        // An earlier card of the same type and slot may already have registered a provider under
        // this full name. Reusing it avoids configuring and adding a second one.
        AuthProvider oldProvider = (AuthProvider) Security.getProvider(getFullProviderName());
        if (oldProvider == null) {
            String conf = getConfBase();
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Creating new SunPKCS11 AuthProvider with conf: " + conf);
            }
            // SunPKCS11's configure reads the argument as inline configuration text when it starts
            // with two dashes, not as a file path.
            pkcsProvider = (AuthProvider) Security.getProvider(PKCS11_CARD_PROVIDER_NAME).configure("--" + conf);
            Security.addProvider(pkcsProvider);
        } else {
            pkcsProvider = oldProvider;
        }

        List<Terminal> terminals = TerminalsManager.getCardsList();
        for (Terminal reader : terminals) {
            if (reader.isReady()) {
                continue;
            }
            try {
                status = CardTypes.CSTAT.READY;
            } catch (ProviderException exc) { //nie znaleziono
                logger.fine("No suitable card found in that slot");
                status = CardTypes.CSTAT.NOT_READY;
                continue;
            }
            break;
        }

        // If configuration or lookup produced no provider, the card is left NOT_READY and reported
        // as not configured.
        if (pkcsProvider == null) {
            logger.warning("Failed to initialize PKCS#11 provider");
            /* gdy jest null */
            status = CardTypes.CSTAT.NOT_READY;
            throw new SignException(connectionInfo, Errors.CARD_NOT_CONFIGURATED_ERROR_NO);
        } else {
            logger.fine("PKCS#11 provider created");
        }
    }

    public void disconnect() {
        try {
            if (basicCard != null) {
                // Passing false disconnects without resetting the card. The PIN held by the
                // callback handler is cleared afterwards.
                basicCard.disconnect(false); /* false -> bez resetowania karty */
            }
            if (chp != null) {
                chp.clearPIN();
            }
        } catch (CardException e) {
            logger.log(Level.SEVERE, "Nie mogę odłączyć karty");
        } catch (ProviderException e) {
            // isCardRemoved has already logged e, so only failures that are not removals are
            // logged a second time.
            if (!PKCSCard.isCardRemoved(e)) {
                logger.log(Level.SEVERE, e.toString(), e);
            }
        }

    }

    /**
     * Wyszukiwanie właściwego pary klucz-prywatny / pęk certyfikatów. Jeśli
     * żaden nie pasuje - błąd.
     */
    private void findValidAlias() throws KeyStoreException, SignException {
        // Walks the aliases in key store order and stops at the first one that holds a private key
        // and whose certificate is X.509 and valid at this moment; certificate and currentAlias
        // end up describing that entry.
        Enumeration<String> aliases = keyStore.aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            if (!keyStore.entryInstanceOf(alias, KeyStore.PrivateKeyEntry.class)) {
                continue;
            }
            try {
                // A certificate that is not X.509 (ClassCastException), or that is outside its
                // validity period, is swallowed by the empty catch below, and the search moves on
                // to the next alias.
                certificate = (X509Certificate) keyStore.getCertificate(alias);
                certificate.checkValidity();
                currentAlias = alias;
                return;
            } catch (ClassCastException | CertificateExpiredException | CertificateNotYetValidException e) {
            }
        }
        // No alias qualified, which includes an empty key store.
        throw new SignException(connectionInfo, Errors.NO_VALID_CERT_ON_CARD);
    }

    /**
     * Zwraca ścieżki bibliotek wymaganych dla dostawcy PKCS#11.
     *
     * @return Tablica ze ścieżkami.
     */
    public String[] getAllLibraryPaths() throws SignException {

        // Windows is checked first. Any system that is neither Windows nor Linux gets
        // UNSUPPORTED_OS_ERROR_NO.
        if (OS.isWindows()) {
            return getWindowsLibPaths();
        }

        if (OS.isLinux()) {
            return getLinuxLibPaths();
        }

        throw new SignException(connectionInfo, Errors.UNSUPPORTED_OS_ERROR_NO);
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    /**
     * Builds the provider configuration with one key per line, for example name = SunPKCS11T0,
     * library = the first driver path that exists, slotListIndex = 0. getLibraryPath throws
     * DriverNotFoundException before any provider is configured when no driver is installed.
     */
    private String getConfBase() throws SignException, DriverNotFoundException {
        return "name = " + getProviderName() + "\n"
                + "library = " + getLibraryPath() + "\n"
                + "slotListIndex = " + getSlotListIndex() + "\n";
    }

    public String getCurrentAlias() {
        return currentAlias;
    }

    /**
     * Reads the certificate from the key store again instead of returning the cached field.
     * Returns null when no key store or alias is set, or when the lookup fails.
     */
    public X509Certificate getCurrentCert() {
        if (!(keyStore == null || currentAlias == null)) {
            try {
                return (X509Certificate) keyStore.getCertificate(currentAlias);
            } catch (KeyStoreException exc) {
                logger.log(Level.SEVERE, exc.toString(), exc);
            }
        }
        return null;
    }

    /**
     * The base class returns the shared counter; a subclass overrides this to use a fixed slot.
     */
    protected int getDefaultSlot() {
        return SLOT_INDEX;
    }

    /**
     * Matches the name SunPKCS11 gives a configured provider, which is the configured name
     * prefixed with SunPKCS11-, so that Security.getProvider in createProvider finds an already
     * registered provider.
     */
    private String getFullProviderName() {
        return "SunPKCS11-" + getProviderName();
    }

    public KeyStore getKeyStore() {
        return keyStore;
    }

    /**
     * Metoda zwraca unikalną ścieżkę i nazwę do dynamicznej biblioteki na
     * systemie
     *
     * @return ścieżka do biblioteki
     * @throws DriverNotFoundException jeśli biblioteka nie jest zainstalowana
     */
    public String getLibraryPath() throws SignException, DriverNotFoundException {
        // Returns the first candidate, in the order the subclass lists them, that exists on disk.
        // An empty list, or one where no file exists, ends in DriverNotFoundException.
        String[] paths = getAllLibraryPaths();
        for (String path : paths) {
            if (new File(path).exists()) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine("Driver found on the path: " + path);
                }
                return getLibraryPath(path);
            }
        }
        throw new DriverNotFoundException();
    }

    private String getLibraryPath(String path) {
        if (OS.isWindows()) {
            // On Windows, backslashes become forward slashes and the whole path is quoted so that
            // spaces survive the configuration parser; for example C:\a b\x.dll becomes "C:/a
            // b/x.dll".
            return '"' + path.replace('\\', '/') + '"';   // zeby byly cudzyslowie
        }

        return path;
    }

    public AuthProvider getPkcsProvider() {
        return pkcsProvider;
    }

    public PrivateKey getPrivateKey() {
        return privateKey;
    }

    private String getProviderName() {
        // Card type and slot together make the name distinct for each card kind and slot, so two
        // kinds of card never share a provider.
        return PKCS11_CARD_PROVIDER_NAME + this.type.toString() + getSlotListIndex();
    }

    /*
        Metoda zwraca index slotu dla providera pkcs#11
     */
    protected int getSlotListIndex() {
        return currentSlotIndex;
    }

    /**
     * Inicjalizuje obiekty
     */
    public void initialize(Card bsCard, Terminal term) throws SignException,
            DriverNotFoundException {
        // type must be set before createProvider, because the provider name is built from it.
        this.type = this.getType();
        this.sType = CardTypes.STYPE.PKCSCARD;
        this.status = CardTypes.CSTAT.READY;
        this.terminal = term;
        this.basicCard = bsCard;
        createProvider();
        if (logger.isLoggable(Level.FINE)) {
            logger.fine("Initialized " + this.type + "(" + this.sType + ") in " + this.terminal.getTermName());
        }
    }

    public void putAlias(String s) {
        this.currentAlias = s;
    }

    public void putPIN(char[] PIN) {
        // Must be called before connectCard; otherwise readPIN fails with NO_PIN_ERROR_NO.
        this.PIN = PIN;
    }

    private void readPIN() throws InterruptedException, NoSuchAlgorithmException,
            CertificateException, KeyStoreException, SignException {
        // Each call creates a new handler and protection from the current PIN, so a PIN changed
        // with putPIN takes effect on the next connectCard.
        if (PIN != null) {
            ConnectionUtils.sendStatusMessage(connectionInfo, CHECKING_PIN_MESSAGE);
            this.chp = new PINCallbackHandler(this.PIN);
            this.chprot = new KeyStore.CallbackHandlerProtection(this.chp);

            if (pkcsProvider != null) {
                // The builder uses the PKCS11 key store type of this card's provider, and
                // getKeyStore loads the store and obtains the PIN through chprot.
                this.keyStoreBuilder = KeyStore.Builder.newInstance("PKCS11", pkcsProvider, chprot);
                this.keyStore = keyStoreBuilder.getKeyStore();
            }
        } else {
            throw new SignException(connectionInfo, Errors.NO_PIN_ERROR_NO);
        }
    }

    public void setConnectionInfo(ConnectionInfo connectionInfo) {
        this.connectionInfo = connectionInfo;
    }

    /**
     * Declared void, but it never returns normally.
     */
    public void throwCardRemovedException() throws SignException {
        throw new SignException(connectionInfo, Errors.CARD_REMOVED);
    }
}
