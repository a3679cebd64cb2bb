/*
 * Serves a small object tree through ShelfServlet in an embedded Jetty and checks how the response
 * classes render it. The tree can come out as JSON or XML under a serviceResponse root, as the raw
 * NUL-separated text of a transformation result, or as an empty body with only a status.
 * ServiceRequestHelper.processRequest takes the format from the request path. The servlet picks
 * the response class from that format and then adds the same shelf node to each.
 */
package COM.elrolix.webservices.response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.servlet.ServletContextHandler;
import org.json.JSONObject;
import org.junit.Test;

import COM.elrolix.EmbeddedJetty;
import COM.elrolix.fmeserver.api.IFMEServerAPIConstants;
import COM.elrolix.fmeserver.api.IFMETransformationResult;
import COM.elrolix.web.marshaling.SerializationProps;
import COM.elrolix.web.marshaling.annotation.Wrapped;
import COM.elrolix.web.marshaling.writer.IServiceResponse;
import COM.elrolix.webservices.SyntaxDialect;
import COM.elrolix.webservices.utility.ServiceRequestHelper;

public class ServiceResponseTest {

	public static class Book {
		private final String title;
		Book(String title) { this.title = title; }
		public String getTitle() { return title; }
	}

	public static class Shelf {
		public String getName() { return "s"; }
		/**
		 * In XML the list is wrapped in a books element with one book element per item; in JSON it
		 * stays a plain array, as the test expects.
		 */
		@Wrapped(dialect = SyntaxDialect.CollectionWrapped, child = "book")
		public List<Book> getBooks() { return Arrays.asList(new Book("a"), new Book("b")); }
	}

	static class Result implements IFMETransformationResult {
		/**
		 * Fields are separated by NUL characters; the raw response puts success in front of them.
		 */
		public String getFMEServerResponse() { return "a=1\0b=2"; }
		public String getFMEEngineResponse() { return ""; }
		public Date getDateProperty(String sName) { return null; }
		public IFMEServerAPIConstants.FMEServerJobStatus getJobStatus() { return null; }
	}

	/** The caller's part: answers in the format the last path segment asks for. */
	public static class ShelfServlet extends HttpServlet {
		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
			try {
				// The format comes from the path: shelf.json gives json, shelf.xml gives xml, and
				// a path ending in /result, or the root, gives raw.
				String sFormat = ServiceRequestHelper.processRequest(req).responseFormat_;
				IServiceResponse out;
				if (req.getRequestURI().endsWith("/empty")) {
					// The empty response sends only its status; the shelf node added below does
					// not appear in the body.
					out = new EmptyResponse(resp);
					out.setStatus(HttpServletResponse.SC_ACCEPTED);
				} else if (sFormat.equals("raw")) {
					out = new RawResponse();
					out.addNode(IServiceResponse.kFMETransResult, new Result());
				} else {
					out = ServiceRequestHelper.createServiceResponse(sFormat, IServiceResponse.kServiceResponse);
					// Both classes are tagged first, and compile is called once after all tags,
					// before the props are handed to the serializer.
					SerializationProps props = new SerializationProps();
					props.tagClass(Shelf.class);
					props.tagClass(Book.class);
					props.compile();
					out.getSerializer().setSerializationProps(props);
				}
				out.addNode("shelf", new Shelf());
				out.send(resp);
			} catch (Exception e) {
				// Checked exceptions of the response API are wrapped because doGet may only throw
				// IOException or ServletException.
				throw new IOException(e);
			}
		}
	}

	@Test
	public void rendersNodeTreeInRequestedFormat() throws Exception {
		ServletContextHandler ctx = new ServletContextHandler();
		ctx.addServlet(ShelfServlet.class, "/*");
		try (EmbeddedJetty jetty = new EmbeddedJetty(ctx)) {
			EmbeddedJetty.Reply reply = jetty.get("/svc/shelf.json");
			assertTrue(reply.header("Content-Type"), reply.header("Content-Type").startsWith("application/json"));
			JSONObject shelf = new JSONObject(reply.body).getJSONObject("serviceResponse").getJSONObject("shelf");
			// similar compares JSON values regardless of key order.
			assertTrue(shelf.toString(), new JSONObject("{name:'s',books:[{title:'a'},{title:'b'}]}").similar(shelf));

			reply = jetty.get("/svc/shelf.xml");
			assertTrue(reply.header("Content-Type"), reply.header("Content-Type").startsWith("text/xml"));
			assertTrue(reply.body, reply.body.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?><serviceResponse><shelf>"));
			assertTrue(reply.body, reply.body.contains("<books><book><title>a</title></book><book><title>b</title></book></books>"));

			reply = jetty.get("/svc/shelf.json/result");
			assertEquals("success\0a=1\0b=2", reply.body);

			// the root is a raw request too
			assertEquals("success\0a=1\0b=2", jetty.get("/").body);

			reply = jetty.get("/svc/empty");
			assertEquals(HttpServletResponse.SC_ACCEPTED, reply.status);
			assertEquals("", reply.body);
		}
	}
}
