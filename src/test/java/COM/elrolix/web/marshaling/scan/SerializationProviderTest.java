/*
 * Scans this test's package for annotated beans, compiles a SerializationProvider, and checks the
 * JSON its serializers write at each detail level and dialect. Order, Item and Boxed carry the
 * @Marshal, @Serialized, @Hide and @Wrapped annotations whose effects the assertions spell out.
 * Two threads writing dates through their own serializers check that each writes its own dates
 * correctly.
 */
package COM.elrolix.web.marshaling.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.FutureTask;

import org.json.JSONObject;
import org.junit.Test;

import COM.elrolix.web.marshaling.SerializationProvider;
import COM.elrolix.web.marshaling.annotation.Hide;
import COM.elrolix.web.marshaling.annotation.Marshal;
import COM.elrolix.web.marshaling.annotation.Serialized;
import COM.elrolix.web.marshaling.annotation.Wrapped;
import COM.elrolix.web.marshaling.def.DetailLevel;
import COM.elrolix.web.marshaling.writer.ServiceTypeSerializer;
import COM.elrolix.webservices.SyntaxDialect;

/** The beans below are what scanPackages finds in this package. */
public class SerializationProviderTest {

	@Marshal(name = "order")
	public static class Order {
		public int getId() { return 7; }
		/**
		 * Written under the name title instead of label.
		 */
		@Marshal(name = "title")
		public String getLabel() { return "T"; }
		/**
		 * Hidden at both detail levels tested, so secret appears in neither output.
		 */
		@Hide
		public String getSecret() { return "s"; }
		/**
		 * Hidden at low detail only, so note appears at high.
		 */
		@Hide(detail = DetailLevel.low)
		public String getNote() { return "n"; }
		public List<Item> getItems() { return Arrays.asList(new Item()); }
		public int[] getCodes() { return new int[] { 1, 2, 3 }; }
	}

	@Serialized
	public static class Item {
		@Marshal
		public String getSku() { return "a"; }
		/**
		 * Written at high detail only.
		 */
		@Marshal(detail = DetailLevel.high)
		public int getQty() { return 2; }
		public String getInternal() { return "i"; }
	}

	/**
	 * Exposed at high detail but not at low, and in the Default dialect the bean is wrapped in w.
	 */
	@Marshal
	@Hide(detail = DetailLevel.low)
	@Wrapped(dialect = SyntaxDialect.Default, child = "w")
	public static class Boxed {
		public int getV() { return 1; }
	}

	static SerializationProvider provider() throws Exception {
		SerializationProvider sp = new SerializationProvider();
		// Scans by package name, so every annotated class in this package is included.
		sp.scanPackages(SerializationProviderTest.class.getPackage().getName());
		sp.compile();
		return sp;
	}

	static void assertJSON(String expected, Object actual) {
		// similar compares the JSON values whatever their key order.
		assertTrue(actual.toString(), new JSONObject(expected).similar(new JSONObject(actual.toString())));
	}

	@Test
	public void writesScannedBeansPerDetailLevel() throws Exception {
		SerializationProvider sp = provider();
		ServiceTypeSerializer high = sp.createSerializer(DetailLevel.high);
		assertJSON("{id:7,title:'T',note:'n',items:[{sku:'a',qty:2}],codes:[1,2,3]}", high.serialize(new Order()));
		assertJSON("{id:7,title:'T',items:[{sku:'a'}],codes:[1,2,3]}", sp.createSerializer(DetailLevel.low).serialize(new Order()));
		assertEquals("order", high.elementName(Order.class));
		assertTrue(sp.isExposed(DetailLevel.high, Boxed.class));
		assertFalse(sp.isExposed(DetailLevel.low, Boxed.class));
	}

	/** A top-level bean with a proxy for the dialect is wrapped once. */
	@Test
	public void wrapsTopLevelProxyOnce() throws Exception {
		ServiceTypeSerializer ser = provider().createSerializer(DetailLevel.any, SyntaxDialect.Default);
		assertJSON("{w:{v:1}}", ser.serialize(new Boxed()));
		// Switching the same serializer to CollectionWrapped drops the wrapper.
		ser.setDialect(SyntaxDialect.CollectionWrapped);
		assertJSON("{v:1}", ser.serialize(new Boxed()));
	}

	/** Serializers working at once, as in concurrent requests, each write their own dates. */
	@Test
	public void concurrentSerializersWriteTheirOwnDates() throws Exception {
		List<FutureTask<String>> tasks = Arrays.asList(new FutureTask<String>(() -> writeDates(86400000L)),
				new FutureTask<String>(() -> writeDates(1000L)));
		for (FutureTask<String> task : tasks)
			new Thread(task).start();
		for (FutureTask<String> task : tasks)
			assertEquals(null, task.get());
	}

	/** Writes 2000 dates a step apart; gives the first one written wrong, or null. */
	static String writeDates(long nStep) throws Exception {
		// Each thread makes its own serializer, and the one-day and one-second steps make their
		// two streams of dates differ.
		ServiceTypeSerializer ser = new ServiceTypeSerializer();
		SimpleDateFormat expected = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		for (int c = 0; c < 2000; c++) {
			Date date = new Date(c * nStep);
			Object written = ser.serialize(date);
			// The expected format has no zone or milliseconds, so the comparison is made in the
			// default zone.
			if (!expected.format(date).equals(written))
				return written + " for " + expected.format(date);
		}
		return null;
	}
}
