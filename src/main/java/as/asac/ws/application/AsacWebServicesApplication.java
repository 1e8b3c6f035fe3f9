/*
 * Serves read-only JSON views of portal data through a JAX-RS application that is registered as an
 * OSGi component. The data covers sites, web content, asset categories, vocabularies, tags,
 * calendars and calendar bookings, and there is also a path-rewriting redirect. Each GET method
 * turns its query parameters into IDs or lists and fetches entities through the portal's static
 * local-service utilities. It then passes them to helper classes such as GroupUtil,
 * JournalArticleUtil, AssetCategoryUtil and CalendarBookingUtil to build the JSON. Most methods
 * answer 200 with a JSON string, or 404 when the anchor entity or the required input is absent.
 * The private getLocale helper picks the response language for the localized endpoints.
 */
package as.asac.ws.application;

import as.asac.ws.application.util.AssetCategoryUtil;
import as.asac.ws.application.util.AssetTagUtil;
import as.asac.ws.application.util.CalendarBookingUtil;
import as.asac.ws.application.util.GroupUtil;
import as.asac.ws.application.util.JournalArticleUtil;

import com.liferay.asset.kernel.model.AssetCategory;
import com.liferay.asset.kernel.model.AssetTag;
import com.liferay.asset.kernel.model.AssetVocabulary;
import com.liferay.asset.kernel.service.AssetCategoryLocalServiceUtil;
import com.liferay.asset.kernel.service.AssetTagLocalServiceUtil;
import com.liferay.asset.kernel.service.AssetVocabularyLocalServiceUtil;
import com.liferay.calendar.model.Calendar;
import com.liferay.calendar.model.CalendarBooking;
import com.liferay.calendar.model.CalendarResource;
import com.liferay.calendar.service.CalendarBookingLocalServiceUtil;
import com.liferay.calendar.service.CalendarLocalServiceUtil;
import com.liferay.calendar.service.CalendarResourceLocalServiceUtil;
import com.liferay.calendar.util.comparator.CalendarNameComparator;
import com.liferay.journal.model.JournalArticle;
import com.liferay.journal.service.JournalArticleLocalServiceUtil;
import com.liferay.journal.service.JournalArticleService;
import com.liferay.portal.kernel.dao.orm.QueryUtil;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.exception.SystemException;
import com.liferay.portal.kernel.json.JSONArray;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.model.LayoutSet;
import com.liferay.portal.kernel.model.PortletPreferences;
import com.liferay.portal.kernel.model.Role;
import com.liferay.portal.kernel.model.RoleConstants;
import com.liferay.portal.kernel.model.User;
import com.liferay.portal.kernel.portlet.LiferayWindowState;
import com.liferay.portal.kernel.portlet.PortletPreferencesFactoryUtil;
import com.liferay.portal.kernel.search.BooleanClause;
import com.liferay.portal.kernel.search.BooleanClauseFactoryUtil;
import com.liferay.portal.kernel.search.BooleanClauseOccur;
import com.liferay.portal.kernel.search.BooleanQuery;
import com.liferay.portal.kernel.search.Document;
import com.liferay.portal.kernel.search.Field;
import com.liferay.portal.kernel.search.Hits;
import com.liferay.portal.kernel.search.Indexer;
import com.liferay.portal.kernel.search.IndexerRegistryUtil;
import com.liferay.portal.kernel.search.SearchContext;
import com.liferay.portal.kernel.search.Sort;
import com.liferay.portal.kernel.search.generic.BooleanQueryImpl;
import com.liferay.portal.kernel.service.GroupLocalServiceUtil;
import com.liferay.portal.kernel.service.LayoutLocalServiceUtil;
import com.liferay.portal.kernel.service.PortletPreferencesLocalServiceUtil;
import com.liferay.portal.kernel.service.RoleLocalServiceUtil;
import com.liferay.portal.kernel.service.UserLocalServiceUtil;
import com.liferay.portal.kernel.theme.ThemeDisplay;
import com.liferay.portal.kernel.util.ArrayUtil;
import com.liferay.portal.kernel.util.DateFormatFactoryUtil;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.ListUtil;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.util.OrderByComparator;
import com.liferay.portal.kernel.util.OrderByComparatorFactoryUtil;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.PortletKeys;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.Time;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.util.WebKeys;
import com.liferay.portal.kernel.workflow.WorkflowConstants;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Application;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.osgi.service.component.annotations.Component;
import org.osgi.service.component.annotations.Reference;

/**
 * The component properties mount every endpoint under /asac-web-services/ws. They allow guest
 * access, turn off the CSRF token check for portal-session authentication on all URLs, and disable
 * OAuth2 scope checking and access control. As a result, callers reach these methods without a
 * login or token.
 */
@Component(property = {
		"auth.verifier.auth.verifier.PortalSessionAuthVerifier.check.csrf.token=false",
		"auth.verifier.auth.verifier.PortalSessionAuthVerifier.urls.includes=/*",
		"auth.verifier.guest.allowed=true", "oauth2.scopechecker.type=none",
		"liferay.oauth2=false", "liferay.access.control.disable=true",
		"osgi.jaxrs.application.base=/asac-web-services/ws",
		"osgi.jaxrs.name=Webservices.Rest" }, service = Application.class)
public class AsacWebServicesApplication extends Application {

	

	// Rewrites the incoming path in up to two independent steps, publisher URLs and then document
	// URLs, and redirects the client only if PortalUtil.escapeRedirect accepts the result. A null
	// or empty path does nothing and leaves the response untouched.
	@GET
	@Path("/redirect")
	@Produces(MediaType.TEXT_PLAIN)
	public void redirect(@QueryParam("path") String path, @Context HttpServletRequest request, @Context HttpServletResponse response) {
		// Any exception from the rewriting or the redirect lands in the catch below, which logs it
		// and answers 400.
		try {
			
			if (_log.isDebugEnabled()) {
				_log.debug("path: " + path);
			}
			
			if(Validator.isNotNull(path)) {
				
				
				// Turns a short publisher URL into the asset_publisher form. For
				// "/web/site/publicador/abc", extractLast gives "abc". The replace gives
				// "/web/site/asset_publisher/abc/content/abc", and replaceLast drops the trailing
				// "/abc", leaving "/web/site/asset_publisher/abc/content".
				if (path.indexOf("/publicador/") > -1) {
					String instanceId = StringUtil.extractLast(path, "/");
					path = StringUtil.replace(path, "publicador", "asset_publisher/" + instanceId + "/content");
					path = StringUtil.replaceLast(path, "/" + instanceId, "");		
				}
				
				// Points a document URL at the site served by the current virtual host, replacing
				// the group ID segment that follows /documents/. The request must carry the
				// VIRTUAL_HOST_LAYOUT_SET attribute. The part after /documents/ must have at least
				// three slash-separated segments; otherwise an exception is thrown here and the
				// catch answers 400.
				if(path.indexOf("/documents/") > -1) {
					ThemeDisplay themeDisplay = (ThemeDisplay) request.getAttribute(WebKeys.THEME_DISPLAY);
					long companyId = GetterUtil.getLong(request.getAttribute("COMPANY_ID"));
					LayoutSet layoutSet = (LayoutSet) request.getAttribute("VIRTUAL_HOST_LAYOUT_SET");
					long groupId = layoutSet.getGroupId();
					String[] url = StringUtil.split(path, "/documents/");
					String domain = url[0];
					String pathFile = url[1];
					
					String newPath = domain;
					// fileGroupId, fileFolderId and fileTitle are read only for the debug log
					// below; the rewrite works on the raw remainder of pathFile.
					String [] pathFileParams = StringUtil.split(pathFile, "/");
					String fileGroupId = pathFileParams[0];
					String fileFolderId = pathFileParams[1];
					String fileTitle = pathFileParams[2];
					
					if (_log.isDebugEnabled()) {
						_log.debug("themeDisplay: " + themeDisplay);
						_log.debug("domain: " + domain);
						_log.debug("pathFile: " + pathFile);
						_log.debug("fileGroupId: " + fileGroupId);
						_log.debug("fileFolderId: " + fileFolderId);
						_log.debug("fileTitle: " + fileTitle);
						_log.debug("companyId: " + companyId);
						_log.debug("groupId: " + groupId);
					}
					
					
					newPath += "/documents/" + groupId + pathFile.substring(pathFile.indexOf("/"));
					path = newPath;
				}
				
				if (_log.isDebugEnabled()) {
					_log.debug("path: " + path);
				}
				// escapeRedirect returns a usable value only for redirects the portal allows. When
				// it yields nothing, no redirect is sent and only a warning is logged.
				String redirect = PortalUtil.escapeRedirect(path);
				if (Validator.isNotNull(redirect)) {
					response.sendRedirect(redirect);
				}
				else if (_log.isWarnEnabled()) {
					_log.warn("Redirect not allowed: " + path);
				}
			}
			
		} catch (Exception e) {
			_log.error(e);
			response.setStatus(HttpServletResponse.SC_BAD_REQUEST);
		}
	}

	
	
	
	

	// A diagnostic endpoint that writes request details, every parameter and attribute, the
	// response object and the ThemeDisplay to the log. It returns an empty plain-text 200.
	@GET
	@Path("/hello")
	@Produces(MediaType.TEXT_PLAIN)
	public Response hello(@Context HttpServletRequest request, @Context HttpServletResponse response) {
		_log.info("hello Service joder");
		
		_log.info("request: " + request);
		_log.info("getLocaleAttribute: " + request.getAttribute("I18N_LANGUAGE_ID"));
		_log.info("getLocale(): " + getLocale(request));
				
		
		_log.info("getContextPath: " + request.getContextPath());
		_log.info("getLocale: " + request.getLocale());
		_log.info("getProtocol: " + request.getProtocol());
		_log.info("getRemoteAddr: " + request.getRemoteAddr());
		_log.info("getRemoteHost: " + request.getRemoteHost());
		_log.info("getServerName: " + request.getServerName());
		_log.info("getServerPort: " + request.getServerPort());
		_log.info("getContextPath: " + request.getContextPath());
		_log.info("getServletContext: " + request.getServletContext());
		_log.info("getRequestURL: " + request.getRequestURL());
		
		
		
		// Parameter names go to the debug log while their values go to the info log. With debug
		// off, only the values appear.
		Enumeration<String> parameterNames = request.getParameterNames(); 
        
		while (parameterNames.hasMoreElements()) { 
  
            String paramName = parameterNames.nextElement(); 
            _log.debug(paramName);
            _log.debug(" ");
            String[] paramValues = request.getParameterValues(paramName); 
            
            for (int i = 0; i < paramValues.length; i++) { 
            
            	String paramValue = paramValues[i]; 
            	_log.info("t" + paramValue);
                _log.info(" ");
            } 
        }
		
		// Every request attribute is logged at info level twice, first its name alone and then as
		// name : value.
		Enumeration<String> attributeNames = request.getAttributeNames(); 
        
		while (attributeNames.hasMoreElements()) { 
  
            String paramName = attributeNames.nextElement(); 
            _log.info(paramName);
            _log.info(" ");
            Object paramValue = request.getAttribute(paramName); 
            _log.info(paramName + " : " + paramValue);
        }
		
		_log.info("response: " + response);
		
		ThemeDisplay themeDisplay = (ThemeDisplay) request.getAttribute(WebKeys.THEME_DISPLAY);
		
		_log.info("themeDisplay: " + themeDisplay);
		
		return Response.ok("").build();
	}
	
	
	
	// Returns the jsonConfig preference stored as shared, group-owned portlet preferences of the
	// portlet ID "AsacWSAdmin". The value is returned verbatim, or an empty body if the key is
	// unset. An unknown groupId gives 404.
	@GET
	@Path("/config")
	@Produces(MediaType.APPLICATION_JSON)
	public Response config(@QueryParam("groupId") long groupId) throws PortalException {
		Group group = GroupLocalServiceUtil.fetchGroup(groupId);
		if (Validator.isNotNull(group)) {
			long ownerId = groupId;
			int ownerType = PortletKeys.PREFS_OWNER_TYPE_GROUP;
			// Looked up by owner ID = groupId, owner type group and the shared plid. A missing
			// preferences record surfaces as a PortalException, not a 404.
			PortletPreferences lfrPortletPreferences = PortletPreferencesLocalServiceUtil.getPortletPreferences(ownerId,
					ownerType, PortletKeys.PREFS_PLID_SHARED, "AsacWSAdmin");
	
			javax.portlet.PortletPreferences portletPreferences = PortletPreferencesFactoryUtil
					.fromDefaultXML(lfrPortletPreferences.getPreferences());
	
			String jsonString = portletPreferences.getValue("jsonConfig", "");
			return Response.ok(jsonString).build();
		}

		return Response.status(Status.NOT_FOUND).build();

	}
	

	// Lists the site-flagged child groups of parentGroupId, each rendered by GroupUtil with the
	// requested expandos and the showInfo flag. An unknown parent gives 404. A parent without
	// children gives "[]".
	@GET
	@Path("/groups")
	@Produces(MediaType.APPLICATION_JSON)
	public Response groups(@Context HttpServletRequest request, @Context HttpServletResponse response,
			@QueryParam("parentGroupId") long parentGroupId, @QueryParam("expandos") String expandos,
			@QueryParam("showInfo") boolean showInfo) throws PortalException {
		JSONArray jsonArray = JSONFactoryUtil.createJSONArray();

		Group parentGroup = GroupLocalServiceUtil.fetchGroup(parentGroupId);

		if (Validator.isNotNull(parentGroup)) {

			List<Group> groups = GroupLocalServiceUtil.getGroups(parentGroup.getCompanyId(), parentGroupId, true);

			for (Group group : groups) {
				JSONObject jsonObject = GroupUtil.getGroupJSON(group, expandos, showInfo, request);
				// Children for which GroupUtil returns null are left out of the array instead of
				// failing the request.
				if (Validator.isNotNull(jsonObject)) {
					jsonArray.put(jsonObject);
				}
			}

			return Response.ok(jsonArray.toJSONString()).build();
		}

		return Response.status(Status.NOT_FOUND).build();
	}

	// Renders one group with full info. getGroup throws for an unknown ID, so that case propagates
	// as an exception. The 404 branch is reached only when GroupUtil returns null.
	@GET
	@Path("/group")
	@Produces(MediaType.APPLICATION_JSON)
	public Response group(@Context HttpServletRequest request, @Context HttpServletResponse response,
			@QueryParam("groupId") long groupId, @QueryParam("expandos") String expandos) throws PortalException {
		JSONObject jsonObject = JSONFactoryUtil.createJSONObject();

		Group group = GroupLocalServiceUtil.getGroup(groupId);
		if (Validator.isNotNull(group)) {
			jsonObject = GroupUtil.getGroupJSON(group, expandos, true, request);
		}

		return Validator.isNotNull(jsonObject) ? Response.ok(jsonObject.toJSONString()).build()
				: Response.status(Status.NOT_FOUND).build();
	}
	
	// Returns the latest approved version of articleId in groupId as JSON. A comma-separated
	// fields list and contentFormat control what JournalArticleUtil includes. No approved version
	// gives 404.
	@GET
	@Path("/journalArticle")
	@Produces(MediaType.APPLICATION_JSON)
	public Response journalArticle(@Context HttpServletRequest request, @Context HttpServletResponse response,
			                       @QueryParam("groupId") long groupId,
			                       @QueryParam("articleId") String articleId,
			                       @QueryParam("contentFormat") String contentFormat,
			                       @QueryParam("fields") String fields) throws PortalException {
		
		_log.debug("JournalArticles");
		
		JSONObject jsonObject = JSONFactoryUtil.createJSONObject();
		
		String [] fieldsArray = StringUtil.split(fields);
		
		// The yyyyMMddHHmmss format is handed to JournalArticleUtil for rendering article dates.
		DateFormat df = DateFormatFactoryUtil.getSimpleDateFormat("yyyyMMddHHmmss");
		
		Locale locale = getLocale(request);
		
		JournalArticle journalArticle = JournalArticleLocalServiceUtil.fetchLatestArticle(groupId, articleId, WorkflowConstants.STATUS_APPROVED);

		if (Validator.isNotNull(journalArticle)) {
			jsonObject = JournalArticleUtil.getJournalArticleJSON(request, journalArticle.getGroupId(), df, fieldsArray, contentFormat, journalArticle, locale);
			
			return Response.ok(jsonObject.toJSONString()).build();

		}
		
		return Response.status(Status.NOT_FOUND).build();
	}

	
	
	// Searches approved, unexpired web content through the JournalArticle indexer. Filters are
	// groups, structure keys, categories, tags and keywords, with paging and optional sort.
	// Matching documents are mapped back to articles and rendered with JournalArticleUtil. The
	// result is a JSON array that is empty when the page lies beyond the hits.
	@GET
	@Path("/journalArticles")
	@Produces(MediaType.APPLICATION_JSON)
	public Response journalArticles(@Context HttpServletRequest request, @Context HttpServletResponse response,
			@QueryParam("companyId") long companyId,
			@QueryParam("groupIds") String groupIds,
			@QueryParam("fields") String fields,
			@QueryParam("ddmStructureKeys") String ddmStructureKeys,
			@QueryParam("assetCategoryIds") String categoryIds,
			@QueryParam("andCategoryIds") String andCategoryIds,
			@QueryParam("assetTagIds") String tagIds,
			@QueryParam("andTagIds") String andTagIds,
			@QueryParam("contentFormat") String contentFormat,
			@QueryParam("keywords") String keywords,
			@QueryParam("cur") int cur,
			@QueryParam("delta") int delta,
			@QueryParam("order") String order,
			@QueryParam("orderReverse") boolean orderReverse
			) throws PortalException {
		
		_log.debug("JournalArticles");
		
		JSONArray jsonArray = JSONFactoryUtil.createJSONArray();
		DateFormat df = DateFormatFactoryUtil.getSimpleDateFormat("yyyyMMddHHmmss");
		
		String [] assetTagNames = new String [0];

		Locale locale = getLocale(request);

		// The ID lists are comma-separated. Entries that don't parse as numbers become 0 through
		// GetterUtil.
		long [] assetCategoryIds = GetterUtil.getLongValues(StringUtil.split(categoryIds));
		String [] ddmStructureKeyArray = StringUtil.split(ddmStructureKeys);
		long [] groupIdsArray = GetterUtil.getLongValues(StringUtil.split(groupIds));
		long [] assetTagIds = GetterUtil.getLongValues(StringUtil.split(tagIds));
		
		// A companyId of 0 counts as missing, so the company is taken from the first listed group.
		// For groupIds "20,30", group 20's company is used.
		if(Validator.isNull(companyId) && groupIdsArray.length > 0) {
			long firstGroupId = groupIdsArray[0];
			Group group = GroupLocalServiceUtil.fetchGroup(firstGroupId);
			if (Validator.isNotNull(group)) {
				companyId = group.getCompanyId();
			}
		}
		
		// Tag IDs are converted to names for the OR path, because SearchContext filters by tag
		// name. IDs with no tag are dropped silently.
		for (long assetTagId : assetTagIds) {
			AssetTag assetTag = AssetTagLocalServiceUtil.fetchAssetTag(assetTagId);
			if(Validator.isNotNull(assetTag)) {
				assetTagNames = ArrayUtil.append(assetTagNames, assetTag.getName());
			}
		}

		String [] fieldsArray = StringUtil.split(fields);
		
		
		// AND mode is the default. It applies when andCategoryIds is absent or "true" in any case.
		// Any other value, for example "false", switches to OR mode. The same rule applies to
		// andTagIds below.
		boolean andCategorySearch = false;
		if(Validator.isNull(andCategoryIds) || "true".equalsIgnoreCase(andCategoryIds)) {
			andCategorySearch = true;
		}
		
		boolean andTagSearch = false;
		if(Validator.isNull(andTagIds) || "true".equalsIgnoreCase(andTagIds)) {
			andTagSearch = true;
		}
		
		if (_log.isDebugEnabled()) {
			_log.debug("groupId: " + ListUtil.toList(groupIdsArray));
			_log.debug("ddmStructureKeyArray: " + ListUtil.toList(ddmStructureKeyArray));
			_log.debug("fields: " + fields);
			_log.debug("fields: " + ListUtil.toList(fieldsArray));
		}
		
		
		
		if (Validator.isNotNull(groupIdsArray)) {
		
			// cur is a zero-based page index and delta the page size, capped to 1..300 with 10 as
			// fallback. For cur=2 and delta=20, start=40 and end=60. delta=0 or delta=500 becomes
			// 10.
			if( cur < 0) {
				cur = 0;
			}
				
			// Si se introduce un delta absurdo
			if(delta > 300 || delta < 1) {
				delta = 10;
			}
			
			int start = delta * cur;
			int end = delta * cur + delta;
			
			List<JournalArticle> journalArticles = Collections.emptyList();
			
			
			BooleanClause [] clauses = new BooleanClause[0];
			Sort [] sorts = new Sort[0];
			SearchContext searchContext = new SearchContext();
			// The status and filterExpired attributes restrict hits to approved articles that have
			// not expired. Entry class names limit the search to web content.
			searchContext.setAttribute(Field.STATUS, WorkflowConstants.STATUS_APPROVED);
	        searchContext.setAttribute("filterExpired", "true");
			searchContext.setCompanyId(companyId);
			searchContext.setGroupIds(groupIdsArray);
			searchContext.setAttribute("paginationType", "regular");
			searchContext.setStart(start);
			searchContext.setEnd(end);
			searchContext.setEntryClassNames(new String[] { JournalArticle.class.getName() });
			
			
			// In OR mode the category IDs and tag names go straight to the SearchContext for the
			// indexer's own matching. The per-ID MUST clauses built below are not used in that
			// mode.
			if(!andCategorySearch) {
				searchContext.setAssetCategoryIds(assetCategoryIds);
			}		
			
			if(!andTagSearch) {
				searchContext.setAssetTagNames(assetTagNames);
			}
			
			// Sorting applies only when order names a field. orderReverse flips its direction.
			if (Validator.isNotNull(order)) {
				Sort sort = new Sort(order, orderReverse);
				sorts = ArrayUtil.append(sorts, sort);
			}
	        
			searchContext.setSorts(sorts);
			
			// AND mode adds one MUST exact-term clause per category ID, so a hit must carry every
			// listed category. Categories 5 and 7 give two clauses, and an article tagged only
			// with 5 is excluded.
			if(andCategorySearch) {
				for (long assetCategoryId : assetCategoryIds) {
					BooleanQuery booleanQuerySearchAssetCategoryId = new BooleanQueryImpl();
					booleanQuerySearchAssetCategoryId.addExactTerm(Field.ASSET_CATEGORY_IDS, assetCategoryId);
			
					BooleanClause booleanClauseCategoryId = BooleanClauseFactoryUtil.create(booleanQuerySearchAssetCategoryId,
							BooleanClauseOccur.MUST.getName());
			
					clauses = ArrayUtil.append(clauses, booleanClauseCategoryId);
				}
			}	
			
			// Tags in AND mode match on the numeric tag IDs field. The names gathered above are
			// used only in OR mode.
			if(andTagSearch) {
				for (long assetTagId : assetTagIds) {
					BooleanQuery booleanQuerySearchAssetTagId = new BooleanQueryImpl();
					booleanQuerySearchAssetTagId.addExactTerm(Field.ASSET_TAG_IDS, assetTagId);
			
					BooleanClause booleanClauseTagId = BooleanClauseFactoryUtil.create(booleanQuerySearchAssetTagId,
							BooleanClauseOccur.MUST.getName());
			
					clauses = ArrayUtil.append(clauses, booleanClauseTagId);
				}
			}
			
		
			
			// Each structure key adds its own MUST clause, so listing several keys requires all of
			// them to match at once.
			for (String ddmStructureKey : ddmStructureKeyArray) {
				BooleanQuery booleanQuerySearchDDMStructureKey = new BooleanQueryImpl();
				booleanQuerySearchDDMStructureKey.addExactTerm("ddmStructureKey", ddmStructureKey);
				BooleanClause booleanClauseStructureKey = BooleanClauseFactoryUtil.create(
						booleanQuerySearchDDMStructureKey, BooleanClauseOccur.MUST.getName());
				clauses = ArrayUtil.append(clauses, booleanClauseStructureKey);
			}
			
			
			if (Validator.isNotNull(keywords)) {
				searchContext.setKeywords(keywords);
			}
			
			searchContext.setBooleanClauses(clauses);
			
			Indexer<JournalArticle> journalArticleIndexer = 
					IndexerRegistryUtil.getIndexer(JournalArticle.class);
			
			
		
			// The indexer applies the start and end set on the context, so hits holds only the
			// requested page.
			Hits hits = journalArticleIndexer.search(searchContext);
	
			if(_log.isDebugEnabled()) {
				_log.debug("Start: " + start);
				_log.debug("End: " + end);
				_log.debug("hits (" + hits.getLength() + "): " + hits);
			}
		
			
			
    	    // getLength counts all matches, not only this page. For 25 matches with cur=3 and
    	    // delta=10, start=30 is past the end, and the method returns "[]" with 200.
    	    if(start < hits.getLength()) {
				
	
				journalArticles = new ArrayList<>();
				List<Document> docs = hits.toList();
				
				
				for(Document doc : docs) {
					// entryClassPK is read as the article's resource primary key, and the latest
					// approved version is loaded for it. Documents whose article can't be found
					// are logged and skipped, so a page may hold fewer than delta entries.
					long classPK = Long.parseLong(doc.get("entryClassPK"));
					JournalArticle journalArticle = JournalArticleLocalServiceUtil.fetchLatestArticle(classPK, WorkflowConstants.STATUS_APPROVED);
					
					
					if(Validator.isNotNull(journalArticle)) {
						journalArticles.add(journalArticle);
					}else {
						_log.error("No se ha encontrado el journalArticle publicado para " + doc);
					}
				}
				

				_log.debug("journalArticles:" + journalArticles.size() );
				for (JournalArticle journalArticle : journalArticles) {
					
					JSONObject entryJSON = JournalArticleUtil.getJournalArticleJSON(request, journalArticle.getGroupId(), df, 
						                                                             fieldsArray, contentFormat, journalArticle, locale);
					
	
	                jsonArray.put(entryJSON);
					
				}
				
    	    }
			
			return Response.ok(jsonArray.toJSONString()).build();
		}
		
		return Response.status(Status.NOT_FOUND).build();
	}	
	
	// Returns one JSON entry per existing category in the comma-separated categoryId list. Unknown
	// IDs are skipped, so the array can be empty. An empty or absent list gives 404. A non-numeric
	// value such as "abc" becomes 0 and yields "[]".
	@GET
	@Path("/assetCategory")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getAssetCategory(	@Context HttpServletRequest request,
										@Context HttpServletResponse response,
		                                @QueryParam("categoryId") String categoryId
		                                ) throws SystemException, PortalException {
		Locale locale = getLocale(request);

		JSONArray jsonArray = JSONFactoryUtil.createJSONArray();
		
		long [] categoryIds = GetterUtil.getLongValues(StringUtil.split(categoryId));
		
		if (ArrayUtil.isNotEmpty(categoryIds)) {
			
			for (long c : categoryIds) {
				AssetCategory assetCategory = AssetCategoryLocalServiceUtil.fetchAssetCategory(c);
				
				if(Validator.isNotNull(assetCategory)) {
					jsonArray.put(AssetCategoryUtil.getJSONObjectAssetCategory(assetCategory, locale));
				}
			}
			
			return Response.ok(jsonArray.toJSONString()).build();
		}

		return Response.status(Status.NOT_FOUND).build();		
		
	}
	
	// Returns each existing vocabulary in the comma-separated list with its localized title and
	// description and all its categories nested under "categories". It follows the same empty-list
	// and unknown-ID rules as the category endpoint.
	@GET
	@Path("/assetVocabulary")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getAssetVocabulary(	@Context HttpServletRequest request,
										@Context HttpServletResponse response,
		                               @QueryParam("vocabularyId") String vocabularyId
		                                ) throws SystemException, PortalException {
		
		Locale locale = getLocale(request);

		JSONArray jsonArray = JSONFactoryUtil.createJSONArray();
		
		long [] vocabularyIds = GetterUtil.getLongValues(StringUtil.split(vocabularyId));
		
		if (ArrayUtil.isNotEmpty(vocabularyIds)) {
			
			for (long v : vocabularyIds) {
				AssetVocabulary assetVocabulary = AssetVocabularyLocalServiceUtil.fetchAssetVocabulary(v);
				
				if(Validator.isNotNull(assetVocabulary)) {
					
					JSONObject entryJSON = JSONFactoryUtil.createJSONObject();
					
					
					entryJSON.put("vocabularyId", assetVocabulary.getVocabularyId());
					entryJSON.put("primaryKey", assetVocabulary.getPrimaryKey());
					entryJSON.put("name", assetVocabulary.getName());
					entryJSON.put("title", assetVocabulary.getTitle(locale));
					entryJSON.put("description", assetVocabulary.getDescription(locale));
					
					List<AssetCategory> assetCategories = assetVocabulary.getCategories();

					JSONArray assetCategoriesJsonArray = AssetCategoryUtil.getJSONArrayAssetCategories(assetCategories, locale);
					
					
					entryJSON.put("categories", assetCategoriesJsonArray);
					
					jsonArray.put(entryJSON);
				}
			}
			
			return Response.ok(jsonArray.toJSONString()).build();
		}

		return Response.status(Status.NOT_FOUND).build();		
	}
	
	// Lists the calendars owned by the calendar resource that belongs to the group. A groupId of 0
	// or an unknown group gives 404. A group without a calendar resource gives "[]" with 200.
	@GET
	@Path("/calendar")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getCalendar(@Context HttpServletRequest request,
									@Context HttpServletResponse response,
									@QueryParam("groupId") long groupId
		                                
			) throws PortalException, SystemException {
		JSONArray jsonArray = JSONFactoryUtil.createJSONArray();
		
		Locale locale = getLocale(request);
		
		
		Group scopeGroup = null;
		
		if (Validator.isNotNull(groupId)) {
			scopeGroup =  GroupLocalServiceUtil.fetchGroup(groupId);
		}
		
		
		if (Validator.isNotNull(scopeGroup)) {
			
			// The calendar resource is keyed by the Group class name ID plus the group's primary
			// key, so only group-owned calendars are found.
			CalendarResource calendarResource = CalendarResourceLocalServiceUtil.fetchCalendarResource(PortalUtil.getClassNameId(Group.class), groupId);
			
			if(Validator.isNotNull(calendarResource)) {
				List<Calendar> calendars = CalendarLocalServiceUtil.search(scopeGroup.getCompanyId(), null, new long[] {calendarResource.getCalendarResourceId()}, null, true, QueryUtil.ALL_POS, QueryUtil.ALL_POS, null);
				for (Calendar calendar : calendars) {
					JSONObject jsonObject = JSONFactoryUtil.createJSONObject();
					jsonObject.put("calendarId", calendar.getCalendarId());
					jsonObject.put("calendarResourceId", calendar.getCalendarResourceId());
					jsonObject.put("name", calendar.getName(locale, true));
					jsonObject.put("description", calendar.getDescription(locale, true));
					jsonObject.put("timeZoneId", calendar.getTimeZoneId());
					jsonObject.put("defaultCalendar", calendar.isDefaultCalendar());
					jsonObject.put("color", calendar.getColor());
					
					
					jsonArray.put(jsonObject);
				}
			}
		
			
			
			return Response.ok(jsonArray.toJSONString()).build();
			
		}
		
		return Response.status(Status.NOT_FOUND).build();
	}
	
	
	// Returns one booking as JSON, enriched with a popup detail URL and a share URL. The
	// enrichment happens only when the portlet placement for its calendar is known and its layout
	// exists. An unknown booking ID gives 404.
	@GET
	@Path("/calendarBooking")
	@Produces(MediaType.APPLICATION_JSON)
	public Response calendarBooking(@Context HttpServletRequest request,
									@Context HttpServletResponse response,
									@QueryParam("calendarBookingId") long calendarBookingId,
									@QueryParam("expandos") String expandos
		                                
			) throws PortalException, SystemException {
		JSONObject jsonObject = JSONFactoryUtil.createJSONObject();
		
		
		Locale locale = getLocale(request);
		
		
		
		CalendarBooking calendarBooking =  CalendarBookingLocalServiceUtil.fetchCalendarBooking(calendarBookingId);
		
		if (Validator.isNotNull(calendarBooking)) {
			
			// getCalendarURLs is keyed by calendar ID, and each entry holds the "plid" and
			// "portletId" of the page that shows that calendar. It is queried only for the
			// booking's own group.
			Map<Long, Properties> calendarURLs = CalendarBookingUtil.getCalendarURLs(new long[] {calendarBooking.getGroupId() } );
			
			jsonObject = CalendarBookingUtil.getCalendarBookingJSONObject(calendarBooking, locale, expandos);
			
			Properties properties = calendarURLs.get(calendarBooking.getCalendarId());
			_log.debug("properties: " + properties);
			    
			if(Validator.isNotNull(properties)) {
				
				long plidCalendar = GetterUtil.getLong(properties.getProperty("plid"));
				String portletId = properties.getProperty("portletId");
				
				Layout layout = LayoutLocalServiceUtil.fetchLayout(plidCalendar);
				
				_log.debug("plidCalendar: " + plidCalendar);
				_log.debug("portletId: " + portletId);
				
				if(Validator.isNotNull(layout)) {
					String detailURL = CalendarBookingUtil.getPortletDetailURL(calendarBooking.getCalendarBookingId(), portletId, layout, request);
			
					// The window state is appended with "&", so the URL built by
					// getPortletDetailURL must already contain a query string.
					detailURL = detailURL + "&p_p_state=" + LiferayWindowState.POP_UP.toString();
					String shareURL = CalendarBookingUtil.getPortletDetailURL(calendarBooking.getGroupId(), portletId, calendarBooking.getCalendarBookingId());

					
					jsonObject.put("detailURL", detailURL);	
					jsonObject.put("shareURL", shareURL);	
				}
			}
			
			return Response.ok(jsonObject.toJSONString()).build();
			
		}
		
		return Response.status(Status.NOT_FOUND).build();
	}
	
	
	// Returns approved bookings for the listed groups inside a time window, each with detail and
	// share URLs when a display page is known. Missing groupIds gives 404. Any other input gives
	// 200, possibly with an empty array.
	@GET
	@Path("/calendarBookings")
	@Produces(MediaType.APPLICATION_JSON)
	public Response calendarBookings(@Context HttpServletRequest request,
									@Context HttpServletResponse response,
									@QueryParam("companyId") long companyId,
									@QueryParam("groupIds") String groupIds,
									@QueryParam("calendarIds") String calendarIds,
									@QueryParam("categoryIds") String categoryIds,
									@QueryParam("startTime") long startTime,
									@QueryParam("endTime") long endTime,
									@QueryParam("keywords") String keywords,
									@QueryParam("order") String order,
									@QueryParam("orderReverse") boolean orderReverse,
					                @QueryParam("expandos") String expandos
		                                
			) throws PortalException, SystemException {
		
		Locale locale = getLocale(request);
		
		JSONArray calendarBookingsJSONArray = JSONFactoryUtil.createJSONArray();
		
		
		if(Validator.isNull(groupIds)) {
			return Response.status(Status.NOT_FOUND).build();
		}
		
		long [] groupIdsArray = GetterUtil.getLongValues(StringUtil.split(groupIds));
		
		
		
		if(Validator.isNull(companyId) && groupIdsArray.length > 0) {
			long firstGroupId = groupIdsArray[0];
			Group group = GroupLocalServiceUtil.fetchGroup(firstGroupId);
			if (Validator.isNotNull(group)) {
				companyId = group.getCompanyId();
			}
		}
		

		long [] calendarIdsArray = new long [0];
		
		// Without explicit calendarIds, every calendar in the given groups is searched, ordered by
		// name.
		if(Validator.isNotNull(calendarIds)) {
			calendarIdsArray = GetterUtil.getLongValues(StringUtil.split(calendarIds));
		}else {
			
			List<Calendar> manageableCalendars = CalendarLocalServiceUtil.search(companyId, groupIdsArray, null, null, true, QueryUtil.ALL_POS, QueryUtil.ALL_POS, new CalendarNameComparator(true));
			for(Calendar manageableCalendar : manageableCalendars) {
				_log.debug("manageableCalendar: " + manageableCalendar);
				calendarIdsArray = ArrayUtil.append(calendarIdsArray, manageableCalendar.getCalendarId());
			}
		}
		
		String [] assetCategoryIdsArray = StringUtil.split(categoryIds);
		
		// The default order is startTime with orderReverse set to true. An explicit order keeps
		// the caller's orderReverse value.
		if(Validator.isNull(order)) {
			order = "startTime"; //order = startTime, endTime
			orderReverse = true;
		}
		
		
		OrderByComparator orderByComparator = OrderByComparatorFactoryUtil.create("CalendarBooking", new Object [] {order, orderReverse});
		
		
		int [] statuses = new int[] { WorkflowConstants.STATUS_APPROVED };
		
		if (_log.isDebugEnabled()) {
			_log.debug(ListUtil.toList(groupIdsArray));
			_log.debug(ListUtil.toList(calendarIdsArray));
			_log.debug(ListUtil.toList(assetCategoryIdsArray));
			
			// This loop issues one extra booking query per calendar, and only while debug logging
			// is on.
			for(long calId : calendarIdsArray) {
				_log.debug("N\u00famero de eventos para el calendario :" + calId + ": " +  CalendarBookingLocalServiceUtil.getCalendarBookings(calId, statuses).size());
			}
			
		}
		
		
		// The default window runs from today at 00:00 UTC to the same time one month later.
		DateTime dateIteratorStartTime = new DateTime().withZone(DateTimeZone.UTC).withTime(0, 0, 0, 0);
		DateTime dateMaxTime = dateIteratorStartTime.plusMonths(1);

		
		_log.debug("StartTime: " + new Date(startTime));
		_log.debug("EndTime: " + new Date(endTime));
		
		// The caller's startTime and endTime, in epoch milliseconds, replace the default only when
		// both are nonzero and their span is under Time.MONTH, which is thirty days. A two-day
		// span is used as given. A forty-day span falls back to the default window.
		if(Validator.isNotNull(startTime) && Validator.isNotNull(endTime) && (endTime - startTime) < Time.MONTH ) {
			
			dateIteratorStartTime = new DateTime().withZone(DateTimeZone.UTC).withMillis(startTime);
			dateMaxTime = new DateTime().withZone(DateTimeZone.UTC).withMillis(endTime);

			_log.debug("dateIteratorStartTime: " + dateIteratorStartTime);
			_log.debug("dateMaxTime: " + dateMaxTime);
		}
		
		
		// The URL map is built once for all requested groups and looked up per booking below.
		Map<Long, Properties> calendarURLs = CalendarBookingUtil.getCalendarURLs(groupIdsArray);
		
		
		_log.debug("calendarURLs: " + calendarURLs); 
		
		_log.debug("dateIteratorStartTime: " + dateIteratorStartTime.toDate()); 
		_log.debug("dateMaxTime: " + dateMaxTime.toDate()); 
		
		List<CalendarBooking> calendarBookings = CalendarBookingUtil.search(companyId, groupIdsArray, calendarIdsArray, new long[0], -1, keywords, dateIteratorStartTime.getMillis(), dateMaxTime.getMillis(),
				true, statuses, assetCategoryIdsArray, 0, false, orderByComparator);
				
		
		
		
		if (_log.isDebugEnabled()) {
			
			_log.debug("calendarBookings size: " + calendarBookings.size()); 
			_log.debug("calendarBookings: " + calendarBookings); 
		}
		
		
		// Every booking found is added to the result. The detailURL and shareURL keys appear only
		// for bookings whose calendar has a known placement and whose layout exists.
		for (CalendarBooking calendarBooking : calendarBookings) {
			
			JSONObject calendarBookingJSONObject = CalendarBookingUtil.getCalendarBookingJSONObject(calendarBooking, locale, expandos);
	
			
			Properties properties = calendarURLs.get(calendarBooking.getCalendarId());
			
			
			_log.debug("{calendarBookingId: " + calendarBooking.getCalendarId() 
											  + ", startTime: " + calendarBooking.getStartTime() 
											  + ", endTime: " + calendarBooking.getEndTime() 
											  + ", properties: " + properties);
			
			if(Validator.isNotNull(properties)) {
				
				long plidCalendar = GetterUtil.getLong(properties.getProperty("plid"));
				String portletId = properties.getProperty("portletId");
				
				Layout layout = LayoutLocalServiceUtil.fetchLayout(plidCalendar);
				
				_log.debug("plidCalendar: " + plidCalendar);
				_log.debug("portletId: " + portletId);
				
				if (Validator.isNotNull(layout)) {
					String detailURL = CalendarBookingUtil.getPortletDetailURL(calendarBooking.getCalendarBookingId(),
							portletId, layout, request);

					detailURL = detailURL + "&p_p_state=" + LiferayWindowState.POP_UP.toString();
					String shareURL = CalendarBookingUtil.getPortletDetailURL(calendarBooking.getGroupId(), portletId,
							calendarBooking.getCalendarBookingId());

					calendarBookingJSONObject.put("detailURL", detailURL);
					calendarBookingJSONObject.put("shareURL", shareURL);
				}
				
				_log.debug("calendarBookingJSONObject: " + calendarBookingJSONObject);
			}
			
			calendarBookingsJSONArray.put(calendarBookingJSONObject);
		
		}
		
		
		return Response.ok(calendarBookingsJSONArray.toJSONString()).build();
		
	}
	
	
	
	//LasEtiquetas
	
	@GET
	@Path("/assetTags")
	@Produces(MediaType.APPLICATION_JSON)
	public Response getAssetTags(@Context HttpServletRequest request, @Context HttpServletResponse response,
			@QueryParam("groupId") long groupId, @QueryParam("cur") int cur, @QueryParam("delta") int delta
			) {
		
		
		// Uses the same paging rules as journalArticles. For cur=1 and delta=50, start=50 and
		// end=100. An out-of-range delta becomes 10. A page past the group's tags yields "[]",
		// with no 404 case.
		if( cur < 0) {
			cur = 0;
		}
			
		// Si se introduce un delta absurdo
		if(delta > 300 || delta < 1) {
			delta = 10;
		}
		
		int start = delta * cur;
		int end = delta * cur + delta;
		
		List<AssetTag> assetTags = AssetTagLocalServiceUtil.getGroupTags(groupId, start, end);

		if (_log.isDebugEnabled()) {
			_log.debug("groupId: " + groupId + " start:" + start + " end:" + end);
			_log.debug(assetTags);
		}
		
		JSONArray assetTagJSONArray = AssetTagUtil.getJSONArrayAssetTags(assetTags);
		
		return Response.ok(assetTagJSONArray.toJSONString()).build();
	}

	
	// Resolves the response locale in order of preference. It first uses the I18N_LANGUAGE_ID
	// request attribute, for example "es_ES" becomes Locale es_ES. If that yields nothing, it uses
	// the request's own locale, and finally the portal default.
	private static Locale getLocale(HttpServletRequest httpServletRequest) {

		Locale locale = null;

	
		if (Validator.isNotNull(httpServletRequest.getAttribute("I18N_LANGUAGE_ID"))) {
			String languageId = httpServletRequest.getAttribute("I18N_LANGUAGE_ID").toString();
			locale = LocaleUtil.fromLanguageId(languageId);
		}

		if (Validator.isNull(locale)) {
			locale = Validator.isNotNull(httpServletRequest.getLocale()) ? httpServletRequest.getLocale()
					: LocaleUtil.getDefault();
		}

		return locale;
	}
	
	// Returns the first user holding the company's Administrator role. getRole throws when the
	// role is missing. An empty user list raises a SystemException.
	private static User getAdministratorUser(long companyId) throws PortalException, SystemException {
		Role administratorRole = RoleLocalServiceUtil.getRole(companyId, RoleConstants.ADMINISTRATOR);
		List<User> administratorUsers = UserLocalServiceUtil.getRoleUsers(administratorRole.getRoleId());
		if (administratorUsers != null && administratorUsers.size() > 0) {
			return administratorUsers.get(0);
		} else {
			throw new SystemException("Unable to find a user with the Administrator role! Impossible!");
		}
	}

	
	// Hands this component instance to the JAX-RS runtime as its only singleton. This way the
	// runtime serves requests with the OSGi-managed object, which receives its references from the
	// container.
	public Set<Object> getSingletons() {
		return Collections.<Object>singleton(this);
	}

	// With unbind "-" there is no unbind method. The reference is injected once when the component
	// activates.
	@Reference(unbind = "-")
	protected void setJournalArticleService(JournalArticleService journalArticleService) {
		this._journalArticleService = journalArticleService;
	}

	private JournalArticleService _journalArticleService;
	
	// A shared static logger. Most request details above are written only when its debug level is
	// enabled.
	private static Log _log = LogFactoryUtil.getLog(AsacWebServicesApplication.class);

	
}
