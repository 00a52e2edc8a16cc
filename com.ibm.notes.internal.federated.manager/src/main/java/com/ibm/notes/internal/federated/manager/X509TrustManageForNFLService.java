/*
 * Decides whether a server's certificate chain is trusted for the federated-login service. The
 * chain is first validated with PKIX against the JRE cacerts key store. Only when that fails is
 * the native Notes runtime asked, and its rejection is thrown as a CertificateException. Client
 * certificate checks always throw. No accepted issuers are advertised. The key store is loaded
 * once and cached after the first successful load.
 */
package com.ibm.notes.internal.federated.manager;

import com.ibm.notes.java.init.NotesInitTerm;
import com.ibm.rcp.internal.util.BASE64Encoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.X509TrustManager;

import org.eclipse.core.runtime.Assert;
import org.eclipse.core.runtime.Platform;

public class X509TrustManageForNFLService implements X509TrustManager {
	private final String CLASS_NAME = X509TrustManageForNFLService.class.getName();
	private Logger _logger = Logger.getLogger(X509TrustManageForNFLService.class.getPackage().getName());

	/**
	 * Set only after a successful load, so a failed load is tried again on the next handshake.
	 */
	private boolean keyStoresLoaded = false;
	private KeyStore caCertsKeyStore;

	public X509TrustManageForNFLService() {

	}

	// Path of the Java trusted CA key store.
	private static final String CA_CERTS_FILE = System.getProperty("java.home") +
			File.separator + "lib" + File.separator + "security" +
			File.separator + "cacerts";

	// delimiter between encoded certificates
	private final String certDelim = ",";

	/**
	 * Joins the Base64 encodings of the chain with commas and passes them to the native trust
	 * check. It expects a byte array of response XML in results[0]. It throws when there is no
	 * response or when the parsed response says the chain is not trusted.
	 */
	protected void CheckCertificateTrustInNotesAddressBook(
			X509Certificate[] certificates, String authType) throws CertificateException {

		Object[] results = new Object[1];

		StringBuilder StrB = new StringBuilder();
		byte[] encodedBytes;
		String encodedCertificate;

		for (int i = 0; i < certificates.length; i++)
		{
			encodedBytes = BASE64Encoder.encode(certificates[i].getEncoded());
			encodedCertificate = new String(encodedBytes);
			if ((encodedCertificate != null) && (encodedCertificate.length() > 0)) {
				// Places the delimiter before every encoding after index 0, so certificates A, B
				// and C become "A,B,C".
				if (i == 0)
					StrB.append(encodedCertificate);
				else
					StrB.append(certDelim).append(encodedCertificate);
			}
		}

		String Certificates = StrB.toString();
		if (_logger.isLoggable(Level.FINEST)) {
			_logger.logp(Level.FINEST, CLASS_NAME, "CheckCertificateTrustInNotesAddressBook", Certificates);
		}
		NotesInitTerm.checkServerCertTrust(Certificates, results);

		// check response 
		if (results[0] == null)
		{
			String msg = "Response from NotesInitTerm.checkServerCertTrust() is empty.";
			_logger.logp(Level.FINER, CLASS_NAME, "CheckCertificateTrustInNotesAddressBook", msg);
			throw new CertificateException(msg);
		}

		// The response bytes are decoded with the platform default charset before being parsed.
		String Responsemsg = new String((byte[]) results[0]);
		FederatedResponseXMLHandler responseHandler = new FederatedResponseXMLHandler(Responsemsg);

		if (!responseHandler.isSSLCertTrusted())
		{
			String msg = "validating SSL certificate chain failed.";
			_logger.logp(Level.FINER, CLASS_NAME, "CheckCertificateTrustInNotesAddressBook", msg);
			throw new CertificateException(msg);
		}
	}

	public void checkClientTrusted(X509Certificate[] cert, String authType) throws CertificateException {
		// Client certificate checks are not supported.
		throw new CertificateException(getErrorMessage(authType, "MethodNotSupported")); 
	}

	/**
	 * Get the error message for the given key.
	 *
	 * @param msgKey The key for the message.
	 * @param defaultMsg The default message.
	 * @return the default message
	 */
	protected String getErrorMessage(String msgKey, String defaultMsg){
		// Ignores the key and returns defaultMsg unchanged; callers pass authType as the key.
		return defaultMsg;
	}

	/**
	 * Synchronized so that concurrent handshakes cannot load the store twice or see a half-set
	 * cache.
	 */
	private synchronized KeyStore loadKeyStore() {
		_logger.entering(CLASS_NAME, "loadKeyStore");

		if (!keyStoresLoaded) {
			InputStream CaCertsFileInputStream = null;
			try {
				// The store type comes from the com.ibm.rcp.security preference keystore.type,
				// with JCEKS as the default. Loading with a null password reads the entries
				// without an integrity check.
				String keyStoreType = Platform.getPreferencesService().getString("com.ibm.rcp.security", "keystore.type", "JCEKS", null);
				KeyStore caCertsKS = KeyStore.getInstance(keyStoreType);
				CaCertsFileInputStream = new FileInputStream(new File(CA_CERTS_FILE));
				caCertsKS.load(CaCertsFileInputStream, null);
				caCertsKeyStore = caCertsKS;
				keyStoresLoaded = true;
			}
			catch (Throwable e) { 
				_logger.logp(Level.SEVERE, CLASS_NAME, "loadKeyStore", e.getMessage(), e);
			}
			finally {
				try {
					if (CaCertsFileInputStream != null){
						CaCertsFileInputStream.close();
					}
				}
				catch (Throwable e) {
				}
			}
		}

		_logger.exiting(CLASS_NAME, "loadKeyStore");
		return caCertsKeyStore;
	}

	private boolean validateCertificateInKeyStore(X509Certificate[] certs) {

		_logger.entering(CLASS_NAME, "validateCertificateInKeyStore");

		boolean isCertTrusted = false;
		try {
			KeyStore keyStore = loadKeyStore();
			if (keyStore != null)
			{
				// Revocation checking is off. Any exception, including a failed validation,
				// becomes false rather than propagating, so checkServerTrusted can fall back to
				// the native check.
				CertPathValidator cpv = CertPathValidator.getInstance(CertPathValidator.getDefaultType());
				CertificateFactory cf = CertificateFactory.getInstance("X509");
				PKIXParameters paramsJava = new PKIXParameters(keyStore);
				paramsJava.setRevocationEnabled(false);
				// The certificate path keeps the order in which the server sent the chain.
				CertPath cp = cf.generateCertPath(Arrays.asList(certs));
				cpv.validate(cp, paramsJava);
				isCertTrusted = true;
			}
		}
		catch (Throwable e) {
			_logger.logp(Level.FINE, CLASS_NAME, "validateCertificateInKeyStore", e.getMessage(), e);
		}

		_logger.exiting(CLASS_NAME, "validateCertificateInKeyStore", isCertTrusted);
		return isCertTrusted;
	}

	public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {

		if (_logger.isLoggable(Level.FINER))
			_logger.entering(CLASS_NAME, "checkServerTrusted", Arrays.toString(certs));

		// A null array fails the assertion, and a null element throws NullPointerException with
		// its index appended.
		Assert.isNotNull(certs, getErrorMessage(authType, "CertsCannotBeNull"));
		for (int i=0; i<certs.length; i++) {
			if (certs[i] == null) {
				throw new NullPointerException(getErrorMessage(authType, "CertsCannotBeNull") + " " + i);
			}
		}

		boolean isCertTrusted = validateCertificateInKeyStore(certs);

		if (!isCertTrusted)
		{
			// Returns normally when the native runtime trusts the chain; otherwise it throws and
			// the handshake is rejected.
			CheckCertificateTrustInNotesAddressBook(certs, authType);
		}

		_logger.exiting(CLASS_NAME, "checkServerTrusted");
	}

	public X509Certificate[] getAcceptedIssuers() {
		_logger.entering(CLASS_NAME, "getAcceptedIssuers");
		// An empty array gives the peer no hint about acceptable certificate issuers.
		return new X509Certificate[0];
	}

	/**
	 * Returns a String representation of this object.
	 * @return java.lang.String
	 */
	public String toString() {
		StringBuffer strBuf = new StringBuffer();
		strBuf.append("X509TrustManageForNFLService");

		return strBuf.toString();
	}
}
