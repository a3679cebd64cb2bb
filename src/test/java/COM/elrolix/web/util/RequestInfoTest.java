package COM.elrolix.web.util;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class RequestInfoTest {

	@Test
	public void repeatedKeyIsJoinedWithAmpersandAndCounted() throws Exception {
		RequestInfo info = new RequestInfo();
		info.addParam("a", "1");
		info.addParam("a", "2");
		info.addParam("b", "x y");
		StringBuilder sb = new StringBuilder();
		info.generateQueryString(sb, StandardCharsets.UTF_8);
		assertEquals("a=1&a=2&b=x+y", sb.toString());
		assertEquals(sb.length(), info.calcParamSize(StandardCharsets.UTF_8));
	}
}
