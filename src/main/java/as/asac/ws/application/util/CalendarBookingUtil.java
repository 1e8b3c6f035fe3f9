/*
 * Builds what the calendar endpoints return for Liferay calendar bookings. It maps calendars to
 * the public page that holds the Calendar portlet, builds detail and share URLs that open a
 * booking in that portlet, turns a booking with its categories, tags and chosen expando values
 * into JSON, and filters a booking search by asset categories. Both getPortletDetailURL overloads
 * end in _addPortletParameters, so the two URL kinds carry the same portlet parameters and differ
 * only in their base. All methods are static, and the only shared state is the logger.
 */
package as.asac.ws.application.util;

import com.liferay.asset.kernel.model.AssetCategory;
import com.liferay.asset.kernel.model.AssetTag;
import com.liferay.asset.kernel.service.AssetCategoryLocalServiceUtil;
import com.liferay.asset.kernel.service.AssetTagLocalServiceUtil;
import com.liferay.calendar.constants.CalendarPortletKeys;
import com.liferay.calendar.model.Calendar;
import com.liferay.calendar.model.CalendarBooking;
import com.liferay.calendar.service.CalendarBookingLocalServiceUtil;
import com.liferay.calendar.service.CalendarLocalServiceUtil;
import com.liferay.expando.kernel.model.ExpandoBridge;
import com.liferay.portal.kernel.dao.orm.QueryUtil;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.Company;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.service.CompanyLocalServiceUtil;
import com.liferay.portal.kernel.service.GroupLocalServiceUtil;
import com.liferay.portal.kernel.service.LayoutLocalServiceUtil;
import com.liferay.portal.kernel.util.ArrayUtil;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.HttpUtil;
import com.liferay.portal.kernel.util.OrderByComparator;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.Validator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

public class CalendarBookingUtil {

	/**
	 * Maps each calendar of the groups to the public page holding the Calendar portlet of its
	 * group ("plid" and "portletId"). A group without such a page adds nothing.
	 */
	public static Map<Long, Properties> getCalendarURLs(long[] groupIds) throws PortalException {
		Map<Long, Properties> calendarURLs = new HashMap<>();

		for (long groupId : groupIds) {
			Group group = GroupLocalServiceUtil.fetchGroup(groupId);
			// The false argument asks for a public page. The result is 0 or less when no public
			// page of the group holds the Calendar portlet.
			long plid = PortalUtil.getPlidFromPortletId(groupId, false, CalendarPortletKeys.CALENDAR);

			// This check must come before group.getCompanyId() below, which would fail on a null
			// group. A group id listed twice only rewrites the same entries with the same values.
			if (Validator.isNull(group) || plid <= 0) {
				continue;
			}

			// Lists every calendar of this one group, with no resource or keyword filter and no
			// paging, since ALL_POS is passed for both start and end.
			List<Calendar> calendars = CalendarLocalServiceUtil.search(group.getCompanyId(), new long[] {groupId}, null, null, true,
					QueryUtil.ALL_POS, QueryUtil.ALL_POS, null);

			for (Calendar calendar : calendars) {
				// Each calendar gets its own Properties object, so changing one entry of the
				// returned map leaves the others as they are.
				Properties properties = new Properties();
				properties.setProperty("plid", String.valueOf(plid));
				properties.setProperty("portletId", CalendarPortletKeys.CALENDAR);
				calendarURLs.put(calendar.getCalendarId(), properties);
			}
		}

		return calendarURLs;
	}

	/**
	 * Render URL of the booking's detail view in the calendar portlet of the given page.
	 */
	public static String getPortletDetailURL(long calendarBookingId, String portletId, Layout layout, HttpServletRequest request) throws PortalException {
		// The base is the page URL worked out from the current request, so host and path follow
		// how the caller reached the portal.
		return _addPortletParameters(LayoutUtil.getLayoutURL(layout, request), portletId, calendarBookingId);
	}

	/**
	 * Share URL of the booking, built without a request from the company's portal URL and the
	 * public path of the group's page that holds the portlet.
	 */
	public static String getPortletDetailURL(long groupId, String portletId, long calendarBookingId) throws PortalException {
		Group group = GroupLocalServiceUtil.getGroup(groupId);
		Company company = CompanyLocalServiceUtil.getCompany(group.getCompanyId());
		// If no public page holds the portlet, the plid is 0 and getLayout throws a
		// PortalException instead of returning null.
		Layout layout = LayoutLocalServiceUtil.getLayout(PortalUtil.getPlidFromPortletId(groupId, false, portletId));

		String layoutURL = company.getPortalURL(groupId) + "/web" + group.getFriendlyURL() + layout.getFriendlyURL();

		return _addPortletParameters(layoutURL, portletId, calendarBookingId);
	}

	/**
	 * Title and description are read in the given locale. expandos is a comma-separated list of
	 * attribute names, and each name becomes a key in the result.
	 */
	public static JSONObject getCalendarBookingJSONObject(CalendarBooking calendarBooking, Locale locale, String expandos) {
		JSONObject jsonObject = JSONFactoryUtil.createJSONObject();
		long calendarBookingId = calendarBooking.getCalendarBookingId();

		jsonObject.put("calendarBookingId", calendarBookingId);
		jsonObject.put("calendarId", calendarBooking.getCalendarId());
		jsonObject.put("groupId", calendarBooking.getGroupId());
		jsonObject.put("title", calendarBooking.getTitle(locale));
		jsonObject.put("description", calendarBooking.getDescription(locale));
		jsonObject.put("location", calendarBooking.getLocation());
		jsonObject.put("startTime", calendarBooking.getStartTime());
		jsonObject.put("endTime", calendarBooking.getEndTime());
		jsonObject.put("allDay", calendarBooking.isAllDay());

		List<AssetCategory> assetCategories = AssetCategoryLocalServiceUtil.getCategories(CalendarBooking.class.getName(), calendarBookingId);
		jsonObject.put("assetCategories", AssetCategoryUtil.getJSONArrayAssetCategories(assetCategories, locale));

		List<AssetTag> assetTags = AssetTagLocalServiceUtil.getTags(CalendarBooking.class.getName(), calendarBookingId);
		jsonObject.put("assetTags", AssetTagUtil.getJSONArrayAssetTags(assetTags));

		ExpandoBridge expandoBridge = calendarBooking.getExpandoBridge();

		for (String expandoName : StringUtil.split(expandos)) {
			String value = "";

			if (expandoBridge.hasAttribute(expandoName)) {
				// An attribute that exists but holds null becomes the text "null". A missing
				// attribute keeps the empty string.
				value = String.valueOf(expandoBridge.getAttribute(expandoName));
			}

			// These keys are put after the fixed fields, so an expando named like one of them,
			// such as "title", replaces that field.
			jsonObject.put(expandoName, value);
		}

		return jsonObject;
	}

	/**
	 * Searches the bookings, then keeps those with any of the category ids (all of them when
	 * andCategories), cut to limit when it is above 0.
	 */
	public static List<CalendarBooking> search(long companyId, long[] groupIds, long[] calendarIds, long[] calendarResourceIds,
			long parentCalendarBookingId, String keywords, long startTime, long endTime, boolean recurring, int[] statuses,
			String[] assetCategoryIds, int limit, boolean andCategories, OrderByComparator orderByComparator) {

		// The search is unpaged because the category filter and limit are applied afterwards.
		// limit then counts only the bookings that are kept.
		List<CalendarBooking> calendarBookings = CalendarBookingLocalServiceUtil.search(companyId, groupIds, calendarIds,
				calendarResourceIds, parentCalendarBookingId, keywords, startTime, endTime, recurring, statuses,
				QueryUtil.ALL_POS, QueryUtil.ALL_POS, orderByComparator);

		long[] categoryIds = GetterUtil.getLongValues(assetCategoryIds);
		List<CalendarBooking> results = new ArrayList<>();

		for (CalendarBooking calendarBooking : calendarBookings) {
			// A limit of 0 or below means no cut.
			if (limit > 0 && results.size() >= limit) {
				break;
			}

			// This makes one category lookup per booking examined, until the limit stops the loop.
			long[] bookingCategoryIds = AssetCategoryLocalServiceUtil.getCategoryIds(CalendarBooking.class.getName(),
					calendarBooking.getCalendarBookingId());
			// The starting value decides the mode. With no category ids, every booking passes.
			// With andCategories, matching starts true and any missing id turns it false;
			// otherwise it starts false and any carried id turns it true. For example, asking for
			// 50101 and 50102 on a booking that carries only 50101 gives false with andCategories
			// and true without it.
			boolean matches = ArrayUtil.isEmpty(categoryIds) || andCategories;

			for (long categoryId : categoryIds) {
				boolean carried = ArrayUtil.contains(bookingCategoryIds, categoryId);
				matches = andCategories ? matches && carried : matches || carried;
			}

			if (matches) {
				results.add(calendarBooking);
			}
		}

		// Logs the count before and after the category filter, which shows how many bookings the
		// filter dropped.
		_log.debug("calendarBookings: " + calendarBookings.size() + ", after categories: " + results.size());

		return results;
	}

	/**
	 * Adds the render request parameters: p_p_lifecycle 0 asks for the render phase. mvcPath and
	 * calendarBookingId carry the portlet namespace, so the Calendar portlet reads them as its
	 * own.
	 */
	private static String _addPortletParameters(String url, String portletId, long calendarBookingId) {
		String namespace = PortalUtil.getPortletNamespace(portletId);

		url = HttpUtil.addParameter(url, "p_p_id", portletId);
		url = HttpUtil.addParameter(url, "p_p_lifecycle", "0");
		url = HttpUtil.addParameter(url, namespace + "mvcPath", "/view_calendar_booking.jsp");

		return HttpUtil.addParameter(url, namespace + "calendarBookingId", calendarBookingId);
	}

	private static Log _log = LogFactoryUtil.getLog(CalendarBookingUtil.class);

}
