/*
 * Creates a self-signed RSA certificate for localhost, stores it with its private key in a
 * keystore file, and registers it as trusted with the operating system so that a local TLS
 * endpoint on the given port is accepted. installCertificateIfNeeded is the entry point. It first
 * calls generateAndSaveCertificate, which returns early when the keystore already holds a
 * certificate with a subject alternative name; otherwise it writes a new PEM file and keystore and
 * sets firstRun. The install step reads firstRun, so it must run after generation. On Windows it
 * compares against the Windows-ROOT store; elsewhere it runs certutil against the user's NSS
 * database.
 */
package pl.edu.velvaro.adm.sign;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateParsingException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.security.auth.x500.X500Principal;
import javax.xml.bind.DatatypeConverter;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.misc.NetscapeCertType;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import pl.edu.velvaro.adm.sign.dll.UsosDll;
import pl.edu.velvaro.adm.sign.gui.MessageDialog;
import pl.edu.velvaro.adm.sign.gui.TrayIconUtils;
import pl.edu.velvaro.adm.sign.utils.Msgs;
import pl.edu.velvaro.adm.sign.utils.OS;

public class CertificateUtils {
	private static final String KEYSTORE_FILE = "keystore.jks";
	public static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();
	private static final String CERT_ALIAS = "USOS-SIGN";
	private static final String CERT_FILE = "localhost.cert";
	private static final String DNS_NAME_LOCALHOST = "localhost";
	private static final String FIRST_RUN_KEY = "first_run";
	private static final String ISSUER_STRING = 
		"C=PL, ST=Mazowieckie, L=Warsaw, O=USOS, OU=USOS, CN=localhost";
	private static final String NETSCAPE_CERT_TYPE_EXT = "2.16.840.1.113730.1.1";
	private static final String INSTALUJ_CERTYFIKAT =
		Msgs.get("info.instalujCertyfikat");
	private static final String LINUX_CERTYFIKAT =
		Msgs.get("info.linuxCertyfikat");
	private static final String LINUX_PROBLEM_CERTUTIL = 
		Msgs.get("info.linuxProblemCertutil");
	private static final String SPRAWDZ_CERTYFIKAT =
		Msgs.get("info.sprawdzCertyfikat");
	private static final String INSTALUJ_CERTYFIKAT_WINDOWS =
		Msgs.get("info.instalujCertyfikat.windows");
	private static final String ODINSTALUJ_CERTYFIKAT_WINDOWS =
		Msgs.get("info.odinstalujCertyfikat.windows");

	private static final String[] CERTUTIL_ADD_CMD;
	private static final String[] CERTUTIL_DEL_CMD;
	static {
		// certutil commands that remove and add the certificate in the user's NSS database
		String NSSDB_PATH = "sql:" + System.getenv("HOME") + "/.pki/nssdb";
		CERTUTIL_ADD_CMD = new String[] {
				"certutil",
				"-d", NSSDB_PATH,
				"-A",
				"-t", "P,,",
				"-n", CERT_ALIAS,
				"-i", CERT_FILE
		};
		CERTUTIL_DEL_CMD = new String[] {
				"certutil",
				"-d", NSSDB_PATH,
				"-D",
				"-n", CERT_ALIAS,
		};
	}
	/**
	 * Validity period in milliseconds: 20 × 365 = 7300 days × 86,400,000 = 630,720,000,000 ms,
	 * which exceeds Integer.MAX_VALUE and so needs the long literals.
	 */
	private static final long OKRES_WAZNOSCI_CERT = 20L * 365L * 24L * 60L * 60L * 1000L;

	private static final Logger logger =
			Logger.getLogger(CertificateUtils.class.getName());
	private final int port;
	/**
	 * Set only by generateAndSaveCertificate when a new keystore is written, and read by both
	 * install methods to force reinstallation; installCertificateLinux also ORs in a stored
	 * preference.
	 */
	private boolean firstRun;

	public CertificateUtils(int port) {
		this.port = port;
	}

	/**
	 * When OS.isWindows() is true and UsosDll returns something other than its P_ELS_DANE_UNKNOWN
	 * value, the file name is appended to that path with no separator added, so the path must
	 * already end in one; otherwise the bare name resolves against the working directory.
	 */
	public static String getKeystoreFile() {
		if (OS.isWindows()) {
			String elsPath = UsosDll.getElsPath();
			if (!UsosDll.P_ELS_DANE_UNKNOWN.equals(elsPath)) {
				return elsPath + KEYSTORE_FILE;
			}
		}
		return KEYSTORE_FILE;
	}

	private void generateAndSaveCertificate()
			throws GeneralSecurityException, IOException, OperatorCreationException {
		File f = new File(getKeystoreFile());
		// An existing keystore is reused only if its certificate carries a subject alternative
		// name; one without it falls through and is overwritten with a newly generated pair.
		if (f.isFile() && hasSubjectAlternativeName(f)) {
			return;
		}
		// mkdirs creates the parent directory so that saveKeystore can open the file; a bare
		// relative name has no parent and needs nothing.
		if (f.getParentFile() != null) {
			f.getParentFile().mkdirs();
		}

		KeyPairGenerator kpGen = KeyPairGenerator.getInstance("RSA");
		kpGen.initialize(2048, new SecureRandom());
		KeyPair pair = kpGen.generateKeyPair();

		Certificate certificate = generateCertificate(pair);
		// The PEM copy goes to CERT_FILE relative to the working directory, not next to the
		// keystore; CERTUTIL_ADD_CMD reads it back under the same relative name.
		saveCertificate(certificate, CERT_FILE);
		saveKeystore(certificate, pair.getPrivate(), f);
		// Tells the install step that the trusted copy must be replaced, because the new
		// certificate will not equal the installed one.
		firstRun = true;
	}

	private X509Certificate generateCertificate(KeyPair pair)
			throws GeneralSecurityException, IOException, OperatorCreationException {
		BouncyCastleProvider bcProvider = new BouncyCastleProvider();
		String name = bcProvider.getName();
		// Removing any provider with the same name first makes addProvider take effect, because
		// addProvider ignores a name that is already installed; the provider is removed again once
		// the certificate is built.
		Security.removeProvider(name);
		Security.addProvider(bcProvider);
		X509v3CertificateBuilder certGen = prepareGenerator(pair.getPublic());
		ContentSigner signer =
				new JcaContentSignerBuilder("SHA256WithRSAEncryption")
						.setProvider(name).build(pair.getPrivate());
		// The converter uses the default JCA providers to turn the signed holder into an
		// X509Certificate.
		X509Certificate cert =
		        new JcaX509CertificateConverter().getCertificate(certGen.build(signer));
		Security.removeProvider(name);
		return cert;
	}

	private boolean hasSubjectAlternativeName(File f) throws IOException, GeneralSecurityException {
		X509Certificate cert = loadCertFromKeystore(f);
		// Relies on prepareGenerator having added the localhost dNSName;
		// getSubjectAlternativeNames returns null when the extension is absent.
		return cert.getSubjectAlternativeNames() != null;
	}

	public void installCertificateIfNeeded()
		 throws IOException, URISyntaxException, GeneralSecurityException,
		 OperatorCreationException {
		generateAndSaveCertificate();
		if (OS.isWindows()) {
			installCertificateWindows();
		} else {
			installCertificateLinux();
		}
	}

	private void installCertificateLinux() throws IOException, URISyntaxException {
		Preferences prefs = Preferences.userNodeForPackage(WebSocketServer.class);
		// The preference defaults to true when it was never stored, so both the first launch for
		// this user and a freshly generated certificate trigger installation; it is cleared at
		// once so that later launches skip it.
		firstRun = firstRun || prefs.getBoolean(FIRST_RUN_KEY, true);
		prefs.putBoolean(FIRST_RUN_KEY, false);
		if (firstRun) {
			try {
				MessageDialog.show(INSTALUJ_CERTYFIKAT);
				// The old entry is deleted before the add so that an earlier certificate under
				// CERT_ALIAS is replaced; neither exit code is checked, so a delete that finds no
				// entry does not stop the add.
				Process pr = Runtime.getRuntime().exec(CERTUTIL_DEL_CMD);
				pr.waitFor();
				pr = Runtime.getRuntime().exec(CERTUTIL_ADD_CMD);
				pr.waitFor();
				MessageDialog.show(SPRAWDZ_CERTYFIKAT +	LINUX_CERTYFIKAT);
			} catch (IOException e) {
				MessageDialog.show(LINUX_PROBLEM_CERTUTIL);
				return;
			} catch (InterruptedException e) {
				logger.log(Level.SEVERE, e.toString(), e);
			}
			TrayIconUtils.testBrowser(this.port);
		}
	}

	private void installCertificateWindows()
		throws GeneralSecurityException, IOException, URISyntaxException {
		// Windows-ROOT is the current user's trusted root store exposed by the SunMSCAPI provider;
		// load(null, null) opens it without a stream or password.
		KeyStore winKeyStore = KeyStore.getInstance("Windows-ROOT");
		winKeyStore.load(null, null);
		Certificate oldCert = winKeyStore.getCertificate(CERT_ALIAS);
		File file = new File(getKeystoreFile());
		Certificate newCert = loadCertFromKeystore(file);
		// Certificate.equals compares encoded forms, so a regenerated certificate counts as
		// different from the installed one even without firstRun.
		if (firstRun || oldCert == null || !newCert.equals(oldCert)) {
			if (oldCert != null) {
				MessageDialog.show(ODINSTALUJ_CERTYFIKAT_WINDOWS);
				// The old entry is removed before the new one is added under the same alias;
				// setEntry needs no protection parameter for a trusted certificate entry.
				winKeyStore.deleteEntry(CERT_ALIAS);
			}
			MessageDialog.show(INSTALUJ_CERTYFIKAT + INSTALUJ_CERTYFIKAT_WINDOWS);
			KeyStore.TrustedCertificateEntry trustedCert =
					new KeyStore.TrustedCertificateEntry(newCert);
			winKeyStore.setEntry(CERT_ALIAS, trustedCert, null);
			MessageDialog.show(SPRAWDZ_CERTYFIKAT);
			TrayIconUtils.testBrowser(this.port);
		}
	}

	private X509Certificate loadCertFromKeystore(File f) 
		throws FileNotFoundException, IOException, GeneralSecurityException {
		try (FileInputStream fs = new FileInputStream(f)) {
			// The default keystore type must match the one saveKeystore wrote; a missing alias
			// yields null.
			KeyStore keystore = KeyStore.getInstance(KeyStore.getDefaultType());
			keystore.load(fs, KEYSTORE_PASSWORD);
			return (X509Certificate) keystore.getCertificate(CERT_ALIAS);
		}
	}

	private X509v3CertificateBuilder prepareGenerator(PublicKey pubKey)
		throws CertificateParsingException, IOException, NoSuchAlgorithmException {

		Random randGenerator = new Random();

		// The same principal serves as issuer and subject, which makes the certificate
		// self-signed.
		X500Principal principal = new X500Principal(ISSUER_STRING);
		X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(
			principal,
			BigInteger.valueOf(randGenerator.nextInt(Integer.MAX_VALUE) + 1),
			new Date(),
			new Date(System.currentTimeMillis() + OKRES_WAZNOSCI_CERT),
			principal,
			pubKey);
		JcaX509ExtensionUtils extUtils = new JcaX509ExtensionUtils();
		// add subjectKeyIdentifier extension
		builder.addExtension(
			Extension.subjectKeyIdentifier, 
			false,
			extUtils.createSubjectKeyIdentifier(pubKey));
		// add subjectAlternativeName extension
		GeneralNames subjectAltNames =
			new GeneralNames(
				new GeneralName(
					GeneralName.dNSName, DNS_NAME_LOCALHOST));
		// This localhost dNSName is what hasSubjectAlternativeName checks when deciding whether to
		// keep an existing keystore.
		builder.addExtension(Extension.subjectAlternativeName, 
							 false,
							 subjectAltNames);
		// add extended key usage extension -- serverAuth
		builder.addExtension(Extension.extendedKeyUsage,
							 false,
							 new ExtendedKeyUsage(KeyPurposeId.id_kp_serverAuth));
		// add netscape cert type extension
		ASN1ObjectIdentifier nsObjectIdentifier =
			new ASN1ObjectIdentifier(NETSCAPE_CERT_TYPE_EXT);
		// NETSCAPE_CERT_TYPE_EXT is the object identifier under which the sslServer flag is added,
		// as a non-critical extension.
		builder.addExtension(nsObjectIdentifier, 
							 false,
							 new NetscapeCertType(NetscapeCertType.sslServer));
		// add basic constraints extension
		builder.addExtension(Extension.basicConstraints, 
							 true, 
								new BasicConstraints(false));
		return builder;
	}

	private void saveCertificate(Certificate certificate, String certFile)
		throws GeneralSecurityException, IOException {
		File output = new File(certFile);
		byte[] buf = certificate.getEncoded();
		try (FileOutputStream os = new FileOutputStream(output)) {
			try (OutputStreamWriter wr =
					new OutputStreamWriter(os, StandardCharsets.UTF_8)) {
				wr.write("-----BEGIN CERTIFICATE-----\n");
				// The Base64 text is split into 64-character lines; for example, 1,300 characters
				// become 20 full lines plus a final line of 20. The header and footer turn it into
				// PEM for certutil -i.
				wr.write(DatatypeConverter.printBase64Binary(buf).replaceAll("(.{64})", "$1\n"));
				wr.write("\n-----END CERTIFICATE-----");
				wr.flush();
			}
		}
	}

	private void saveKeystore(Certificate certificate, PrivateKey privateKey, 
				File keystoreFile)
		throws GeneralSecurityException, IOException {
		KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
		// Loading with a null stream creates an empty keystore; it is stored under
		// KEYSTORE_PASSWORD, the password loadCertFromKeystore opens it with, and the key entry
		// uses the same value.
		ks.load(null, KEYSTORE_PASSWORD);
		ks.setKeyEntry(CERT_ALIAS, 
			privateKey, KEYSTORE_PASSWORD, new Certificate[] {certificate});

		// Overwrites any existing keystore at this path, including one whose certificate lacked a
		// subject alternative name.
		try (FileOutputStream fos = new FileOutputStream(keystoreFile)) {
			ks.store(fos, KEYSTORE_PASSWORD);
		}
	}
}
