package COM.elrolix.web.template;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;
import java.util.Arrays;

import org.junit.Test;

public class TemplateEngineTest {

	static String render(String sTemplate, Object... nameValues) throws Exception {
		PreparedTemplate templ = new TemplateParser(new StringReader(sTemplate)).parse();
		TemplateProcessor proc = new TemplateProcessor(templ);
		for (int c = 0; c < nameValues.length; c += 2)
			proc.assign((String) nameValues[c], nameValues[c + 1]);
		proc.process();
		return proc.toString();
	}

	@Test
	public void rendersExpressionsConditionsAndLoops() throws Exception {
		assertEquals("Hi Ann: [a][b] many, ok",
				render("Hi ${name}: <c:forEach var=\"i\" items=\"${items}\">[${i}]</c:forEach>"
						+ "<c:if test=\"${count gt 1}\"> many</c:if><c:if test=\"${count lt 1}\"> none</c:if>, ok",
						"name", "Ann", "items", Arrays.asList("a", "b"), "count", 2));
	}
}
