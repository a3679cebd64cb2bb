package COM.elrolix.utility.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import COM.elrolix.utility.gui.IGUIType.TypeName;

public class GUITypesTest {

	static IGUIType create(String sLine) throws GUILinesException {
		return GUITypesHelper.createDefaultFactory().create(sLine);
	}

	/** The options as "key=caption", comma separated. */
	static String options(IGUIType t) {
		StringBuilder sb = new StringBuilder();
		for (IListableOption o : ((IListableGUIType) t).getOptions())
			sb.append(sb.length() == 0 ? "" : ",").append(o.getKey()).append('=').append(o.getCaption());
		return sb.toString();
	}

	@Test
	public void createsTypesFromGUILines() throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();

		IGUIType t = create("GUI OPTIONAL TEXT NAME Your name::");
		assertEquals(TypeName.TEXT, t.getType());
		assertEquals("NAME", t.getName());
		assertEquals("Your name", t.getCaption());
		assertTrue(t.isOptional());
		Element input = (Element) t.toWidgetXHTML(doc, "Bob");
		assertEquals("input text NAME Bob", input.getTagName() + " " + input.getAttribute("type") + " "
				+ input.getAttribute("name") + " " + input.getAttribute("value"));

		t = create("GUI INTEGER COUNT How many:");
		assertEquals(TypeName.INTEGER, t.getType());
		assertEquals("How many", t.getCaption());
		assertFalse(t.isOptional());
		assertEquals("text", ((Element) t.toWidgetXHTML(doc, "3")).getAttribute("type"));

		t = create("GUI CHOICE COLOR red%green%blue Colour:");
		assertEquals(TypeName.CHOICE, t.getType());
		assertEquals("red=red,green=green,blue=blue", options(t));
		assertEquals("Colour", t.getCaption());
		Element select = (Element) t.toWidgetXHTML(doc, "green");
		assertEquals("select COLOR", select.getTagName() + " " + select.getAttribute("name"));
		assertEquals(4, select.getElementsByTagName("option").getLength()); // an empty one first
		assertEquals("1", ((Element) select.getElementsByTagName("option").item(2)).getAttribute("selected"));

		// alias lists are caption,key pairs with escapes decoded
		t = create("GUI LOOKUP_CHOICE FMT Comma<space>separated,CSV%Tab,TSV Format:");
		assertEquals(TypeName.LOOKUP_CHOICE, t.getType());
		assertEquals("CSV=Comma separated,TSV=Tab", options(t));
		assertEquals("Format", t.getCaption());

		for (String sBad : new String[] { "FOO TEXT NAME", "GUI TEXT" })
			try {
				create(sBad);
				fail(sBad);
			} catch (GUILinesException e) {
				// expected
			}
	}

	@Test
	public void optionListsEndAtTheirLastOption() throws Exception {
		// a trailing delimiter or a closing quote at the very end
		assertEquals("A=A,B=B", options(create("GUI CHOICE X A%B%")));
		assertEquals("A=A,C D=C D", options(create("GUI CHOICE X A%\"C D\"")));
		// a space after a quoted option ends the list; the rest is the caption
		IGUIType t = create("GUI CHOICE X A%\"C D\" Pick:");
		assertEquals("A=A,C D=C D", options(t));
		assertEquals("Pick", t.getCaption());
		t = create("GUI LOOKUP_CHOICE X Yes,\"Y\" Pick:");
		assertEquals("Y=Yes", options(t));
		assertEquals("Pick", t.getCaption());
	}
}
