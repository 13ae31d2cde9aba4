/*
 * Stand-in for a smart card (see README): a client of vsmartcard's vpcd protocol that inserts a
 * card with the given ATR into pcscd's virtual reader "Virtual PCD 00 00" and answers every APDU
 * as not supported (6D 00). Ending it removes the card.
 * Usage: java stubs/VirtualCard.java <ATR in hex> [vpcd port, 35963]
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.HexFormat;

public class VirtualCard {
	private static final int GET_ATR = 4;
	private static final byte[] NOT_SUPPORTED = {0x6D, 0x00};

	public static void main(String[] args) throws IOException {
		byte[] atr = HexFormat.of().parseHex(args[0]);
		int port = args.length > 1 ? Integer.parseInt(args[1]) : 35963;
		try (Socket socket = new Socket("localhost", port);
				DataInputStream in = new DataInputStream(socket.getInputStream());
				DataOutputStream out = new DataOutputStream(socket.getOutputStream())) {
			while (true) {
				byte[] message = new byte[in.readUnsignedShort()];
				in.readFully(message);
				// Multi-byte messages are APDUs; unlike a real card, every one gets 6D 00.
				if (message.length > 1) {
					send(out, NOT_SUPPORTED);
				} else if (message[0] == GET_ATR) {
					send(out, atr);
				}
				// power off, power on and reset need no answer
			}
		}
	}

	private static void send(DataOutputStream out, byte[] message) throws IOException {
		out.writeShort(message.length);
		out.write(message);
		out.flush();
	}
}
