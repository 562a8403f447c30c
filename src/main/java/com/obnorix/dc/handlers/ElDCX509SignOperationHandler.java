/*
 * Signs a precomputed digest with RSA PKCS#1 v1.5 and adds the signer's certificate chain after
 * the signature. setSigningCertificate must run before process, and setKeyStore is optional. The
 * response gets one Signature element, then one Certificate element per chain entry.
 */
package com.obnorix.dc.handlers;

import com.obnorix.dc.ElDCOperationHandler;

import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.DigestInfo;
import org.bouncycastle.operator.DefaultDigestAlgorithmIdentifierFinder;
import org.w3c.dom.Element;

// Operation type X509Sign: an RSA PKCS#1 v1.5 signature of the digest;
// the response holds the signature and the signer's certificate chain, signer first
public class ElDCX509SignOperationHandler extends ElDCOperationHandler {

	protected KeyStore keyStore;
	protected Certificate signingCert;
	protected Key signingKey;

	public void setKeyStore(KeyStore keyStore) {
		this.keyStore = keyStore;
	}

	public void setSigningCertificate(Certificate cert, Key key) {
		this.signingCert = cert;
		this.signingKey = key;
	}

	@Override
	public String getOperationType() {
		return "X509Sign";
	}

	@Override
	public void process(String hashAlgorithm, byte[] digest, Element response) throws Exception {

		// NONEwithRSA over the DER DigestInfo works with a key of any provider, a token's included
		AlgorithmIdentifier algorithm = new DefaultDigestAlgorithmIdentifierFinder().find(hashAlgorithm);
		// The finder yields null for a name it does not know, e.g. a misspelled hash.
		if (algorithm == null) {
			throw new Exception(String.format("Unknown hash algorithm \"%s\"", hashAlgorithm));
		}
		// DigestInfo pairs the hash OID, with NULL parameters, and the digest; RSA signs this
		// encoding directly.
		DigestInfo info = new DigestInfo(new AlgorithmIdentifier(algorithm.getAlgorithm(), DERNull.INSTANCE), digest);
		Signature signer = Signature.getInstance("NONEwithRSA");
		signer.initSign((PrivateKey) this.signingKey);
		signer.update(info.getEncoded("DER"));
		addResult(response, "Signature", signer.sign());

		Certificate[] chain = null;
		if (this.keyStore != null) {
			// A null alias means the store holds no entry with this certificate.
			String alias = this.keyStore.getCertificateAlias(this.signingCert);
			if (alias != null) {
				chain = this.keyStore.getCertificateChain(alias);
			}
		}
		// Without a key store or a matching entry, only the signing certificate is returned.
		if (chain == null) {
			chain = new Certificate[] {this.signingCert};
		}
		for (int i=0; i<chain.length; i++) {
			addResult(response, "Certificate", chain[i].getEncoded());
		}
	}

}
