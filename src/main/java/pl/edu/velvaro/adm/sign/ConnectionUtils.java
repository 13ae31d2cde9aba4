/*
 * Converts messages to and from JSON with Jackson and pushes error and status messages to a
 * WebSocket session through CardServerEndpoint.sendMessage. The structured error path also raises
 * a tray notification, while the raw error and status paths only send.
 */
package pl.edu.velvaro.adm.sign;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.awt.TrayIcon;
import java.io.IOException;

import javax.websocket.Session;

import pl.edu.velvaro.adm.sign.gui.TrayIconUtils;
import pl.edu.velvaro.adm.sign.message.ErrorMessage;
import pl.edu.velvaro.adm.sign.message.WebSocketRawMessage;
import pl.edu.velvaro.adm.sign.utils.ConnectionInfo;
import pl.edu.velvaro.adm.sign.utils.Msgs;

public class ConnectionUtils {
	public static <T> String objectToJson(T message) throws JsonProcessingException {
		// A new ObjectMapper on each call means no mapper state is shared between callers.
		ObjectMapper webSocketMapper = new ObjectMapper();
		return webSocketMapper.writeValueAsString(message);
	}

	public static <T> T parseJson(String json, Class<T> type)
        throws RuntimeException {
        ObjectMapper mapper = new ObjectMapper();
        // Unknown JSON properties are ignored, so a message with extra fields still maps onto the
        // requested type.
        mapper.configure(
            DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
        try {
            return mapper.readValue(json, type);
        } catch (IOException e) {
            new RuntimeException(e);
            return null;
        }
    }

	public static void sendErrorMessage(
			Session session, String msgId, int errorCode, String errorDesc, boolean fatal
	) {
		// The description is both shown locally as a tray error and sent to the peer inside the
		// ErrorMessage.
		ErrorMessage errMsg = new ErrorMessage(errorCode, errorDesc, msgId, fatal);
		TrayIconUtils.displayMessage(errorDesc, TrayIcon.MessageType.ERROR);
		CardServerEndpoint.sendMessage(session, errMsg);
	}

	public static void sendErrorMessage(Session session, String msgId, String error) {
		// Unlike the five-argument overload, this sends a WebSocketRawMessage of type ERROR
		// carrying only the text, with no code, no fatal flag and no tray notification.
		WebSocketRawMessage message = new WebSocketRawMessage(msgId, WebSocketRawMessage.MessageTypes.ERROR, error);
		CardServerEndpoint.sendMessage(session, message);
	}

	public static void sendFatalErrorMessage(Session session, String msgId, int errorCode) {
		// The description comes from Msgs.getError for the given code, and the message is marked
		// fatal.
		sendErrorMessage(session, msgId, errorCode, Msgs.getError(errorCode), true);
	}

	public static <T> void sendStatusMessage(ConnectionInfo connectionInfo, String status) {
		// The connection's id becomes the message id, which ties the status to that connection.
		WebSocketRawMessage message = new WebSocketRawMessage(connectionInfo.getId(), WebSocketRawMessage.MessageTypes.STATUS, status);
		CardServerEndpoint.sendMessage(connectionInfo.getSession(), message);
	}
}
