/*
 * Checks that the directive builder turns each setter call into a string map entry, and that build
 * gives null when no call set anything.
 */
package COM.elrolix.fme.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class DirectivesBuilderTest {

	@Test
	public void buildsTheSetDirectivesOrNull() {
		Map<String, String> expected = new HashMap<>();
		expected.put("JOB_LIMIT", "20 10");
		expected.put("JOB_IDS", "3 7 9");
		expected.put("IDS", "4 5");
		expected.put("PROJECT_INCLUDE_ITEMS", "FALSE");
		expected.put("USERTOKEN_TYPE", "USER");
		expected.put("NODE_FILTER", "REGISTERED");
		expected.put("USERTOKEN_EXPIRED", "FALSE");
		// List values are joined with single spaces, so 3, 7, 9 gives "3 7 9".
		// projectSummary(true) is expected to give PROJECT_INCLUDE_ITEMS FALSE. After "user" and
		// then "USER", the token type entry ends as USER.
		assertEquals(expected, DirectivesBuilder.start().jobLimit(20, 10).jobIDList(3L, 7L, 9L).systemEventIDList(Arrays.asList(4L, 5L))
				.projectSummary(true).tokenTypeFilter("user").tokenTypeFilter("USER").nodeFilter(DirectivesBuilder.NodeFilter.registered)
				.tokenExpiredFilter(false).build());
		// -1, empty or null values set nothing
		assertNull(DirectivesBuilder.start().jobLimit(-1, 10).jobSort("").jobIDList(new Long[0]).jobIDList(Collections.<Long>emptyList())
				.nodeFilter(null).tokenExpiredFilter(null).build());
	}
}
