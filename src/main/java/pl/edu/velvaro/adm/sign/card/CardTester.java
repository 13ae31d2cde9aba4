/*
 * Runs card-reader discovery without signing anything and reports a successful test. If readers
 * are found, it sends a SUCCESS message to the client session and shows a tray notice. A tray
 * notice shows the same text.
 */
package pl.edu.velvaro.adm.sign.card;

import java.awt.TrayIcon;

import pl.edu.velvaro.adm.sign.CardServerEndpoint;
import pl.edu.velvaro.adm.sign.ConnectionUtils;
import pl.edu.velvaro.adm.sign.card.card.CardHandler;
import pl.edu.velvaro.adm.sign.card.card.TestingCardHandler;
import pl.edu.velvaro.adm.sign.exception.SignException;
import pl.edu.velvaro.adm.sign.gui.TrayIconUtils;
import pl.edu.velvaro.adm.sign.message.WebSocketRawMessage;
import pl.edu.velvaro.adm.sign.utils.ConnectionInfo;
import pl.edu.velvaro.adm.sign.utils.Msgs;

public class CardTester extends DocsSigner {

  @Override
  public CardHandler getCardHandler() {
    return new TestingCardHandler();
  }

  @Override
  public void init(ConnectionInfo connectionInfo) throws SignException {
    this.connectionInfo = connectionInfo;
    // The status message is sent before discovery, so the client sees progress while readers are
    // searched.
    ConnectionUtils.sendStatusMessage(connectionInfo, SZUKAM_KART_KYPTOGRAFICZNYCH_KOMUNIKAT);
    // Throws SignException when no reader is present, so the success notice and message below are
    // reached only if readers were found.
    DocsSigner.initializeReaders(connectionInfo);
    String testComplete = Msgs.get("info.testZakonczony");
    // The message is addressed by the connection id and carries the localized completion text.
    WebSocketRawMessage message = new WebSocketRawMessage(
        connectionInfo.getId(), WebSocketRawMessage.MessageTypes.SUCCESS, testComplete);
    TrayIconUtils.displayMessage(testComplete, TrayIcon.MessageType.INFO);
    CardServerEndpoint.sendMessage(connectionInfo.getSession(), message);
  }

  @Override
  public void processSigning() {

  }
}
