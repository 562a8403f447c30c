/*
 * Turns one DC request into one DC response. process parses the whole request, then walks the
 * Operation children of DCRequest in order. For each one it takes the handler that
 * addOperationHandler stored under that operation's type attribute, and the handler appends its
 * results to a new Operation element. The response is serialized only after every operation has
 * succeeded, so any failure throws before a byte reaches the output stream.
 */
package com.obnorix.dc;

import com.obnorix.ElBase64;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

// Reads a DC request (UTF-8 XML):
//   <DCRequest><Operation id="..." type="..." hashAlgorithm="...">Base64 of the digest</Operation>...</DCRequest>
// hands each operation to the handler registered for its type, and writes the DC response:
//   <DCResponse><Operation id="..." type="...">results of the handler</Operation>...</DCResponse>
public class ElDCStandardServer {

	protected Map<String, ElDCOperationHandler> handlers = new HashMap<String, ElDCOperationHandler>();

	public void addOperationHandler(ElDCOperationHandler handler) {
		// A second handler for the same type replaces the first.
		this.handlers.put(handler.getOperationType(), handler);
	}

	public void process(InputStream request, OutputStream response) throws Exception {

		Document input;
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Any DOCTYPE makes the parse fail, which is reported as "Cannot read the DC request"
			// with the parser's message appended.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			input = factory.newDocumentBuilder().parse(request);
		} catch (Exception e) {
			throw new Exception("Cannot read the DC request: " + e.getMessage(), e);
		}
		if (!input.getDocumentElement().getTagName().equals("DCRequest")) {
			throw new Exception("Not a DC request: " + input.getDocumentElement().getTagName());
		}

		Document output = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = output.createElement("DCResponse");
		output.appendChild(root);

		// Only direct children are visited. Text nodes, such as white space between elements, and
		// elements with other names are skipped.
		for (Node node = input.getDocumentElement().getFirstChild(); node != null; node = node.getNextSibling()) {
			if (!(node instanceof Element) || !((Element) node).getTagName().equals("Operation")) {
				continue;
			}
			Element operation = (Element) node;
			// DOM getAttribute returns an empty string for a missing attribute, so an Operation
			// without a type looks up the handler stored under "".
			String type = operation.getAttribute("type");
			ElDCOperationHandler handler = this.handlers.get(type);
			if (handler == null) {
				throw new Exception(String.format("No handler for operation type \"%s\"", type));
			}
			Element result = output.createElement("Operation");
			result.setAttribute("id", operation.getAttribute("id"));
			result.setAttribute("type", type);
			// An empty element decodes to an empty digest. Text that is not Base64 throws
			// IllegalArgumentException out of process.
			handler.process(operation.getAttribute("hashAlgorithm"), ElBase64.decodeString(operation.getTextContent()), result);
			root.appendChild(result);
		}

		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		transformer.transform(new DOMSource(output), new StreamResult(response));
	}

}
