/*
 * Runs ElDCStandardServer end to end, with its X509Sign and PKCS7Sign handlers set up for one
 * freshly made key. One test checks both results of a request against that key. The other feeds in
 * requests that the server or a handler must refuse and matches the start of each exception
 * message.
 */
package com.obnorix.dc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obnorix.ElBase64;
import com.obnorix.dc.handlers.ElDCPKCS7SignOperationHandler;
import com.obnorix.dc.handlers.ElDCX509SignOperationHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ElDCStandardServerTest {

	/**
	 * Both handlers sign with the same key and certificate, so either operation's result can be
	 * checked against key.
	 */
	protected static byte[] process(KeyStore.PrivateKeyEntry key, String request) throws Exception {
		ElDCStandardServer server = new ElDCStandardServer();
		ElDCX509SignOperationHandler opHandler = new ElDCX509SignOperationHandler();
		opHandler.setSigningCertificate(key.getCertificate(), key.getPrivateKey());
		server.addOperationHandler(opHandler);
		ElDCPKCS7SignOperationHandler opHandler7 = new ElDCPKCS7SignOperationHandler();
		opHandler7.setSigningCertificate(key.getCertificate(), key.getPrivateKey());
		server.addOperationHandler(opHandler7);
		ByteArrayOutputStream response = new ByteArrayOutputStream();
		server.process(new ByteArrayInputStream(request.getBytes(StandardCharsets.UTF_8)), response);
		return response.toByteArray();
	}

	@Test
	public void signsX509AndPKCS7Operations() throws Exception {
		KeyStore.PrivateKeyEntry key = ElDCTestKit.newKey("Signer");
		byte[] response = process(key, ElDCTestKit.request("X509Sign"));

		// assertSignedBy reads the first Signature element, which belongs to a1, the X509Sign
		// operation, because results are appended in request order.
		ElDCTestKit.assertSignedBy(response, key.getCertificate().getPublicKey());
		NodeList operations = ElDCTestKit.parse(response).getElementsByTagName("Operation");
		assertEquals(2, operations.getLength());
		Element x509 = (Element) operations.item(0);
		assertEquals("a1", x509.getAttribute("id"));
		assertEquals("X509Sign", x509.getAttribute("type"));
		assertArrayEquals(key.getCertificate().getEncoded(), ElBase64.decodeString(x509.getElementsByTagName("Certificate").item(0).getTextContent()));

		Element pkcs7 = (Element) operations.item(1);
		assertEquals("PKCS7Sign", pkcs7.getAttribute("type"));
		// The CMS signature is checked as detached: the content DATA is supplied here, while the
		// request itself carried only its SHA-256 digest.
		CMSSignedData signed = new CMSSignedData(new CMSProcessableByteArray(ElDCTestKit.DATA),
			ElBase64.decodeString(pkcs7.getElementsByTagName("Signature").item(0).getTextContent()));
		assertTrue(signed.getSignerInfos().iterator().next().verify(
			new JcaSimpleSignerInfoVerifierBuilder().build((X509Certificate) key.getCertificate())));
	}

	@Test
	public void refusesWhatItCannotDo() throws Exception {
		KeyStore.PrivateKeyEntry key = ElDCTestKit.newKey("Signer");
		// Encrypt has no handler and a1 comes first, so the server throws before the PKCS7Sign
		// operation is reached. MD-0 passes through the server unchanged as hashAlgorithm, so that
		// message comes from the handler's process.
		String[][] cases = {
			{ElDCTestKit.request("Encrypt"), "No handler for operation type \"Encrypt\""},
			{"<Request/>", "Not a DC request"},
			{"not XML", "Cannot read the DC request"},
			{"<!DOCTYPE DCRequest [<!ENTITY d \"x\">]>" + ElDCTestKit.request("X509Sign"), "Cannot read the DC request"},
			{ElDCTestKit.request("X509Sign").replace("SHA-256", "MD-0"), "Unknown hash algorithm \"MD-0\""},
		};
		for (String[] c : cases) {
			try {
				process(key, c[0]);
				// fail throws AssertionError, which is not an Exception, so a request that is
				// wrongly accepted is not swallowed by the catch below.
				fail(c[0]);
			} catch (Exception e) {
				// Only the start is compared, since the server appends the parser's own message
				// after its fixed prefix.
				assertTrue(e.getMessage(), e.getMessage().startsWith(c[1]));
			}
		}
	}

}
