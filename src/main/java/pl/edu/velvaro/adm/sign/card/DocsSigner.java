/*
 * Holds the smart-card steps shared by the signers. The expected order is: init sends a status
 * message, registers card matchers and finds terminals. connectCard then takes the default PKCS
 * terminal's card, gives it the PIN and connects. A subclass's processSigning stores its result in
 * signedDoc. destroy disconnects the cards and overwrites the PIN. The fields connectionInfo, card
 * and signedDoc are shared with subclasses, while the PIN and the connected flag stay private
 * here.
 */
package pl.edu.velvaro.adm.sign.card;

import java.util.List;
import java.util.logging.Logger;

import pl.edu.velvaro.adm.sign.ConnectionUtils;
import pl.edu.velvaro.adm.sign.card.card.CardHandler;
import pl.edu.velvaro.adm.sign.card.card.CenCert;
import pl.edu.velvaro.adm.sign.card.card.CertumCard;
import pl.edu.velvaro.adm.sign.card.card.CryptoCard;
import pl.edu.velvaro.adm.sign.card.card.EurocertCard;
import pl.edu.velvaro.adm.sign.card.card.GraphiteCard;
import pl.edu.velvaro.adm.sign.card.card.MSzafirCard;
import pl.edu.velvaro.adm.sign.card.card.PKCSCard;
import pl.edu.velvaro.adm.sign.card.card.SigillumDarkCard;
import pl.edu.velvaro.adm.sign.card.card.ThalesCard;
import pl.edu.velvaro.adm.sign.card.term.Terminal;
import pl.edu.velvaro.adm.sign.card.term.TerminalsManager;
import pl.edu.velvaro.adm.sign.exception.SignException;
import pl.edu.velvaro.adm.sign.utils.ConnectionInfo;
import pl.edu.velvaro.adm.sign.utils.Errors;

/**
 * Abstract class that holds common logic for signing document used by other
  * implementations
 */
public abstract class DocsSigner {
  /**
   * Status message sent while looking for smart card readers
   */
  protected static final String SZUKAM_KART_KYPTOGRAFICZNYCH_KOMUNIKAT =
      "Szukam czytników kart kryptograficznych...";
  protected static final Logger logger = 
      Logger.getLogger(DocsSigner.class.getName());
  /**
   * Set only by connectCard after a successful connect, and cleared by destroy.
   */
  private boolean isConnected;
  protected ConnectionInfo connectionInfo;
  /**
   * Stored by reference, so destroy overwrites the caller's array too; null when the no-argument
   * constructor is used and setPIN is never called.
   */
  private char[] PIN;
  protected PKCSCard card;
  protected String signedDoc;

  public DocsSigner() { }

  public DocsSigner(char[] PIN) {
    this.PIN = PIN;
  }

  /**
   * Initialize information about card readers
   */
  public static void initializeReaders(ConnectionInfo connectionInfo)
      throws SignException {
    // All eight matchers are added to the handler taken from connectionInfo before
    // TerminalsManager.findTerminals runs.
    connectionInfo.getCardHandler().registerCardMatcher(new CenCert(connectionInfo));
    connectionInfo.getCardHandler().registerCardMatcher(new CertumCard(connectionInfo));
    connectionInfo.getCardHandler().registerCardMatcher(new CryptoCard(connectionInfo));
    connectionInfo.getCardHandler().registerCardMatcher(new SigillumDarkCard(connectionInfo));
    connectionInfo.getCardHandler().registerCardMatcher(new GraphiteCard(connectionInfo));
    connectionInfo.getCardHandler().registerCardMatcher(new MSzafirCard(connectionInfo));
    connectionInfo.getCardHandler().registerCardMatcher(new EurocertCard(connectionInfo));
    connectionInfo.getCardHandler().registerCardMatcher(new ThalesCard(connectionInfo));
    TerminalsManager.findTerminals(connectionInfo);
    // Registered matchers are not removed when this check fails; the client receives
    // NO_CARD_ERROR_NO through the exception.
    if (!TerminalsManager.readersPresent()) {
      logger.warning("TerminalsManager unable to initialize readers");
      throw new SignException(connectionInfo, Errors.NO_CARD_ERROR_NO);
    }
  }

  /**
   * Connects with card. In order to connect card reader must be accessible via
   * TerminalsManager and PKCSDefaultTerm found.
   *
   * @throws SignException
   */
  public void connectCard() throws SignException {
    // A null terminal means no default PKCS terminal was found, which is reported as
    // TERMINAL_CONNECTION_ERROR_NO.
    Terminal terminal =TerminalsManager.getPKCSDefaultTerm();
    if (terminal != null) {
      this.card = terminal.card();
      // The PIN is handed over before connecting, so it must be set (constructor or setPIN) before
      // this call.
      this.card.putPIN(this.PIN);
      this.card.connectCard();
      // Reached only if card.connectCard returns without throwing, so a failed connect leaves the
      // flag false.
      isConnected = true;
    } else {
      throw new SignException(connectionInfo, Errors.TERMINAL_CONNECTION_ERROR_NO);
    }
  }

  /**
   * Destroys current instance of class. Constructor must be re-invoked if class
   * will be instantiate again.
   */
  public void destroy() {
    // Every card known to TerminalsManager is disconnected, not only this.card; entries without a
    // card are skipped.
    List<Terminal> list = TerminalsManager.getCardsList();
    for (Terminal terminalItem : list) {
      PKCSCard card = terminalItem.card();
      if (card != null) card.disconnect();
    }
    if (PIN != null) {
      // Each PIN character becomes '0' in place, for example {'1','2','3','4'} becomes
      // {'0','0','0','0'}, so a fresh PIN is needed before connecting again.
      for (int i = 0; i < PIN.length; i++) {
        PIN[i] = '0';
      }
    }
    isConnected = false;
  }

  /**
   * Returns a new handler on each call.
   */
  public CardHandler getCardHandler() {
    return new CardHandler();
  }

  public ConnectionInfo getConnectionInfo() {
    return connectionInfo;
  }

  /**
   * Returns information if card is connected and ready
   *
   * @return isConnected
   */
  public boolean getIsConnected() {
    return isConnected;
  }
  
  public String getSignedDoc()
  {
      return signedDoc;
  }

  /**
   * Initialise new smart card controller using Connection Info.
   */
  public void init(ConnectionInfo connectionInfo) throws Exception {
    this.connectionInfo = connectionInfo;
    ConnectionUtils.sendStatusMessage(connectionInfo, 
        SZUKAM_KART_KYPTOGRAFICZNYCH_KOMUNIKAT);
    DocsSigner.initializeReaders(connectionInfo);
  }

  /**
   * Implementations are expected to run after connectCard and to leave their output in signedDoc.
   */
  abstract public void processSigning() throws Exception;

  public void setPIN(char[] PIN) {
    this.PIN = PIN;
  }
}
