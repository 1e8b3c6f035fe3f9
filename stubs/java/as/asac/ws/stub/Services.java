/**
 * Stand-in for the Liferay Portal 7.2 host (not part of the bundle): the portal services and
 * utilities the module calls, answering from the content file. Each nested class answers for the
 * interface of the same simple name, with only the members the module calls: getX throws the
 * portal's NoSuchXException when nothing matches, fetchX returns null.
 */
package as.asac.ws.stub;

import com.liferay.asset.category.property.exception.NoSuchCategoryPropertyException;
import com.liferay.asset.category.property.model.AssetCategoryProperty;
import com.liferay.asset.kernel.model.AssetCategory;
import com.liferay.asset.kernel.model.AssetTag;
import com.liferay.asset.kernel.model.AssetVocabulary;
import com.liferay.document.library.kernel.exception.NoSuchFileEntryException;
import com.liferay.document.library.kernel.exception.NoSuchFileVersionException;
import com.liferay.document.library.kernel.model.DLFileEntry;
import com.liferay.document.library.kernel.model.DLFolder;
import com.liferay.document.library.kernel.util.DLProcessor;
import com.liferay.portal.json.JSONArrayImpl;
import com.liferay.portal.json.JSONObjectImpl;
import com.liferay.portal.kernel.dao.orm.QueryUtil;
import com.liferay.portal.kernel.exception.NoSuchCompanyException;
import com.liferay.portal.kernel.exception.NoSuchGroupException;
import com.liferay.portal.kernel.exception.NoSuchLayoutException;
import com.liferay.portal.kernel.exception.NoSuchOrganizationException;
import com.liferay.portal.kernel.exception.NoSuchPortletPreferencesException;
import com.liferay.portal.kernel.json.JSONException;
import com.liferay.portal.kernel.model.Address;
import com.liferay.portal.kernel.model.Company;
import com.liferay.portal.kernel.model.EmailAddress;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.model.ListType;
import com.liferay.portal.kernel.model.Organization;
import com.liferay.portal.kernel.model.Phone;
import com.liferay.portal.kernel.model.PortletPreferences;
import com.liferay.portal.kernel.model.Website;
import com.liferay.portal.kernel.repository.model.FileVersion;
import com.liferay.portal.kernel.util.LocaleUtil;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.Predicate;

import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONML;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Services {

	/**
	 * The stand-in for a portal interface, made once.
	 */
	@SuppressWarnings("unchecked")
	public static synchronized <T> T service(Class<T> type) {
		return (T)_services.computeIfAbsent(type, key -> {
			for (Class<?> nested : Services.class.getDeclaredClasses()) {
				if (nested.getSimpleName().equals(type.getSimpleName())) {
					try {
						return StandIn.proxy(type, nested.getDeclaredConstructor().newInstance(), null);
					}
					catch (ReflectiveOperationException roe) {
						throw new IllegalStateException(roe);
					}
				}
			}

			throw new IllegalArgumentException("No stand-in for " + type.getName());
		});
	}

	/**
	 * start and end as the portal's services take them: QueryUtil.ALL_POS for all.
	 */
	public static <T> List<T> range(List<T> list, int start, int end) {
		if ((start == QueryUtil.ALL_POS) && (end == QueryUtil.ALL_POS)) {
			return list;
		}

		int from = Math.max(0, Math.min(start, list.size()));

		return list.subList(from, Math.max(from, Math.min(end, list.size())));
	}

	public static class AddressLocalService {

		public List<Address> getAddresses(long companyId, String className, long classPK) {
			return _contacts(Address.class, "addresses", className, classPK);
		}

	}

	public static class AssetCategoryLocalService {

		public AssetCategory fetchAssetCategory(long categoryId) {
			return _content().model(AssetCategory.class, _content().byId("categories", "categoryId", categoryId));
		}

		public List<AssetCategory> getCategories(String className, long classPK) {
			List<AssetCategory> categories = new ArrayList<>();

			for (long categoryId : getCategoryIds(className, classPK)) {
				categories.add(fetchAssetCategory(categoryId));
			}

			return categories;
		}

		public long[] getCategoryIds(String className, long classPK) {
			return _ids(_assetRecord(className, classPK), "categoryIds");
		}

	}

	public static class AssetCategoryPropertyLocalService {

		public AssetCategoryProperty getCategoryProperty(long categoryId, String key) throws NoSuchCategoryPropertyException {
			JSONObject category = _content().byId("categories", "categoryId", categoryId);
			JSONObject properties = (category == null) ? null : category.optJSONObject("properties");

			if ((properties == null) || !properties.has(key)) {
				throw new NoSuchCategoryPropertyException("No property " + key + " in category " + categoryId);
			}

			return _content().model(
				AssetCategoryProperty.class,
				new JSONObject().put("categoryId", categoryId).put("key", key).put("value", properties.getString(key)));
		}

	}

	public static class AssetTagLocalService {

		public AssetTag fetchAssetTag(long tagId) {
			return _content().model(AssetTag.class, _content().byId("tags", "tagId", tagId));
		}

		public List<AssetTag> getGroupTags(long groupId, int start, int end) {
			return range(_content().models(AssetTag.class, _content().all("tags", record -> record.getLong("groupId") == groupId), "name"), start, end);
		}

		public List<AssetTag> getTags(String className, long classPK) {
			List<AssetTag> tags = new ArrayList<>();

			for (long tagId : _ids(_assetRecord(className, classPK), "tagIds")) {
				tags.add(fetchAssetTag(tagId));
			}

			return tags;
		}

	}

	public static class AssetVocabularyLocalService {

		public AssetVocabulary fetchAssetVocabulary(long vocabularyId) {
			return _content().model(AssetVocabulary.class, _content().byId("vocabularies", "vocabularyId", vocabularyId));
		}

	}

	public static class BeanLocator {

		public ClassLoader getClassLoader() {
			return Services.class.getClassLoader();
		}

		public Object locate(String name) throws ClassNotFoundException {
			return service(Class.forName(name));
		}

	}

	public static class ClassNameLocalService {

		public long getClassNameId(Class<?> clazz) {
			return _content().classNameId(clazz.getName());
		}

	}

	public static class CompanyLocalService {

		public Company fetchCompany(long companyId) {
			JSONObject company = _content().company();

			return (company.getLong("companyId") == companyId) ? _content().model(Company.class, company) : null;
		}

		public Company getCompany(long companyId) throws NoSuchCompanyException {
			return _found(fetchCompany(companyId), () -> new NoSuchCompanyException("No company " + companyId));
		}

	}

	public static class DateFormatFactory {

		public DateFormat getSimpleDateFormat(String pattern) {
			DateFormat dateFormat = new SimpleDateFormat(pattern);

			dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

			return dateFormat;
		}

	}

	public static class DLAppLocalService {

		public FileVersion getFileVersion(long fileVersionId) throws NoSuchFileVersionException {
			return _found(
				_content().model(FileVersion.class, _content().byId("fileEntries", "fileVersionId", fileVersionId)),
				() -> new NoSuchFileVersionException("No file version " + fileVersionId));
		}

	}

	public static class DLFileEntryLocalService {

		public DLFileEntry fetchDLFileEntry(long fileEntryId) {
			return _content().model(DLFileEntry.class, _content().byId("fileEntries", "fileEntryId", fileEntryId));
		}

		public DLFileEntry fetchDLFileEntryByUuidAndGroupId(String uuid, long groupId) {
			return _content().model(
				DLFileEntry.class,
				_content().one("fileEntries", record -> record.getString("uuid").equals(uuid) && (record.getLong("groupId") == groupId)));
		}

		public DLFileEntry getDLFileEntryByUuidAndGroupId(String uuid, long groupId) throws NoSuchFileEntryException {
			return _found(fetchDLFileEntryByUuidAndGroupId(uuid, groupId), () -> new NoSuchFileEntryException("No file entry " + uuid));
		}

		public List<DLFileEntry> getFileEntries(long groupId, long folderId) {
			return _content().models(
				DLFileEntry.class,
				_content().all("fileEntries", record -> (record.getLong("groupId") == groupId) && (record.getLong("folderId") == folderId)));
		}

		public DLFileEntry getFileEntry(long groupId, long folderId, String title) throws NoSuchFileEntryException {
			return _found(
				_content().model(
					DLFileEntry.class,
					_content().one(
						"fileEntries",
						record -> (record.getLong("groupId") == groupId) && (record.getLong("folderId") == folderId) &&
							record.getString("title").equals(title))),
				() -> new NoSuchFileEntryException("No file entry " + title));
		}

		public DLFileEntry getFileEntryByUuidAndGroupId(String uuid, long groupId) throws NoSuchFileEntryException {
			return getDLFileEntryByUuidAndGroupId(uuid, groupId);
		}

	}

	public static class DLFolderLocalService {

		public DLFolder fetchDLFolder(long folderId) {
			return _content().model(DLFolder.class, _content().byId("folders", "folderId", folderId));
		}

	}

	public static class DLProcessorRegistry {

		public DLProcessor getDLProcessor(String type) {
			if (!type.equals("PDFProcessor")) {
				return null;
			}

			return StandIn.proxy(DLProcessor.class, new PDFProcessor(), null, com.liferay.document.library.kernel.util.PDFProcessor.class);
		}

	}

	public static class EmailAddressLocalService {

		public List<EmailAddress> getEmailAddresses(long companyId, String className, long classPK) {
			return _contacts(EmailAddress.class, "emailAddresses", className, classPK);
		}

	}

	public static class GroupLocalService {

		public Group fetchGroup(long groupId) {
			return _content().model(Group.class, _content().byId("groups", "groupId", groupId));
		}

		public Group getGroup(long groupId) throws NoSuchGroupException {
			return _found(fetchGroup(groupId), () -> new NoSuchGroupException("No group " + groupId));
		}

		public List<Group> getGroups(long companyId, long parentGroupId, boolean site) {
			return _content().models(
				Group.class,
				_content().all(
					"groups",
					record -> (record.getLong("companyId") == companyId) && (record.optLong("parentGroupId") == parentGroupId) &&
						(record.optBoolean("site", true) == site)),
				"name");
		}

	}

	public static class Http {

		public String addParameter(String url, String name, long value) {
			return addParameter(url, name, String.valueOf(value));
		}

		public String addParameter(String url, String name, String value) {
			if (url == null) {
				return null;
			}

			String separator = url.contains("?") ? ((url.endsWith("?") || url.endsWith("&")) ? "" : "&") : "?";

			try {
				return url + separator + name + "=" + URLEncoder.encode(value, "UTF-8");
			}
			catch (java.io.UnsupportedEncodingException uee) {
				throw new IllegalStateException(uee);
			}
		}

		public String removeParameter(String url, String name) {
			int query = (url == null) ? -1 : url.indexOf('?');

			if (query < 0) {
				return url;
			}

			List<String> kept = new ArrayList<>();

			for (String pair : url.substring(query + 1).split("&")) {
				if (!pair.isEmpty() && !pair.split("=", 2)[0].equals(name)) {
					kept.add(pair);
				}
			}

			return url.substring(0, query) + (kept.isEmpty() ? "" : "?" + String.join("&", kept));
		}

	}

	public static class JSONFactory {

		public String convertXMLtoJSONMLObject(String xml) {
			return JSONML.toJSONObject(xml).toString();
		}

		public com.liferay.portal.kernel.json.JSONArray createJSONArray() {
			return new JSONArrayImpl();
		}

		public com.liferay.portal.kernel.json.JSONObject createJSONObject() {
			return new JSONObjectImpl();
		}

		public com.liferay.portal.kernel.json.JSONObject createJSONObject(String json) throws JSONException {
			return new JSONObjectImpl(json);
		}

	}

	public static class Language {

		public Set<Locale> getAvailableLocales() {
			Set<Locale> locales = new HashSet<>();

			for (Object languageId : _content().company().getJSONArray("availableLanguageIds")) {
				locales.add(StandIn.locale(String.valueOf(languageId)));
			}

			return locales;
		}

		public boolean isAvailableLocale(Locale locale) {
			return getAvailableLocales().contains(locale);
		}

		public boolean isAvailableLocale(String languageId) {
			return isAvailableLocale(StandIn.locale(languageId));
		}

	}

	public static class LayoutLocalService {

		public Layout fetchLayout(long plid) {
			return _content().model(Layout.class, _content().byId("layouts", "plid", plid));
		}

		public Layout fetchLayout(long groupId, boolean privateLayout, long layoutId) {
			return _layout(record -> _in(record, groupId, privateLayout) && (record.getLong("layoutId") == layoutId));
		}

		public Layout fetchLayoutByUuidAndGroupId(String uuid, long groupId, boolean privateLayout) {
			return _layout(record -> _in(record, groupId, privateLayout) && record.optString("uuid").equals(uuid));
		}

		/**
		 * The first top-level public page, else the first private one, else 0.
		 */
		public long getDefaultPlid(long groupId) {
			for (boolean privateLayout : new boolean[] {false, true}) {
				List<JSONObject> layouts = _content().all(
					"layouts", record -> _in(record, groupId, privateLayout) && (record.optLong("parentLayoutId") == 0));

				layouts.sort(Comparator.comparingInt(record -> record.optInt("priority")));

				if (!layouts.isEmpty()) {
					return layouts.get(0).getLong("plid");
				}
			}

			return 0;
		}

		public Layout getLayout(long plid) throws NoSuchLayoutException {
			return _found(fetchLayout(plid), () -> new NoSuchLayoutException("No layout " + plid));
		}

		public Layout getLayout(long groupId, boolean privateLayout, long layoutId) throws NoSuchLayoutException {
			return _found(fetchLayout(groupId, privateLayout, layoutId), () -> new NoSuchLayoutException("No layout " + layoutId));
		}

		public Layout getLayoutByUuidAndGroupId(String uuid, long groupId, boolean privateLayout) throws NoSuchLayoutException {
			return _found(fetchLayoutByUuidAndGroupId(uuid, groupId, privateLayout), () -> new NoSuchLayoutException("No layout " + uuid));
		}

		private static boolean _in(JSONObject record, long groupId, boolean privateLayout) {
			return (record.getLong("groupId") == groupId) && (record.optBoolean("privateLayout") == privateLayout);
		}

		private Layout _layout(Predicate<JSONObject> filter) {
			return _content().model(Layout.class, _content().one("layouts", filter));
		}

	}

	public static class ListTypeLocalService {

		public ListType getListType(String name, String type) {
			return _content().model(
				ListType.class, _content().one("listTypes", record -> record.getString("name").equals(name) && record.getString("type").equals(type)));
		}

	}

	public static class MimeTypes {

		public boolean isWebImage(String mimeType) {
			return Arrays.asList("image/bmp", "image/gif", "image/jpeg", "image/pjpeg", "image/png", "image/x-png").contains(mimeType);
		}

	}

	public static class OrganizationLocalService {

		public Organization getOrganization(long organizationId) throws NoSuchOrganizationException {
			return _found(
				_content().model(Organization.class, _content().byId("organizations", "organizationId", organizationId)),
				() -> new NoSuchOrganizationException("No organization " + organizationId));
		}

	}

	public static class PDFProcessor {

		public boolean hasImages(FileVersion fileVersion) {
			JSONObject record = _content().byId("fileEntries", "fileVersionId", fileVersion.getFileVersionId());

			return (record != null) && record.optBoolean("hasImages");
		}

	}

	public static class PhoneLocalService {

		public List<Phone> getPhones(long companyId, String className, long classPK) {
			return _contacts(Phone.class, "phones", className, classPK);
		}

	}

	public static class Portal {

		/**
		 * Relative paths pass, and URLs on the company's or a layout set's virtual host; any other
		 * host gives null.
		 */
		public String escapeRedirect(String url) {
			if ((url == null) || url.isEmpty()) {
				return null;
			}

			if (url.startsWith("/") && !url.startsWith("//")) {
				return url;
			}

			Set<String> hosts = new HashSet<>();

			hosts.add(_content().company().optString("virtualHostname"));

			for (JSONObject layoutSet : _content().all("layoutSets", record -> true)) {
				hosts.add(layoutSet.optString("virtualHostname"));
			}

			try {
				String host = new URI(url).getHost();

				return ((host != null) && hosts.contains(host)) ? url : null;
			}
			catch (Exception e) {
				return null;
			}
		}

		public long getClassNameId(Class<?> clazz) {
			return _content().classNameId(clazz.getName());
		}

		public long getClassNameId(String className) {
			return _content().classNameId(className);
		}

		/**
		 * The first page of the group that holds the portlet in its columns, else 0.
		 */
		public long getPlidFromPortletId(long groupId, boolean privateLayout, String portletId) {
			for (JSONObject layout : _content().all("layouts", record -> LayoutLocalService._in(record, groupId, privateLayout))) {
				for (Object value : Models.properties(layout.optString("typeSettings")).values()) {
					if (Arrays.asList(String.valueOf(value).split(",")).contains(portletId)) {
						return layout.getLong("plid");
					}
				}
			}

			return 0;
		}

		public String getPortalURL(HttpServletRequest request) {
			int port = request.getServerPort();
			boolean defaultPort = (port == 80) || (port == 443);

			return request.getScheme() + "://" + request.getServerName() + (defaultPort ? "" : ":" + port);
		}

		public String getPortletNamespace(String portletId) {
			return "_" + portletId + "_";
		}

	}

	public static class PortletPreferencesFactory {

		public javax.portlet.PortletPreferences fromDefaultXML(String xml) throws Exception {
			Map<String, String[]> values = new LinkedHashMap<>();

			if ((xml != null) && !xml.isEmpty()) {
				NodeList preferences = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(
					new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getElementsByTagName("preference");

				for (int i = 0; i < preferences.getLength(); i++) {
					Element preference = (Element)preferences.item(i);
					NodeList valueNodes = preference.getElementsByTagName("value");
					String[] texts = new String[valueNodes.getLength()];

					for (int j = 0; j < texts.length; j++) {
						texts[j] = valueNodes.item(j).getTextContent();
					}

					values.put(preference.getElementsByTagName("name").item(0).getTextContent(), texts);
				}
			}

			return StandIn.proxy(javax.portlet.PortletPreferences.class, new Preferences(values), null);
		}

	}

	public static class PortletPreferencesLocalService {

		public PortletPreferences getPortletPreferences(long ownerId, int ownerType, long plid, String portletId) throws NoSuchPortletPreferencesException {
			return _found(
				_content().model(
					PortletPreferences.class,
					_content().one(
						"portletPreferences",
						record -> (record.getLong("ownerId") == ownerId) && (record.getInt("ownerType") == ownerType) &&
							(record.getLong("plid") == plid) && record.getString("portletId").equals(portletId))),
				() -> new NoSuchPortletPreferencesException("No preferences of " + portletId + " for " + ownerId));
		}

	}

	public static class Preferences {

		public Preferences(Map<String, String[]> values) {
			_values = values;
		}

		public String getValue(String key, String defaultValue) {
			String[] values = _values.get(key);

			return ((values == null) || (values.length == 0)) ? defaultValue : values[0];
		}

		private final Map<String, String[]> _values;

	}

	public static class WebsiteLocalService {

		public List<Website> getWebsites(long companyId, String className, long classPK) {
			return _contacts(Website.class, "websites", className, classPK);
		}

	}

	/**
	 * The record that holds an asset's categories and tags.
	 */
	private static JSONObject _assetRecord(String className, long classPK) {
		if (className.equals(com.liferay.calendar.model.CalendarBooking.class.getName())) {
			return _content().byId("calendarBookings", "calendarBookingId", classPK);
		}

		JSONObject article = _content().byId("articles", "resourcePrimKey", classPK);

		return (article == null) ? null : article.optJSONObject("assetEntry");
	}

	private static <T> List<T> _contacts(Class<T> type, String key, String className, long classPK) {
		JSONObject owner = className.equals(Organization.class.getName()) ?
			_content().byId("organizations", "organizationId", classPK) : null;

		if ((owner == null) || !owner.has(key)) {
			return Collections.emptyList();
		}

		List<JSONObject> records = new ArrayList<>();

		for (Object record : owner.getJSONArray(key)) {
			records.add((JSONObject)record);
		}

		return _content().models(type, records);
	}

	private static Content _content() {
		return Content.get();
	}

	private static <T, E extends Exception> T _found(T model, java.util.function.Supplier<E> exception) throws E {
		if (model == null) {
			throw exception.get();
		}

		return model;
	}

	private static long[] _ids(JSONObject record, String key) {
		JSONArray array = (record == null) ? null : record.optJSONArray(key);
		long[] ids = new long[(array == null) ? 0 : array.length()];

		for (int i = 0; i < ids.length; i++) {
			ids[i] = array.getLong(i);
		}

		return ids;
	}

	private static final Map<Class<?>, Object> _services = new HashMap<>();

}
