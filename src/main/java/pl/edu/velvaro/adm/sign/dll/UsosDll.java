/*
 * Wraps native card-handling functions reached through UsosLib.library for reading, encoding,
 * printing and prolonging ID cards, and adds settings read from an INI file. Each public entry
 * point except getElsPath first calls checkWindowsAndInit. That check runs the required-file test
 * and dll_init once per class load, tracked by the static czyInit flag. A typical call allocates
 * zero-filled byte buffers for the callee to fill, makes the native call and passes the return
 * code to sprawdzCzyBledy. That method turns a negative code into a SignException. Filled buffers
 * are turned into Java strings with Native.toString, which stops at the first NUL byte, and then
 * returned as plain strings or message objects.
 */
package pl.edu.velvaro.adm.sign.dll;

import com.sun.jna.Native;
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinDef;

import java.awt.AWTException;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.bind.DatatypeConverter;

import pl.edu.velvaro.adm.sign.ConnectionUtils;
import pl.edu.velvaro.adm.sign.exception.SignException;
import pl.edu.velvaro.adm.sign.message.CardDataProlongMessage;
import pl.edu.velvaro.adm.sign.message.CardDataRawMessage;
import pl.edu.velvaro.adm.sign.message.CertRawMessage;
import pl.edu.velvaro.adm.sign.message.ChangeLibNrRawMessage;
import pl.edu.velvaro.adm.sign.message.InitContactRawMessage;
import pl.edu.velvaro.adm.sign.message.PersonCodeContactlessNrRawMessage;
import pl.edu.velvaro.adm.sign.message.PersonContactNrRawMessage;
import pl.edu.velvaro.adm.sign.message.PrintCardDataMessage;
import pl.edu.velvaro.adm.sign.message.PrintCardTemplateDataMessage;
import pl.edu.velvaro.adm.sign.message.ProlongCardMessage;
import pl.edu.velvaro.adm.sign.message.ProlongCardStructureMessage;
import pl.edu.velvaro.adm.sign.runnable.PokazCertRunnable;
import pl.edu.velvaro.adm.sign.utils.ConnectionInfo;
import pl.edu.velvaro.adm.sign.utils.Errors;
import pl.edu.velvaro.adm.sign.utils.Msgs;
import pl.edu.velvaro.adm.sign.utils.OS;

public class UsosDll {

    /**
     * Keys into Msgs, one per operation. sprawdzCzyBledy appends the negative return code to one
     * of these, so "error.wczytaj." with code -3 looks up "error.wczytaj.-3".
     */
    private static final String ERROR_PREFIX_WCZYTAJ = "error.wczytaj.";
    private static final String ERROR_PREFIX_WCZYTAJ_DANE = "error.wczytajDane.";
    private static final String ERROR_PREFIX_DRUKUJ = "error.drukuj.";
    private static final String ERROR_PREFIX_PRZYGOTOWANIE = "error.przygotowanie";

    private static final String ERROR_PREFIX_DRUKUJ_PRZYG = "error.drukujPrzyg.";
    private static final String ERROR_PREFIX_DRUKUJ_WZORZEC = "error.drukujWzorzec.";
    private static final String ERROR_PREFIX_PRZEDL = "error.przedl.";
    private static final String ERROR_PREFIX_CERT = "error.cert.";
    private static final String ERROR_PREFIX_KODUJ_STYK = "error.kodujStyk.";
    private static final String ERROR_PREFIX_KODUJ_BEZSTYK = "error.kodujBezstyk.";
    private static final String ERROR_PREFIX_PERSON_WCZYTAJ = "error.personWczytaj.";
    private static final String ERROR_PREFIX_NR_BIBL = "error.nrBibl.";
    private static final String ERROR_PREFIX_INICJUJ_STYK = "error.inicjujStyk.";
    private static final String ERROR_CERT_DECODE = ERROR_PREFIX_CERT + "decode";

    /**
     * Relative path handed to GetPrivateProfileString for every settings lookup.
     */
    private static final String ELS_CONFIG_INI_PATH = ".//els_config.ini";
    /**
     * Returned by GetPrivateProfileString when the key or section is absent, so a missing entry
     * parses as key number 1.
     */
    private static final String DOMYSLNY_NR_KLUCZA = "1";

    private static final String NR_AKTUALNEGO_KLUCZA_NAZWA = "NR_AKTUALNEGO_KLUCZA";
    private static final String P_ELS_DANE_NAZWA = "P_ELS_DANE";

    private static final String SEKCJA_LOG = "log";
    private static final String SEKCJA_KARTA = "KARTA";
    /**
     * Default for the photo directory setting, and also the value getElsPath returns on failure.
     * zapiszZdjecie refuses to write a photo when it sees this marker.
     */
    public static final String P_ELS_DANE_UNKNOWN = "???";
    /**
     * Becomes true only after the file check and dll_init have both succeeded. If the file check
     * throws, the flag stays false and the next call tries again.
     */
    private static boolean czyInit = false;
    /**
     * Names checked by OS.checkRequiredFiles before the first dll_init. A missing file stops
     * initialisation with FILE_NOT_FOUND.
     */
    private static final String[] REQUIRED_WIN_FILES = new String[] {
        "dekoder.dll", "els_config.ini", "els_print.dll", "elstyk.dll", "forms.dll",
        "karta.dll", "koder.dll", "mifare.dll", "podajnik.dll", "podpis.dll", "potrzebne.dll"
    };

    private static final Logger logger = Logger.getLogger(UsosDll.class.getName());

    /**
     * Sizes, in bytes or chars, of the output buffers handed to native calls and to
     * GetPrivateProfileString. Only the arrays are passed to the UsosLib calls, not their lengths,
     * so a size here is all the room the callee gets.
     */
    private class BufferSizes {
        static final int WAZNY_OD = 150;

        static final int WAZNY_DO = 150;

        static final int TEMAT = 1500;

        static final int SCIEZKA = 1700;

        static final int STRUKTURA = 4000;
        static final int CERT = 4000;

        static final int INDEKS = 300;
        static final int RODZAJ = 300;
        static final int NAZWISKO = 300;
        static final int IMIE = 300;
        static final int IMIE2 = 300;
        static final int PESEL = 300;
        static final int DUPLIKAT = 300;
        static final int UCZELNIA = 300;
        static final int STYK = 300;
        static final int BEZSTYK = 300;
        static final int WYDAWCA = 600;
        static final int WAZNOSC = 300;
        static final int NR_BIBLIOTECZNY = 300;

        /**
         * Three chars hold at most two digits plus the terminator. GetPrivateProfileString
         * truncates a longer value, so "123" would come back as "12".
         */
        static final int NUMER_AKTUALNEGO_KLUCZA = 3;
        static final int NR_SERYJNY = 600;

        static final int MSG = 500;

        static final int DANE_KARTY = 200;
    }

    static {
        // Runs when the class is initialised. It makes JNA convert between Java strings and native
        // byte strings as UTF-8, which governs both the String arguments and every
        // Native.toString(byte[]) below.
        System.setProperty("jna.encoding", StandardCharsets.UTF_8.name());
    }
    /**
     * Resolved once at class load, after the encoding property above is set.
     */
    private static final String NIE_ZNALEZIONO_PLIKU = Msgs.get("error.nieZnalezionoPliku");

    /**
     * Guard at the start of almost every public method. A non-Windows host fails with
     * ONLY_ON_WINDOWS on every call, before any native code runs. On Windows the file check and
     * dll_init happen only on the first successful pass.
     */
    private static void checkWindowsAndInit(ConnectionInfo connectionInfo) throws SignException {

        if (!OS.isWindows()) {
            throw new SignException(connectionInfo, Errors.ONLY_ON_WINDOWS);
        }

        if (!czyInit) {
            try {
                OS.checkRequiredFiles(REQUIRED_WIN_FILES);
            } catch (FileNotFoundException e) {

                // The exception message, normally the missing file name, is appended to the
                // localized text so the caller sees which file is absent.
                logger.log(Level.SEVERE, e.toString(), e);

                throw new SignException(
                    connectionInfo, Errors.FILE_NOT_FOUND, NIE_ZNALEZIONO_PLIKU + ' ' + e.getMessage());
            }

            // The flag is set only after dll_init returns, so an exception from dll_init leaves
            // initialisation to be retried.
            UsosLib.library.dll_init();
            czyInit = true;
        }
    }

    /**
     * Returns the contactless number written by dll_drukuj_przygotowanie_form. On a negative code
     * the text the library put into msg is preferred over the generic ERROR_PREFIX_DRUKUJ_PRZYG
     * message.
     */
    public static String drukujPrzygotowanieForm(ConnectionInfo connectionInfo)
            throws SignException {

        checkWindowsAndInit(connectionInfo);

        byte[] nrBezstyk = new byte[BufferSizes.BEZSTYK];
        byte[] msg = new byte[BufferSizes.MSG];

        int retCode = UsosLib.library.dll_drukuj_przygotowanie_form(nrBezstyk, msg);
        sprawdzCzyBledy(connectionInfo, retCode, msg, ERROR_PREFIX_DRUKUJ_PRZYG);

        return Native.toString(nrBezstyk);
    }

    /**
     * Only prepares the prolongation structure from the card data and returns it as text. Nothing
     * is written to a card here; przedluzStruktura applies such a structure.
     */
    public static String generujStrukture(ConnectionInfo connectionInfo, CardDataRawMessage prolongMsg)
            throws SignException {

        checkWindowsAndInit(connectionInfo);

        byte[] struktura = new byte[BufferSizes.STRUKTURA];
        byte[] msg = new byte[BufferSizes.MSG];

        int retCode = UsosLib.library.dll_przygotuj_przedluzenie(
            prolongMsg.getGivenName(), prolongMsg.getMiddleName(), prolongMsg.getFamilyName(),
            prolongMsg.getPesel(), prolongMsg.getSchool(), prolongMsg.getIndexNumber(),
            prolongMsg.getDuplicate(), prolongMsg.getExpirationDate(),
            prolongMsg.getContactNr(), prolongMsg.getCertificate(),
            prolongMsg.getCardType(), struktura, msg
        );
        sprawdzCzyBledy(connectionInfo, retCode, msg, ERROR_PREFIX_PRZEDL);

        return Native.toString(struktura);
    }

    /**
     * Reads P_ELS_DANE from section "log" without the Windows and init guard, because
     * connectionInfo is null. A missing key yields the "???" default.
     */
    public static String getElsPath() {
        final String elsPath;

        try {
            elsPath = getValueFromConfig(null, BufferSizes.SCIEZKA, SEKCJA_LOG,
                P_ELS_DANE_NAZWA, P_ELS_DANE_UNKNOWN);
        } catch (SignException e) {
            // Any failure is folded into the unknown marker, so callers test for that value
            // instead of catching an exception.
            return P_ELS_DANE_UNKNOWN;
        }

        return elsPath;
    }

    /**
     * Reads NR_AKTUALNEGO_KLUCZA from section KARTA, defaulting to "1". A value that is not an
     * integer after trimming, such as "x" or an empty entry, raises INCORRECT_KEY_NR.
     */
    public static int getNumerAktualnegoKlucza(ConnectionInfo connectionInfo) throws SignException {

        String numer = getValueFromConfig(connectionInfo, BufferSizes.NUMER_AKTUALNEGO_KLUCZA,
            SEKCJA_KARTA, NR_AKTUALNEGO_KLUCZA_NAZWA, DOMYSLNY_NR_KLUCZA);

        try {
            return Integer.parseInt(numer.trim());
        } catch (NumberFormatException e) {
            throw new SignException(connectionInfo, Errors.INCORRECT_KEY_NR);
        }
    }

    /**
     * GetPrivateProfileString fills value with the entry, or with domyslnaWartosc when the entry
     * is absent. The result is cut at bufferSize minus one chars, and Native.toString reads up to
     * the terminating NUL.
     */
    public static String getValueFromConfig(ConnectionInfo connectionInfo, int bufferSize, String sekcja,
            String nazwa, String domyslnaWartosc) throws SignException {

        // A null connectionInfo skips the guard entirely. getElsPath relies on this, since
        // SignException needs a connection.
        if (connectionInfo != null) {
            checkWindowsAndInit(connectionInfo);
        }

        char[] value = new char[bufferSize];
        Kernel32.INSTANCE.GetPrivateProfileString(sekcja, nazwa, domyslnaWartosc, value,
            new WinDef.DWORD(bufferSize), ELS_CONFIG_INI_PATH);
        return Native.toString(value);
    }

    /**
     * Passes the system and admin keys. The repeat flag goes to the library as 1 or 0.
     */
    public static void personalizacjaInicjujStyk(ConnectionInfo connectionInfo, InitContactRawMessage initContactRawMessage)
            throws SignException {

        checkWindowsAndInit(connectionInfo);

        // The native side takes an int instead of a boolean: true becomes 1, false becomes 0.
        int powtorz = initContactRawMessage.getRepeat() ? 1 : 0;

        int retCode = UsosLib.library.dll_personalizacja_inicjuj_styk(
            initContactRawMessage.getSystemKey(), initContactRawMessage.getAdminKey(), powtorz);
        sprawdzCzyBledy(connectionInfo, retCode, null, ERROR_PREFIX_INICJUJ_STYK);
    }

    /**
     * No msg buffer is passed here, so a failure is always reported through the
     * "error.kodujBezstyk." + code message key.
     */
    public static void personalizacjaKodujBezstyk(ConnectionInfo connectionInfo, PersonCodeContactlessNrRawMessage personCodeMessage)
            throws SignException {

        checkWindowsAndInit(connectionInfo);

        int powtorz = personCodeMessage.getRepeat() ? 1 : 0;

        int retCode = UsosLib.library.dll_personalizacja_koduj_bezstyk(personCodeMessage.getMifareKeys(), powtorz);
        sprawdzCzyBledy(connectionInfo, retCode, null, ERROR_PREFIX_KODUJ_BEZSTYK);
    }

    /**
     * Three steps in a fixed order: write the photo file, encode the contact chip, then print. A
     * failure at any step throws before the next step, so a card whose encoding fails is never
     * printed.
     */
    public static void personalizacjaKodujStykIDrukuj(ConnectionInfo connectionInfo, PrintCardDataMessage printCardDataMessage)
            throws SignException {

        checkWindowsAndInit(connectionInfo);

        // Written before any card operation; an unknown or unwritable photo directory aborts with
        // PHOTO_PATH.
        zapiszZdjecie(connectionInfo, printCardDataMessage.getPhoto());

        int retCode;

        // A null library number selects the plain encoding call. Otherwise the _rozsz variant
        // receives two more arguments, the library key and the library number.
        if (printCardDataMessage.getLibraryNr() == null) {

            retCode = UsosLib.library.dll_personalizacja_koduj_styk(
                printCardDataMessage.getSystemKey(), printCardDataMessage.getAdminKey(),
                printCardDataMessage.getGivenName(), printCardDataMessage.getMiddleName(),
                printCardDataMessage.getFamilyName(), printCardDataMessage.getPesel(),
                printCardDataMessage.getSchool(), printCardDataMessage.getIndexNumber(),
                printCardDataMessage.getDuplicate(), printCardDataMessage.getExpirationDate(),
                printCardDataMessage.getContactNr(), printCardDataMessage.getCardKey(),
                printCardDataMessage.getCertificate(), printCardDataMessage.getCardType());

        } else {

            retCode = UsosLib.library.dll_personalizacja_koduj_styk_rozsz(
                printCardDataMessage.getSystemKey(), printCardDataMessage.getAdminKey(),
                printCardDataMessage.getGivenName(), printCardDataMessage.getMiddleName(),
                printCardDataMessage.getFamilyName(), printCardDataMessage.getPesel(),
                printCardDataMessage.getSchool(), printCardDataMessage.getIndexNumber(),
                printCardDataMessage.getDuplicate(), printCardDataMessage.getExpirationDate(),
                printCardDataMessage.getContactNr(), printCardDataMessage.getCardKey(),
                printCardDataMessage.getCertificate(), printCardDataMessage.getCardType(),
                printCardDataMessage.getLibraryKey(), printCardDataMessage.getLibraryNr());
        }

        sprawdzCzyBledy(connectionInfo, retCode, null, ERROR_PREFIX_KODUJ_STYK);

        // The client is told that printing is starting only after encoding has succeeded.
        ConnectionUtils.sendStatusMessage(connectionInfo, Msgs.get("info.drukowanieLegitymacji"));

        retCode = UsosLib.library.dll_personalizacja_drukuj(
            printCardDataMessage.getGivenName(), printCardDataMessage.getMiddleName(),
            printCardDataMessage.getFamilyName(), printCardDataMessage.getPesel(),
            printCardDataMessage.getIssueDate(), printCardDataMessage.getAddress(),
            printCardDataMessage.getSchool(), printCardDataMessage.getIndexNumber(),
            printCardDataMessage.getBarcode(), printCardDataMessage.getCardType());
        sprawdzCzyBledy(connectionInfo, retCode, null, ERROR_PREFIX_DRUKUJ);
    }

    /**
     * Encodes the contact chip from the system and admin keys alone. Failures use the same message
     * prefix as the full encoding.
     */
    public static void personalizacjaKodujStykPracAbs(ConnectionInfo connectionInfo,
        String kluczSystemowy, String kluczAdministracyjny) throws SignException {

        checkWindowsAndInit(connectionInfo);
        int retCode = UsosLib.library.dll_personalizacja_koduj_styk_p(kluczSystemowy, kluczAdministracyjny);
        sprawdzCzyBledy(connectionInfo, retCode, null, ERROR_PREFIX_KODUJ_STYK);
    }

    /**
     * The photo is always written, while chip encoding runs only when getIsContactNr is true. The
     * template print uses ERROR_PREFIX_DRUKUJ_WZORZEC and the library's msg text.
     */
    public static void personalizacjaKodujStykPracAbsIDrukuj(ConnectionInfo connectionInfo,
            PrintCardTemplateDataMessage printMsg) throws SignException {

        checkWindowsAndInit(connectionInfo);

        zapiszZdjecie(connectionInfo, printMsg.getPhoto());

        if (printMsg.getIsContactNr()) {
            personalizacjaKodujStykPracAbs(connectionInfo, printMsg.getSystemKey(), printMsg.getAdminKey());
        }

        byte[] msg = new byte[BufferSizes.MSG];

        ConnectionUtils.sendStatusMessage(connectionInfo, Msgs.get("info.drukowanieLegitymacji"));

        // An explicit path in the message wins. Otherwise the configured P_ELS_DANE directory is
        // used, which may be "???" when the setting cannot be read.
        String path = printMsg.getPath() == null ? getElsPath() : printMsg.getPath();

        int retCode = UsosLib.library.dll_drukuj_wedlug_wzorca(
            printMsg.getFormatDesc(), path, printMsg.getPar1(), printMsg.getPar2(),
            printMsg.getPar3(), printMsg.getPar4(), printMsg.getPar5(), printMsg.getPar6(),
            printMsg.getPar7(), printMsg.getPar8(), printMsg.getPar9(), printMsg.getPar10(),
            printMsg.getPar11(), printMsg.getPar12(), printMsg.getPar13(), printMsg.getPar14(),
            printMsg.getPar15(), printMsg.getPar16(), printMsg.getPar17(), printMsg.getPar18(),
            printMsg.getPar19(), printMsg.getPrintTime(), msg);
        sprawdzCzyBledy(connectionInfo, retCode, msg, ERROR_PREFIX_DRUKUJ_WZORZEC);
    }

    /**
     * A single native call without buffers; a negative code maps to a message key under
     * ERROR_PREFIX_PRZYGOTOWANIE.
     */
    public static void personalizacjaPrzygotowanie(ConnectionInfo connectionInfo) throws SignException {

        checkWindowsAndInit(connectionInfo);
        int retCode = UsosLib.library.dll_personalizacja_przygotowanie();
        sprawdzCzyBledy(connectionInfo, retCode, null, ERROR_PREFIX_PRZYGOTOWANIE);
    }

    /**
     * Returns the contactless number the library wrote, cut at its first NUL byte. Errors come
     * only from the message key, because no msg buffer is passed.
     */
    public static String personalizacjaWczytajBezstyk(ConnectionInfo connectionInfo, boolean czyPowtarzac)
            throws SignException {

        checkWindowsAndInit(connectionInfo);

        int powtorz = czyPowtarzac ? 1 : 0;
        byte[] nrBezstyk = new byte[BufferSizes.BEZSTYK];
        int retCode = UsosLib.library.dll_personalizacja_wczytaj_bezstyk(nrBezstyk, powtorz);
        sprawdzCzyBledy(connectionInfo, retCode, null, ERROR_PREFIX_PERSON_WCZYTAJ);
        return Native.toString(nrBezstyk);
    }

    /**
     * Reads the contact number and a block of card data in one call, then packs them with the
     * connection id.
     */
    public static PersonContactNrRawMessage personalizacjaWczytajStyk(ConnectionInfo connectionInfo,
            boolean czyPowtarzac) throws SignException {

        checkWindowsAndInit(connectionInfo);

        int powtorz = czyPowtarzac ? 1 : 0;

        byte[] nrStyk = new byte[BufferSizes.STYK];
        byte[] daneKarty = new byte[BufferSizes.DANE_KARTY];

        int retCode = UsosLib.library.dll_personalizacja_wczytaj_styk(nrStyk, daneKarty, powtorz);
        sprawdzCzyBledy(connectionInfo, retCode, null, ERROR_PREFIX_PERSON_WCZYTAJ);
        String nrStykStr = Native.toString(nrStyk);
        String daneKartyStr = Native.toString(daneKarty);
        return new PersonContactNrRawMessage(connectionInfo.getId(), nrStykStr, daneKartyStr);
    }

    /**
     * Sends an Alt press and release through AWT Robot, then shows the certificate on a new
     * thread, so this method returns without waiting for the display. A Robot failure is swallowed
     * and the display still starts.
     */
    public static void pokazCert(byte[] certyfikat, ConnectionInfo connectionInfo) throws SignException {

        checkWindowsAndInit(connectionInfo);

        try {
            Robot r = new Robot();
            r.keyPress(KeyEvent.VK_ALT);
            r.keyRelease(KeyEvent.VK_ALT);
        } catch (AWTException e) {
        }

        new Thread(new PokazCertRunnable(certyfikat)).start();
    }

    /**
     * Reads the certificate from the card and decodes it, then shows it. The decoded result is
     * discarded, but rozkodujCertyfikat throws on a negative code, so a certificate that fails to
     * decode is never shown.
     */
    public static void pokazCertKarta(ConnectionInfo connectionInfo) throws SignException {

        checkWindowsAndInit(connectionInfo);

        byte[] buf = new byte[BufferSizes.CERT];
        byte[] msg = new byte[BufferSizes.MSG];
        int retCode = UsosLib.library.dll_wczytaj_certyfikat(buf, msg);
        sprawdzCzyBledy(connectionInfo, retCode, msg, ERROR_PREFIX_CERT);
        rozkodujCertyfikat(buf, connectionInfo);
        pokazCert(buf, connectionInfo);
    }

    /**
     * Prolongs the card in one native call from the expiry date, contact number, keys and
     * certificate.
     */
    public static void przedluz(ConnectionInfo connectionInfo, ProlongCardMessage prolongMsg)
            throws SignException {

        checkWindowsAndInit(connectionInfo);
        byte[] msg = new byte[BufferSizes.MSG];
        int retCode = UsosLib.library.dll_przedluz(prolongMsg.getExpirationDate(),
            prolongMsg.getContactNr(), prolongMsg.getSystemKey(), prolongMsg.getCardKey(),
            prolongMsg.getCertificate(), msg);
        sprawdzCzyBledy(connectionInfo, retCode, msg, ERROR_PREFIX_PRZEDL);
    }

    /**
     * Two native steps: dll_przygotuj_przedluzenie builds the structure from card data, then
     * dll_przedluz_gotowcem writes it. A failure in the first step stops before anything is
     * applied.
     */
    public static void przedluzDanymi(ConnectionInfo connectionInfo, CardDataProlongMessage prolongMsg)
            throws SignException {

        checkWindowsAndInit(connectionInfo);

        byte[] struktura = new byte[BufferSizes.STRUKTURA];
        byte[] msg = new byte[BufferSizes.MSG];

        int retCode = UsosLib.library.dll_przygotuj_przedluzenie(
            prolongMsg.getGivenName(), prolongMsg.getMiddleName(), prolongMsg.getFamilyName(),
            prolongMsg.getPesel(), prolongMsg.getSchool(), prolongMsg.getIndexNumber(),
            prolongMsg.getDuplicate(), prolongMsg.getExpirationDate(),
            prolongMsg.getContactNr(), prolongMsg.getCertificate(),
            prolongMsg.getCardType(), struktura, msg);
        sprawdzCzyBledy(connectionInfo, retCode, msg, ERROR_PREFIX_PRZEDL);
        // The private overload is called directly because the guard has already run at the top of
        // this method.
        przedluzStruktura(connectionInfo, prolongMsg.getSystemKey(), prolongMsg.getCardKey(),
            Native.toString(struktura), prolongMsg.getCertificate());
    }

    /**
     * Public entry for a structure prepared earlier, for example by generujStrukture.
     */
    public static void przedluzStruktura(ConnectionInfo connectionInfo, ProlongCardStructureMessage prolongMsg)
            throws SignException {

        checkWindowsAndInit(connectionInfo);
        przedluzStruktura(connectionInfo, prolongMsg.getSystemKey(), prolongMsg.getCardKey(),
                prolongMsg.getStructure(), prolongMsg.getCertificate());
    }

    /**
     * Performs no Windows or init check itself, so every caller must run checkWindowsAndInit
     * first, as both public callers do.
     */
    private static void przedluzStruktura(ConnectionInfo connectionInfo,
            String systemKey, String cardKey, String structure, String certificate)
            throws SignException {

        byte[] msg = new byte[BufferSizes.MSG];
        int retCode = UsosLib.library.dll_przedluz_gotowcem(systemKey, cardKey, structure, certificate, msg);
        sprawdzCzyBledy(connectionInfo, retCode, msg, ERROR_PREFIX_PRZEDL);
    }

    /**
     * Splits a certificate into issuer, validity dates, subject and serial number. Native.toString
     * reads every buffer, including cert, up to its first NUL byte.
     */
    public static CertRawMessage rozkodujCertyfikat(byte[] cert, ConnectionInfo connectionInfo)
            throws SignException {

        checkWindowsAndInit(connectionInfo);

        byte[] wydawca = new byte[BufferSizes.WYDAWCA];
        byte[] waznyOd = new byte[BufferSizes.WAZNY_OD];
        byte[] waznyDo = new byte[BufferSizes.WAZNY_DO];
        byte[] temat = new byte[BufferSizes.TEMAT];
        byte[] nrSeryjny = new byte[BufferSizes.NR_SERYJNY];

        int retCode = UsosLib.library.dll_rozkoduj_certyfikat(cert, wydawca, waznyOd, waznyDo, temat, nrSeryjny);
        // No msg buffer exists for this call, so any negative code maps to the single
        // ERROR_CERT_DECODE message instead of a per-code key.
        if (retCode < 0) {
            throw new SignException(connectionInfo, retCode, Msgs.get(ERROR_CERT_DECODE));
        }

        String wydawcaStr = Native.toString(wydawca);
        String waznyOdStr = Native.toString(waznyOd);
        String waznyDoStr = Native.toString(waznyDo);
        String tematStr = Native.toString(temat);
        String nrSeryjnyStr = Native.toString(nrSeryjny);
        String certStr = Native.toString(cert);

        return new CertRawMessage(connectionInfo.getId(), certStr, wydawcaStr, waznyOdStr, waznyDoStr, tematStr, nrSeryjnyStr);
    }

    /**
     * Codes of zero and above count as success. For a negative code, text the library wrote into
     * msg becomes the exception message. A null or blank msg instead looks up prefix + code, for
     * example "error.cert." + -2 gives "error.cert.-2".
     */
    private static void sprawdzCzyBledy(ConnectionInfo connectionInfo, int retCode, byte[] msg,
            String prefix) throws SignException {

        if (retCode < 0) {
            String msgStr = msg == null ? "" : Native.toString(msg);
            if (msgStr.isEmpty()) {
                throw new SignException(connectionInfo, retCode, Msgs.get(prefix + retCode));
            }
            throw new SignException(connectionInfo, retCode, msgStr);
        }
    }

    /**
     * Reads all personal fields in one native call and converts each buffer at its first NUL byte.
     * When loadLibraryNr is true, a second read adds the library number.
     */
    public static CardDataRawMessage wczytaj(ConnectionInfo connectionInfo, boolean loadLibraryNr) throws SignException {

        checkWindowsAndInit(connectionInfo);

        byte[] imie = new byte[BufferSizes.IMIE];
        byte[] imie2 = new byte[BufferSizes.IMIE2];
        byte[] nazwisko = new byte[BufferSizes.NAZWISKO];
        byte[] pesel = new byte[BufferSizes.PESEL];
        byte[] numerStykowy = new byte[BufferSizes.STYK];
        byte[] uczelnia = new byte[BufferSizes.UCZELNIA];
        byte[] indeks = new byte[BufferSizes.INDEKS];
        byte[] duplikat = new byte[BufferSizes.DUPLIKAT];
        byte[] waznosc = new byte[BufferSizes.WAZNOSC];
        byte[] certyfikat = new byte[BufferSizes.CERT];
        byte[] rodzaj = new byte[BufferSizes.RODZAJ];
        byte[] msg = new byte[BufferSizes.MSG];

        int retCode = UsosLib.library.dll_wczytaj(imie, imie2, nazwisko, pesel, numerStykowy,
            uczelnia, indeks, duplikat, waznosc, certyfikat, rodzaj, msg);
        sprawdzCzyBledy(connectionInfo, retCode, msg, ERROR_PREFIX_WCZYTAJ_DANE);
        String imieStr = Native.toString(imie);
        String imie2Str = Native.toString(imie2);
        String nazwiskoStr = Native.toString(nazwisko);
        String peselStr = Native.toString(pesel);
        String numerStykowyStr = Native.toString(numerStykowy);
        String uczelniaStr = Native.toString(uczelnia);
        String indeksStr = Native.toString(indeks);
        String duplikatStr = Native.toString(duplikat);
        String waznoscStr = Native.toString(waznosc);
        String certyfikatStr = Native.toString(certyfikat);
        String rodzajStr = Native.toString(rodzaj);

        if (loadLibraryNr) {
            // Read with ignoreErrors set, so a failed library-number read never fails the whole
            // card read; it yields whatever the buffer holds, an empty string if untouched.
            String nrBibl = wczytajNrBibl(connectionInfo, true);
            return new CardDataRawMessage(connectionInfo.getId(), imieStr, imie2Str,
                    nazwiskoStr, peselStr, numerStykowyStr, uczelniaStr, indeksStr, duplikatStr,
                    waznoscStr, certyfikatStr, rodzajStr, nrBibl);
        }

        return new CardDataRawMessage(connectionInfo.getId(), imieStr, imie2Str,
                nazwiskoStr, peselStr, numerStykowyStr, uczelniaStr, indeksStr, duplikatStr,
                waznoscStr, certyfikatStr, rodzajStr);
    }

    /**
     * Converts the buffer before checking the code. On failure the exception is thrown and the
     * converted string is discarded.
     */
    public static String wczytajBezstyk(ConnectionInfo connectionInfo) throws SignException {

        checkWindowsAndInit(connectionInfo);

        byte[] buf = new byte[BufferSizes.BEZSTYK];
        byte[] msg = new byte[BufferSizes.MSG];
        int retCode = UsosLib.library.dll_wczytaj_bezstyk(buf, msg);
        String normalCString = Native.toString(buf);
        sprawdzCzyBledy(connectionInfo, retCode, msg, ERROR_PREFIX_WCZYTAJ);
        return normalCString;
    }

    /**
     * Reads the raw certificate and returns the decoded fields. Read errors use ERROR_PREFIX_CERT;
     * decode errors use ERROR_CERT_DECODE.
     */
    public static CertRawMessage wczytajCert(ConnectionInfo connectionInfo) throws SignException {

        checkWindowsAndInit(connectionInfo);

        byte[] buf = new byte[BufferSizes.CERT];
        byte[] msg = new byte[BufferSizes.MSG];

        int retCode = UsosLib.library.dll_wczytaj_certyfikat(buf, msg);
        sprawdzCzyBledy(connectionInfo, retCode, msg, ERROR_PREFIX_CERT);
        return rozkodujCertyfikat(buf, connectionInfo);
    }

    /**
     * With ignoreErrors true the return code is never inspected, and the caller gets the buffer
     * contents even after a failed read.
     */
    public static String wczytajNrBibl(ConnectionInfo connectionInfo, boolean ignoreErrors)
            throws SignException {

        checkWindowsAndInit(connectionInfo);

        byte[] nrBibl = new byte[BufferSizes.NR_BIBLIOTECZNY];
        byte[] msg = new byte[BufferSizes.MSG];
        int retCode = UsosLib.library.dll_wczytaj_nr_bibl(nrBibl, msg);
        String normalCString = Native.toString(nrBibl);

        if (!ignoreErrors) {
            sprawdzCzyBledy(connectionInfo, retCode, msg, ERROR_PREFIX_WCZYTAJ);
        }

        return normalCString;
    }

    /**
     * Reads the contact number; errors share the "error.wczytaj." prefix with wczytajBezstyk and
     * wczytajNrBibl.
     */
    public static String wczytajStyk(ConnectionInfo connectionInfo) throws SignException {

        checkWindowsAndInit(connectionInfo);

        byte[] buf = new byte[BufferSizes.STYK];
        byte[] msg = new byte[BufferSizes.MSG];
        int retCode = UsosLib.library.dll_wczytaj_styk(buf, msg);
        String normalCString = Native.toString(buf);
        sprawdzCzyBledy(connectionInfo, retCode, msg, ERROR_PREFIX_WCZYTAJ);
        return normalCString;
    }

    /**
     * Decodes the Base64 photo and writes it, replacing any earlier file, to the configured
     * directory plus "zdjecie.jpg". The directory value is joined without a separator, so it must
     * end with one for the file to land inside it.
     */
    private static void zapiszZdjecie(ConnectionInfo connectionInfo, String zdjecie) throws SignException {


        String elsPath = getElsPath();

        // The unknown marker means no usable photo directory was configured.
        if (P_ELS_DANE_UNKNOWN.equals(elsPath)) {
            throw new SignException(connectionInfo, Errors.PHOTO_PATH);
        }

        try (
            FileOutputStream out = new FileOutputStream(elsPath + PHOTO_FILENAME)
        ) {
            // Decoding happens after the stream is opened, so the target file is created even if
            // the photo string decodes to no bytes.
            byte[] photo = DatatypeConverter.parseBase64Binary(zdjecie);
            out.write(photo);
        } catch (IOException e) {
            throw new SignException(connectionInfo, Errors.PHOTO_PATH);
        }
    }

    /**
     * Compile-time constant, so its place after zapiszZdjecie does not affect initialisation
     * order.
     */
    private static final String PHOTO_FILENAME = "zdjecie.jpg";

    /**
     * Rewrites the library number using the system and library keys; failures map through the
     * "error.nrBibl." + code message key.
     */
    public static void zmienNumerBiblioteczny(ConnectionInfo connectionInfo, ChangeLibNrRawMessage msg)
            throws SignException {

        checkWindowsAndInit(connectionInfo);

        int retCode = UsosLib.library.dll_modyfikuj_nr_bibl(msg.getSystemKey(),
            msg.getLibraryKey(), msg.getLibraryNr());
        sprawdzCzyBledy(connectionInfo, retCode, null, ERROR_PREFIX_NR_BIBL);
    }
}
