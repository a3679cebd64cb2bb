/*
 * Fills plain beans through WebFormatReader from a JSON object and from a servlet request's form
 * parameters, using serialization props compiled for the two bean classes. The tests check scalar
 * conversion, nested beans and bean lists, collections, sets, typed arrays, and a property renamed
 * through @Wrapped. They also check that readers on separate threads each convert their own dates
 * correctly.
 */
package COM.elrolix.web.marshaling.reader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Proxy;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.FutureTask;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;
import org.junit.Test;

import COM.elrolix.web.marshaling.SerializationProps;
import COM.elrolix.web.marshaling.annotation.Wrapped;
import COM.elrolix.webservices.SyntaxDialect;

public class WebFormatReaderTest {

	/**
	 * A nested bean with one string property, used both in a list and as a single child.
	 */
	public static class Child {
		private String n;
		public String getN() { return n; }
		public void setN(String n) { this.n = n; }
	}

	/**
	 * The target bean, with one property for each kind of value the tests fill.
	 */
	public static class Parent {
		private String name;
		private int age;
		private List<Child> children;
		private Child best;
		private Collection<Integer> ids;
		private Integer[] nums;
		private List<String> tags;
		private String alias;
		private Set<Integer> codes;
		private Date born;
		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public int getAge() { return age; }
		public void setAge(int age) { this.age = age; }
		public List<Child> getChildren() { return children; }
		public void setChildren(List<Child> children) { this.children = children; }
		public Child getBest() { return best; }
		public void setBest(Child best) { this.best = best; }
		public Collection<Integer> getIds() { return ids; }
		public void setIds(Collection<Integer> ids) { this.ids = ids; }
		public Integer[] getNums() { return nums; }
		public void setNums(Integer[] nums) { this.nums = nums; }
		public List<String> getTags() { return tags; }
		public void setTags(List<String> tags) { this.tags = tags; }
		/**
		 * In the Default dialect this property is filled from the parameter "nick", as the form
		 * test shows.
		 */
		@Wrapped(dialect = SyntaxDialect.Default, child = "nick")
		public String getAlias() { return alias; }
		public void setAlias(String alias) { this.alias = alias; }
		public Set<Integer> getCodes() { return codes; }
		public void setCodes(Set<Integer> codes) { this.codes = codes; }
		public Date getBorn() { return born; }
		public void setBorn(Date born) { this.born = born; }
	}

	/**
	 * Both classes are tagged before compile, and a new reader is built on each call, so each
	 * thread in the date test has its own.
	 */
	static WebFormatReader reader() throws Exception {
		SerializationProps props = new SerializationProps();
		props.tagClass(Parent.class);
		props.tagClass(Child.class);
		props.compile();
		return new WebFormatReader(props, SyntaxDialect.Default);
	}

	/** A request that only answers for its parameters. */
	static HttpServletRequest form(final Map<String, String[]> params) {
		// A dynamic proxy that answers only the three parameter methods; any other call throws
		// UnsupportedOperationException, so the test fails if the reader asks for anything else.
		return (HttpServletRequest) Proxy.newProxyInstance(WebFormatReaderTest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> {
					switch (method.getName()) {
					case "getParameterNames":
						return Collections.enumeration(params.keySet());
					case "getParameterValues":
						return params.get(args[0]);
					case "getParameter":
						// Gives the first value, or null for a missing name, as getParameter does.
						return params.containsKey(args[0]) ? params.get(args[0])[0] : null;
					default:
						throw new UnsupportedOperationException(method.getName());
					}
				});
	}

	@Test
	public void fillsBeanFromJSONAndForm() throws Exception {
		Parent p = new Parent();
		// The JSON uses unquoted keys and single quotes, which org.json accepts.
		reader().transform(new JSONObject("{name:'p',age:40,children:[{n:'a'},{n:'b'}],best:{n:'c'}}"), p);
		assertEquals("p", p.getName());
		assertEquals(40, p.getAge());
		assertEquals(2, p.getChildren().size());
		assertEquals("b", p.getChildren().get(1).getN());
		assertEquals("c", p.getBest().getN());

		Map<String, String[]> params = new HashMap<String, String[]>();
		params.put("name", new String[] { "q" });
		params.put("age", new String[] { "41" });
		params.put("ids", new String[] { "1", "2" });
		params.put("tags", new String[] { "red", "blue" });
		params.put("nick", new String[] { "z" });
		params.put("codes", new String[] { "3", "4", "3" });
		// "other" matches no property and is expected to be passed over without error.
		params.put("other", new String[] { "x" });
		// The form fills the same bean, overwriting name and age from the JSON step.
		reader().transform(form(params), p);
		assertEquals("q", p.getName());
		assertEquals(41, p.getAge());
		// Repeated values become the list, each converted to Integer.
		assertEquals(Arrays.asList(1, 2), p.getIds());
		assertEquals(Arrays.asList("red", "blue"), p.getTags());
		assertEquals("z", p.getAlias());
		// codes sends 3 twice, and the Set keeps one of them, giving {3, 4}.
		assertEquals(new HashSet<Integer>(Arrays.asList(3, 4)), p.getCodes());
	}

	/** Repeated parameters reach a typed array property, each coerced to the component type. */
	@Test
	public void fillsTypedArrayFromRepeatedParameter() throws Exception {
		Parent p = new Parent();
		reader().transform(form(Collections.singletonMap("nums", new String[] { "1", "2" })), p);
		assertArrayEquals(new Integer[] { 1, 2 }, p.getNums());
	}

	/** Readers working at once, as in concurrent requests, each read their own dates. */
	@Test
	public void concurrentReadersReadTheirOwnDates() throws Exception {
		// Steps of one day and of one second give the two threads different dates, so shared
		// parsing state would show up as a wrong time.
		List<FutureTask<String>> tasks = Arrays.asList(new FutureTask<String>(() -> readDates(86400000L)),
				new FutureTask<String>(() -> readDates(1000L)));
		for (FutureTask<String> task : tasks)
			new Thread(task).start();
		for (FutureTask<String> task : tasks)
			assertEquals(null, task.get());
	}

	/** Reads 1000 dates a step apart; gives the first one read wrong, or null. */
	static String readDates(long nStep) throws Exception {
		WebFormatReader reader = reader();
		// Formats in the JVM's default zone without milliseconds, so every step must be whole
		// seconds to read back exactly, as 1000 and 86400000 are.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		for (int c = 0; c < 1000; c++) {
			Parent p = new Parent();
			// c * nStep is a long because nStep is a long; for example c=2 with one-day steps
			// gives 172800000.
			String sDate = format.format(new Date(c * nStep));
			reader.transform(new JSONObject().put("born", sDate), p);
			// Compares milliseconds, so the reader must parse in the same zone the format wrote.
			if (p.getBorn().getTime() != c * nStep)
				return p.getBorn() + " for " + sDate;
		}
		return null;
	}
}
