/*
 * Swing panel that lets the user pick a signing certificate from a card's key store and returns
 * the chosen alias to a PKCSCard. populateList fills the shared combo box with the currently valid
 * certificates, counting them and remembering the last alias. waitForCertificate then passes that
 * single alias straight to the card or, when several are listed, blocks on the card's monitor
 * until the OK handler stores the selection with putAlias and calls notify. Pressing Enter on the
 * button or the list runs the same handler.
 */
package pl.edu.velvaro.adm.sign.card.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import pl.edu.velvaro.adm.sign.card.card.PKCSCard;
import pl.edu.velvaro.adm.sign.card.params.CardTypes;
import pl.edu.velvaro.adm.sign.exception.SignException;
import pl.edu.velvaro.adm.sign.utils.ConnectionInfo;
import pl.edu.velvaro.adm.sign.utils.Errors;

/**
 * Klasa odpowiadająca za interakcję z użytkownikiem
 * przy wyborze certyfikatu do podpisywania.
 */
public class CertSelect extends JPanel{
	private static final long serialVersionUID = 19222337128764106L;
	
	//klasa pomocnicza do przechowywania aliasów certyfikatów
	//zgodnie z ideologią API, metoda toString drukuje
	//wiarygodną treść certyfikatu do wyświetlenia użytkownikowi
	private static class CApair {
		public String alias;
		private String cName;
		private CApair(String alias, String name) {
			this.alias = alias;
			this.cName = name;
		}
		@Override
		public String toString() {
			return cName;
		}
	}
	
	/**
	 * Static, like the widgets, so all instances share it; each constructor call replaces it, and
	 * it is both the receiver of the alias and the monitor that wait and notify use.
	 */
	private static PKCSCard caller;
	private static JLabel label = new JLabel("Wybierz certyfikat:");
	private static JButton OKButton = new JButton("OK");
	private static JComboBox<CApair> combo = new JComboBox<>();
	private int numberOfCerts = 0;
	private String lastAlias;
	private ConnectionInfo connectionInfo;
	
	public CertSelect(PKCSCard caller, ConnectionInfo connectionInfo) {
		CertSelect.caller = caller;
		this.connectionInfo = connectionInfo;
		add(label);
		add(combo);
		add(OKButton);
		
		OKButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// notify requires holding the card's monitor, and holding it means the waiting
				// thread resumes only after the alias is stored.
				synchronized(CertSelect.caller) {
					CApair pair = (CApair)combo.getSelectedItem();
					// With no selection or a card that is not READY, null is stored, so the
					// waiting side still wakes up, just without an alias.
					if(pair != null && CertSelect.caller.check(CardTypes.CSTAT.READY)) {
						CertSelect.caller.putAlias(pair.alias);
					}
					else {
						CertSelect.caller.putAlias(null);
					}
					CertSelect.caller.notify();
				}
			}
		});
		//Enter na przycisku lub liście działa jak kliknięcie OK
		OKButton.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					clickMe();
				}
			}
		});
		combo.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER) {
					clickMe();
				}
			}
		});
	}
	
	/**
	 * doClick fires the OK listener as a real click would, so Enter follows the same path.
	 */
	public static void clickMe() {
		OKButton.doClick();
	}
	
	public boolean populateList(KeyStore keyStore) throws SignException {
		try {
			if(null == keyStore) {
				return false;
			}
			Enumeration<String> aliases = keyStore.aliases();
			while(aliases.hasMoreElements()) {
				String alias = aliases.nextElement();
				// checkValidity compares with the current time and expired or not yet valid
				// certificates are skipped, so with three aliases of which one has expired the
				// list gets two entries and lastAlias is the later valid one in enumeration order.
				X509Certificate cert = (X509Certificate) keyStore.getCertificate(alias);
				try {
					cert.checkValidity();
					combo.addItem(new CApair(alias, cert.getSubjectDN().toString()));
					lastAlias = alias;
					++numberOfCerts;
				} catch (CertificateExpiredException | CertificateNotYetValidException e1) { }
			}
			if(numberOfCerts == 0) {
				throw new SignException(connectionInfo, Errors.NO_VALID_CERT_ON_CARD);
			}
		} catch (KeyStoreException e) { }
		return true;
	}
	
	public void showMe() {
		if(numberOfCerts > 1) {
		}
	}
	
	/**
	 * More than one entry needs the user, so this waits for the OK notify, and wait releases the
	 * monitor so the handler can enter; otherwise the only valid alias is used at once.
	 */
	public void waitForCertificate() throws InterruptedException {
		if(this.numberOfCerts > 1) {
			synchronized(caller) {
				caller.wait();
			}
		}
		else {
			caller.putAlias(lastAlias);
		}
	}

}
