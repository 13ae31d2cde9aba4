/*
 * Gives the local server a desktop presence: on Windows with tray support it builds a tray icon
 * with a popup menu, and on Linux it shows notifications through notify-send. initializeTrayIcon
 * must run first. It stores the port that the test-page menu item later reads and schedules the
 * tray build on the Swing event thread. The static trayIcon stays null until that build creates
 * it, and while it is null the tray branch of displayMessage is skipped.
 */
package pl.edu.velvaro.adm.sign.gui;

import java.awt.AWTException;
import java.awt.Desktop;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;

import pl.edu.velvaro.adm.sign.WebSocketServer;
import pl.edu.velvaro.adm.sign.utils.Msgs;
import pl.edu.velvaro.adm.sign.utils.OS;

public class TrayIconUtils {
	private final static String NOTIFY_SEND_PATH = "/usr/bin/notify-send";
	private static TrayIcon trayIcon;
	/**
	 * Written by initializeTrayIcon and read later by the test-page menu action.
	 */
	private static int port;
	
	/**
	 * Runs on the event dispatch thread through invokeLater; without tray support it returns early
	 * and leaves trayIcon null.
	 */
	private static void createAndShowGUI() {
		if (!SystemTray.isSupported()) {
			System.out.println("SystemTray is not supported");
			return;
		}
		
		trayIcon = new TrayIcon(createImage("/usos.png", "tray icon"));
		
		final PopupMenu popup = new PopupMenu();
		final SystemTray tray = SystemTray.getSystemTray();
		
		final MenuItem runningItem = new MenuItem(Msgs.get("tray.running"));
		// Disabled, so it acts only as a status label.
		runningItem.setEnabled(false);
		
		final MenuItem testPageItem = new MenuItem(Msgs.get("tray.testPage"));
		testPageItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent event) {
				try {
					// Uses the stored port, so the value given to initializeTrayIcon decides which
					// local page opens; any failure is ignored.
					testBrowser(port);
				} catch (final IOException | URISyntaxException e) {
					//do nothing
				}
			}
		});
		
		final MenuItem aboutItem = new MenuItem(Msgs.get("tray.about"));
		aboutItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent event) {
				// Reads the version from a git resource bundle on the classpath; a missing bundle
				// or key throws MissingResourceException inside this listener.
				final ResourceBundle rb = ResourceBundle.getBundle("git");
				
				final StringBuilder stringB = new StringBuilder(Msgs.get("tray.about.USOSSIGN"));
				stringB.append(" v");
				stringB.append(rb.getString("git.commit.id.describe"));
				stringB.append("\n\n");
				stringB.append(Msgs.get("tray.about.copyright"));
				MessageDialog.show(stringB.toString(), Msgs.get("tray.about"));
			}
		});
		
		final MenuItem closeItem = new MenuItem(Msgs.get("tray.close"));
		closeItem.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent event) {
				// Stops the server and removes the icon before the JVM exits, so the tray entry
				// does not stay behind.
				WebSocketServer.stopServer();
				tray.remove(trayIcon);
				System.exit(0);
			}
		});
		
		popup.add(runningItem);
		popup.addSeparator();
		popup.add(testPageItem);
		popup.add(aboutItem);
		popup.addSeparator();
		popup.add(closeItem);
		
		trayIcon.setPopupMenu(popup);
		trayIcon.setToolTip(Msgs.get("tray.tooltip"));
		
		try {
			// If adding fails, trayIcon is still non-null, so getTrayIcon and displayMessage see
			// an icon that is not in the tray.
			tray.add(trayIcon);
		} catch (final AWTException e) {
			System.out.println("TrayIcon could not be added.");
		}
	}
	
	private static Image createImage(final String path, final String description) {
		// Resolved through WebSocketServer's class; the leading slash makes the path absolute on
		// the classpath.
		final URL imageURL = WebSocketServer.class.getResource(path);
		
		if (imageURL == null) {
			System.err.println("Resource not found: " + path);
			return null;
		}
		
		return (new ImageIcon(imageURL, description)).getImage();
	}
	
	public static void displayMessage(final String text, final TrayIcon.MessageType messageType) {
		final String caption = Msgs.get("info.usosSign");
		
		// Windows uses the tray balloon. Linux starts notify-send and does not wait for it, and
		// failures are ignored. On other systems nothing is shown.
		if (OS.isWindows() && (trayIcon != null)) {
			trayIcon.displayMessage(caption, text, messageType);
		} else if (OS.isLinux()) {
			// The -t 2000 option asks for a display time of 2000 milliseconds.
			final String[] cmd = { NOTIFY_SEND_PATH, "-t", "2000", caption, text };
			try {
				Runtime.getRuntime().exec(cmd);
			} catch (final IOException e) {
				//do nothing
			}
		}
	}
	
	public static TrayIcon getTrayIcon() {
		return trayIcon;
	}
	
	public static void initializeTrayIcon(final int port) {
		TrayIconUtils.port = port;
		
		// The tray is built only on Windows; Linux gets a single start notification instead.
		if (OS.isWindows() && SystemTray.isSupported()) {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					createAndShowGUI();
				}
			});
		} else if (OS.isLinux()) {
			displayMessage(Msgs.get("info.uslugaUruchomiona"), TrayIcon.MessageType.INFO);
		}
	}
	
	public static void testBrowser(final int port) throws IOException, URISyntaxException {
		Desktop.getDesktop().browse(new URI("https://localhost:" + port + "/js/test.html"));
	}
}
