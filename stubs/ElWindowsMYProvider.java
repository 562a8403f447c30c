// STAND-IN for the Windows JRE's own provider (SunMSCAPI) and its "Windows-MY" key store,
// which only exists on Windows: these machines lack that host. The store, opened with
// load(null, null), serves the entries of the PKCS#12 file named by the system property
// windows-my.file (its password in windows-my.password); like the Windows store, it hands
// out its keys whatever password is given. The JDK's own PKCS12 key store does the work.
package stubs;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.Enumeration;

public class ElWindowsMYProvider extends Provider {
	private static final long serialVersionUID = 1L;

	public ElWindowsMYProvider() {
		super("ElWindowsMY", "1.6", "Stand-in for the Windows-MY key store");
		put("KeyStore.Windows-MY", ElWindowsMYKeyStore.class.getName());
	}

	public static class ElWindowsMYKeyStore extends KeyStoreSpi {

		protected KeyStore store;
		protected char[] password;

		public void engineLoad(InputStream stream, char[] password) throws IOException {
			this.password = System.getProperty("windows-my.password", "").toCharArray();
			try (InputStream file = new FileInputStream(System.getProperty("windows-my.file"))) {
				this.store = KeyStore.getInstance("PKCS12");
				this.store.load(file, this.password);
			} catch (GeneralSecurityException e) {
				throw new IOException(e);
			}
		}

		public Key engineGetKey(String alias, char[] password) {
			try {
				return this.store.getKey(alias, this.password);
			} catch (GeneralSecurityException e) {
				return null;
			}
		}

		public Certificate[] engineGetCertificateChain(String alias) {
			try {
				return this.store.getCertificateChain(alias);
			} catch (KeyStoreException e) {
				return null;
			}
		}

		public Certificate engineGetCertificate(String alias) {
			try {
				return this.store.getCertificate(alias);
			} catch (KeyStoreException e) {
				return null;
			}
		}

		public String engineGetCertificateAlias(Certificate cert) {
			try {
				return this.store.getCertificateAlias(cert);
			} catch (KeyStoreException e) {
				return null;
			}
		}

		public Enumeration<String> engineAliases() {
			try {
				return this.store.aliases();
			} catch (KeyStoreException e) {
				return null;
			}
		}

		public boolean engineIsKeyEntry(String alias) {
			try {
				return this.store.isKeyEntry(alias);
			} catch (KeyStoreException e) {
				return false;
			}
		}

		// The applet only reads the store
		public Date engineGetCreationDate(String alias) { throw new UnsupportedOperationException(); }
		public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
		public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
		public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
		public void engineDeleteEntry(String alias) { throw new UnsupportedOperationException(); }
		public boolean engineContainsAlias(String alias) { throw new UnsupportedOperationException(); }
		public int engineSize() { throw new UnsupportedOperationException(); }
		public boolean engineIsCertificateEntry(String alias) { throw new UnsupportedOperationException(); }
		public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
	}

}
