/**
 * Stand-in for the Liferay Portal 7.2 host (not part of the bundle): starts the module as the
 * portal would, on an embedded Jetty with Apache CXF, at
 * http://localhost:PORT/o/asac-web-services/ws/..., over the content of one JSON file.
 *
 * Usage: StandInPortal [port (8080)] [content file (stubs/portal.json)]
 */
package as.asac.ws.stub;

import as.asac.ws.application.AsacWebServicesApplication;

import com.liferay.asset.category.property.service.AssetCategoryPropertyLocalService;
import com.liferay.asset.display.page.service.AssetDisplayPageEntryLocalService;
import com.liferay.calendar.service.CalendarBookingLocalService;
import com.liferay.calendar.service.CalendarLocalService;
import com.liferay.calendar.service.CalendarResourceLocalService;
import com.liferay.dynamic.data.mapping.service.DDMStructureLocalService;
import com.liferay.journal.service.JournalArticleLocalService;
import com.liferay.journal.service.JournalContentSearchLocalService;
import com.liferay.layout.page.template.service.LayoutPageTemplateEntryLocalService;
import com.liferay.document.library.kernel.util.DLProcessorRegistry;
import com.liferay.portal.kernel.bean.BeanLocator;
import com.liferay.portal.kernel.bean.BeanProperties;
import com.liferay.portal.kernel.bean.BeanPropertiesUtil;
import com.liferay.portal.kernel.bean.PortalBeanLocatorUtil;
import com.liferay.portal.kernel.json.JSONFactory;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.language.Language;
import com.liferay.portal.kernel.language.LanguageUtil;
import com.liferay.portal.kernel.model.LayoutSet;
import com.liferay.portal.kernel.portlet.PortletPreferencesFactory;
import com.liferay.portal.kernel.portlet.PortletPreferencesFactoryUtil;
import com.liferay.portal.kernel.search.IndexerRegistry;
import com.liferay.portal.kernel.util.DateFormatFactory;
import com.liferay.portal.kernel.util.DateFormatFactoryUtil;
import com.liferay.portal.kernel.util.Http;
import com.liferay.portal.kernel.util.HttpUtil;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.util.MimeTypes;
import com.liferay.portal.kernel.util.MimeTypesUtil;
import com.liferay.portal.kernel.util.Portal;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.Props;
import com.liferay.portal.kernel.util.PropsUtil;
import com.liferay.portal.kernel.xml.SAXReader;
import com.liferay.portal.kernel.xml.SAXReaderUtil;
import com.liferay.registry.BasicRegistryImpl;
import com.liferay.registry.Registry;
import com.liferay.registry.RegistryUtil;

import java.io.IOException;
import java.util.EnumSet;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.apache.cxf.jaxrs.servlet.CXFNonSpringJaxrsServlet;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;

import org.json.JSONObject;

public class StandInPortal {

	public static final String BASE_PATH = "/o/asac-web-services/ws";

	public static void main(String[] args) throws Exception {
		int port = (args.length > 0) ? Integer.parseInt(args[0]) : 8080;
		String file = (args.length > 1) ? args[1] : "stubs/portal.json";

		Server server = start(port, file);

		System.out.println("Stand-in portal serving " + baseURL(server) + " from " + file);

		server.join();
	}

	public static String baseURL(Server server) {
		return "http://localhost:" + ((ServerConnector)server.getConnectors()[0]).getLocalPort() + BASE_PATH;
	}

	/**
	 * Loads the content, puts the portal's services in place and serves the module; port 0 takes
	 * a free one.
	 */
	public static synchronized Server start(int port, String file) throws Exception {
		Content content = Content.load(file);

		String[] language = content.company().getString("defaultLanguageId").split("_");

		LocaleUtil.setDefault(language[0], language[1], "");

		if (!_booted) {
			PortalBeanLocatorUtil.setBeanLocator(Services.service(BeanLocator.class));
			new JSONFactoryUtil().setJSONFactory(Services.service(JSONFactory.class));
			new PortalUtil().setPortal(Services.service(Portal.class));
			new HttpUtil().setHttp(Services.service(Http.class));
			new MimeTypesUtil().setMimeTypes(Services.service(MimeTypes.class));
			new DateFormatFactoryUtil().setDateFormatFactory(Services.service(DateFormatFactory.class));
			new PortletPreferencesFactoryUtil().setPortletPreferencesFactory(Services.service(PortletPreferencesFactory.class));
			new LanguageUtil().setLanguage(Services.service(Language.class));

			Registry registry = new BasicRegistryImpl();

			RegistryUtil.setRegistry(registry);
			registry.registerService(DLProcessorRegistry.class, Services.service(DLProcessorRegistry.class));
			registry.registerService(IndexerRegistry.class, Services.service(IndexerRegistry.class));

			PropsUtil.setProps(Services.service(Props.class));
			new SAXReaderUtil().setSAXReader(Services.service(SAXReader.class));

			new BeanPropertiesUtil().setBeanProperties(Services.service(BeanProperties.class));

			OsgiFramework.start(
				AssetCategoryPropertyLocalService.class, AssetDisplayPageEntryLocalService.class, CalendarBookingLocalService.class,
				CalendarLocalService.class, CalendarResourceLocalService.class, DDMStructureLocalService.class,
				JournalArticleLocalService.class, JournalContentSearchLocalService.class, LayoutPageTemplateEntryLocalService.class);

			// The portal's log goes to the console (loading the portal's properties drops it).

			java.util.logging.Logger.getLogger("").addHandler(new java.util.logging.ConsoleHandler());

			_booted = true;
		}

		ServletContextHandler context = new ServletContextHandler();

		context.setContextPath("/o");
		context.addFilter(new FilterHolder(new PortalFilter()), "/*", EnumSet.of(DispatcherType.REQUEST));
		// The module's application is mounted directly on a CXF servlet here; the portal publishes
		// it through its OSGi JAX-RS whiteboard instead.
		context.addServlet(
			new ServletHolder(new CXFNonSpringJaxrsServlet(new AsacWebServicesApplication())), "/asac-web-services/ws/*");

		Server server = new Server(port);

		server.setHandler(context);
		server.start();

		return server;
	}

	/**
	 * What the portal's own filters set on a request to /o/...: the company and the layout set of
	 * the request's virtual host (else the default site's public one). No theme display: the portal
	 * sets that only for the pages it renders.
	 */
	public static class PortalFilter implements Filter {

		@Override
		public void destroy() {
		}

		@Override
		public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain)
			throws IOException, ServletException {

			HttpServletRequest request = (HttpServletRequest)servletRequest;
			Content content = Content.get();
			JSONObject company = content.company();

			JSONObject layoutSetRecord = content.one(
				"layoutSets", record -> record.optString("virtualHostname").equalsIgnoreCase(request.getServerName()));

			if (layoutSetRecord == null) {
				layoutSetRecord = content.one(
					"layoutSets",
					record -> (record.getLong("groupId") == company.getLong("defaultGroupId")) && !record.optBoolean("privateLayout"));
			}

			request.setAttribute("COMPANY_ID", company.getLong("companyId"));
			request.setAttribute("VIRTUAL_HOST_LAYOUT_SET", content.model(LayoutSet.class, layoutSetRecord));

			filterChain.doFilter(servletRequest, servletResponse);
		}

		@Override
		public void init(FilterConfig filterConfig) {
		}

	}

	private static boolean _booted;

}
