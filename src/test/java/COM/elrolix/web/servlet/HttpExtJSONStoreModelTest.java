/*
 * Runs an in-memory row store built on HttpExtJSONStoreModel as a servlet and checks the JSON it
 * answers for listing, paging, create, update, delete and errors. RowStore supplies the hooks the
 * base class calls: serialization props, the whole collection or a slice of it, lookup by the
 * path's leaf, creation, and deletion. Ext3RowStore adds the ExtJS 3 destroy command. Each test
 * adds the servlet class to a fresh context, so each one starts from rows a, b and c with ids 1 to
 * 3.
 */
package COM.elrolix.web.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

import org.eclipse.jetty.servlet.ServletContextHandler;
import org.json.JSONObject;
import org.junit.Test;

import COM.elrolix.EmbeddedJetty;
import COM.elrolix.utility.ds.Pather;
import COM.elrolix.web.marshaling.SerializationProps;

public class HttpExtJSONStoreModelTest {

	/**
	 * id has no setter, so only the store assigns it.
	 */
	public static class Row {
		private int id;
		private String name;
		public int getId() { return id; }
		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
	}

	/** The caller's part: a store of rows in memory. */
	public static class RowStore extends HttpExtJSONStoreModel<Row> {
		/**
		 * Rows are kept in the order they were added, one list per servlet instance.
		 */
		private final List<Row> rows = new ArrayList<Row>();

		public RowStore() {
			// "rows" is the key that holds the list in every reply below.
			super("rows");
			for (String s : new String[] { "a", "b", "c" })
				add(s);
		}

		private Row add(String sName) {
			Row row = new Row();
			// The id is the list size plus one before adding, so the fourth row gets 4.
			row.id = rows.size() + 1;
			row.name = sName;
			rows.add(row);
			return row;
		}

		@Override
		protected SerializationProps applySerializationProps(SerializationProps props) {
			props.tagClass(Row.class);
			return props;
		}

		@Override
		protected Collection<Row> getRootCollection(HttpServletRequest request) {
			return rows;
		}

		@Override
		protected Slice<Row> getRootCollection(HttpServletRequest request, int nOffset, int nQuantity) {
			// The end is clamped to the list size: start=1, limit=5 over 3 rows gives subList(1,
			// 3), ids 2 and 3, with total 3.
			return new Slice<Row>(rows.subList(nOffset, Math.min(rows.size(), nOffset + nQuantity)), rows.size());
		}

		@Override
		protected Row getObject(HttpServletRequest request, Pather ident) throws RESTException {
			// Ids are compared as strings with the path's last component, so /rows/2 finds id 2.
			for (Row row : rows)
				if (String.valueOf(row.id).equals(ident.leaf()))
					return row;
			// ENull is answered with status 404, as the error test shows.
			throw new RESTException(RESTException.ErrorCodes.ENull, "no row " + ident.leaf());
		}

		@Override
		protected Row createObject(HttpServletRequest request, Pather ident) {
			return new Row();
		}

		@Override
		protected Row addObject(HttpServletRequest request, Pather ident, Row pojo) throws RESTException {
			if (pojo.name == null)
				throw new ParamException(RESTException.ErrorCodes.EInvalid, "name");
			Row row = add(pojo.name);
			return row;
		}

		@Override
		protected Row putObject(HttpServletRequest request, Pather ident, Row pojo) {
			// Returns the bean it is given; the list after the PUT shows row 2 renamed to e.
			return pojo;
		}

		@Override
		protected boolean deleteObject(HttpServletRequest request, Pather path) throws ServletException, RESTException {
			// getObject throws for an unknown id, so deleting a missing row answers ENull rather
			// than false.
			return rows.remove(getObject(request, path));
		}
	}

	/** The same store answering ExtJS 3 commands; destroy removes the rows whose ids it is sent. */
	public static class Ext3RowStore extends RowStore {
		@SuppressWarnings("deprecation")
		public Ext3RowStore() {
			// Turns on ExtJS 3 mode, where a POST with xaction=destroy deletes rows.
			setExtJS3(true);
		}

		@Override
		protected boolean deleteObjects(HttpServletRequest request, Iterator<?> aIter) {
			boolean bAll = true;
			while (aIter.hasNext()) {
				String sId = String.valueOf(aIter.next());
				// removeIf gives false when no row had that id, so one missing id makes the whole
				// result false; for example [9] gives false, answered as 404.
				bAll &= super.rows.removeIf(row -> String.valueOf(row.id).equals(sId));
			}
			return bAll;
		}
	}

	static void assertJSON(String expected, EmbeddedJetty.Reply reply) {
		assertTrue(reply.body, new JSONObject(expected).similar(new JSONObject(reply.body)));
	}

	static EmbeddedJetty.Reply send(EmbeddedJetty jetty, String sMethod, String sPath, String sJSON) throws Exception {
		Map<String, String> headers = Collections.singletonMap("Content-Type", "application/json");
		return jetty.send(sMethod, sPath, headers, sJSON.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void listsCreatesUpdatesDeletesRows() throws Exception {
		ServletContextHandler ctx = new ServletContextHandler();
		ctx.addServlet(RowStore.class, "/rows/*");
		try (EmbeddedJetty jetty = new EmbeddedJetty(ctx)) {
			// start and limit come from the query; without them the whole collection is listed.
			assertJSON("{success:true,total:3,rows:[{id:2,name:'b'},{id:3,name:'c'}]}", jetty.get("/rows?start=1&limit=5"));
			assertJSON("{success:true,total:3,rows:[{id:1,name:'a'},{id:2,name:'b'},{id:3,name:'c'}]}", jetty.get("/rows"));

			// The created row gets id 4, after a, b and c.
			assertJSON("{success:true,rows:[{id:4,name:'d'}]}", send(jetty, "POST", "/rows", "{name:'d'}"));
			assertJSON("{success:true,rows:[{id:2,name:'e'}]}", send(jetty, "PUT", "/rows/2", "{name:'e'}"));
			assertJSON("{success:true}", jetty.send("DELETE", "/rows/1", null, null));
			// Row 1 is gone, row 2 is renamed and row 4 is added, and total counts the three rows
			// left.
			assertJSON("{success:true,total:3,rows:[{id:2,name:'e'},{id:3,name:'c'},{id:4,name:'d'}]}", jetty.get("/rows"));
		}
	}

	@Test
	public void answersErrorsWithStatusAndMessage() throws Exception {
		ServletContextHandler ctx = new ServletContextHandler();
		ctx.addServlet(RowStore.class, "/rows/*");
		try (EmbeddedJetty jetty = new EmbeddedJetty(ctx)) {
			EmbeddedJetty.Reply reply = jetty.get("/rows/9");
			assertEquals(404, reply.status);
			assertJSON("{success:false,code:'ENull',message:'ENull - no row 9'}", reply);

			reply = send(jetty, "POST", "/rows", "{}");
			assertEquals(422, reply.status);
			assertJSON("{success:false,code:'EInvalid',param:'name',message:'EInvalid - null'}", reply);

			// sendError answers arrive whole (reading them to the end does not fail)
			assertEquals(400, jetty.get("/rows?start=x&limit=2").status);
			assertEquals(400, jetty.send("DELETE", "/rows", null, null).status);
		}
	}

	@Test
	public void ext3DestroyReportsRowsNotDeleted() throws Exception {
		ServletContextHandler ctx = new ServletContextHandler();
		ctx.addServlet(Ext3RowStore.class, "/rows/*");
		try (EmbeddedJetty jetty = new EmbeddedJetty(ctx)) {
			EmbeddedJetty.Reply reply = send(jetty, "POST", "/rows?xaction=destroy", "{rows:[9]}");
			assertEquals(404, reply.status);
			// The destroy reply's message ends in null rather than the missing id.
			assertJSON("{success:false,code:'ENull',message:'ENull - null'}", reply);
			// Row 1 exists, so its removal succeeds.
			assertJSON("{success:true}", send(jetty, "POST", "/rows?xaction=destroy", "{rows:[1]}"));
		}
	}
}
