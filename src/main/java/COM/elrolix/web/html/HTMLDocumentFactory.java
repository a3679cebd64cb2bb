/*
 * Builds dom4j DOM documents and names without namespaces. Documents get a null namespace URI, and
 * the overridden QName factories keep only the name string, dropping any prefix, URI or Namespace
 * argument.
 */
package COM.elrolix.web.html;

import org.dom4j.Namespace;
import org.dom4j.QName;
import org.dom4j.dom.DOMDocumentFactory;
import org.w3c.dom.Document;
import org.w3c.dom.DocumentType;

public class HTMLDocumentFactory extends DOMDocumentFactory {

	private static final long serialVersionUID = 9090506695487156995L;

	@Override
	public Document createDocument(String namespaceURI, String qualifiedName, DocumentType docType) {
		return super.createDocument(null, qualifiedName, docType);
	}

	@Override
	public Object getFeature(String feature, String version) {
		// No DOM feature objects are offered, whatever feature or version is asked for.
		return null;
	}

	@Override
	public QName createQName(String localName, Namespace namespace) {
		return super.createQName(localName);
	}

	@Override
	public QName createQName(String name, String prefix, String uri) {
		return super.createQName(name);
	}

	@Override
	public QName createQName(String qualifiedName, String uri) {
		return super.createQName(qualifiedName);
	}
}
