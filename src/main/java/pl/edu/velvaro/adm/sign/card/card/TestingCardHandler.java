/*
 * Diagnoses an inserted card. Every registered matcher is tried against the ATR, each candidate
 * card is initialized, and one HTML status message is sent that shows the ATR in hex and says
 * whether the card is unsupported, recognised but missing a driver, or ready. Recognised cards are
 * kept in a list that is cleared at the start of each search and read by the message builders. The
 * returned card is the last candidate that initialized, or null if none did.
 */
package pl.edu.velvaro.adm.sign.card.card;

import java.security.ProviderException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;

import pl.edu.velvaro.adm.sign.ConnectionUtils;
import pl.edu.velvaro.adm.sign.card.term.Terminal;
import pl.edu.velvaro.adm.sign.exception.DriverNotFoundException;
import pl.edu.velvaro.adm.sign.exception.SignException;
import pl.edu.velvaro.adm.sign.utils.ConnectionInfo;

public class TestingCardHandler extends CardHandler {
    /**
     * Shared between findAMatch and the message builders, which therefore describe only the most
     * recent search.
     */
    private List<PKCSCard> recognizedCards = new ArrayList<>();

    @Override
    public PKCSCard findAMatch(ATR iniATR, Card basicCard, Terminal terminal, ConnectionInfo connectionInfo) throws SignException {
        recognizedCards.clear();
        String initiatedCard = null;
        PKCSCard retHandler = null;

        // The loop does not stop at the first success. Every matcher is tried, and a later
        // successful initialization replaces both retHandler and initiatedCard.
        for (CardMatcher cardMatcher : this.cardMatchers) {
            PKCSCard tempHandler = cardMatcher.testMatch(iniATR);
            if (tempHandler != null) {
                recognizedCards.add(tempHandler);
                try {
                    tempHandler.initialize(basicCard, terminal);
                    initiatedCard = tempHandler.getName();
                    retHandler = tempHandler;
                } catch (ProviderException e) {
                    logger.fine("I found match, but I could not connect");
                    logger.log(Level.SEVERE, e.toString(), e);
                } catch (DriverNotFoundException e) {
                    logger.fine("I found match, but driver was not configurated");
                    logger.log(Level.SEVERE, e.toString(), e);
                }
            }
        }

        StringBuilder msg = new StringBuilder();
        msg.append(getReadableATR(iniATR));
        msg.append("<br/>");
        msg.append(getMatchInfo(initiatedCard));

        ConnectionUtils.sendStatusMessage(connectionInfo, msg.toString());
        return retHandler;
    }

    private static String getReadableATR(ATR atr) {
        StringBuilder msg = new StringBuilder("Użyty nośnik ma kod ATR: ");

        for (byte b : atr.getBytes()) {
            // Masking turns a negative byte into 0 to 255 before formatting; for example byte -97
            // becomes 159 and prints as 9f.
            msg.append(String.format("%02x", b & 0xff));
            msg.append(' ');
        }
        msg.append("<br/>");
        return msg.toString();
    }

    private String getMatchInfo(String initiatedCard) throws SignException {
        // The order of the checks matters. No recognised card means the card is unsupported,
        // recognised cards with none initialized mean a driver problem, and anything else means
        // the station is configured.
        if (recognizedCards.isEmpty()) {
            return noMatchFound();
        }

        if (initiatedCard == null) {
            return noDriversFound();

        }

        return correctlyConfigured(initiatedCard);
    }

    private static String noMatchFound() {
        return "Wprowadzony nośnik podpisów elektronicznych <strong>NIE JEST</strong> obsługiwany przez aplikację USOS SIGN.<br/><br/>Skontaktuj się z zespołem deweloperskim w celu oprogramowania go.";
    }

    /**
     * The software name and website come from the first recognised card only, while the driver
     * list covers every recognised card.
     */
    private String noDriversFound() throws SignException {
        StringBuilder msg = new StringBuilder();
        msg.append(recognizedCards());
        msg.append("Stacja <strong>NIE ZOSTAŁA</strong> poprawnie skonfigurowana do obsługi wprowadzonego nośnika. Należy zainstalować oprogramowanie <strong>");
        msg.append(recognizedCards.get(0).getSoftwareName());
        msg.append("</strong> w wersji 32-bit ze strony <a target=\"_blank\" href=\"");
        msg.append(recognizedCards.get(0).getWebsite());
        msg.append("\">");
        msg.append(recognizedCards.get(0).getWebsite());
        msg.append("</a>. Po instalacji sprawdź, czy sterowniki na pewno znajdują się w jednej z poniższych lokalizacji:<br/>");
        msg.append(driversList());
        return msg.toString();
    }

    private String correctlyConfigured(String initiatedCard) {
        StringBuilder msg = new StringBuilder();
        msg.append(
                recognizedCards() + "Twoja stacja została <strong>POPRAWNIE</strong> skonfigurowana do obsługi kart <strong>"
        );
        msg.append(initiatedCard);
        msg.append("</strong>.");
        return msg.toString();
    }

    //informacja po przeprowadzeniu testu
    private String recognizedCards() {
        StringBuilder result = new StringBuilder("System obsługuje wprowadzony nośnik i umożliwia jego konfigurację dla dostawców podpisu: ");
        for (int i = 0; i < recognizedCards.size(); i++) {
            result.append("<strong>");
            result.append(recognizedCards.get(i).getName());
            result.append("</strong>");

            // Driver paths are shown only when FINEST logging is enabled. A card whose driver
            // lookup fails is listed without a path.
            if (logger.isLoggable(Level.FINEST)) {
                try {
                    String libraryPath = recognizedCards.get(i).getLibraryPath();
                    result.append(" (znaleziony sterownik to: ").append(libraryPath).append(")");
                } catch (SignException | DriverNotFoundException e) {
                }
            }

            // Names are separated by commas and the last one ends with a period, so two cards A
            // and B read as A, B.
            if (i + 1 == recognizedCards.size()) {
                result.append(".");
            } else {
                result.append(", ");
            }
        }
        result.append("<br/><br/>");
        return result.toString();
    }

    private String driversList() throws SignException {
        StringBuilder result = new StringBuilder();

        for (int i = 0; i < recognizedCards.size(); i++) {
            String[] paths = recognizedCards.get(i).getAllLibraryPaths();
            for (String path : paths) {
                result.append(path + "<br/>");
            }
        }
        return result.toString();
    }
}
