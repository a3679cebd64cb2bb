/*
 * Parses GUI lines through the default type factory and checks the types that come out: their
 * kind, name, caption and optional flag, the option lists of choice types, and the XHTML widgets
 * they build into a DOM document. It also checks the HTML and XHTML rows the formatters write. A
 * line is read as the GUI keyword, an optional OPTIONAL flag, a type name, a parameter name, any
 * type-specific data such as a percent-separated option list, and a caption. The expected captions
 * show the trailing colons dropped. Malformed lines are expected to throw GUILinesException.
 */
package COM.elrolix.utility.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import COM.elrolix.fmeserver.api.StandInServer;

import COM.elrolix.utility.gui.IGUIType.TypeName;

public class GUITypesTest {

	/**
	 * Parses one GUI line with the default factory; every test in this class uses it.
	 */
	static IGUIType create(String sLine) throws GUILinesException {
		return GUITypesHelper.createDefaultFactory().create(sLine);
	}

	/** The options as "key=caption", comma separated. */
	static String options(IGUIType t) {
		StringBuilder sb = new StringBuilder();
		// The cast fails with ClassCastException for a type that is not listable, so call this
		// only on choice types.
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
		// The input's value attribute carries the value passed as the second argument.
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
		// A plain CHOICE list uses each option as both its key and its caption.
		assertEquals("red=red,green=green,blue=blue", options(t));
		assertEquals("Colour", t.getCaption());
		Element select = (Element) t.toWidgetXHTML(doc, "green");
		assertEquals("select COLOR", select.getTagName() + " " + select.getAttribute("name"));
		assertEquals(4, select.getElementsByTagName("option").getLength()); // an empty one first
		// Index 0 is the empty option, red is at 1 and green at 2, so the passed value "green"
		// marks item 2 as selected with "1".
		assertEquals("1", ((Element) select.getElementsByTagName("option").item(2)).getAttribute("selected"));

		// alias lists are caption,key pairs with escapes decoded
		t = create("GUI LOOKUP_CHOICE FMT Comma<space>separated,CSV%Tab,TSV Format:");
		assertEquals(TypeName.LOOKUP_CHOICE, t.getType());
		// The <space> escape becomes a space, and each pair is caption first and key second, so
		// Tab,TSV gives key TSV with caption Tab.
		assertEquals("CSV=Comma separated,TSV=Tab", options(t));
		assertEquals("Format", t.getCaption());

		// a password field does not write the stored password into the page
		input = (Element) create("GUI PASSWORD PW Password:").toWidgetXHTML(doc, "secret");
		assertEquals("password", input.getAttribute("type"));
		assertFalse(input.hasAttribute("value"));

		// Each line must throw: one not starting with GUI, one with a type but no name, and an
		// empty line.
		for (String sBad : new String[] { "FOO TEXT NAME", "GUI TEXT", "" })
			try {
				create(sBad);
				fail(sBad);
			} catch (GUILinesException e) {
				// expected
			}
		// a list whose last character is a quote is malformed
		DefaultGUITypeFactory factory = new DefaultGUITypeFactory();
		try {
			// Tokenizer is an inner class, so it is created through the factory instance.
			factory.parsePercentStringList(factory.new Tokenizer("A%\""), false);
			fail();
		} catch (GUILinesException e) {
			// expected
		}
	}

	@Test
	public void optionListsEndAtTheirLastOption() throws Exception {
		// a trailing delimiter or a closing quote at the very end
		assertEquals("A=A,B=B", options(create("GUI CHOICE X A%B%")));
		// "No," has nothing after its comma and gives no option, so only Yes,Y is left.
		assertEquals("Y=Yes", options(create("GUI LOOKUP_CHOICE X Yes,Y%No,")));
		// The quotes are stripped, and the space inside them stays part of the option.
		assertEquals("A=A,C D=C D", options(create("GUI CHOICE X A%\"C D\"")));
		// a space after a quoted option ends the list; the rest is the caption
		IGUIType t = create("GUI CHOICE X A%\"C D\" Pick:");
		assertEquals("A=A,C D=C D", options(t));
		assertEquals("Pick", t.getCaption());
		t = create("GUI LOOKUP_CHOICE X Yes,\"Y\" Pick:");
		assertEquals("Y=Yes", options(t));
		assertEquals("Pick", t.getCaption());
	}
	@Test
	public void formattersRenderRowsOfInputsAndSelects() throws Exception {
		HTMLGUITypeFormatter html = new HTMLGUITypeFormatter();
		// The prefix goes before every input's name, the width becomes a size attribute, and each
		// non-optional row ends with a span of this class.
		html.setNamePrefix("p_");
		html.setInputWidth(20);
		html.setRequiredClass("req");
		String s = html.toNative(GUITypesHelper.createDefaultFactory(), Arrays.asList("GUI OPTIONAL TEXT NAME Your name:",
				"GUI INTEGER COUNT How many:", "GUI CHOICE COLOR red%green Colour:", "GUI LOOKUP_CHOICE FMT Comma,CSV%Tab,TSV Format:"),
				Collections.singletonMap("FMT", "TSV"));
		String sRequired = " <span class=\"req\">*</span> </td> </tr>";
		// Whitespace is collapsed before comparing, so only the order of tags and text counts. The
		// optional NAME row has no span, and only FMT is given a value, so only its TSV option is
		// selected.
		assertEquals("<tr> <td>Your name</td> <td noWrap=\"1\"> <input name=\"p_NAME\" type=\"text\" size=\"20\"> </td> </tr>"
				+ " <tr> <td>How many</td> <td noWrap=\"1\"> <input name=\"p_COUNT\" type=\"text\" size=\"20\">" + sRequired
				+ " <tr> <td>Colour</td> <td noWrap=\"1\"> <select name=\"p_COLOR\"> <option></option> <option value=\"red\">red</option>"
				+ " <option value=\"green\">green</option> </select>" + sRequired
				+ " <tr> <td>Format</td> <td noWrap=\"1\"> <select name=\"p_FMT\"> <option></option> <option value=\"CSV\">Comma</option>"
				+ " <option value=\"TSV\" selected=\"1\">Tab</option> </select>" + sRequired, s.replaceAll("\\s+", " ").trim());
		// Formatting a single type gives a div rather than a table row, and the passed value
		// appears in the input.
		assertEquals("<div>How many <input name=\"p_COUNT\" type=\"text\" value=\"3\" size=\"20\"> <span class=\"req\">*</span> </div>",
				html.toNative(create("GUI INTEGER COUNT How many:"), "3").replaceAll("\\s+", " ").trim());

		// a service's properties, by their GUI lines, in fme_global_id order, valued as the property
		NodeList rows = new XHTMLGUITypeFormatter().toNative(GUITypesHelper.createDefaultFactory(),
				StandInServer.get().getService("fmedatadownload").getPropertyAccessor(), "FMEUSERPROPSCHEMA", null);
		assertEquals(2, rows.getLength());
		assertEquals("COORDSYS", ((Element) ((Element) rows.item(0)).getElementsByTagName("input").item(0)).getAttribute("name"));
		// Index 1 is the first real option, after the empty one.
		Element option = (Element) ((Element) rows.item(1)).getElementsByTagName("option").item(1);
		assertEquals("ACAD 1", option.getAttribute("value") + " " + option.getAttribute("selected"));
	}
}
