/*
 * Checks how RequestInfo keeps request parameters. Each added value stays a separate pair, even
 * under a repeated key. The query string form-encodes the pairs with '&' between them, and its
 * length matches calcParamSize. Names given without values yield no pair.
 */
package COM.elrolix.web.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class RequestInfoTest {

	@Test
	public void repeatedKeyIsJoinedWithAmpersandAndCounted() throws Exception {
		RequestInfo info = new RequestInfo();
		info.addParam("a", "1");
		info.addParam("a", "2");
		// Form encoding turns the space into '+', giving a=1&a=2&b=x+y, whose 13 characters
		// calcParamSize must count.
		info.addParam("b", "x y");
		StringBuilder sb = new StringBuilder();
		info.generateQueryString(sb, StandardCharsets.UTF_8);
		assertEquals("a=1&a=2&b=x+y", sb.toString());
		assertEquals(sb.length(), info.calcParamSize(StandardCharsets.UTF_8));
	}

	@Test
	public void paramListCopiesWithOnePairPerValue() {
		RequestInfo info = new RequestInfo();
		assertTrue(info.getParamList().isEmpty());
		info.addParam("a", "1");
		info.addParam("a", "2");
		info.addParam("b", "x");
		assertEquals(3, new ArrayList<RequestInfo.Pair>(info.getParamList()).size());
	}

	@Test
	public void paramListPassesOverNamesWithoutValues() {
		Map<String, String[]> params = new HashMap<String, String[]>();
		// An empty value array, as a request may give for a name, adds no pair.
		params.put("a", new String[0]);
		params.put("b", new String[] { "x" });
		params.put("c", new String[0]);
		RequestInfo info = new RequestInfo();
		info.setParameters(params);
		List<String> pairs = new ArrayList<String>();
		for (RequestInfo.Pair pair : info.getParamList())
			pairs.add(pair.key + "=" + pair.value);
		assertEquals("[b=x]", pairs.toString());
	}
}
