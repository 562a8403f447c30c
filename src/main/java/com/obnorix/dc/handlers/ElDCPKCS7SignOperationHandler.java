/*
 * Signs a digest the caller already computed, producing a detached CMS SignedData with RSA.
 * setSigningCertificate must run before process, whose casts need a PrivateKey and an
 * X509Certificate. The provider below returns the given digest, so the messageDigest signed
 * attribute carries it unchanged. The DER result goes out as one Base64 Signature element.
 */
package com.obnorix.dc.handlers;

import com.obnorix.dc.ElDCOperationHandler;

import java.io.OutputStream;
import java.security.Key;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cms.CMSAbsentContent;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.w3c.dom.Element;

// Operation type PKCS7Sign: a detached PKCS#7 (CMS) SignedData whose signed attributes
// carry the given digest as messageDigest; it holds the signer's certificate
public class ElDCPKCS7SignOperationHandler extends ElDCOperationHandler {

	protected Certificate signingCert;
	protected Key signingKey;

	public void setSigningCertificate(Certificate cert, Key key) {
		this.signingCert = cert;
		this.signingKey = key;
	}

	@Override
	public String getOperationType() {
		return "PKCS7Sign";
	}

	@Override
	public void process(String hashAlgorithm, byte[] digest, Element response) throws Exception {

		// The data was hashed by the server: its digest stands in for the digest calculator's
		DigestCalculatorProvider digests = (AlgorithmIdentifier algorithm) -> new DigestCalculator() {
			public AlgorithmIdentifier getAlgorithmIdentifier() {
				return algorithm;
			}
			public OutputStream getOutputStream() {
				// Bytes written here are dropped; only getDigest feeds the signed attributes.
				return OutputStream.nullOutputStream();
			}
			public byte[] getDigest() {
				return digest;
			}
		};

		CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
		// The JCA signature name is the hash name without hyphens, e.g. SHA-256 gives
		// SHA256withRSA.
		generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(digests).build(
			new JcaContentSignerBuilder(hashAlgorithm.replace("-", "") + "withRSA").build((PrivateKey) this.signingKey),
			(X509Certificate) this.signingCert));
		// The certificate goes into the SignedData's certificate set, so a verifier can find the
		// signer's key without a separate lookup.
		generator.addCertificate(new JcaX509CertificateHolder((X509Certificate) this.signingCert));
		// Absent content with encapsulate false leaves the data out, so the verifier must supply
		// it.
		addResult(response, "Signature", generator.generate(new CMSAbsentContent(), false).getEncoded("DER"));
	}

}
