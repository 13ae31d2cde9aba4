/*
 * Runs a WebSocket endpoint at /card that lets one client at a time drive a smart-card service:
 * reading card numbers and data, personalising and printing cards, extending their validity,
 * showing certificates, and signing PDF or XML documents. On connect, each endpoint instance sends
 * its own RSA public key in plain JSON. Every later incoming message is decrypted with the
 * matching private key and AES, and every reply is AES-encrypted and then passed with the static
 * client public key to encryptMessage. The static currentSessionId and lastMessageDate, guarded by
 * the class lock, keep other sessions out while one is active. A per-instance State decides
 * whether a message is dispatched normally or continues a multi-step PDF batch or PIN exchange.
 */
package pl.edu.velvaro.adm.sign;

import static pl.edu.velvaro.adm.sign.ConnectionUtils.objectToJson;
import static pl.edu.velvaro.adm.sign.ConnectionUtils.parseJson;
import static pl.edu.velvaro.adm.sign.ConnectionUtils.sendFatalErrorMessage;
import static pl.edu.velvaro.adm.sign.security.Rsa.decryptMessage;
import static pl.edu.velvaro.adm.sign.security.Rsa.encryptMessage;
import static pl.edu.velvaro.adm.sign.security.Rsa.publicKeyFromFile;
import static pl.edu.velvaro.adm.sign.security.Rsa.publicKeyToString;

import java.awt.TrayIcon.MessageType;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.util.Calendar;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.websocket.CloseReason;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

import pl.edu.velvaro.adm.sign.card.CardTester;
import pl.edu.velvaro.adm.sign.card.DocsSigner;
import pl.edu.velvaro.adm.sign.card.PITPdfSigner;
import pl.edu.velvaro.adm.sign.card.PITXMLSigner;
import pl.edu.velvaro.adm.sign.card.card.TestingCardHandler;
import pl.edu.velvaro.adm.sign.dll.UsosDll;
import pl.edu.velvaro.adm.sign.exception.SignException;
import pl.edu.velvaro.adm.sign.gui.TrayIconUtils;
import pl.edu.velvaro.adm.sign.message.CardDataProlongMessage;
import pl.edu.velvaro.adm.sign.message.CardDataRawMessage;
import pl.edu.velvaro.adm.sign.message.CertRawMessage;
import pl.edu.velvaro.adm.sign.message.ChangeLibNrRawMessage;
import pl.edu.velvaro.adm.sign.message.ConfigValueRawMessage;
import pl.edu.velvaro.adm.sign.message.InitContactRawMessage;
import pl.edu.velvaro.adm.sign.message.PdfSignRawMessage;
import pl.edu.velvaro.adm.sign.message.PersonCodeContactlessNrRawMessage;
import pl.edu.velvaro.adm.sign.message.PersonContactNrRawMessage;
import pl.edu.velvaro.adm.sign.message.PinRawMessage;
import pl.edu.velvaro.adm.sign.message.PrintCardDataMessage;
import pl.edu.velvaro.adm.sign.message.PrintCardTemplateDataMessage;
import pl.edu.velvaro.adm.sign.message.ProlongCardMessage;
import pl.edu.velvaro.adm.sign.message.ProlongCardStructureMessage;
import pl.edu.velvaro.adm.sign.message.RepeatRawMessage;
import pl.edu.velvaro.adm.sign.message.WebSocketEncodedMessage;
import pl.edu.velvaro.adm.sign.message.WebSocketInitMessage;
import pl.edu.velvaro.adm.sign.message.WebSocketRawMessage;
import pl.edu.velvaro.adm.sign.message.XmlSignRawMessage;
import pl.edu.velvaro.adm.sign.security.Aes;
import pl.edu.velvaro.adm.sign.utils.ConnectionInfo;
import pl.edu.velvaro.adm.sign.utils.Errors;
import pl.edu.velvaro.adm.sign.utils.Msgs;

@ServerEndpoint("/card")
public class CardServerEndpoint {

    private static final Logger logger = Logger.getLogger(CardServerEndpoint.class.getName());

    /**
     * The connection state of one endpoint instance. onMessage only acts in WAITING, PDF_SIGNING,
     * WAITING_FOR_PIN_PDF and WAITING_FOR_PIN_XML, so a message arriving in NOT_CONNECTED is
     * parsed and then ignored.
     */
    private enum State {
        IDLE, WAITING, NOT_CONNECTED, PDF_SIGNING, WAITING_FOR_PIN_XML, WAITING_FOR_PIN_PDF
    }

    /**
     * Notification text shown in the system tray when a PDF batch ends or an XML signature is
     * sent; both texts are resolved once, when the class loads.
     */
    private static final String INFO_PODPISYWANIE_ZAKONCZONE = Msgs.get("info.podpisywanieZakonczone");
    private static final String BLAD_USLUGI = Msgs.get("error.bladUslugi");

    /**
     * The static fields are shared by every connection, while an annotated endpoint normally gets
     * a new instance per connection, so serverKeyPair, currentState and the signers belong to one
     * session only.
     */
    private static PublicKey clientPublicKey;
    private static String currentSessionId;
    private static Calendar lastMessageDate;

    /**
     * Must run before any reply is sent, because sendMessage encrypts with clientPublicKey and
     * otherwise only logs the failure.
     */
    public static void init(String keyPath) {
        clientPublicKey = publicKeyFromFile(keyPath);
    }

    static {
        // Gives lastMessageDate a non-null starting value before any session has claimed the slot.
        lastMessageDate = Calendar.getInstance();
    }

    public KeyPair serverKeyPair;
    /**
     * Becomes WAITING only after onOpen has sent the server key, and is set back to NOT_CONNECTED
     * by onClose.
     */
    private State currentState = State.NOT_CONNECTED;

    /**
     * Kept between messages so that a batch of PDFs or a later PIN message can reuse the same
     * signer; xmlSigner is set to null again after each signXml.
     */
    private PITPdfSigner pdfSigner;
    private PITXMLSigner xmlSigner;

    {
        // Each endpoint instance makes a fresh 2048-bit RSA key pair. Java platforms must support
        // RSA key generation, so the wrapped NoSuchAlgorithmException is not expected in practice.
        KeyPairGenerator kpg;
        try {
            kpg = KeyPairGenerator.getInstance("RSA");
            kpg.initialize(2048);
            serverKeyPair = kpg.generateKeyPair();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }

    }

    /** Frees the current session slot after a minute without messages. */
    public static class CheckLastDate implements Runnable {

        /**
         * Runs under the same class lock as processMessage, so a session cannot claim the slot
         * while it is being cleared. The cutoff is now minus one minute: a last message 70 seconds
         * ago is before the cutoff and frees the slot, while one 50 seconds ago does not.
         */
        @Override
        public void run() {
            synchronized (CardServerEndpoint.class) {
                if (currentSessionId != null) {
                    Calendar maxDate = Calendar.getInstance();
                    maxDate.add(Calendar.MINUTE, -1);
                    if (lastMessageDate.before(maxDate)) {
                        currentSessionId = null;
                    }
                }
            }
        }
    }

    /**
     * Clears the slot only when this session holds it, so a session that was refused as busy
     * cannot free another session's slot when it closes or fails.
     */
    public static void removeSessionId(Session session) {
        synchronized (CardServerEndpoint.class) {
            if (session.getId().equals(currentSessionId))
                currentSessionId = null;
        }
    }

    /**
     * Serialises the object to JSON, AES-encrypts that text, passes the result with the client's
     * public key to encryptMessage, and sends the result as JSON text. Failures are logged and not
     * thrown, so callers cannot tell whether the reply arrived.
     */
    public static <T> void sendMessage(Session session, T object) {
        try {
            String msg = objectToJson(encryptMessage(Aes.encryptData(objectToJson(object)), clientPublicKey));
            session.getBasicRemote().sendText(msg);
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.toString(), e);
        }
    }

    /**
     * Runs a card test with a TestingCardHandler and sends no reply from here. The finally block
     * destroys the tester on both success and SignException.
     */
    public void cardTest(Session session, WebSocketRawMessage msg) {
        CardTester tester = new CardTester();
        try {
            tester.init(new ConnectionInfo(session, msg.getId(), new TestingCardHandler()));
        } catch (SignException e) {
            logger.log(Level.SEVERE, BLAD_USLUGI, e);
            return;
        } finally {
            tester.destroy();
        }
    }

    /**
     * Reverses the outgoing encryption in two layers: first decryptMessage with this instance's
     * private key, then Aes.decryptData on its output.
     */
    private String decryptData(WebSocketEncodedMessage webSocketEncodedMessage) throws Exception {
        return Aes.decryptData(decryptMessage(webSocketEncodedMessage, serverKeyPair.getPrivate()));
    }

    /**
     * This and the handlers below share a pattern: a ConnectionInfo carrying the request id, one
     * UsosDll call, then a SUCCESS reply with the same id. A SignException is logged and not
     * passed on, so onMessage still completes and frees the slot when the state is WAITING.
     */
    private void drukujPrzygotowanie(Session session, WebSocketRawMessage rawMessage) {
        try {
            String nrBezstyk = UsosDll.drukujPrzygotowanieForm(new ConnectionInfo(session, rawMessage.getId()));
            WebSocketRawMessage response = new WebSocketRawMessage(
                    rawMessage.getId(),
                    WebSocketRawMessage.MessageTypes.SUCCESS,
                    nrBezstyk
            );
            sendMessage(session, response);
        } catch (SignException e) {
            logger.log(Level.SEVERE, BLAD_USLUGI, e);
        }
    }

    /**
     * Returns the integer from the DLL as its decimal string in the reply content.
     */
    private void getNumerAktualnegoKlucza(Session session, WebSocketRawMessage rawMessage) {
        try {
            int numer = UsosDll.getNumerAktualnegoKlucza(new ConnectionInfo(session, rawMessage.getId()));
            WebSocketRawMessage response = new WebSocketRawMessage(
                    rawMessage.getId(),
                    WebSocketRawMessage.MessageTypes.SUCCESS,
                    Integer.toString(numer)
            );
            sendMessage(session, response);
        } catch (SignException e) {
            logger.log(Level.SEVERE, BLAD_USLUGI, e);
        }
    }

    /**
     * The tray notice appears only after the reply has been sent; a SignException skips both.
     */
    private void getNumerBezstykowy(Session session, WebSocketRawMessage rawMessage) {
        try {
            String numer = UsosDll.wczytajBezstyk(new ConnectionInfo(session, rawMessage.getId()));
            WebSocketRawMessage response = new WebSocketRawMessage(
                    rawMessage.getId(),
                    WebSocketRawMessage.MessageTypes.SUCCESS,
                    numer
            );
            sendMessage(session, response);
            TrayIconUtils.displayMessage(Msgs.get("info.wczytanoBezstyk"), MessageType.INFO);
        } catch (SignException e) {
            logger.log(Level.SEVERE, BLAD_USLUGI, e);
        }
    }

    /**
     * Passes false as the second argument to wczytajNrBibl, then reports the number in a SUCCESS
     * reply and a tray notice.
     */
    private void getNumerBiblioteczny(Session session, WebSocketRawMessage rawMessage) {
        try {
            String numer = UsosDll.wczytajNrBibl(new ConnectionInfo(session, rawMessage.getId()), false);
            WebSocketRawMessage response = new WebSocketRawMessage(
                    rawMessage.getId(),
                    WebSocketRawMessage.MessageTypes.SUCCESS,
                    numer
            );
            sendMessage(session, response);
            TrayIconUtils.displayMessage(Msgs.get("info.wczytanoNrBibl"), MessageType.INFO);
        } catch (SignException e) {
            logger.log(Level.SEVERE, BLAD_USLUGI, e);
        }
    }

    /**
     * Declares SignException, but the only SignException source in the body is caught and logged
     * here.
     */
    private void getNumerStykowy(Session session, WebSocketRawMessage rawMessage) throws SignException {
        try {
            String numer = UsosDll.wczytajStyk(new ConnectionInfo(session, rawMessage.getId()));
            WebSocketRawMessage response = new WebSocketRawMessage(
                    rawMessage.getId(),
                    WebSocketRawMessage.MessageTypes.SUCCESS,
                    numer
            );
            sendMessage(session, response);
            TrayIconUtils.displayMessage(Msgs.get("info.wczytanoStyk"), MessageType.INFO);
        } catch (SignException e) {
            logger.log(Level.SEVERE, BLAD_USLUGI, e);
        }
    }

    /**
     * The client's repeat value goes straight to the DLL call together with the request id.
     */
    private void getPersonNumerBezstykowy(Session session, RepeatRawMessage rawMessage) {
        try {
            String numer = UsosDll.personalizacjaWczytajBezstyk(new ConnectionInfo(session, rawMessage.getId()), rawMessage.getRepeat());
            WebSocketRawMessage response = new WebSocketRawMessage(
                    rawMessage.getId(),
                    WebSocketRawMessage.MessageTypes.SUCCESS,
                    numer
            );
            sendMessage(session, response);
        } catch (SignException e) {
            logger.log(Level.SEVERE, BLAD_USLUGI, e);
        }
    }

    /**
     * Sends the message object returned by the DLL as the reply, without wrapping it in a SUCCESS
     * message.
     */
    private void getPersonNumerStykowy(Session session, RepeatRawMessage rawMessage) {
        try {
            PersonContactNrRawMessage personContactNrRawMessage =
                    UsosDll.personalizacjaWczytajStyk(new ConnectionInfo(session, rawMessage.getId()), rawMessage.getRepeat());
            sendMessage(session, personContactNrRawMessage);
        } catch (SignException e) {
            logger.log(Level.SEVERE, BLAD_USLUGI, e);
        }
    }

    /**
     * Sends a SUCCESS reply with no content, since the DLL call returns nothing to report.
     */
    private void getPersonPrzygotowanie(Session session, WebSocketRawMessage rawMessage) {
        try {
            UsosDll.personalizacjaPrzygotowanie(new ConnectionInfo(session, rawMessage.getId()));
            WebSocketRawMessage response = new WebSocketRawMessage(
                    rawMessage.getId(),
                    WebSocketRawMessage.MessageTypes.SUCCESS
            );
            sendMessage(session, response);
        } catch (SignException e) {
            logger.log(Level.SEVERE, BLAD_USLUGI, e);
        }
    }

    /**
     * The whole parsed CardDataRawMessage goes to the DLL, and the generated structure string
     * becomes the reply content.
     */
    private void getStruktura(Session session, CardDataRawMessage cardDataMessage) {
        try {
            String struktura = UsosDll.generujStrukture(new ConnectionInfo(session, cardDataMessage.getId()), cardDataMessage);
            WebSocketRawMessage response = new WebSocketRawMessage(
                    cardDataMessage.getId(),
                    WebSocketRawMessage.MessageTypes.SUCCESS,
                    struktura
            );
            sendMessage(session, response);
            TrayIconUtils.displayMessage(Msgs.get("info.wygenerowanoStrukture"), MessageType.INFO);
        } catch (SignException e) {
            logger.log(Level.SEVERE, BLAD_USLUGI, e);
        }
    }

    /**
     * Passes buffer size, section, name and default value from the request unchanged to the DLL
     * and returns the resulting string.
     */
    private void getValueFromConfig(Session session, ConfigValueRawMessage configMessage) {
        try {
            String value = UsosDll.getValueFromConfig(
                    new ConnectionInfo(session, configMessage.getId()),
                    configMessage.getBufferSize(),
                    configMessage.getSection(),
                    configMessage.getName(),
                    configMessage.getDefaultValue()
            );
            WebSocketRawMessage response = new WebSocketRawMessage(
                    configMessage.getId(),
                    WebSocketRawMessage.MessageTypes.SUCCESS,
                    value
            );
            sendMessage(session, response);
        } catch (SignException e) {
            logger.log(Level.SEVERE, BLAD_USLUGI, e);
        }
    }

    /**
     * Sends a SUCCESS reply only if the DLL call returns without a SignException.
     */
    private void inicjujStyk(Session session, InitContactRawMessage rawMessage) {
        try {
            UsosDll.personalizacjaInicjujStyk(new ConnectionInfo(session, rawMessage.getId()), rawMessage);
            WebSocketRawMessage response = new WebSocketRawMessage(
                    rawMessage.getId(),
                    WebSocketRawMessage.MessageTypes.SUCCESS
            );
            sendMessage(session, response);
        } catch (SignException e) {
            logger.log(Level.SEVERE, BLAD_USLUGI, e);
        }
    }

    /**
     * Passes the whole request message to the DLL and replies with a content-free SUCCESS.
     */
    private void kodujBezstyk(Session session, PersonCodeContactlessNrRawMessage rawMessage) {
        try {
            UsosDll.personalizacjaKodujBezstyk(new ConnectionInfo(session, rawMessage.getId()), rawMessage);
            WebSocketRawMessage response = new WebSocketRawMessage(
                    rawMessage.getId(),
                    WebSocketRawMessage.MessageTypes.SUCCESS
            );
            sendMessage(session, response);
        } catch (SignException e) {
            logger.log(Level.SEVERE, BLAD_USLUGI, e);
        }
    }

    /**
     * Shows the printed-card tray notice only after the SUCCESS reply has gone out.
     */
    private void kodujStykIDrukuj(Session session, PrintCardDataMessage rawMessage) {
        try {
            UsosDll.personalizacjaKodujStykIDrukuj(new ConnectionInfo(session, rawMessage.getId()), rawMessage);
            WebSocketRawMessage response = new WebSocketRawMessage(
                    rawMessage.getId(),
                    WebSocketRawMessage.MessageTypes.SUCCESS
            );
            sendMessage(session, response);
            TrayIconUtils.displayMessage(Msgs.get("info.wydrukowanoLegitymacje"), MessageType.INFO);
        } catch (SignException e) {
            logger.log(Level.SEVERE, BLAD_USLUGI, e);
        }
    }

    /**
     * Takes the same path as kodujStykIDrukuj, but with a template-data message and a different
     * DLL call.
     */
    private void kodujStykPracAbsIDrukuj(Session session, PrintCardTemplateDataMessage rawMessage) {
        try {
            UsosDll.personalizacjaKodujStykPracAbsIDrukuj(new ConnectionInfo(session, rawMessage.getId()), rawMessage);
            WebSocketRawMessage response = new WebSocketRawMessage(
                    rawMessage.getId(),
                    WebSocketRawMessage.MessageTypes.SUCCESS
            );
            sendMessage(session, response);
            TrayIconUtils.displayMessage(Msgs.get("info.wydrukowanoLegitymacje"), MessageType.INFO);
        } catch (SignException e) {
            logger.log(Level.SEVERE, BLAD_USLUGI, e);
        }
    }

    /**
     * Frees the slot if this session holds it and sets NOT_CONNECTED, so this instance ignores any
     * message that still arrives.
     */
    @OnClose
    public void onClose(Session session, CloseReason closeReason) {
        if (logger.isLoggable(Level.INFO)) {
            logger.info(String.format("Session %s closed because of %s", session.getId(), closeReason));
        }
        removeSessionId(session);
        currentState = State.NOT_CONNECTED;
    }

    /**
     * Only logs; slot release and state reset are done by the catch block in onMessage and by
     * onClose.
     */
    @OnError
    public void onError(Session session, Throwable thr) {
        logger.log(Level.SEVERE, thr.toString(), thr);
    }

    /**
     * Main entry for every text frame. The outer JSON is always parsed first, then currentState
     * picks normal dispatch or continuation of a signing step.
     */
    @OnMessage
    public void onMessage(String message, Session session) {
        logger.info("Message received from " + session.getId());
        try {
            WebSocketEncodedMessage webSocketEncodedMessage = parseJson(message, WebSocketEncodedMessage.class);
            switch (currentState) {
                case WAITING:
                    // In WAITING, the message is decrypted, checked for a type, and sent to the
                    // type dispatch in processMessage.
                    String decryptedData = decryptData(webSocketEncodedMessage);
                    WebSocketRawMessage rawMessage = parseMessage(session, decryptedData);

                    processMessage(session, decryptedData, rawMessage);
                    break;

                // These three states expect one message type each; processWaitingState drops the
                // pending signing work if another type arrives.
                case PDF_SIGNING:
                    processWaitingState(session, webSocketEncodedMessage, WebSocketRawMessage.MessageTypes.PDF_SIGNING, pdfSigner);
                    break;

                case WAITING_FOR_PIN_PDF:
                    processWaitingState(session, webSocketEncodedMessage, WebSocketRawMessage.MessageTypes.PIN, pdfSigner);
                    break;

                case WAITING_FOR_PIN_XML:
                    processWaitingState(session, webSocketEncodedMessage, WebSocketRawMessage.MessageTypes.PIN, xmlSigner);
                    break;

            }
            // Frees the slot whenever the exchange has ended in WAITING, so one session keeps it
            // only during a PDF batch or a PIN wait. For example, a CONTACT_NR request claims the
            // slot, is answered, and frees it; after document 1 of 3 the state is PDF_SIGNING and
            // the slot stays held.
            if (currentState == State.WAITING) {
                removeSessionId(session);
            }
        } catch (Exception e) {
            // Any failure in parsing, decrypting or dispatching resets the state and frees the
            // slot before the error is rethrown unchecked to the WebSocket container.
            currentState = State.WAITING;
            removeSessionId(session);
            throw new RuntimeException(e);
        }
    }

    /**
     * The key goes out as unencrypted JSON because the client cannot decrypt anything before it
     * has this key. If sending fails, the state stays NOT_CONNECTED.
     */
    @OnOpen
    public void onOpen(Session session) {
        logger.info("Connected ... " + session.getId());
        try {
            String publicKey = publicKeyToString(serverKeyPair.getPublic());
            WebSocketInitMessage webSocketInitMessage = new WebSocketInitMessage(publicKey);
            String jsonInString = objectToJson(webSocketInitMessage);
            session.getBasicRemote().sendText(jsonInString);
            logger.info("Server public key sent.");
            currentState = State.WAITING;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Rejects a message that parses to null or has no type with WRONG_MSG_TYPE. When the whole
     * message is null, the ConnectionInfo gets a null id.
     */
    private WebSocketRawMessage parseMessage(Session session, String dataDecrypted) throws Exception {
        WebSocketRawMessage rawMessage = parseJson(dataDecrypted, WebSocketRawMessage.class);
        if (rawMessage == null || rawMessage.getType() == null) {
            String id = rawMessage == null ? null : rawMessage.getId();
            throw new SignException(new ConnectionInfo(session, id), Errors.WRONG_MSG_TYPE);
        }
        return rawMessage;
    }

    /**
     * Passes the content string's bytes, encoded in the platform default charset, to the DLL along
     * with the request id.
     */
    private void pokazCert(Session session, WebSocketRawMessage rawMessage) {
        try {
            UsosDll.pokazCert(rawMessage.getContent().getBytes(), new ConnectionInfo(session, rawMessage.getId()));
            WebSocketRawMessage response = new WebSocketRawMessage(
                    rawMessage.getId(),
                    WebSocketRawMessage.MessageTypes.SUCCESS
            );
            sendMessage(session, response);
        } catch (SignException e) {
            logger.log(Level.SEVERE, BLAD_USLUGI, e);
        }
    }

    /**
     * Needs no request content; it uses only the id to address the reply.
     */
    private void pokazCertKarta(Session session, WebSocketRawMessage rawMessage) {
        try {
            UsosDll.pokazCertKarta(new ConnectionInfo(session, rawMessage.getId()));
            WebSocketRawMessage response = new WebSocketRawMessage(
                    rawMessage.getId(),
                    WebSocketRawMessage.MessageTypes.SUCCESS
            );
            sendMessage(session, response);
        } catch (SignException e) {
            logger.log(Level.SEVERE, BLAD_USLUGI, e);
        }
    }

    /**
     * The signer is built with the PIN, which may be null, and with the request message, so
     * processPin can later sign the stored message via getPdfMessage. With a PIN, the card is
     * connected and the first document signed at once. Without one, the client is asked for a PIN
     * and the state waits for it.
     */
    private void prepareToSignPdf(Session session, PdfSignRawMessage pdfMsg) {
        try {
            ConnectionInfo connectionInfo = new ConnectionInfo(session, pdfMsg.getId());
            char[] PIN = pdfMsg.getPIN();
            pdfSigner = new PITPdfSigner(PIN, pdfMsg);
            pdfSigner.init(connectionInfo);
            if (PIN != null) {
                pdfSigner.connectCard();
                signPdf(session, pdfMsg);
            } else {
                requestPin(connectionInfo);
                currentState = State.WAITING_FOR_PIN_PDF;
            }
        } catch (Exception e) {
            // A signer that already holds a connected card is kept, with the state unchanged. An
            // unconnected one is destroyed and the state returns to WAITING, which lets onMessage
            // free the slot.
            logger.log(Level.SEVERE, e.toString(), e);
            if (!pdfSigner.getIsConnected()) {
                pdfSigner.destroy();
                currentState = State.WAITING;
            }
        }
    }

    /**
     * Always builds a new XML signer from the content, the aggregation flag and the optional PIN;
     * unlike PDF, no signer is reused across requests.
     */
    private void prepareToSignXml(XmlSignRawMessage xmlMsg, Session session) {
        try {
            ConnectionInfo connectionInfo = new ConnectionInfo(session, xmlMsg.getId());
            char[] PIN = xmlMsg.getPIN();
            xmlSigner = new PITXMLSigner(xmlMsg.getContent(), xmlMsg.getIsAggregated(), PIN);
            xmlSigner.init(connectionInfo);
            if (PIN != null) {
                xmlSigner.connectCard();
                signXml(session, xmlMsg.getId());
            } else {
                requestPin(connectionInfo);
                currentState = State.WAITING_FOR_PIN_XML;
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.toString(), e);
            xmlSigner.destroy();
        }
    }

    /**
     * Claims the shared slot and then dispatches on the message type. The check and the claim
     * share one synchronized block, so two sessions cannot both pass the check. Each accepted
     * message also refreshes lastMessageDate, which CheckLastDate reads.
     */
    private void processMessage(Session session, String dataDecrypted, WebSocketRawMessage rawMessage) throws SignException {
        synchronized (CardServerEndpoint.class) {
            if (currentSessionId != null && !currentSessionId.equals(session.getId())) {
                // A second session gets CARD_SERVER_BUSY with its own request id, and its request
                // is not processed.
                sendFatalErrorMessage(session, rawMessage.getId(), Errors.CARD_SERVER_BUSY);
                return;
            }
            currentSessionId = session.getId();
            lastMessageDate = Calendar.getInstance();
        }
        // Each case parses the same decrypted JSON again into the message class for its type; the
        // base rawMessage only supplies the type and id.
        switch (rawMessage.getType()) {
            case PDF_SIGNING:
                // Set before any signing starts. prepareToSignPdf or signPdf may then move it to
                // WAITING_FOR_PIN_PDF or WAITING.
                currentState = State.PDF_SIGNING;
                PdfSignRawMessage pdfSignMsg = parseJson(dataDecrypted, PdfSignRawMessage.class);
                // A signer still connected from an earlier document of the same batch is reused,
                // so the card is not reconnected for every document.
                if (pdfSigner == null || !pdfSigner.getIsConnected()) {
                    prepareToSignPdf(session, pdfSignMsg);
                } else {
                    signPdf(session, pdfSignMsg);
                }
                break;
            case XML_SIGNING:
                // XML signing leaves the state alone here; prepareToSignXml sets
                // WAITING_FOR_PIN_XML only when a PIN is still needed.
                XmlSignRawMessage xmlSignMsg = parseJson(dataDecrypted, XmlSignRawMessage.class);
                prepareToSignXml(xmlSignMsg, session);
                break;
            case CARD_TEST:
                cardTest(session, rawMessage);
                break;
            case PERSON_CODE_CONTACTLESS_NR:
                PersonCodeContactlessNrRawMessage personCodeContactlessNrRawMessage =
                        parseJson(dataDecrypted, PersonCodeContactlessNrRawMessage.class);
                kodujBezstyk(session, personCodeContactlessNrRawMessage);
                break;
            case PERSON_CONTACT_NR:
                RepeatRawMessage personNrRawMessage =
                        parseJson(dataDecrypted, RepeatRawMessage.class);
                getPersonNumerStykowy(session, personNrRawMessage);
                break;
            case PERSON_CONTACTLESS_NR:
                personNrRawMessage =
                        parseJson(dataDecrypted, RepeatRawMessage.class);
                getPersonNumerBezstykowy(session, personNrRawMessage);
                break;
            case PRINT_PREP:
                drukujPrzygotowanie(session, rawMessage);
                break;
            case KEY_NR:
                getNumerAktualnegoKlucza(session, rawMessage);
                break;
            case CONTACT_NR:
                getNumerStykowy(session, rawMessage);
                break;
            case CONTACTLESS_NR:
                getNumerBezstykowy(session, rawMessage);
                break;
            case LIBRARY_NR:
                getNumerBiblioteczny(session, rawMessage);
                break;
            case PERSON_INIT:
                getPersonPrzygotowanie(session, rawMessage);
                break;
            case GENERATE_STRUCT:
                CardDataRawMessage structMsg = parseJson(dataDecrypted, CardDataRawMessage.class);
                getStruktura(session, structMsg);
                break;
            case LOAD_CERT:
                wczytajCert(session, rawMessage);
                break;
            case LOAD_DATA:
                wczytajDaneZKarty(session, rawMessage);
                break;
            case LOAD_DATA_WITH_LIBRARY_NR:
                wczytajDaneINrBiblZKarty(session, rawMessage);
                break;
            case SHOW_CERT:
                pokazCert(session, rawMessage);
                break;
            case SHOW_CERT_CARD:
                pokazCertKarta(session, rawMessage);
                break;
            case PROLONG_CARD:
                ProlongCardMessage prolongMsg = parseJson(dataDecrypted, ProlongCardMessage.class);
                przedluzLegitymacje(session, prolongMsg);
                break;
            case PROLONG_CARD_WITH_STRUCTURE:
                ProlongCardStructureMessage prolongStructureMsg = parseJson(dataDecrypted, ProlongCardStructureMessage.class);
                przedluzLegitymacjeStruktura(session, prolongStructureMsg);
                break;
            case PROLONG_CARD_WITH_DATA:
                CardDataProlongMessage dataProlongMsg = parseJson(dataDecrypted, CardDataProlongMessage.class);
                przedluzLegitymacjeDanymi(session, dataProlongMsg);
                break;
            case CHANGE_LIBRARY_NR:
                ChangeLibNrRawMessage changeLibNrMsg = parseJson(dataDecrypted, ChangeLibNrRawMessage.class);
                zmienNumerBiblioteczny(session, changeLibNrMsg);
                break;
            case CONFIG_VALUE:
                ConfigValueRawMessage configMsg = parseJson(dataDecrypted, ConfigValueRawMessage.class);
                getValueFromConfig(session, configMsg);
                break;
            case PERSON_INIT_CONTACT:
                InitContactRawMessage initContactRawMessage = parseJson(dataDecrypted, InitContactRawMessage.class);
                inicjujStyk(session, initContactRawMessage);
                break;
            case PERSON_CODE_PRINT:
                PrintCardDataMessage printCardDataMessage = parseJson(dataDecrypted, PrintCardDataMessage.class);
                kodujStykIDrukuj(session, printCardDataMessage);
                break;
            case PRINT_TEMPLATE:
                PrintCardTemplateDataMessage printCardTemplateDataMessage = parseJson(dataDecrypted, PrintCardTemplateDataMessage.class);
                kodujStykPracAbsIDrukuj(session, printCardTemplateDataMessage);
                break;
            // A PIN is accepted only while a signer is waiting for one; processPin rejects it in
            // any other state.
            case PIN:
                PinRawMessage pinMsg = parseJson(dataDecrypted, PinRawMessage.class);
                processPin(session, pinMsg);
                break;
            default:
                // Reached by any type without a case, such as SUCCESS or REQUEST_PIN sent by the
                // client.
                throw new SignException(new ConnectionInfo(session, rawMessage.getId()), Errors.WRONG_MSG_TYPE);
        }
    }

    /**
     * Completes the step that prepareToSignPdf or prepareToSignXml left waiting for a PIN, reusing
     * the signer and the request stored then. In WAITING, for example, a PIN message lands in the
     * default branch and fails with WRONG_MSG_TYPE.
     */
    private void processPin(Session session, PinRawMessage pinRawMessage) throws SignException {
        switch (currentState) {
            case WAITING_FOR_PIN_PDF:
                // The state moves to PDF_SIGNING before signing, so later documents of the batch
                // go through processWaitingState and reuse the connected signer.
                currentState = State.PDF_SIGNING;
                pdfSigner.setPIN(pinRawMessage.getPIN());
                pdfSigner.connectCard();
                signPdf(session, pdfSigner.getPdfMessage());
                break;

            case WAITING_FOR_PIN_XML:
                // XML signing is a single step, so the state goes straight back to WAITING;
                // signXml then destroys the signer.
                currentState = State.WAITING;
                xmlSigner.setPIN(pinRawMessage.getPIN());
                xmlSigner.connectCard();
                signXml(session, xmlSigner.getConnectionInfo().getId());
                break;

            default:
                throw new SignException(new ConnectionInfo(session, pinRawMessage.getId()), Errors.WRONG_MSG_TYPE);
        }
    }

    /**
     * Continues a multi-step exchange only if the message has the expected type. Otherwise a
     * connected signer is destroyed and the state reset to WAITING. In both cases the message is
     * then dispatched normally, so a LOAD_DATA message sent while waiting for a PIN is still
     * handled, but the pending signing is dropped.
     */
    private void processWaitingState(
            Session session,
            WebSocketEncodedMessage webSocketEncodedMessage,
            WebSocketRawMessage.MessageTypes messageType,
            DocsSigner docSigner
    ) throws Exception {
        String decryptedData = decryptData(webSocketEncodedMessage);
        WebSocketRawMessage rawMessage = parseMessage(session, decryptedData);
        if (rawMessage.getType() != messageType) {
            if (docSigner != null && docSigner.getIsConnected()) {
                docSigner.destroy();
            }
            currentState = State.WAITING;
        }
        processMessage(session, decryptedData, rawMessage);
    }

    private void przedluzLegitymacje(Session session, ProlongCardMessage prolongMessage) throws SignException {
        try {
            UsosDll.przedluz(new ConnectionInfo(session, prolongMessage.getId()), prolongMessage);
            WebSocketRawMessage response = new WebSocketRawMessage(
                    prolongMessage.getId(),
                    WebSocketRawMessage.MessageTypes.SUCCESS);
            sendMessage(session, response);
            TrayIconUtils.displayMessage(Msgs.get("info.przedluzonoLegitymacje"), MessageType.INFO);
        } catch (SignException e) {
            logger.log(Level.SEVERE, BLAD_USLUGI, e);
        }
    }

    private void przedluzLegitymacjeDanymi(Session session, CardDataProlongMessage prolongMessage) throws SignException {
        try {
            UsosDll.przedluzDanymi(new ConnectionInfo(session, prolongMessage.getId()), prolongMessage);
            WebSocketRawMessage response = new WebSocketRawMessage(
                    prolongMessage.getId(),
                    WebSocketRawMessage.MessageTypes.SUCCESS);
            sendMessage(session, response);
            TrayIconUtils.displayMessage(Msgs.get("info.przedluzonoLegitymacje"), MessageType.INFO);
        } catch (SignException e) {
            logger.log(Level.SEVERE, BLAD_USLUGI, e);
        }
    }

    private void przedluzLegitymacjeStruktura(Session session, ProlongCardStructureMessage prolongMessage) throws SignException {
        try {
            UsosDll.przedluzStruktura(new ConnectionInfo(session, prolongMessage.getId()), prolongMessage);
            WebSocketRawMessage response = new WebSocketRawMessage(
                    prolongMessage.getId(),
                    WebSocketRawMessage.MessageTypes.SUCCESS);
            sendMessage(session, response);
            TrayIconUtils.displayMessage(Msgs.get("info.przedluzonoLegitymacje"), MessageType.INFO);
        } catch (SignException e) {
            logger.log(Level.SEVERE, BLAD_USLUGI, e);
        }
    }

    /**
     * Asks the client for a PIN under the id of the signing request; the reply is expected as a
     * PIN message.
     */
    private void requestPin(ConnectionInfo connectionInfo) {
        WebSocketRawMessage response = new WebSocketRawMessage(
                connectionInfo.getId(),
                WebSocketRawMessage.MessageTypes.REQUEST_PIN);
        sendMessage(connectionInfo.getSession(), response);
    }

    /**
     * Signs one document of a batch, whose position is given by which and whose size by amount. A
     * status message with the position is sent first, then the signed document is returned as a
     * SUCCESS reply.
     */
    private void signPdf(Session session, PdfSignRawMessage pdfMsg) throws SignException {
        boolean error = false;
        ConnectionInfo connectionInfo = new ConnectionInfo(session, pdfMsg.getId());
        try {
            ConnectionUtils.sendStatusMessage(connectionInfo, "Podpisywanie dokumentu " + pdfMsg.getWhich() + "/" + pdfMsg.getAmount());
            pdfSigner.setPdfToSign(pdfMsg.getContent(), connectionInfo);
            pdfSigner.processSigning();
            String stringResponse = pdfSigner.getSignedDoc();
            WebSocketRawMessage response = new WebSocketRawMessage(
                    pdfMsg.getId(),
                    WebSocketRawMessage.MessageTypes.SUCCESS,
                    stringResponse);
            sendMessage(session, response);
        } catch (SignException e) {
            // A SignException is not passed on; it only sets the flag that makes the finally block
            // end the batch.
            error = true;
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.toString(), e);
            // Other exceptions are logged and rethrown as PDF_SIGNING_ERROR, with the document
            // position appended to the message text.
            throw new SignException(
                    connectionInfo,
                    Errors.PDF_SIGNING_ERROR,
                    Msgs.getError(Errors.PDF_SIGNING_ERROR) + ' ' + pdfMsg.getWhich() + "/" + pdfMsg.getAmount(), false);
        } finally {
            // The signer is released on error or after the last document. With amount 3, documents
            // 1 and 2 keep the signer connected and the state PDF_SIGNING; document 3 shows the
            // tray notice, destroys the signer and returns to WAITING, so onMessage then frees the
            // slot.
            if (error || pdfSigner.getAmount() == pdfMsg.getWhich()) {
                TrayIconUtils.displayMessage(INFO_PODPISYWANIE_ZAKONCZONE, MessageType.INFO);
                pdfSigner.destroy();
                currentState = State.WAITING;
            }
        }
    }

    /**
     * Signs the single XML document and replies under the given request id.
     */
    private void signXml(Session session, String id) {
        try {
            xmlSigner.processSigning();
            String stringResponse = xmlSigner.getSignedDoc();
            WebSocketRawMessage response = new WebSocketRawMessage(
                    id,
                    WebSocketRawMessage.MessageTypes.SUCCESS,
                    stringResponse);
            sendMessage(session, response);
            TrayIconUtils.displayMessage(INFO_PODPISYWANIE_ZAKONCZONE, MessageType.INFO);
        } catch (Exception e) {
            logger.log(Level.SEVERE, e.toString(), e);
            // Only exceptions other than SignException make this method send SIGNING_ERROR_NO to
            // the client; a SignException is just logged here.
            if (!(e instanceof SignException)) {
                sendFatalErrorMessage(session, id, Errors.SIGNING_ERROR_NO);
            }
        } finally {
            // Runs on every outcome, so each XML request leaves xmlSigner null and the next one
            // builds a new signer.
            xmlSigner.destroy();
            xmlSigner = null;
        }
    }

    /**
     * Sends the certificate message returned by the DLL as the reply, then shows a tray notice.
     */
    private void wczytajCert(Session session, WebSocketRawMessage rawMessage) {
        try {
            CertRawMessage certRawMessage = UsosDll.wczytajCert(new ConnectionInfo(session, rawMessage.getId()));
            sendMessage(session, certRawMessage);
            TrayIconUtils.displayMessage(Msgs.get("info.wczytanoCertyfikat"), MessageType.INFO);
        } catch (SignException e) {
            logger.log(Level.SEVERE, BLAD_USLUGI, e);
        }
    }

    /**
     * Differs from wczytajDaneZKarty only in passing true instead of false to UsosDll.wczytaj.
     */
    private void wczytajDaneINrBiblZKarty(Session session, WebSocketRawMessage rawMessage) {
        try {
            CardDataRawMessage dane = UsosDll.wczytaj(new ConnectionInfo(session, rawMessage.getId()), true);
            sendMessage(session, dane);
        } catch (SignException e) {
            logger.log(Level.SEVERE, BLAD_USLUGI, e);
        }
    }

    /**
     * Sends the card data object returned by the DLL directly as the reply.
     */
    private void wczytajDaneZKarty(Session session, WebSocketRawMessage rawMessage) {
        try {
            CardDataRawMessage dane = UsosDll.wczytaj(new ConnectionInfo(session, rawMessage.getId()), false);
            sendMessage(session, dane);
        } catch (SignException e) {
            logger.log(Level.SEVERE, BLAD_USLUGI, e);
        }
    }

    /**
     * Like the other handlers, replies SUCCESS only after the DLL call returns, and logs a
     * SignException instead of passing it on.
     */
    private void zmienNumerBiblioteczny(Session session, ChangeLibNrRawMessage rawMessage) throws SignException {
        try {
            UsosDll.zmienNumerBiblioteczny(new ConnectionInfo(session, rawMessage.getId()), rawMessage);
            WebSocketRawMessage response = new WebSocketRawMessage(
                    rawMessage.getId(),
                    WebSocketRawMessage.MessageTypes.SUCCESS);
            sendMessage(session, response);
            TrayIconUtils.displayMessage(Msgs.get("info.zmienionoNrBibl"), MessageType.INFO);
        } catch (SignException e) {
            logger.log(Level.SEVERE, BLAD_USLUGI, e);
        }
    }

}
