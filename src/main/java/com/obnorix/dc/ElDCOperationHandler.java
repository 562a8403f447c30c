package com.obnorix.dc;

import com.obnorix.ElBase64;

import org.w3c.dom.Element;

// An operation handler does the operations of one type for ElDCStandardServer
public abstract class ElDCOperationHandler {

	// The value of the type attribute of the operations the handler does
	public abstract String getOperationType();

	// Does one operation on the digest made with hashAlgorithm (a JCA name, e.g. SHA-256)
	// and adds its results to the response's Operation element
	public abstract void process(String hashAlgorithm, byte[] digest, Element response) throws Exception;

	protected void addResult(Element response, String name, byte[] value) {
		Element result = response.getOwnerDocument().createElement(name);
		result.setTextContent(ElBase64.encodeString(value));
		response.appendChild(result);
	}

}
