/*
 * Chooses a card handler for an inserted card by comparing the card's answer-to-reset (ATR) bytes
 * with each handler's patterns. Each registered PKCSCard is wrapped in a CardMatcher, which holds
 * that handler's ATR patterns with its mask already applied. findAMatch walks the matchers in
 * registration order and initializes the first matching handler that connects. When no handler can
 * be used, it sends a status message through ConnectionUtils and returns null instead of throwing.
 * A handler must be passed to registerCardMatcher before findAMatch can pick it.
 */
package pl.edu.velvaro.adm.sign.card.card;

import java.security.ProviderException;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;

import pl.edu.velvaro.adm.sign.ConnectionUtils;
import pl.edu.velvaro.adm.sign.card.term.Terminal;
import pl.edu.velvaro.adm.sign.exception.DriverNotFoundException;
import pl.edu.velvaro.adm.sign.exception.SignException;
import pl.edu.velvaro.adm.sign.utils.ConnectionInfo;
import pl.edu.velvaro.adm.sign.utils.Errors;
import pl.edu.velvaro.adm.sign.utils.Msgs;

public class CardHandler {
    protected static final Logger logger = Logger.getLogger(CardHandler.class.getName());

    /**
     * Registration order sets match priority, because findAMatch tries matchers from front to back
     * and returns the first one that initializes.
     */
    protected Vector<CardMatcher> cardMatchers = new Vector<CardMatcher>();

    /**
     * Pairs one handler with its ATR patterns, which are masked once here so that only the tested
     * ATR has to be masked at match time.
     */
    protected static class CardMatcher {
        private byte[][] ATR;
        private byte[] mask;
        private PKCSCard card;

        /**
         * Card matcher constructor. It takes PKCSCard instance and
         * extracts from it matching information
         * @param iniHandler
         */
        private CardMatcher(PKCSCard iniHandler) {
            this.ATR    = iniHandler.getClassATR();
            this.mask   = iniHandler.getClassMask();
            this.card   = iniHandler;

            // Masks the pattern arrays in place, and the subclasses return their own arrays, so
            // the handler's stored patterns change as well. AND is idempotent, so masking an
            // already masked pattern again gives the same bytes.
            for (int i = 0; i < this.ATR.length; i++) {
                applyMask(this.ATR[i]);
            }
        }

        /**
         * ANDs only the first min(data length, mask length) bytes in place and leaves later bytes
         * unchanged. For example, a 2-byte mask on a 5-byte array changes only indexes 0 and 1. A
         * null or empty mask leaves the data untouched.
         */
        private void applyMask(byte[] data) {
            if ((mask == null) || (mask.length == 0)) {
                return;
            }

            int dataL = data.length;
            int maskL = mask.length;
            int minL  = dataL > maskL ? maskL : dataL;

            for(int i = minL - 1; i >= 0; i--) {
                data[i] &= mask[i];
            }
        }

        /**
         * Returns PKCSCard instance if supplied ATR matches
         * or null if no match found
         * 
         * @param testATR
         * @return matched card handler
         */
        public PKCSCard testMatch(ATR testATR) {
            byte[] tATR = testATR.getBytes();
            int tATRl   = tATR.length;

            int numberOfPatterns = this.ATR.length;

            for (int i = 0; i < numberOfPatterns; i++) {
                int ATRl = this.ATR[i].length;

                // A pattern of another length can never match, so a 21-byte card ATR skips every
                // 22-byte pattern without comparing any bytes.
                if (tATRl != ATRl) {
                    continue;
                }

                // Masks the tested bytes the same way as the stored patterns, so bits cleared by
                // the mask are ignored on both sides. Masking them again for a later pattern
                // changes nothing further.
                applyMask(tATR);

                boolean matched = true;

                for(int j = 0; j < tATRl; j++) {
                    if(tATR[j] != this.ATR[i][j]) {
                        matched = false;
                    }
                }

                // Returns on the first pattern whose bytes all equal the tested bytes; null means
                // none of this handler's patterns fit.
                if(matched) return this.card;
            }
            return null;
        }
    }

    public PKCSCard findAMatch(ATR iniATR, Card basicCard, Terminal terminal, ConnectionInfo connectionInfo) throws SignException {
        PKCSCard tempHandler;
        boolean wasMatched = false;

        // A handler that matches but fails to initialize is skipped, so a later matcher for the
        // same ATR can still be tried.
        for (CardMatcher cardMatcher : cardMatchers) {
            if ((tempHandler = cardMatcher.testMatch(iniATR)) != null) {
                // mark as found
                wasMatched = true;
                try {
                    // initialize library
                    tempHandler.initialize(basicCard, terminal);
                    return tempHandler;
                } catch(ProviderException e) {
                    logger.fine("I found match, but I could not connect");
                } catch(DriverNotFoundException e) {
                    logger.fine("I found match, but driver was not configurated");
                }
            }
        }

        // Splits the null result into two cases: a pattern matched but no handler initialized (not
        // configured), or no pattern matched at all (unknown card type).
        if (wasMatched) {
            ConnectionUtils.sendStatusMessage(connectionInfo, Msgs.getError(Errors.CARD_NOT_CONFIGURATED_ERROR_NO));
        } else {
            if(logger.isLoggable(Level.FINE)) logger.fine("Card of unknown type in " + terminal.getTermName());
            ConnectionUtils.sendStatusMessage(connectionInfo, Msgs.getError(Errors.UNKNOWN_CARD_TYPE_ERROR_NO));
        }
        return null;
    }

    /**
     * Builds the matcher at once, so the handler's ATR patterns are masked at registration time
     * and not at lookup.
     */
    public void registerCardMatcher(PKCSCard iniHandler) {
        cardMatchers.add(new CardMatcher(iniHandler));
        if(logger.isLoggable(Level.FINE)) {
            logger.fine("Handler for \"" + iniHandler.getName() + "\" registered");
        }
    }
}
