package as.asac.ws.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import as.asac.ws.stub.Content;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class CalendarEndpointsTest extends StandInPortalTestCase {

	/**
	 * The shipped content plus, in a site of its own, a calendar with a booking two days from now,
	 * for the default window.
	 */
	@BeforeClass
	public static void addBookingFromNow() throws Exception {
		// The additions go into a fresh copy parsed from the file, not into the content already
		// loaded.
		JSONObject content = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/portal.json")), StandardCharsets.UTF_8));
		// The start is taken from the current time, so the booking lies inside the coming-month
		// default window whatever day the tests run.
		long start = System.currentTimeMillis() + (2 * _DAY);

		content.getJSONArray("calendars").put(
			new JSONObject().put("calendarId", 96100).put("groupId", 20140).put("calendarResourceId", 95100).put(
				"name", new JSONObject().put("es_ES", "Agenda Sur")));
		// The booking ends one hour after it starts (3600000 ms).
		content.getJSONArray("calendarBookings").put(
			new JSONObject().put("calendarBookingId", 97100).put("calendarId", 96100).put("groupId", 20140).put(
				"title", new JSONObject().put("es_ES", "Dentro de dos días")).put("startTime", start).put("endTime", start + 3600000));

		// Content.load takes a file path, so the changed content is written to a temporary file.
		// deleteOnExit removes that file when the JVM ends.
		File file = File.createTempFile("portal", ".json");

		file.deleteOnExit();
		Files.write(file.toPath(), content.toString().getBytes(StandardCharsets.UTF_8));
		Content.load(file.getPath());
	}

	@AfterClass
	public static void restoreContent() throws Exception {
		Content.load("stubs/portal.json");
	}

	@Test
	public void testCalendar() throws Exception {
		JSONArray calendars = getArray("/calendar?groupId=20150");

		assertEquals(2, calendars.length());
		assertEquals("Agenda común", calendars.getJSONObject(0).getString("name"));
		assertTrue(calendars.getJSONObject(0).getBoolean("defaultCalendar"));

		assertEquals(0, getArray("/calendar?groupId=20140").length());
		get("/calendar?groupId=999", 404);
	}

	@Test
	public void testCalendarBooking() throws Exception {
		JSONObject booking = getObject("/calendarBooking?calendarBookingId=97001&expandos=aforo,plazas");

		assertEquals("Asamblea anual", booking.getString("title"));
		assertEquals("80", booking.getString("aforo"));
		assertEquals("", booking.getString("plazas"));
		assertEquals("Cultura", booking.getJSONArray("assetCategories").getJSONObject(0).getString("name"));
		assertEquals("verano", booking.getJSONArray("assetTags").getJSONObject(0).getString("name"));

		// The query part both URLs must carry: the render lifecycle and the namespaced parameters,
		// with the slash of mvcPath encoded as %2F.
		String portlet = "p_p_id=com_liferay_calendar_web_portlet_CalendarPortlet&p_p_lifecycle=0" +
			"&_com_liferay_calendar_web_portlet_CalendarPortlet_mvcPath=%2Fview_calendar_booking.jsp" +
			"&_com_liferay_calendar_web_portlet_CalendarPortlet_calendarBookingId=97001";

		// detailURL is built from the request's page URL, so only its end is fixed here, and it
		// ends with p_p_state=pop_up. shareURL comes from the company portal URL, so it is
		// compared whole.
		assertTrue(booking.getString("detailURL"), booking.getString("detailURL").endsWith("/web/agenda/agenda?" + portlet + "&p_p_state=pop_up"));
		assertEquals("http://localhost:8080/web/agenda/agenda?" + portlet, booking.getString("shareURL"));

		assertFalse(getObject("/calendarBooking?calendarBookingId=97004").has("shareURL"));
		get("/calendarBooking?calendarBookingId=1", 404);
	}

	@Test
	public void testCalendarBookings() throws Exception {
		// getIds keeps the response order, so this also checks the default order of the three
		// bookings.
		assertEquals(Arrays.asList("97001", "97004", "97002"), _search("groupIds=20150,20130" + _JANUARY));

		get("/calendarBookings?startTime=1", 404);
	}

	@Test
	public void testDefaultWindowAndThirtyDayRule() throws Exception {
		assertEquals(Arrays.asList("97100"), _search("groupIds=20140"));

		long now = System.currentTimeMillis();

		// A window that starts yesterday and runs 41 days still returns the added booking.
		assertEquals(Arrays.asList("97100"), _search("groupIds=20140&startTime=" + (now - _DAY) + "&endTime=" + (now + 40 * _DAY)));

		// 2026-01-01 to 2026-01-29: under 30 days, so that window and not the coming month.

		assertEquals(0, getArray("/calendarBookings?groupIds=20140&startTime=1767225600000&endTime=1769644800000").length());
	}

	@Test
	public void testFiltersAndOrder() throws Exception {
		// Category 50101 drops 97001 and keeps the other two in their default order.
		assertEquals(Arrays.asList("97004", "97002"), _search("groupIds=20150,20130&categoryIds=50101" + _JANUARY));
		assertEquals(Arrays.asList("97002"), _search("groupIds=20150,20130&calendarIds=96002" + _JANUARY));
		assertEquals(Arrays.asList("97002"), _search("groupIds=20150&keywords=parque" + _JANUARY));
		// Ascending end time gives the reverse of the order in testCalendarBookings for these
		// three bookings.
		assertEquals(Arrays.asList("97002", "97004", "97001"), _search("groupIds=20150,20130&order=endTime&orderReverse=false" + _JANUARY));
	}

	private static List<String> _search(String query) throws Exception {
		return getIds("/calendarBookings?" + query, "calendarBookingId");
	}

	/**
	 * Milliseconds in a day.
	 */
	private static final long _DAY = 86400000L;

	/**
	 * 2027-01-01 to 2027-01-29, under 30 days.
	 */
	private static final String _JANUARY = "&startTime=1798761600000&endTime=1801180800000";

}
