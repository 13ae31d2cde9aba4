/*
 * main reads optional positional arguments for host, port and public key path, exits with
 * ERROR_CODE if the key file check fails, installs the localhost certificate unless that step is
 * disabled, and then calls runServer. runServer starts a periodic CardServerEndpoint.CheckLastDate
 * task, configures and starts a Tyrus server for CardServerEndpoint, sets up the tray icon and
 * blocks the calling thread. The started server is kept in a static field that stopServer uses.
 */
package pl.edu.velvaro.adm.sign;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.websocket.DeploymentException;

import org.glassfish.tyrus.core.TyrusWebSocketEngine;
import org.glassfish.tyrus.server.Server;

import pl.edu.velvaro.adm.sign.dll.UsosDll;
import pl.edu.velvaro.adm.sign.gui.MessageDialog;
import pl.edu.velvaro.adm.sign.gui.TrayIconUtils;
import pl.edu.velvaro.adm.sign.utils.Msgs;
import pl.edu.velvaro.adm.sign.utils.OS;

public class WebSocketServer {
	/**
	 * 31 × 1024 × 1024 = 32,505,856 bytes, passed to Tyrus as the incoming buffer size.
	 */
	private static final int WEBSOCKET_BUFFER_SIZE = 31 * 1024 * 1024;
	private static final String NIE_ZNALEZIONO_PLIKU =
		Msgs.get("error.nieZnalezionoPliku");
	private static final String PROBLEM_CERTYFIKAT =
		Msgs.get("error.problemCertyfikat");
	private static final String DEFAULT_PUBLIC_KEY_PATH = "public.der";
	private static final String CERT_CHECK_DISABLED_PARAM = "cert.check.disabled";

	private static final int ERROR_CODE = -1;
	private static final Logger logger =
			Logger.getLogger(WebSocketServer.class.getName());
	private static Server server;

	public static void main(String[] args) {
		String host = "127.0.0.1";
		int port = 8025;
		String keyPath = DEFAULT_PUBLIC_KEY_PATH;
		// Arguments are positional: args[0] is the host, args[1] the port and args[2] the key
		// path; a non-numeric port throws NumberFormatException before the file check runs.
		if (args.length > 0) {
			host = args[0];
		}
		if (args.length > 1) {
			port = Integer.parseInt(args[1]);
		}
		if (args.length > 2) {
			keyPath = args[2];
		}
		try {
			OS.checkRequiredFiles(new String[]{keyPath});
		} catch (FileNotFoundException e) {
			logger.log(Level.SEVERE, e.toString(), e);
			MessageDialog.show(NIE_ZNALEZIONO_PLIKU + ' ' + e.getMessage());
			System.exit(ERROR_CODE);
		}
		try {
			// Boolean.parseBoolean returns false for an unset property, so installation runs
			// unless the JVM is started with -Dcert.check.disabled=true.
			boolean disableCertCheck = Boolean.parseBoolean(
					System.getProperty(CERT_CHECK_DISABLED_PARAM));
			if (!disableCertCheck) {
				CertificateUtils certUtils = new CertificateUtils(port);
				certUtils.installCertificateIfNeeded();
			}
		} catch (IOException e) {
			// An IOException shows the dialog with UsosDll.getElsPath() only when OS.isWindows()
			// is true; any failure here ends the process.
			if (OS.isWindows()) {
				MessageDialog.show(
						PROBLEM_CERTYFIKAT + ' ' + UsosDll.getElsPath() + '.');
			}
			logger.log(Level.SEVERE, e.toString(), e);
			System.exit(ERROR_CODE);
		} catch (Exception e) {
			logger.log(Level.SEVERE, e.toString(), e);
			System.exit(ERROR_CODE);
		}
		runServer(host, port, keyPath);
	}

	public static void runServer(String host, int port, String keyPath) {
		ScheduledExecutorService executor = Executors.newScheduledThreadPool(1);
		// CheckLastDate runs immediately and then every 5 seconds on a single scheduler thread.
		executor.scheduleAtFixedRate(
				new CardServerEndpoint.CheckLastDate(), 0, 5, TimeUnit.SECONDS);
		HashMap<String, Object> properties = new HashMap<>();
		properties.put("org.glassfish.tyrus.container.grizzly.server.host", host);
		properties.put(TyrusWebSocketEngine.INCOMING_BUFFER_SIZE, WEBSOCKET_BUFFER_SIZE);
		server = new Server(host, port, null, properties,
				CardServerEndpoint.class);
		try {
			// The endpoint is initialised with the key path before the server starts accepting
			// connections.
			CardServerEndpoint.init(keyPath);
			server.start();
			TrayIconUtils.initializeTrayIcon(port);
			// Joining the current thread blocks until that thread is interrupted, which keeps the
			// server running; the finally block then stops it.
			Thread.currentThread().join();
		} catch (DeploymentException | InterruptedException e) {
			logger.log(Level.SEVERE, e.toString(), e);
			System.exit(ERROR_CODE);
		} finally {
			server.stop();
		}
	}

	public static void stopServer() {
		// runServer must have assigned server before this is called.
		server.stop();
	}
}
