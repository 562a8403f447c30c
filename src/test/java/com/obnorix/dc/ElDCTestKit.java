/*
 * Builds the inputs of the tests and checks their output. Generated RSA keys with self-signed
 * certificates, optionally written to temporary store files, feed the signers. A fixed
 * two-operation request carries the SHA-256 digest of DATA, and a response is parsed and its first
 * signature verified against DATA itself.
 */
package com.obnorix.dc;

import static org.junit.Assert.assertTrue;

import com.obnorix.ElBase64;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.util.Date;

import javax.xml.parsers.DocumentBuilderFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.w3c.dom.Document;

// Keys, stores, a DC request and the check of a DC response, for the tests
public class ElDCTestKit {

	/**
	 * Only its digest travels in a request; the signature checks use the full bytes.
	 */
	public static final byte[] DATA = "Data prepared by the server".getBytes(StandardCharsets.UTF_8);

	public static KeyStore.PrivateKeyEntry newKey(String name) throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair pair = generator.generateKeyPair();
		X500Name dn = new X500Name("CN=" + name);
		Date now = new Date();
		// Issuer and subject are the same name and the certificate is signed with its own key, so
		// it is self-signed. It has serial number 1 and is valid for 86400000 ms, that is 24 hours
		// from now.
		Certificate cert = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(dn, BigInteger.ONE,
			now, new Date(now.getTime() + 86400000L), dn, pair.getPublic()).build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
		return new KeyStore.PrivateKeyEntry(pair.getPrivate(), new Certificate[] {cert});
	}

	// A key store file of the type (JKS or PKCS12) with the keys as key1, key2, ...
	public static File newStore(String type, String password, String keyPassword, KeyStore.PrivateKeyEntry... keys) throws Exception {
		KeyStore store = KeyStore.getInstance(type);
		// Loading with a null stream creates an empty store, which must happen before entries can
		// be set.
		store.load(null, null);
		for (int i=0; i<keys.length; i++) {
			store.setKeyEntry("key" + (i + 1), keys[i].getPrivateKey(), keyPassword.toCharArray(), keys[i].getCertificateChain());
		}
		// The suffix matters: the applet picks the store format from the file extension, and a
		// name without one is refused.
		File file = File.createTempFile("keys", type.equals("JKS") ? ".jks" : ".pfx");
		file.deleteOnExit();
		try (FileOutputStream out = new FileOutputStream(file)) {
			store.store(out, password.toCharArray());
		}
		return file;
	}

	public static String request(String type) throws Exception {
		// %2$s reuses the second argument, so both operations carry the same Base64 digest: a1
		// with the given type, and a2 always PKCS7Sign.
		return String.format("<DCRequest><Operation id=\"a1\" type=\"%s\" hashAlgorithm=\"SHA-256\">%s</Operation>"
			+ "<Operation id=\"a2\" type=\"PKCS7Sign\" hashAlgorithm=\"SHA-256\">%2$s</Operation></DCRequest>",
			type, ElBase64.encodeString(MessageDigest.getInstance("SHA-256").digest(DATA)));
	}

	public static Document parse(byte[] xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml));
	}

	// The X509Sign signature of the response is the key's signature of DATA
	public static void assertSignedBy(byte[] response, PublicKey key) throws Exception {
		// The verifier hashes DATA itself, so it passes only if the signature made over the
		// transmitted digest equals an ordinary SHA256withRSA signature of DATA.
		Signature verifier = Signature.getInstance("SHA256withRSA");
		verifier.initVerify(key);
		verifier.update(DATA);
		// item(0) is the first Signature in document order, the one of operation a1.
		assertTrue(verifier.verify(ElBase64.decodeString(parse(response).getElementsByTagName("Signature").item(0).getTextContent())));
	}

}
