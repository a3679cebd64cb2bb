/*
 * Starts one embedded Jetty for the whole class, with a PageServer2 subclass under four mappings,
 * and checks which public method answers each request path. Plain paths are expected to reach a
 * fetch method named after the path. Paths ending in .page go through a path pattern whose groups
 * fill a method template. A path with no matching method, or one that fails the pattern, is
 * expected to answer 404.
 */
package COM.elrolix.web.servlet;

import static org.junit.Assert.assertEquals;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import COM.elrolix.EmbeddedJetty;

public class PageServer2Test {

	/** The caller's page servlet. */
	public static class Pages extends PageServer2 {
		public void fetchUsers(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			resp.getWriter().print("users");
		}

		public void fetchX(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			resp.getWriter().print("x");
		}

		public void show_users_list(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			resp.getWriter().print("list of users");
		}
	}

	static EmbeddedJetty jetty;

	@BeforeClass
	public static void start() throws Exception {
		ServletContextHandler ctx = new ServletContextHandler();
		ctx.addServlet(Pages.class, "/users");
		ctx.addServlet(Pages.class, "/groups");
		ctx.addServlet(Pages.class, "/x");
		ServletHolder templated = ctx.addServlet(Pages.class, "*.page");
		// Both groups must match before the template is filled: /users/list.page gives
		// show_users_list, while /list.page has a single segment and fails the pattern.
		templated.setInitParameter("path-pattern", "^/(\\w+)/(\\w+)\\.page$");
		templated.setInitParameter("method-template", "show_{0}_{1}");
		jetty = new EmbeddedJetty(ctx);
	}

	@AfterClass
	public static void stop() throws Exception {
		jetty.close();
	}

	@Test
	public void answersThroughTheNamedMethod() throws Exception {
		assertEquals("users", jetty.get("/users").body);
		// Pages has no fetchGroups, so this mapped path is expected to answer 404 rather than
		// raise an error.
		assertEquals(404, jetty.get("/groups").status);
	}

	@Test
	public void pathPatternAndMethodTemplate() throws Exception {
		assertEquals("list of users", jetty.get("/users/list.page").body);
		assertEquals(404, jetty.get("/list.page").status);
	}

	@Test
	public void capitalisesOneCharacterGroup() throws Exception {
		// A one-letter segment must still be capitalised to reach fetchX.
		EmbeddedJetty.Reply reply = jetty.get("/x");
		assertEquals(200, reply.status);
		assertEquals("x", reply.body);
	}
}
