/*
 * Builds WebServiceScheduler objects from parameter maps and checks what they produce:
 * transformation requests run on the in-process server, task configurations, triggers, and 400 or
 * 404 errors carrying bundle messages for bad input. All tests share one session and one message
 * bundle. login() must run first: it sets up the service properties, logs in with their default
 * user, host and port, and loads the scheduler's resource bundle from the services folder on the
 * test class path. scheduler() turns alternating key and value strings into the request
 * parameters.
 */
package COM.elrolix.webservices.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

import COM.elrolix.fmeserver.api.FMEServer;
import COM.elrolix.fmeserver.api.IFMEServerSession;
import COM.elrolix.fmeserver.api.IFMETransformationResult;
import COM.elrolix.fmeserver.api.StandInServer;
import COM.elrolix.fmeserver.api.schedule.IFMEDateIntervalTrigger;
import COM.elrolix.utility.i18n.IFMEResourceBundle;
import COM.elrolix.webservices.security.BasicCredential;

/** WebServiceScheduler with the service's properties and message bundle (clients/scheduler/). */
public class WebServiceSchedulerTest {

	/** The caller's service properties. */
	static class SchedulerProperties extends GenericServiceProperties {
		SchedulerProperties(Properties props) {
			super(props, "clients.scheduler.scheduler");
		}
	}

	static SchedulerProperties conf;
	static IFMEServerSession session;
	static IFMEResourceBundle bundle;

	@BeforeClass
	public static void login() throws Exception {
		Properties props = new Properties();
		props.setProperty("SERVER_NAME", "localhost");
		props.setProperty("DEFAULT_USER_ID", "author");
		props.setProperty("DEFAULT_PASSWORD", "quill-42");
		// The services folder must be a real directory on the class path, since its URL is turned
		// into a File path.
		props.setProperty("RESOURCE_PATH", new File(WebServiceSchedulerTest.class.getResource("/services").toURI()).getPath());
		conf = new SchedulerProperties(props);
		session = FMEServer.createServerSession();
		session.init(new BasicCredential(conf.sec_default_user, conf.sec_default_pass).createConnectionInfo(session, conf.host, conf.port), null);
		WebServiceResourceHelper helper = new WebServiceResourceHelper(props, "scheduler", "Scheduler");
		helper.init();
		bundle = helper.getResourceBundle();
	}

	static WebServiceScheduler scheduler(String... params) throws Exception {
		Map<String, String> map = new HashMap<>();
		// Pairs alternate key then value, e.g. ("trigger", "cron") gives {trigger=cron}. An odd
		// count throws ArrayIndexOutOfBoundsException, and a repeated key keeps its last value.
		for (int i = 0; i < params.length; i += 2)
			map.put(params[i], params[i + 1]);
		// The same session is passed for both session arguments.
		return new WebServiceScheduler(session, session, map, bundle);
	}

	@Test
	public void requestCarriesDeclaredParametersAndDirectives() throws Exception {
		WebServiceScheduler wss = scheduler("COORDSYS", "UTM", "Other", "x", "FME_Notify", "no", "tm_priority", "5",
				"category", "nightly", "name", "austin");
		// The engine response lists FME directives and then published parameters, each sorted by
		// key. FME_Notify therefore shows up as Notify=no and COORDSYS as a parameter, while
		// Other, category and name appear in neither.
		IFMETransformationResult result = StandInServer.get().run(wss.createTransformationRequest("Samples", "austinDownload.fmw", null));
		assertEquals("success|0:Translation was successful|Notify=no|COORDSYS=UTM", result.getFMEEngineResponse());
		// The NUL-separated server response holds requestID and the two times, then the TM
		// directives, so tm_priority shows up as the last entry, priority=5.
		assertTrue(result.getFMEServerResponse(), result.getFMEServerResponse().endsWith("\0priority=5"));
		assertNotNull(wss.createTaskConfig(wss.createTransformationRequest("Samples", "easyTranslator.fmw", "")));
		try {
			// An unknown repository must be refused with 404 before any job runs.
			wss.createTransformationRequest("Nowhere", "austinDownload.fmw", null);
			fail();
		} catch (FMEWebServiceException ex) {
			assertEquals(404, ex.getExceptionCode());
		}
	}

	@Test
	public void triggersOfEachType() throws Exception {
		// Of these types, only cron is not a date-interval trigger. A dateint trigger is still
		// built when no unit, interval, start or end is given.
		assertFalse(scheduler("trigger", "cron", "expression", "0 0 2 * * ?").createTrigger() instanceof IFMEDateIntervalTrigger);
		assertTrue(scheduler("trigger", "dateint", "unit", "HOUR", "repeatint", "6", "start", "2030-01-02 03:04:05",
				"end", "2030-02-01 00:00:00").createTrigger() instanceof IFMEDateIntervalTrigger);
		assertTrue(scheduler("trigger", "dateint").createTrigger() instanceof IFMEDateIntervalTrigger);
		assertTrue(scheduler("trigger", "runonce").createTrigger() instanceof IFMEDateIntervalTrigger);
	}

	/** An impossible date, or one followed by more text, is refused. */
	@Test
	public void badDatesAreRefused() throws Exception {
		// The first date has an impossible month, day and hour; the second is a valid date
		// followed by more text. Both must be refused, so parsing has to be strict and cover the
		// whole string.
		for (String sDate : new String[] { "2031-13-45 99:00:00", "2031-06-30 23:00:00 or so" })
			try {
				scheduler("trigger", "runonce", "start", sDate).createTrigger();
				fail(sDate);
			} catch (IllegalArgumentException e) {
				assertEquals("Unparseable date: \"" + sDate + "\"", e.getMessage());
			}
	}

	@Test
	public void badSchedulesAre400WithTheBundlesMessage() throws Exception {
		// Each case holds the expected message number, followed by the key and value pairs passed
		// to scheduler().
		String[][] cases = { { "410051", "category", "nightly" }, { "410052" }, { "410053", "trigger", "cron" },
				{ "410054", "trigger", "dateint", "unit", "HOUR", "repeatint", "0" },
				{ "410054", "trigger", "dateint", "unit", "fortnight", "repeatint", "2" },
				{ "410054", "trigger", "dateint", "unit", "DAY", "repeatint", "two" }, { "410055", "trigger", "weekly" } };
		for (String[] c : cases) {
			WebServiceScheduler wss = scheduler(Arrays.copyOfRange(c, 1, c.length));
			try {
				// Only 410051 comes from the task configuration; every other case is reached
				// through createTrigger.
				if (c[0].equals("410051"))
					wss.createTaskConfig(null);
				else
					wss.createTrigger();
				fail(c[0]);
			} catch (FMEWebServiceException ex) {
				assertEquals(400, ex.getExceptionCode());
				// The expected text is the bundle's own message for that number, formatted with
				// the argument weekly.
				assertEquals(bundle.getMessage(Integer.parseInt(c[0]), new Object[] { "weekly" }), ex.getMessage());
			}
		}
		assertEquals("Unknown trigger type weekly.", bundle.getMessage(410055, new Object[] { "weekly" }));
		// The bundle reached through conf must give the same text as the helper's bundle.
		assertEquals("Unknown trigger type weekly.", conf.resBundle.getMessage(410055, new Object[] { "weekly" }));
	}
}
