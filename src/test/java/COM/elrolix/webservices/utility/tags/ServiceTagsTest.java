/*
 * Serves a JSP page from a temporary web application behind a Basic login filter and checks what
 * the tag library writes into it. An anonymous request to the page shows only the parts that need
 * no login and no data. A logged-in request to /secure/form goes through FormServlet, which fills
 * the request with two services, a workspace and two job results before forwarding to the same
 * page. The body is checked with its whitespace collapsed.
 */
package COM.elrolix.webservices.utility.tags;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Collections;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import COM.elrolix.EmbeddedJetty;
import COM.elrolix.fmeserver.api.IFMEServerSession;
import COM.elrolix.fmeserver.api.StandInServer;
import COM.elrolix.web.conn.ConnectionManager;
import COM.elrolix.web.template.jsp.JELTagsTest;
import COM.elrolix.webservices.security.WebLoginTest;

/** The job-server tags and EL functions of the tag library in a JSP page (serviceapp/form.jsp). */
public class ServiceTagsTest {

	/** The caller's part: puts the services, the workspace and two job results in the request for the page. */
	public static class FormServlet extends HttpServlet {
		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
			try {
				IFMEServerSession server = ConnectionManager.getServer(req, getServletContext());
				req.setAttribute("service", StandInServer.get().getService("fmedatadownload"));
				req.setAttribute("other", StandInServer.get().getService("fmedatastreaming"));
				req.setAttribute("workspace", server.getRepositoryManager().getRepository("Samples").getWorkspace("austinDownload.fmw"));
				// run() executes each request at once and reports success only when the named
				// repository holds the workspace.
				req.setAttribute("result", StandInServer.get().run(server.createTransformationRequest(null, "Samples", "austinDownload.fmw")));
				req.setAttribute("failed", StandInServer.get().run(server.createTransformationRequest(null, "Samples", "gone.fmw")));
			} catch (Exception ex) {
				// Any failure while building the attributes fails the request instead of rendering
				// a partial page.
				throw new ServletException(ex);
			}
			// The forward keeps the request attributes, so the page's tags can read them.
			req.getRequestDispatcher("/form.jsp").forward(req, resp);
		}
	}

	@Rule
	public TemporaryFolder scratch = new TemporaryFolder();

	@Test
	public void pageShowsTheServiceFormToALoggedInUser() throws Exception {
		// The scratch folder is passed to jspApp as its root directory, and the rule removes it
		// after the test.
		WebAppContext app = JELTagsTest.jspApp("/serviceapp", scratch.getRoot());
		app.addEventListener(new WebLoginTest.Setup());
		app.addFilter(WebLoginTest.AuthFilter.class, "/secure/*", EnumSet.of(DispatcherType.REQUEST)).setInitParameter("mode", "Basic");
		app.addServlet(FormServlet.class, "/secure/*");
		try (EmbeddedJetty jetty = new EmbeddedJetty(app)) {
			// Without a login and without FormServlet's attributes, only the first part of the
			// page produces output.
			EmbeddedJetty.Reply reply = jetty.get("/form.jsp");
			assertEquals(reply.body, "schema false false", reply.body.trim());
			reply = jetty.send("GET", "/secure/form?p_COORDSYS=UTM&B=2&a=1", Collections.singletonMap("Authorization",
					"Basic " + Base64.getEncoder().encodeToString("editor:ink-17".getBytes(StandardCharsets.UTF_8))), null);
			// Collapsing runs of whitespace keeps the checks independent of the page's line breaks
			// and indentation.
			String sBody = reply.body.replaceAll("\\s+", " ");
			assertTrue(sBody, sBody.startsWith(" schema true false user editor job true false sorted aB <tr>"));
			// COORDSYS from the request, FORMAT as the workspace saved it (the service's default is ACAD)
			assertTrue(sBody, sBody.contains("<input name=\"p_COORDSYS\" type=\"text\" value=\"UTM\" size=\"20\">"));
			assertTrue(sBody, sBody.contains("<option value=\"SHAPE\" selected=\"1\">"));
			// a tag without a body just sets the user (without a user, above, it shows nothing)
			assertTrue(sBody, sBody.trim().endsWith("</tr> editor"));
		}
	}
}
