/*
 * Wraps one smartcardio reader together with the status of the card found in it. lookForCards
 * checks whether a card is present and connects with T=1, falling back to T=0. On success it
 * passes the card to the CardHandler from ConnectionInfo and replaces the status with a fresh
 * CONNECTED one holding the matched PKCSCard. Failures only set NO_CARD, COULD_NOT_CONNECT or
 * TERMINAL_EXCEPTION. The is* queries read this status, so they reflect the latest lookForCards
 * call, and progress messages go to the user through ConnectionUtils.
 */
package pl.edu.velvaro.adm.sign.card.term;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardNotPresentException;
import javax.smartcardio.CardTerminal;

import pl.edu.velvaro.adm.sign.ConnectionUtils;
import pl.edu.velvaro.adm.sign.card.card.CardHandler;
import pl.edu.velvaro.adm.sign.card.card.PKCSCard;
import pl.edu.velvaro.adm.sign.card.params.CardTypes;
import pl.edu.velvaro.adm.sign.exception.SignException;
import pl.edu.velvaro.adm.sign.utils.ConnectionInfo;

public class Terminal {
    private static final String CONNECTED_TO_CARD_MSG = "Connected to card. ATR: ";
    private static final Logger logger = Logger.getLogger(Terminal.class.getName());
    
    private CardTerminal basicTerm;
    /**
     * Starts as UNKNOWN with no card, so isConnected, isReady and isTypePKCS report false until a
     * card has been handled.
     */
    private TerminalStatus termStatus = new TerminalStatus();
    
    public Terminal(CardTerminal terminal) {
        basicTerm = terminal;
    }
    
    public PKCSCard card() {
        return termStatus.getCard();
    }
    
    public Card connect(String proto) throws CardException {
        return basicTerm.connect(proto);
    }
    
    public String getTermName() {
        return basicTerm.getName();
    }
    
    private TerminalStatus handleCard(Card card, ConnectionInfo connectionInfo) throws SignException {
        TerminalStatus result = new TerminalStatus();
        
        // The ATR is rebuilt from a copy of its bytes before matching.
        ATR cardATR = new ATR(card.getATR().getBytes());
        if( logger.isLoggable(Level.FINE) ) {
            final StringBuilder sb = new StringBuilder(CONNECTED_TO_CARD_MSG);
            for (byte b : cardATR.getBytes()) {
                // Masking with 0xff prints each byte unsigned, so byte -1 is logged as ff.
                sb.append(String.format("%02x ", b & 0xff));
            }
            logger.fine(sb.toString());
        }
        
        CardHandler cardHandler = connectionInfo.getCardHandler();
        PKCSCard matchingCard = cardHandler.findAMatch(cardATR, card, this, connectionInfo);
        
        result.setCard(matchingCard);
        // The result is CONNECTED whatever the handler returned; isReady separately guards against
        // a null card.
        result.setStatus(TerminalStatus.TSTAT.CONNECTED);
        return result;
    }
    
    public boolean isConnected() {
        return termStatus.check(TerminalStatus.TSTAT.CONNECTED);
    }
    
    public boolean isReady() {
        if(isConnected()) {
            if(termStatus.getCard() == null) {
                return false;
            }
            if(termStatus.getCard().check(CardTypes.CSTAT.READY)) {
                return true;
            }
            if( logger.isLoggable(Level.FINE) ) {
                logger.fine("Card in " + basicTerm.getName() + " has \"NOT_READY\" status");
            }
        }
        return false;
    }
    
    /**
     * False only when the held card reports STYPE.UNKNOWN; with no card TerminalStatus.check gives
     * false, so this returns true.
     */
    public boolean isTypeKnown() {
        if(termStatus.check(CardTypes.STYPE.UNKNOWN)) {
            if( logger.isLoggable(Level.FINE) ) {
                logger.fine("Card of unknown type in " + basicTerm.getName());
            }
            return false;
        }
        return true;
    }
    
    public boolean isTypePKCS() {
        return isTypeKnown() ?
                termStatus.check(CardTypes.STYPE.PKCSCARD) :
                false;
    }
    
    public void lookForCards(ConnectionInfo connectionInfo) throws SignException {
        try {
            if (!basicTerm.isCardPresent()) {
                termStatus.setStatus(TerminalStatus.TSTAT.NO_CARD);
                ConnectionUtils.sendStatusMessage(connectionInfo, "Nie znaleziono karty.");
            } else {
                if( logger.isLoggable(Level.FINE) ) {
                    logger.fine("Card inserted to " + getTermName());
                }
                Card card = null;
                try {
                    try {
                        logger.fine("Trying to connect with \"T=1\" protocol.");
                        // Any CardException on T=1 leads to a second attempt with T=0; a T=0
                        // failure goes on to the catches below.
                        card = connect("T=1");
                    } catch (CardException protoExc) {
                        logger.fine("Connection with \"T=1\" protocol failed. Trying \"T=0\".");
                        card = connect("T=0");
                    }
                } catch (CardNotPresentException exc) {
                    logger.log(Level.SEVERE, exc.toString(), exc);
                    termStatus.setStatus(TerminalStatus.TSTAT.NO_CARD);
                } catch (CardException exc) {
                    logger.log(Level.SEVERE, exc.toString(), exc);
                    termStatus.setStatus(TerminalStatus.TSTAT.COULD_NOT_CONNECT);
                }
                if (null != card) {
                    ConnectionUtils.sendStatusMessage(connectionInfo, "Znaleziono kartę...");
                    termStatus = handleCard(card, connectionInfo);
                } else {
                    ConnectionUtils.sendStatusMessage(connectionInfo, "Nie znaleziono karty.");
                }
                // Called whenever a card was present, whether or not connecting succeeded.
                TerminalsManager.stState();
            }
            
        } catch (CardException exc) {
            logger.log(Level.SEVERE, exc.toString(), exc);
            termStatus.setStatus(TerminalStatus.TSTAT.TERMINAL_EXCEPTION);
        }
    }
}
