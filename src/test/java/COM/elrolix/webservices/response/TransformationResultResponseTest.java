/*
 * Converts transformation results into the fmeTransformationResult node of JSONResponse and
 * XMLResponse and checks the output. One test runs a request with published parameters and a TM
 * directive. It then compares times, directive, status and parameters in both formats. The other
 * test builds results by hand to check parsing of the engine status line. It also checks that time
 * formatting stays correct while many conversions run on concurrent threads.
 */
package COM.elrolix.webservices.response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONObject;
import org.junit.Test;

import COM.elrolix.fmeserver.api.FMEServer;
import COM.elrolix.fmeserver.api.IFMEServerAPIConstants;
import COM.elrolix.fmeserver.api.IFMEServerSession;
import COM.elrolix.fmeserver.api.IFMETransformationRequest;
import COM.elrolix.fmeserver.api.IFMETransformationResult;
import COM.elrolix.fmeserver.api.StandInServer;
import COM.elrolix.web.marshaling.writer.IServiceResponse;
import COM.elrolix.webservices.security.BasicCredential;

/** A job's result as the node fmeTransformationResult of JSON and XML responses. */
public class TransformationResultResponseTest {

	@Test
	public void jobResultComesOutStructured() throws Exception {
		IFMEServerSession session = FMEServer.createServerSession();
		session.init(new BasicCredential("author", "quill-42").createConnectionInfo(session, "localhost", 7071), null);
		IFMETransformationRequest request = session.createTransformationRequest(null, "Samples", "easyTranslator.fmw");
		Map<String, String> params = new HashMap<String, String>();
		params.put("SourceDataset", "roads.shp");
		// The ampersand and angle brackets make XML escaping visible: they must come out as &amp;,
		// &lt; and &gt;, while JSON keeps them unchanged.
		params.put("Customer", "Fish & Chips <Ltd>");
		request.setPublishedParameters(params);
		request.setTMDirectives(Collections.singletonMap("tag", "night"));
		IFMETransformationResult result = StandInServer.get().run(request);
		// Expected times are formatted in the JVM's default time zone and must match the
		// converter's output to the second.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String sStarted = format.format(result.getDateProperty("timeStarted"));
		String sFinished = format.format(result.getDateProperty("timeFinished"));

		JSONResponse json = new JSONResponse();
		json.addNode(IServiceResponse.kFMETransResult, result);
		JSONObject node = new JSONObject(json.toString()).getJSONObject("serviceResponse").getJSONObject("fmeTransformationResult");
		JSONObject server = node.getJSONObject("fmeServerResponse");
		assertEquals(sStarted + " " + sFinished + " night", server.get("timeStarted") + " " + server.get("timeFinished") + " " + server.get("tag"));
		// JSON names begin in lower case (sourceDataset, customer), while the XML below keeps
		// SourceDataset and Customer as given.
		assertTrue(node.toString(), new JSONObject("{statusNumber:'0',statusMessage:'Translation was successful',sourceDataset:'roads.shp',customer:'Fish & Chips <Ltd>'}")
				.similar(node.getJSONObject("fmeEngineResponse")));

		XMLResponse xml = new XMLResponse();
		xml.addNode(IServiceResponse.kFMETransResult, result);
		String sXML = xml.toString();
		for (String s : new String[] { "<?xml version=\"1.0\" encoding=\"UTF-8\"?><serviceResponse><fmeTransformationResult><fme",
				"<timeStarted>" + sStarted + "</timeStarted>", "<timeFinished>" + sFinished + "</timeFinished>",
				"<statusMessage>Translation was successful</statusMessage>", "<SourceDataset>roads.shp</SourceDataset>",
				"<Customer>Fish &amp; Chips &lt;Ltd&gt;</Customer>" })
			assertTrue(sXML, sXML.contains(s));
	}

	/** A result with both times at the given instant and the given engine response. */
	static IFMETransformationResult result(final long lTime, final String sEngine) {
		return new IFMETransformationResult() {
			// Both times appear here as milliseconds, yet the expected output is a formatted date.
			public String getFMEServerResponse() { return "timeStarted=" + lTime + "\0timeFinished=" + lTime; }
			public String getFMEEngineResponse() { return sEngine; }
			// Answers the same instant for any property name.
			public Date getDateProperty(String sName) { return new Date(lTime); }
			public IFMEServerAPIConstants.FMEServerJobStatus getJobStatus() { return null; }
		};
	}

	static JSONObject convert(IFMETransformationResult result) throws Exception {
		JSONResponse json = new JSONResponse();
		json.addNode(IServiceResponse.kFMETransResult, result);
		return new JSONObject(json.toString()).getJSONObject("serviceResponse").getJSONObject("fmeTransformationResult");
	}

	@Test
	public void statusWithARequestNumberAndTimesOnConcurrentThreads() throws Exception {
		// The engine line is pipe-separated: success, then a colon-separated status whose 0 and
		// message become statusNumber and statusMessage, then name=value pairs such as a=1.
		JSONObject engine = convert(result(0, "success|30:0:Translation was successful|a=1")).getJSONObject("fmeEngineResponse");
		assertTrue(engine.toString(), new JSONObject("{statusNumber:'0',statusMessage:'Translation was successful',a:'1'}").similar(engine));

		ExecutorService pool = Executors.newFixedThreadPool(8);
		List<Future<String[]>> futures = new ArrayList<>();
		for (int c = 0; c < 2000; c++) {
			// Each step adds 3,600,007,000 ms, which is 1000 hours and 7 seconds, so date, hour
			// and seconds all vary between tasks; c = 2 gives 7,200,014,000 ms.
			final long lTime = c * 3_600_007_000L;
			futures.add(pool.submit(new Callable<String[]>() {
				public String[] call() throws Exception {
					// Each task builds its own SimpleDateFormat for the expected value, since a
					// shared instance is not thread-safe; only the converter is exercised
					// concurrently.
					return new String[] { new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(lTime)),
							convert(result(lTime, "")).getJSONObject("fmeServerResponse").getString("timeStarted") };
				}
			}));
		}
		// shutdown lets queued tasks finish; each get below waits for its task and rethrows any
		// failure.
		pool.shutdown();
		for (Future<String[]> future : futures)
			assertEquals(future.get()[0], future.get()[1]);
	}
}
