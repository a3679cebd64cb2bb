package COM.elrolix.web.template;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.OutputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.junit.Test;

public class TemplateEngineTest {

	/**
	 * nameValues alternates names and values; an odd count throws ArrayIndexOutOfBoundsException.
	 */
	static String render(String sTemplate, Object... nameValues) throws Exception {
		PreparedTemplate templ = new TemplateParser(new StringReader(sTemplate)).parse();
		TemplateProcessor proc = new TemplateProcessor(templ);
		for (int c = 0; c < nameValues.length; c += 2)
			proc.assign((String) nameValues[c], nameValues[c + 1]);
		proc.process();
		return proc.toString();
	}

	/** Runs the template's generated JavaScript in node with the values as its map. */
	static String script(String sTemplate, Object... nameValues) throws Exception {
		// The generated script must be a function expression, which is called with the values as a
		// JSON object. This needs node on the PATH.
		StringBuffer sb = new StringBuffer("process.stdout.write(String((");
		new TemplateParser(new StringReader(sTemplate)).parse().toJScript(sb);
		JSONObject map = new JSONObject();
		for (int c = 0; c < nameValues.length; c += 2)
			map.put((String) nameValues[c], nameValues[c + 1]);
		sb.append(")(" + map + ")));");
		// stderr is merged, so a script error shows up in the compared text instead of being lost.
		Process node = new ProcessBuilder("node").redirectErrorStream(true).start();
		// Closing stdin ends node's input, and only then does it run the script.
		try (OutputStream out = node.getOutputStream()) {
			out.write(sb.toString().getBytes(StandardCharsets.UTF_8));
		}
		// The output is read before waitFor, so a full pipe cannot stall node.
		String s = IOUtils.toString(node.getInputStream(), StandardCharsets.UTF_8);
		node.waitFor();
		return s;
	}

	/** The template gives the expected text both in Java and in its JavaScript. */
	static void both(String sExpected, String sTemplate, Object... nameValues) throws Exception {
		assertEquals("Java: " + sTemplate, sExpected, render(sTemplate, nameValues));
		assertEquals("JavaScript: " + sTemplate, sExpected, script(sTemplate, nameValues));
	}

	@Test
	public void rendersExpressionsConditionsAndLoops() throws Exception {
		assertEquals("Hi Ann: [a][b] many, ok",
				render("Hi ${name}: <c:forEach var=\"i\" items=\"${items}\">[${i}]</c:forEach>"
						+ "<c:if test=\"${count gt 1}\"> many</c:if><c:if test=\"${count lt 1}\"> none</c:if>, ok",
						"name", "Ann", "items", Arrays.asList("a", "b"), "count", 2));
	}

	@Test
	public void javaAndScriptGiveTheSameText() throws Exception {
		// text after the last tag, however short
		both("xy", "x<c:set var=\"a\" value=\"1\"/>y");
		both("a", "a");
		// backslashes in text
		both("C:\\dir\\", "C:\\dir\\");
		// numbers are equal only when their values are
		both("false", "${1 eq 1.9}");
		both("true", "${1 ne 1.5}");
		both("true", "${1 eq 1.0}");
		// parsed as (2 + 3) * 4, and emitted so
		both("true", "${2 plus 3 mul 4 eq 20}");
		// and binds tighter than or
		both("true", "${a and b or c}", "a", false, "b", false, "c", true);
		both("true", "${a and b eq 1 or c and d}", "a", true, "b", 1, "c", false, "d", true);
		// a choose renders its first true when only, else its otherwise
		String sChoose = "<c:choose><c:when test=\"${a}\">A</c:when><c:when test=\"${b}\">B</c:when>"
				+ "<c:otherwise>O</c:otherwise></c:choose>";
		both("A", sChoose, "a", true, "b", true);
		both("B", sChoose, "a", false, "b", true);
		both("O", sChoose, "a", false, "b", false);
		// an empty list is false in both
		both("B", sChoose, "a", Collections.emptyList(), "b", true);
		// The escape suffix turns <, & and " into entities.
		both("x&lt;y &amp; &quot;q&quot;", "${note escape}", "note", "x<y & \"q\"");
	}

	@Test
	public void scopesHoldNullValuesAndListTheirNames() throws Exception {
		// a null item is stored as the loop variable like any other
		both("a;;b;", "<c:forEach var=\"i\" items=\"${items}\"><c:if test=\"${i}\">${i}</c:if>;</c:forEach>",
				"items", Arrays.asList("a", null, "b"));
		// without a request, names() lists the map's keys
		assertEquals(Arrays.asList("k"), Collections.list(new MapScopeResolver(Collections.singletonMap("k", (Object) 1)).names()));
	}

	@Test
	public void setAttributeOnAPathThatSelectsNothingFails() throws Exception {
		TemplateException ex = assertThrows(TemplateException.class, () -> render("<xml:define var=\"d\"><a><b/></a></xml:define>"
				+ "<xml:set-attribute doc=\"${d}\" path=\"/a/nothing\" attribute=\"k\" value=\"1\"/>"));
		assertEquals("Invalid XPath '/a/nothing', document node not found", ex.getMessage());
	}

	@Test
	public void includePassesParamsAndUsesTheTemplateCache() throws Exception {
		// The include names the file as "target/...", so the test must run with the project root
		// as the working directory.
		File f = File.createTempFile("include", ".tmpl", new File("target"));
		f.deleteOnExit();
		Files.write(f.toPath(), "[${p}]".getBytes(StandardCharsets.UTF_8));
		String sTemplate = "<jsp:include file=\"target/" + f.getName() + "\"><jsp:param name=\"p\" value=\"${v}\"/></jsp:include>";
		// Without a cache, in Java and in JavaScript alike.
		both("[7]", sTemplate, "v", 7);

		// an environment built with a cache hands it on to the include, which reads the file once
		CachedTemplateFactory cache = new CachedTemplateFactory();
		// The same cache serves the outer template and, through the environment, the include.
		TemplateProcessor proc = new TemplateProcessor(cache.acquirePreparedTemplate(
				cache.acquireTemplateParser(new StringBuffer(sTemplate), new DefaultEnvironment(cache))));
		proc.assign("v", 7);
		proc.process();
		// The file changes between the two runs, but the cached include still gives [7].
		Files.write(f.toPath(), "changed".getBytes(StandardCharsets.UTF_8));
		proc.process();
		// The second process() starts the text afresh, so "[7]" appears once.
		assertEquals("[7]", proc.toString());
	}
}
