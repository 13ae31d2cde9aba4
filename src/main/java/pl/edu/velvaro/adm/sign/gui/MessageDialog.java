/*
 * Shows a modal information dialog; its title defaults to the Msgs text under info.usosSign.
 */
package pl.edu.velvaro.adm.sign.gui;

import javax.swing.JDialog;
import javax.swing.JOptionPane;

import pl.edu.velvaro.adm.sign.utils.Msgs;

public class MessageDialog {
	
	public static void show(final String text) {
		show(text, Msgs.get("info.usosSign"));
	}
	
	public static void show(final String text, final String title) {
		// An always-on-top JDialog that is never shown serves as the parent, so the message box is
		// raised above other windows.
		final JDialog dialog = new JDialog();
		dialog.setAlwaysOnTop(true);
		JOptionPane.showMessageDialog(dialog, text, title, JOptionPane.INFORMATION_MESSAGE);
	}
}
