/*
 * Static registry of Terminal wrappers for all readers the system reports, shared by every caller.
 * findTerminals resets the PKCSCard slot index and clears the registry. It then lists readers
 * through the default TerminalFactory, wraps each one and runs findCardsInTerminals, which scans
 * them in list order. The query methods only read the resulting list, so they reflect the last
 * scan.
 */
package pl.edu.velvaro.adm.sign.card.term;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;

import pl.edu.velvaro.adm.sign.ConnectionUtils;
import pl.edu.velvaro.adm.sign.card.card.PKCSCard;
import pl.edu.velvaro.adm.sign.exception.SignException;
import pl.edu.velvaro.adm.sign.utils.ConnectionInfo;

/**
 * Klasa, służąca wyszukiwaniu czytników w systemie
 * i identyfikowaniu zrozumiałych dla nią kart.
 * 
 */
public class TerminalsManager {
	private static List<Terminal> termList = new ArrayList<Terminal>();
	private static List<CardTerminal> cardTerminalsList;
	/**
	 * Raised to 1 by stState once any reader reported a card; nothing here lowers it.
	 */
	private static Integer stateFlag = 0;
	private static CardTerminals defaultTerminals;
	private static final Logger logger = Logger.getLogger(TerminalsManager.class.getName());

	public static boolean cardsPresent() {
		for (Terminal term : termList) {
			if(term.card() != null) return true;
		}
		return false;
	}

	public static void findCardsInTerminals(ConnectionInfo connectionInfo) throws SignException {
	        for (final Terminal curTerm : termList) {
	            if (logger.isLoggable(Level.FINE)) {
	                logger.fine("Looking for cards in terminal " + curTerm.getTermName());
	            }

	            ConnectionUtils.sendStatusMessage(connectionInfo, "<br />Szukam karty w czytniku:<br /><b>" + curTerm.getTermName() + "</b><br />");

	            // A SignException from one reader ends the loop, leaving later readers unscanned.
	            curTerm.lookForCards(connectionInfo);
	            // Advanced once per reader, card or not, so the slot index follows the reader's
	            // position in the list.
	            PKCSCard.incCurrentSlot();
	        }
	}
	
	public static void findTerminals(ConnectionInfo connectionInfo) throws SignException {
	        PKCSCard.resetSlotIndex();
	        final TerminalFactory defaultFactory = TerminalFactory.getDefault();
	        // Cleared first so repeated scans do not accumulate duplicate wrappers.
	        termList.clear();
	        logger.fine(defaultFactory.toString());
	        try {
	            defaultTerminals = defaultFactory.terminals();
	            cardTerminalsList = defaultTerminals.list();
	            for (final CardTerminal curTerm : cardTerminalsList) {
	                termList.add(new Terminal(curTerm));
	            }
	            findCardsInTerminals(connectionInfo);
	        }
	        catch (CardException exc) {
	            logger.log(Level.SEVERE, exc.toString(), exc);
	        }
	    }

	/**
	 * Returns the internal list itself, which the next findTerminals clears and refills.
	 */
	public static List<Terminal> getCardsList() {
		return termList;
	}

	public static List<Terminal> getPKCSCardsList() {
		List<Terminal> knownCardsList = new ArrayList<>();
		for (Terminal curTerm : termList) {
			if(curTerm.isTypePKCS()) knownCardsList.add(curTerm);
		}
		return knownCardsList;
	}

	/**
	 * The first PKCS reader in system order, or null when none holds such a card.
	 */
	public static Terminal getPKCSDefaultTerm() {
		List<Terminal> pkcsCards = getPKCSCardsList();
		if(pkcsCards.isEmpty()) {
			logger.fine("No PKCS-type card found");
			return null;
		}
		return pkcsCards.get(0);
	}
	
	public static boolean readersPresent() {
		if(termList.isEmpty()) return false;
		for (Terminal term : termList) {
			if(term.isTypePKCS()) return true;
		}
		return false;
	}
	
	public static void stState() {
		if(stateFlag == 0) stateFlag = 1;
	}
}
