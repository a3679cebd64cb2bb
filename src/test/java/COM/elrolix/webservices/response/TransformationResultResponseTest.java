package COM.elrolix.webservices.response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

import COM.elrolix.fmeserver.api.FMEServer;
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
		params.put("Customer", "Fish & Chips <Ltd>");
		request.setPublishedParameters(params);
		request.setTMDirectives(Collections.singletonMap("tag", "night"));
		IFMETransformationResult result = StandInServer.get().run(request);
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String sStarted = format.format(result.getDateProperty("timeStarted"));
		String sFinished = format.format(result.getDateProperty("timeFinished"));

		JSONResponse json = new JSONResponse();
		json.addNode(IServiceResponse.kFMETransResult, result);
		JSONObject node = new JSONObject(json.toString()).getJSONObject("serviceResponse").getJSONObject("fmeTransformationResult");
		JSONObject server = node.getJSONObject("fmeServerResponse");
		assertEquals(sStarted + " " + sFinished + " night", server.get("timeStarted") + " " + server.get("timeFinished") + " " + server.get("tag"));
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
}
