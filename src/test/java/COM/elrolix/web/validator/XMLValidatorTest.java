/*
 * Loads the form rules once into a shared XMLValidator and runs them over request parameters and
 * over JSON values. For requests, a servlet writes the outcome and a bullet report. The servlet
 * test checks the HTML list, with one item per failed rule. The JSON tests probe the contains,
 * case-folding and loop rules. The last test builds a validator with an empty resource bundle to
 * check message fallback.
 */
package COM.elrolix.web.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.ListResourceBundle;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.PageContext;

import org.apache.jasper.runtime.JspFactoryImpl;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;

import COM.elrolix.EmbeddedJetty;

public class XMLValidatorTest {

	static XMLValidator validator;

	@BeforeClass
	public static void load() throws Exception {
		validator = new XMLValidator(XMLValidatorTest.class.getResource("form-rules.xml"));
		// The servlet takes a PageContext from the default JspFactory, which this plain servlet
		// context does not set, so Jasper's is installed here.
		JspFactory.setDefaultFactory(new JspFactoryImpl());
	}

	/** Validates the request's form and writes the result and the report list, as a page would. */
	public static class FormServlet extends HttpServlet {
		@Override
		protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
			try {
				BulletReporter reporter = new BulletReporter("f", "error");
				// run reads the request's parameters, returns whether every rule passed and hands
				// the failures to the reporter; its 'f' appears in each link's focus call below.
				boolean bOk = XMLValidatorSession.run(validator, reporter, req);
				// An 8192-byte buffer with autoflush; the context is released after use so the
				// factory can reuse it.
				PageContext pc = JspFactory.getDefaultFactory().getPageContext(this, req, resp, null, false, 8192, true);
				pc.getOut().write(bOk + " ");
				BulletReportTag tag = new BulletReportTag();
				tag.setJspContext(pc);
				tag.setReporter(reporter);
				tag.setIdUL("errors");
				tag.doTag();
				// Flushing moves the buffered output into the response before the context is
				// released.
				pc.getOut().flush();
				JspFactory.getDefaultFactory().releasePageContext(pc);
			} catch (Exception e) {
				throw new ServletException(e);
			}
		}
	}

	@Test
	public void validatesFormAndReportsEachFailure() throws Exception {
		ServletContextHandler ctx = new ServletContextHandler();
		ctx.addServlet(FormServlet.class, "/form");
		try (EmbeddedJetty jetty = new EmbeddedJetty(ctx)) {
			EmbeddedJetty.Reply reply = jetty.get("/form?name=Ann&email=ann@example.org&age=42&city=Oslo");
			// With no failures, the tag writes an empty span with the given id instead of a list.
			assertEquals("true <span id=\"errors\"></span>", reply.body);

			// Five fields give six failures, because zip breaks two rules and one of them has no
			// message of its own.
			reply = jetty.get("/form?name=&email=ann&age=4x&city=Llanfairpwllgwyngyll&zip=12a45");
			String s = reply.body;
			assertTrue(s, s.startsWith("false <ul id=\"errors\""));
			// A limit of -1 keeps trailing empty parts, so the part count minus one is the number
			// of <li> tags.
			assertEquals(s, 6, s.split("<li>", -1).length - 1);
			assertTrue(s, s.contains("<li><a href=\"javascript: XMLValidator$BulletReporter$ElementResolver ('f', 'name').focus()\""));
			assertTrue(s, s.contains(">Name</a> is a required element</li>"));
			assertTrue(s, s.contains(">E-mail</a> needs an @</li>"));
			assertTrue(s, s.contains(">Age</a> must be a integer number</li>"));
			assertTrue(s, s.contains(">City</a> must contain less than or equal to 12 characters</li>"));
			// a rule without a message of its own takes the element's message
			assertTrue(s, s.contains("'zip').focus()\">Postcode</a> must be four digits</li>"));
			assertTrue(s, s.contains(">Postcode</a> is too long</li>"));
		}
	}

	static boolean valid(String sName, Object value) throws Exception {
		// Validates a single named value without a request.
		return XMLValidatorSession.run(validator, new JSONObject().put(sName, value));
	}

	@Test
	public void containsCountsEachItemOnce() throws Exception {
		// an empty item is skipped by both child rules but counts once
		assertTrue(valid("tags", new JSONArray().put("").put("a")));
		assertFalse(valid("tags", new JSONArray().put("").put("a").put("b")));
	}

	@Test
	public void complexIgnoreCaseFoldsOnlyTheInput() throws Exception {
		// "id\D" stays "id\D" (not "id\d") and matches "ID-"
		assertTrue(valid("code", "ID-7;"));
		assertFalse(valid("code", "ID7;"));
	}

	@Test(timeout = 10000)
	public void complexLoopEndsOnBreakOrWhenNothingIsConsumed() throws Exception {
		// break ends the loop before the value is used up
		assertTrue(valid("list", "a,b;"));
		assertFalse(valid("list", "a,b,;"));
		// a pass that consumes nothing ends the loop instead of repeating it
		assertTrue(valid("words", "ab;"));
		assertFalse(valid("words", "ab1;"));
	}

	@Test
	public void keyMissingFromBundleFallsBackToDefaultMessage() throws Exception {
		XMLValidator v = new XMLValidator(new ListResourceBundle() {
			@Override
			protected Object[][] getContents() {
				return new Object[0][];
			}
		}, XMLValidatorTest.class.getResource("form-rules.xml"));
		// A session wraps the JSON in a JSONVarReader and keeps the failures, which the static run
		// does not return.
		XMLValidatorSession session = new XMLValidatorSession(v, new JSONVarReader(new JSONObject().put("pin", "12a")));
		assertFalse(session.run());
		// The empty bundle lacks the message key, so the text falls back to the rule file's
		// default.
		assertEquals("PIN must be digits", session.getFailures().get(0).getMessage());
	}
}
