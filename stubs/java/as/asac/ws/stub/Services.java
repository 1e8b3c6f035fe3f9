/**
 * Stand-in for the Liferay Portal 7.2 host (not part of the bundle): the portal services and
 * utilities the module calls, answering from the content file. Each nested class answers for the
 * interface of the same simple name, with only the members the module calls: getX throws the
 * portal's NoSuchXException when nothing matches, fetchX returns null.
 */
package as.asac.ws.stub;

import com.liferay.asset.category.property.exception.NoSuchCategoryPropertyException;
import com.liferay.asset.category.property.model.AssetCategoryProperty;
import com.liferay.asset.display.page.model.AssetDisplayPageEntry;
import com.liferay.asset.kernel.exception.NoSuchEntryException;
import com.liferay.asset.kernel.model.AssetCategory;
import com.liferay.asset.kernel.model.AssetEntry;
import com.liferay.asset.kernel.model.AssetTag;
import com.liferay.asset.kernel.model.AssetVocabulary;
import com.liferay.calendar.model.Calendar;
import com.liferay.calendar.model.CalendarBooking;
import com.liferay.calendar.model.CalendarResource;
import com.liferay.document.library.kernel.exception.NoSuchFileEntryException;
import com.liferay.document.library.kernel.exception.NoSuchFileVersionException;
import com.liferay.document.library.kernel.model.DLFileEntry;
import com.liferay.document.library.kernel.model.DLFolder;
import com.liferay.document.library.kernel.util.DLProcessor;
import com.liferay.dynamic.data.mapping.model.DDMStructure;
import com.liferay.journal.model.JournalArticle;
import com.liferay.layout.page.template.model.LayoutPageTemplateEntry;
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
import com.liferay.portal.kernel.search.BooleanClause;
import com.liferay.portal.kernel.search.BooleanClauseOccur;
import com.liferay.portal.kernel.search.BooleanQuery;
import com.liferay.portal.kernel.search.DocumentImpl;
import com.liferay.portal.kernel.search.Field;
import com.liferay.portal.kernel.search.Hits;
import com.liferay.portal.kernel.search.HitsImpl;
import com.liferay.portal.kernel.search.Query;
import com.liferay.portal.kernel.search.SearchContext;
import com.liferay.portal.kernel.search.Sort;
import com.liferay.portal.kernel.search.TermQuery;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.OrderByComparator;

import java.io.ByteArrayInputStream;
import java.io.Reader;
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

/**
 * Answers the portal's local services and utilities from the shared Content records. service(type)
 * finds the nested class with the interface's simple name, wraps a new instance through
 * StandIn.proxy, and caches it in _services under the class lock. BeanLocator.locate feeds the
 * same cache by class name. The nested classes filter Content's JSON arrays with predicates and
 * turn the matching records into models through Content.model and models. They share the private
 * helpers for latest article versions, id arrays, keyword and id-list filters, and the
 * fetch-or-throw pattern.
 */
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

	public static class AssetDisplayPageEntryLocalService {

		public AssetDisplayPageEntry fetchAssetDisplayPageEntry(long groupId, long classNameId, long classPK) {
			JSONObject article = _latestArticle(record -> record.getLong("resourcePrimKey") == classPK, null);
			JSONObject displayPage = ((article == null) || (article.getLong("groupId") != groupId) ||
				(classNameId != _content().classNameId(JournalArticle.class.getName()))) ? null :
					article.getJSONObject("assetEntry").optJSONObject("displayPage");

			return _content().model(AssetDisplayPageEntry.class, displayPage);
		}

	}

	public static class AssetEntryLocalService {

		public AssetEntry getEntry(String className, long classPK) throws NoSuchEntryException {
			// Only journal articles have asset entries in this stub, so any other class name
			// throws NoSuchEntryException, unlike the portal, where every asset type has its
			// entry.
			JSONObject article = className.equals(JournalArticle.class.getName()) ?
				_latestArticle(record -> record.getLong("resourcePrimKey") == classPK, null) : null;

			if (article == null) {
				throw new NoSuchEntryException("No asset entry for " + className + " " + classPK);
			}

			return _content().model(AssetEntry.class, new JSONObject(article.getJSONObject("assetEntry").toString()).put("article", article));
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

	/**
	 * Bean properties read through the model's getters (for OrderByComparatorFactoryUtil).
	 */
	public static class BeanProperties {

		public Object getObjectSilent(Object bean, String param) {
			try {
				return _getter(bean, param).invoke(bean);
			}
			catch (Exception e) {
				return null;
			}
		}

		public Class<?> getObjectType(Object bean, String param) {
			try {
				return _getter(bean, param).getReturnType();
			}
			catch (Exception e) {
				return null;
			}
		}

		private static java.lang.reflect.Method _getter(Object bean, String param) throws NoSuchMethodException {
			// Only a top-level getter is found here, so a nested path such as "a.b" gives null
			// from getObjectSilent. The portal's BeanProperties follows such dotted paths.
			return bean.getClass().getMethod("get" + Character.toUpperCase(param.charAt(0)) + param.substring(1));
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

	public static class CalendarBookingLocalService {

		public CalendarBooking fetchCalendarBooking(long calendarBookingId) {
			return _content().model(CalendarBooking.class, _content().byId("calendarBookings", "calendarBookingId", calendarBookingId));
		}

		public List<CalendarBooking> getCalendarBookings(long calendarId, int[] statuses) {
			return _content().models(
				CalendarBooking.class,
				_content().all("calendarBookings", record -> (record.getLong("calendarId") == calendarId) && _in(statuses, record.optInt("status"))));
		}

		/**
		 * The bookings of those groups, calendars and resources (an empty filter is no filter), with
		 * a status in statuses, whose time overlaps [startTime, endTime], with the keywords in their
		 * title, description or location; sorted by the comparator, then cut to start and end.
		 */
		public List<CalendarBooking> search(
			long companyId, long[] groupIds, long[] calendarIds, long[] calendarResourceIds, long parentCalendarBookingId,
			String keywords, long startTime, long endTime, boolean recurring, int[] statuses, int start, int end,
			OrderByComparator<CalendarBooking> orderByComparator) {

			// The recurring flag is ignored in this stub, so a recurring booking matches only when
			// its own stored startTime and endTime overlap the range. The portal's search takes
			// the flag into account.
			List<CalendarBooking> calendarBookings = _content().models(
				CalendarBooking.class,
				_content().all(
					"calendarBookings",
					record -> {
						JSONObject calendar = _content().byId("calendars", "calendarId", record.getLong("calendarId"));

						return (record.getLong("companyId") == companyId) && _in(groupIds, record.getLong("groupId")) &&
							_in(calendarIds, record.getLong("calendarId")) && _in(calendarResourceIds, calendar.getLong("calendarResourceId")) &&
							((parentCalendarBookingId <= 0) || (record.optLong("parentCalendarBookingId") == parentCalendarBookingId)) &&
							_in(statuses, record.optInt("status")) && (record.getLong("startTime") <= endTime) &&
							(record.getLong("endTime") >= startTime) &&
							_hasKeywords(keywords, record.opt("title"), record.opt("description"), record.opt("location"));
					}));

			if (orderByComparator != null) {
				calendarBookings.sort(orderByComparator);
			}

			return range(calendarBookings, start, end);
		}

	}

	public static class CalendarLocalService {

		public List<Calendar> search(
			long companyId, long[] groupIds, long[] calendarResourceIds, String keywords, boolean andOperator, int start, int end,
			OrderByComparator<Calendar> orderByComparator) {

			// The andOperator flag is ignored here. A calendar matches when any keyword appears in
			// its name or description.
			List<Calendar> calendars = _content().models(
				Calendar.class,
				_content().all(
					"calendars",
					record -> (record.getLong("companyId") == companyId) && _in(groupIds, record.getLong("groupId")) &&
						_in(calendarResourceIds, record.getLong("calendarResourceId")) &&
						_hasKeywords(keywords, record.opt("name"), record.opt("description"))));

			if (orderByComparator != null) {
				calendars.sort(orderByComparator);
			}

			return range(calendars, start, end);
		}

	}

	public static class CalendarResourceLocalService {

		public CalendarResource fetchCalendarResource(long classNameId, long classPK) {
			return _content().model(
				CalendarResource.class,
				_content().one(
					"calendarResources",
					record -> (_content().classNameId(record.getString("className")) == classNameId) && (record.getLong("classPK") == classPK)));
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

	public static class DDMStructureLocalService {

		public DDMStructure fetchStructure(long groupId, long classNameId, String structureKey) {
			return _content().model(
				DDMStructure.class,
				_content().one(
					"structures",
					record -> (record.getLong("groupId") == groupId) && record.getString("structureKey").equals(structureKey) &&
						(classNameId == _content().classNameId(JournalArticle.class.getName()))));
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
			// Only the PDF processor exists in this stub; the other processor types give null. The
			// portal's registry also answers for its audio, image, video and raw metadata
			// processors.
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

			// A "#fragment" is not split off here, so the parameter is appended after it.
			// Liferay's addParameter strips the anchor first and puts it back at the end.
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

	/**
	 * The search engine over the web content: the latest version of each article in the context's
	 * status, filtered by company, groups, the MUST and MUST_NOT boolean clauses, any of the
	 * context's categories and tag names, and the keywords; sorted and cut to start and end.
	 */
	public static class Indexer {

		public Hits search(SearchContext searchContext) {
			int status = GetterUtil.getInteger(searchContext.getAttribute(Field.STATUS));
			List<JSONObject> articles = new ArrayList<>();

			for (JSONObject resource : _content().all("articles", record -> true)) {
				JSONObject article = _latestArticle(record -> record.getLong("resourcePrimKey") == resource.getLong("resourcePrimKey"), status);

				if ((article == resource) && _matches(article, searchContext)) {
					articles.add(article);
				}
			}

			// Each Sort is applied in turn as a stable sort. The last one in getSorts() therefore
			// ends up as the primary key, and earlier ones only break its ties. A search engine
			// instead treats the first Sort as primary.
			for (Sort sort : (searchContext.getSorts() == null) ? new Sort[0] : searchContext.getSorts()) {
				String field = sort.getFieldName().replace("_sortable", "");
				// Values are compared by their string form, so numeric fields sort by text, and
				// "10" comes before "9". The index instead sorts numeric fields by value.
				Comparator<JSONObject> comparator = Comparator.comparing(article -> _indexed(article, field).toString());

				articles.sort(sort.isReverse() ? comparator.reversed() : comparator);
			}

			List<com.liferay.portal.kernel.search.Document> documents = new ArrayList<>();

			for (JSONObject article : range(articles, searchContext.getStart(), searchContext.getEnd())) {
				com.liferay.portal.kernel.search.Document document = new DocumentImpl();

				// Each hit document carries only the entry class PK, which is the article's
				// resourcePrimKey. Portal index documents also hold the other indexed fields.
				document.addKeyword(Field.ENTRY_CLASS_PK, String.valueOf(article.getLong("resourcePrimKey")));
				documents.add(document);
			}

			Hits hits = new HitsImpl();

			hits.setDocs(documents.toArray(new com.liferay.portal.kernel.search.Document[0]));
			hits.setLength(articles.size());

			return hits;
		}

		/**
		 * What the index holds of an article under a field name.
		 */
		private static Object _indexed(JSONObject article, String field) {
			JSONObject assetEntry = article.getJSONObject("assetEntry");

			switch (field) {
				case Field.ASSET_CATEGORY_IDS:
					return assetEntry.optJSONArray("categoryIds");
				case Field.ASSET_TAG_IDS:
					return assetEntry.optJSONArray("tagIds");
				case "modified":
					return assetEntry.optString("modifiedDate");
				case Field.TITLE:
					return StandIn.localized(article.opt("title"), null).toLowerCase();
				default:
					return assetEntry.has(field) ? assetEntry.get(field) : article.opt(field);
			}
		}

		private static boolean _matches(JSONObject article, SearchContext searchContext) {
			long[] groupIds = searchContext.getGroupIds();
			JSONObject assetEntry = article.getJSONObject("assetEntry");

			if ((article.getLong("companyId") != searchContext.getCompanyId()) ||
				!_in(groupIds, article.getLong("groupId"))) {

				return false;
			}

			if (!_matches(article, Arrays.asList(searchContext.getBooleanClauses()))) {
				return false;
			}

			long[] categoryIds = _ids(assetEntry, "categoryIds");

			if ((searchContext.getAssetCategoryIds() != null) && (searchContext.getAssetCategoryIds().length > 0) &&
				!Arrays.stream(searchContext.getAssetCategoryIds()).anyMatch(id -> Arrays.stream(categoryIds).anyMatch(categoryId -> categoryId == id))) {

				return false;
			}

			String[] tagNames = searchContext.getAssetTagNames();

			if ((tagNames != null) && (tagNames.length > 0)) {
				List<String> names = Arrays.asList(tagNames);
				boolean tagged = false;

				for (long tagId : _ids(assetEntry, "tagIds")) {
					tagged |= names.contains(_content().byId("tags", "tagId", tagId).getString("name"));
				}

				if (!tagged) {
					return false;
				}
			}

			return _hasKeywords(searchContext.getKeywords(), article.opt("title"), article.opt("description"), article.opt("content"));
		}

		/**
		 * The clauses match when every MUST clause matches, no MUST_NOT clause does, and at least
		 * one SHOULD clause does when there is any.
		 */
		private static boolean _matches(JSONObject article, List<BooleanClause<Query>> booleanClauses) {
			boolean should = false;
			boolean anyShould = false;

			for (BooleanClause<Query> booleanClause : booleanClauses) {
				boolean matches = _matches(article, booleanClause.getClause());
				BooleanClauseOccur occur = booleanClause.getBooleanClauseOccur();

				if ((occur.equals(BooleanClauseOccur.MUST) && !matches) || (occur.equals(BooleanClauseOccur.MUST_NOT) && matches)) {
					return false;
				}

				if (occur.equals(BooleanClauseOccur.SHOULD)) {
					anyShould = true;
					should |= matches;
				}
			}

			return !anyShould || should;
		}

		/**
		 * A term query matches an indexed value; a boolean query, its clauses.
		 */
		private static boolean _matches(JSONObject article, Query query) {
			if (query instanceof TermQuery) {
				String field = ((TermQuery)query).getQueryTerm().getField();
				String value = ((TermQuery)query).getQueryTerm().getValue();
				Object indexed = _indexed(article, field);

				if (indexed instanceof JSONArray) {
					return ((JSONArray)indexed).toList().stream().anyMatch(item -> String.valueOf(item).equals(value));
				}

				return (indexed != null) && String.valueOf(indexed).equals(value);
			}

			return _matches(article, ((BooleanQuery)query).clauses());
		}

	}

	public static class IndexerRegistry {

		public <T> com.liferay.portal.kernel.search.Indexer<T> getIndexer(Class<T> clazz) {
			return clazz.equals(JournalArticle.class) ? service(com.liferay.portal.kernel.search.Indexer.class) : null;
		}

	}

	public static class JournalArticleLocalService {

		public JournalArticle fetchLatestArticle(long groupId, String articleId, int status) {
			return _content().model(
				JournalArticle.class,
				_latestArticle(record -> (record.getLong("groupId") == groupId) && record.getString("articleId").equals(articleId), status));
		}

		public JournalArticle fetchLatestArticle(long resourcePrimKey, int status) {
			return _content().model(JournalArticle.class, _latestArticle(record -> record.getLong("resourcePrimKey") == resourcePrimKey, status));
		}

	}

	public static class JournalContentSearchLocalService {

		public List<Long> getLayoutIds(long groupId, boolean privateLayout, String articleId) {
			JSONObject article = _latestArticle(record -> (record.getLong("groupId") == groupId) && record.getString("articleId").equals(articleId), null);
			List<Long> layoutIds = new ArrayList<>();

			// Private layouts always give an empty list in this stub, whatever the article
			// records. The portal looks up the pages for either kind of layout.
			for (long layoutId : (privateLayout || (article == null)) ? new long[0] : _ids(article, "placedOnLayoutIds")) {
				layoutIds.add(layoutId);
			}

			return layoutIds;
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

	public static class LayoutPageTemplateEntryLocalService {

		public LayoutPageTemplateEntry fetchDefaultLayoutPageTemplateEntry(long groupId, long classNameId, long classTypeId) {
			return _content().model(
				LayoutPageTemplateEntry.class,
				_content().one(
					"pageTemplates",
					record -> (record.getLong("groupId") == groupId) && (_content().classNameId(record.getString("className")) == classNameId) &&
						(record.getLong("classTypeId") == classTypeId) && record.optBoolean("defaultTemplate")));
		}

		public LayoutPageTemplateEntry fetchLayoutPageTemplateEntry(long layoutPageTemplateEntryId) {
			return _content().model(
				LayoutPageTemplateEntry.class, _content().byId("pageTemplates", "layoutPageTemplateEntryId", layoutPageTemplateEntryId));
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

	public static class Props {

		public String get(String key) {
			// Only xml.security.enabled has a value here, fixed at "true", and every array
			// property is empty. The portal reads its properties from portal.properties and its
			// overrides.
			return key.equals("xml.security.enabled") ? "true" : null;
		}

		public String[] getArray(String key) {
			return new String[0];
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

	/**
	 * Parses with dom4j into Liferay's own document class.
	 */
	public static class SAXReader {

		public com.liferay.portal.kernel.xml.Document read(Reader reader) throws com.liferay.portal.kernel.xml.DocumentException {
			try {
				return new com.liferay.portal.xml.DocumentImpl(new org.dom4j.io.SAXReader().read(reader));
			}
			catch (org.dom4j.DocumentException de) {
				throw new com.liferay.portal.kernel.xml.DocumentException(de.getMessage(), de);
			}
		}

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

		// Every class name other than CalendarBooking is looked up here as a journal article's
		// resourcePrimKey. The categories and tags of other asset types therefore come from
		// whichever article has that key. The portal resolves them through the asset entry of that
		// class.
		JSONObject article = _latestArticle(record -> record.getLong("resourcePrimKey") == classPK, null);

		return (article == null) ? null : article.optJSONObject("assetEntry");
	}

	/**
	 * The highest version of the matching articles, of that status when one is given.
	 */
	private static JSONObject _latestArticle(Predicate<JSONObject> filter, Integer status) {
		return _content().all("articles", filter.and(record -> (status == null) || (record.optInt("status") == status))).stream().max(
			Comparator.comparingDouble(record -> record.getDouble("version"))).orElse(null);
	}

	private static boolean _hasKeywords(String keywords, Object... values) {
		if ((keywords == null) || keywords.trim().isEmpty()) {
			return true;
		}

		String text = Arrays.toString(values).toLowerCase();

		return Arrays.stream(keywords.toLowerCase().trim().split("\\s+")).anyMatch(text::contains);
	}

	/**
	 * Whether the value is among the values; null or empty values filter nothing.
	 */
	private static boolean _in(Object values, long value) {
		if ((values == null) || (java.lang.reflect.Array.getLength(values) == 0)) {
			return true;
		}

		for (int i = 0; i < java.lang.reflect.Array.getLength(values); i++) {
			if (((Number)java.lang.reflect.Array.get(values, i)).longValue() == value) {
				return true;
			}
		}

		return false;
	}

	private static <T> List<T> _contacts(Class<T> type, String key, String className, long classPK) {
		// Only organizations own addresses, email addresses, phones and websites in this stub. Any
		// other class name gives an empty list, unlike the portal, where contacts and other owners
		// have them too.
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
