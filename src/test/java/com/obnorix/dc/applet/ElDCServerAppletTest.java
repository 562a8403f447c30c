/*
 * Runs ElDCServerApplet inside the test JVM with a host built here, and checks each path through
 * its store, key and process panels. Dynamic proxies take the place of the applet stub and
 * context: they serve parameters from params and record shown URLs. A local HTTP server records
 * each post and answers with queued status codes, and a daemon thread records and closes every
 * message dialog. Tests call the button handlers directly, then inspect panels, recorded messages
 * and what was posted.
 */
package com.obnorix.dc.applet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obnorix.ElBase64;
import com.obnorix.dc.ElDCTestKit;

import com.sun.net.httpserver.HttpServer;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Color;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stubs.ElWindowsMYProvider;

// Drives the applet through its own buttons, the way its host and its user do
public class ElDCServerAppletTest {

	protected HttpServer server;
	/**
	 * Status codes for the HTTP server to answer with, first one first; when the list is empty it
	 * answers 200.
	 */
	protected List<Integer> codes = Collections.synchronizedList(new ArrayList<Integer>());
	/**
	 * Each post is recorded as its query string, a line break, then the body; the list is filled
	 * on the server's threads, hence synchronized.
	 */
	protected List<String> posts = Collections.synchronizedList(new ArrayList<String>());
	protected List<URL> shown = new ArrayList<URL>();
	protected Map<String, String> params = new HashMap<String, String>();
	/**
	 * Static because the closer thread below serves all tests. setUp empties it, and it is
	 * synchronized since the Swing thread adds to it while the test thread reads it.
	 */
	protected static List<String> messages = Collections.synchronizedList(new ArrayList<String>());

	static {
		// JOptionPane dialogs are modal: note each message and close its dialog
		Thread closer = new Thread(() -> {
			// A modal dialog blocks the thread that opened it until it closes, so without this
			// loop any step that shows a message would hang the test. Exceptions are ignored so
			// the loop keeps running.
			while (true) {
				try {
					SwingUtilities.invokeAndWait(() -> {
						for (Window window : Window.getWindows()) {
							if ((window instanceof JDialog) && window.isShowing()) {
								// The message is taken from the JOptionPane that is the first
								// component of the dialog's content pane.
								messages.add(String.valueOf(((JOptionPane) ((JDialog) window).getContentPane().getComponent(0)).getMessage()));
								window.dispose();
							}
						}
					});
					Thread.sleep(50);
				} catch (Exception e) { }
			}
		});
		closer.setDaemon(true);
		closer.start();
	}

	@Before
	public void setUp() throws Exception {
		messages.clear();
		// Port 0 lets the system pick a free port, which is read back below to build DataURL.
		this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		this.server.createContext("/", exchange -> {
			this.posts.add(exchange.getRequestURI().getQuery() + "\n" + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// Passing -1 sends the status with no response body.
			exchange.sendResponseHeaders(this.codes.isEmpty() ? 200 : this.codes.remove(0), -1);
			exchange.close();
		});
		this.server.start();
		// The applet receives the DC request as Base64 of its UTF-8 XML.
		this.params.put("Data", ElBase64.encodeString(ElDCTestKit.request("X509Sign").getBytes(StandardCharsets.UTF_8)));
		this.params.put("DataURL", "http://127.0.0.1:" + this.server.getAddress().getPort() + "/post");
		// The space checks encoding: posted expects the query as sessionid=s+1.
		this.params.put("SessionID", "s 1");
	}

	@After
	public void tearDown() {
		this.server.stop(0);
		// Removes the providers that the token and Windows tests add; a name that is not installed
		// is ignored.
		Security.removeProvider("SunPKCS11-SoftHSM");
		Security.removeProvider("SunPKCS11-Another");
		Security.removeProvider("ElWindowsMY");
	}

	protected ElDCServerApplet start() {
		ElDCServerApplet applet = new ElDCServerApplet();
		// Only showDocument is acted on, recording its URL. The boolean from add is ignored
		// because showDocument is void, and every other call returns null.
		AppletContext context = (AppletContext) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {AppletContext.class},
			(proxy, method, args) -> method.getName().equals("showDocument") ? this.shown.add((URL) args[0]) : null);
		// A parameter missing from params, or put there as null, reads as null, the same as an
		// absent applet parameter.
		applet.setStub((AppletStub) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {AppletStub.class},
			(proxy, method, args) -> method.getName().equals("getParameter") ? this.params.get(args[0])
				: method.getName().equals("getAppletContext") ? context : null));
		// Only init is called; the rest is driven through the button handlers.
		applet.init();
		return applet;
	}

	protected ElDCServerApplet openFile(File file, String password) {
		ElDCServerApplet applet = start();
		applet.radioFile.doClick();
		// Chooses file storage and presses Next once. With one key in the store this lands on the
		// process panel, and with several on the key panel.
		applet.textFileName.setText(file == null ? "" : file.getPath());
		applet.textFilePassword.setText(password);
		applet.buttonNextClick(applet.buttonNext);
		return applet;
	}

	protected byte[] posted() {
		assertEquals(1, this.posts.size());
		// Exactly one post must have arrived, with the session as its query; the returned body is
		// the DC response XML.
		assertTrue(this.posts.get(0), this.posts.get(0).startsWith("sessionid=s+1\n"));
		return this.posts.get(0).substring(this.posts.get(0).indexOf('\n') + 1).getBytes(StandardCharsets.UTF_8);
	}

	@Test
	public void startsWithItsParameters() {
		// #102030 is read as red 0x10, green 0x20 and blue 0x30 for the panel background.
		this.params.put("COLOR", "#102030");
		this.params.put("AllowFileStorage", "no");
		this.params.put("AllowTokenStorage", "no");
		this.params.remove("DataURL");
		this.params.put("GoURL", "done.html");
		ElDCServerApplet applet = start();
		assertEquals(new Color(0x10, 0x20, 0x30), applet.panelStore.getBackground());
		assertEquals("done.html", applet.labelUrlText.getText());
		assertFalse(applet.buttonNext.isEnabled());
		assertTrue(applet.panelStore.isVisible());
	}

	@Test
	public void signsWithPFXAndPostsToDataURL() throws Exception {
		KeyStore.PrivateKeyEntry key = ElDCTestKit.newKey("PFX");
		ElDCServerApplet applet = openFile(ElDCTestKit.newStore("PKCS12", "secret1", "secret1", key), "secret1");
		assertTrue(applet.panelProcess.isVisible());
		// Back from the process panel returns to the store panel, since a single key skipped the
		// key panel. The two Next presses then reopen the store and sign.
		applet.buttonBackClick(applet.buttonBack);
		assertTrue(applet.panelStore.isVisible());
		applet.buttonNextClick(applet.buttonNext);
		applet.buttonNextClick(applet.buttonNext);
		// An empty list means no dialog was shown at any step.
		assertEquals(Collections.emptyList(), messages);
		ElDCTestKit.assertSignedBy(posted(), key.getCertificate().getPublicKey());
		assertTrue(applet.labelProgressText.getText().startsWith("SUCCEEDED"));
	}

	@Test
	public void sendsBrowserToGoURLWithoutDataURL() throws Exception {
		KeyStore.PrivateKeyEntry key = ElDCTestKit.newKey("PFX");
		this.params.remove("DataURL");
		this.params.put("GoURL", "http://127.0.0.1/done?step=2");
		ElDCServerApplet applet = openFile(ElDCTestKit.newStore("PKCS12", "secret1", "secret1", key), "secret1");
		applet.buttonNextClick(applet.buttonNext);
		assertEquals(1, this.shown.size());
		String query = this.shown.get(0).getQuery();
		// Without DataURL the response goes to GoURL through showDocument. Its own query step=2 is
		// kept, and sessionid and data are appended.
		assertTrue(query, query.startsWith("step=2&sessionid=s+1&data="));
		// data is the URL-encoded Base64 of the response XML, so it is URL-decoded first and then
		// Base64-decoded.
		ElDCTestKit.assertSignedBy(ElBase64.decodeString(URLDecoder.decode(query.substring(query.indexOf("data=") + 5), "utf-8")),
			key.getCertificate().getPublicKey());
	}

	@Test
	public void signsWithTokenAndLogsItOut() throws Exception {
		// The setup script must exit 0 before any provider is added; its combined output goes to
		// target/softhsm.log.
		assertEquals(0, new ProcessBuilder("sh", "example/softhsm.sh").redirectErrorStream(true).redirectOutput(new File("target/softhsm.log")).start().waitFor());
		Security.addProvider(Security.getProvider("SunPKCS11").configure("example/softhsm.cfg"));
		// A configuration string starting with -- is read inline rather than as a file name. The
		// provider is named SunPKCS11-Another, which tearDown removes.
		Security.addProvider(Security.getProvider("SunPKCS11").configure("--name = Another\nlibrary = /usr/lib/softhsm/libsofthsm2.so"));
		ElDCServerApplet applet = start();
		assertEquals("Another", applet.comboToken.getSelectedItem());
		assertEquals("SoftHSM", applet.comboToken.getItemAt(1));
		assertTrue(applet.comboToken.isEnabled());

		// With Token given, the token radio is preselected and the combo is locked to that token.
		this.params.put("Token", "SoftHSM");
		applet = start();
		assertTrue(applet.radioToken.isSelected());
		assertEquals("SoftHSM", applet.comboToken.getSelectedItem());
		assertFalse(applet.comboToken.isEnabled());
		applet.textTokenPassword.setText("1234");
		applet.buttonNextClick(applet.buttonNext);
		applet.buttonNextClick(applet.buttonNext);
		assertEquals(Collections.emptyList(), messages);
		byte[] response = posted();
		X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(
			ElBase64.decodeString(ElDCTestKit.parse(response).getElementsByTagName("Certificate").item(0).getTextContent())));
		// The certificate comes from the token as set up by the script, so the signature is
		// checked against the public key in that certificate.
		assertEquals("CN=Token", cert.getSubjectX500Principal().getName());
		ElDCTestKit.assertSignedBy(response, cert.getPublicKey());

		// Logged out after signing: a wrong PIN is refused again
		applet = start();
		applet.textTokenPassword.setText("0000");
		applet.buttonNextClick(applet.buttonNext);
		assertTrue(messages.toString(), messages.get(0).startsWith("Failed to open cryptographic token or smart card"));
	}

	@Test
	public void signsWithWindowsStorage() throws Exception {
		KeyStore.PrivateKeyEntry key = ElDCTestKit.newKey("Windows");
		// ElWindowsMYProvider serves this PFX as the Windows-MY store; once it is installed, the
		// applet preselects Windows storage.
		System.setProperty("windows-my.file", ElDCTestKit.newStore("PKCS12", "secret1", "secret1", key).getPath());
		System.setProperty("windows-my.password", "secret1");
		Security.addProvider(new ElWindowsMYProvider());
		ElDCServerApplet applet = start();
		assertTrue(applet.radioWindows.isSelected());
		applet.buttonNextClick(applet.buttonNext);
		assertTrue(applet.panelProcess.isVisible());
		applet.buttonNextClick(applet.buttonNext);
		ElDCTestKit.assertSignedBy(posted(), key.getCertificate().getPublicKey());

		// A store with two keys stops at the key panel, with one row for each key.
		System.setProperty("windows-my.file", ElDCTestKit.newStore("PKCS12", "secret1", "secret1", key, ElDCTestKit.newKey("Other")).getPath());
		applet = start();
		applet.buttonNextClick(applet.buttonNext);
		assertTrue(applet.panelKey.isVisible());
		assertEquals(2, applet.tableModel.getRowCount());
		assertEquals(Collections.emptyList(), messages);
	}

	@Test
	public void choosesOneOfTwoPFXKeys() throws Exception {
		KeyStore.PrivateKeyEntry second = ElDCTestKit.newKey("Second");
		ElDCServerApplet applet = openFile(ElDCTestKit.newStore("PKCS12", "secret1", "secret1", ElDCTestKit.newKey("First"), second), "secret1");
		assertTrue(applet.panelKey.isVisible());
		assertFalse(applet.textKeyPassword.isVisible());
		// Rows need not follow store order, so the test selects the row whose alias is key2, the
		// second key newStore wrote.
		int row = applet.tableModel.getValueAt(0, 0).equals("key2") ? 0 : 1;
		applet.tableCertificates.setRowSelectionInterval(row, row);
		applet.buttonNextClick(applet.buttonNext);
		assertTrue(applet.panelProcess.isVisible());
		// When a key was chosen from several, Back from the process panel returns to the key
		// panel.
		applet.buttonBackClick(applet.buttonBack);
		assertTrue(applet.panelKey.isVisible());
		applet.buttonNextClick(applet.buttonNext);
		applet.buttonNextClick(applet.buttonNext);
		assertEquals(Collections.emptyList(), messages);
		ElDCTestKit.assertSignedBy(posted(), second.getCertificate().getPublicKey());
	}

	@Test
	public void asksForTheOwnPasswordOfAJKSKey() throws Exception {
		KeyStore.PrivateKeyEntry key = ElDCTestKit.newKey("JKS");
		// Store and key passwords differ here, and the key panel shows a key password field.
		ElDCServerApplet applet = openFile(ElDCTestKit.newStore("JKS", "storepass", "keypass", key), "storepass");
		assertTrue(applet.panelKey.isVisible());
		assertTrue(applet.textKeyPassword.isVisible());
		// Pressing Next with no row selected and then with a wrong key password each show one
		// dialog, and they are checked in that order at the end.
		applet.tableCertificates.clearSelection();
		applet.buttonNextClick(applet.buttonNext);
		applet.tableCertificates.setRowSelectionInterval(0, 0);
		applet.textKeyPassword.setText("wrong");
		applet.buttonNextClick(applet.buttonNext);
		assertTrue(applet.panelKey.isVisible());
		applet.textKeyPassword.setText("keypass");
		applet.buttonNextClick(applet.buttonNext);
		applet.buttonNextClick(applet.buttonNext);
		assertEquals(2, messages.size());
		assertTrue(messages.get(0).startsWith("You have to choose a certificate"));
		assertTrue(messages.get(1).startsWith("Key password is invalid"));
		ElDCTestKit.assertSignedBy(posted(), key.getCertificate().getPublicKey());
	}

	@Test
	public void refusesFilesItCannotOpen() throws Exception {
		File pfx = ElDCTestKit.newStore("PKCS12", "secret1", "secret1", ElDCTestKit.newKey("PFX"));
		String home = System.getProperty("user.home");
		// user.home points at a directory that does not exist, so with no file name the load fails
		// and the message is expected to name .keystore. The old value is restored in finally for
		// the other tests.
		System.setProperty("user.home", pfx.getParent() + File.separator + "none");
		try {
			assertTrue(openFile(null, "").panelStore.isVisible());
		} finally {
			System.setProperty("user.home", home);
		}
		// The file keys has no extension and the .txt one has an unknown extension; the last call
		// opens a real PFX with a wrong password.
		openFile(new File(pfx.getParent(), "keys"), "secret1");
		openFile(new File(pfx.getPath() + ".txt"), "secret1");
		openFile(pfx, "wrong");
		assertEquals(4, messages.size());
		assertTrue(messages.get(0), messages.get(0).startsWith("Failed to load the java key store") && messages.get(0).contains(".keystore"));
		assertTrue(messages.get(1).startsWith("Cannot determine the format of the key store because of no file extension"));
		assertTrue(messages.get(2).startsWith("Cannot determine the format of the key store: unknown file extension"));
		assertTrue(messages.get(3).startsWith("Failed to load the PFX file"));
	}

	@Test
	public void reportsWhatFailsAndTriesAgain() throws Exception {
		File pfx = ElDCTestKit.newStore("PKCS12", "secret1", "secret1", ElDCTestKit.newKey("PFX"));
		// %%% is not Base64, and <Other/> is Base64 of XML that is not a DC request, so signing
		// fails. With DataURL removed and no GoURL set, there is nowhere to send the result.
		String[][] cases = {
			{"Data", null, "No data to sign"},
			{"Data", "%%%", "Failed to decode the data"},
			{"Data", ElBase64.encodeString("<Other/>".getBytes()), "Failed to sign the data"},
			{"DataURL", null, "No URL specified"},
		};
		for (String[] c : cases) {
			// put returns the old value, which is restored after the step; putting null makes
			// getParameter return null, as if the parameter were absent.
			String value = this.params.put(c[0], c[1]);
			ElDCServerApplet applet = openFile(pfx, "secret1");
			applet.buttonNextClick(null);
			this.params.put(c[0], value);
			assertTrue(messages.toString(), messages.remove(0).startsWith(c[2]));
			assertTrue(applet.buttonNext.isEnabled());
			// After a failure Next stays enabled, and Back is enabled only when the Data parameter
			// was at fault.
			assertEquals(c[0].equals("Data"), applet.buttonBack.isEnabled());
		}
		// The first post is answered 500 and the retry 200, since the queue is empty by then.
		this.codes.add(500);
		ElDCServerApplet applet = openFile(pfx, "secret1");
		applet.buttonNextClick(applet.buttonNext);
		assertTrue(messages.remove(0).contains("HTTP Error: 500"));
		assertEquals("Try Again", applet.buttonNext.getText());
		assertTrue(applet.buttonNext.isEnabled());
		// Drops the failed post so that posted sees only the retry.
		this.posts.clear();
		applet.buttonNextClick(applet.buttonNext);
		assertTrue(applet.labelProgressText.getText().startsWith("SUCCEEDED"));
		posted();
	}

}
