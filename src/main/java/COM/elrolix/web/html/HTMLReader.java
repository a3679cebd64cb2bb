/*
 * Parses HTML into dom4j documents by running the TagSoup SAX parser into the namespace-free
 * document factory, with namespace processing and string interning off and two TagSoup features
 * on.
 */
package COM.elrolix.web.html;

import org.ccil.cowan.tagsoup.Parser;
import org.dom4j.io.SAXReader;
import org.xml.sax.SAXException;

public class HTMLReader extends SAXReader {

	public HTMLReader() throws SAXException {
		super(new Parser());
		setDocumentFactory(new HTMLDocumentFactory());
		setFeature("http://xml.org/sax/features/namespaces", false);
		setFeature("http://www.ccil.org/~cowan/tagsoup/features/ignorable-whitespace", true);
		setFeature("http://www.ccil.org/~cowan/tagsoup/features/root-bogons", true);
		setFeature("http://xml.org/sax/features/string-interning", false);
	}
}
