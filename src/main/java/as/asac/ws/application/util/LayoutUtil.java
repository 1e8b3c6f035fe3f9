/*
 * Resolves a group's home layout, which is its default plid, and derives data from it. It builds a
 * public or private page URL for a request and reads named layout-set settings. getHomeLayout and
 * getLayoutSetSetting swallow every exception and return null or an empty string. Callers such as
 * GroupUtil therefore get blank values for groups without a resolvable layout.
 */
package as.asac.ws.application.util;

import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.Company;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.model.LayoutSet;
import com.liferay.portal.kernel.service.CompanyLocalServiceUtil;
import com.liferay.portal.kernel.service.LayoutLocalServiceUtil;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.util.UnicodeProperties;
import com.liferay.portal.kernel.util.Validator;

import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

public class LayoutUtil {

	/**
	 * Returns null when the default plid cannot be resolved or loaded.
	 */
	public static Layout getHomeLayout(long groupId, boolean privateLayout) {	

		Layout layout = null;

		try {
			long defaultPlid = LayoutLocalServiceUtil.getDefaultPlid(groupId);
			layout = LayoutLocalServiceUtil.getLayout(defaultPlid);
		} catch (Exception e) {
		}

		return layout;

	}

	/**
	 * Like GroupUtil.getURL, except that the set path is "/group" for a private layout set and
	 * "/web" for a public one. Without a virtual host, a page "/home" in private group "/team"
	 * becomes "<portal><locale>/group/team/home".
	 */
	public static String getLayoutURL(Layout layout, HttpServletRequest request) throws PortalException {
		String layoutURL = "";
		
		LayoutSet layoutSet = layout.getLayoutSet();
		Company company = CompanyLocalServiceUtil.fetchCompany(layout.getCompanyId());
		Group group = layoutSet.getGroup();
		boolean privateLayoutSet = layoutSet.getPrivateLayout();
		String localePath = Objects.equals(request.getLocale(), LocaleUtil.getDefault()) ? "" : "/" + request.getLocale().getLanguage();
		String privateLayoutSetPath = privateLayoutSet ? "/group" : "/web";
		String virtualHost = layoutSet.getVirtualHostname();
		String protocol = request.isSecure() ? "https://" : "http://";
		company.getVirtualHostname();
		
		// The guard keeps the string building and company URL lookups out of the path when debug
		// logging is off.
		if (_log.isDebugEnabled()) {
			_log.debug("protocol: " + request.getProtocol());
			_log.debug("isSecure: " + request.isSecure());
			_log.debug("layout groupId: " + layout.getGroupId());
			_log.debug("layoutSet groupId: " + layoutSet.getGroupId());
			_log.debug("group: " + group.getDescriptiveName());
			_log.debug("privateLayoutSet: " + privateLayoutSet);
			_log.debug("localePath: " + localePath);
			_log.debug("privateLayoutSetPath: " + privateLayoutSetPath);
			_log.debug("virtualHost: " + virtualHost);
			_log.debug("companyVirtualHost: " + company.getVirtualHostname());
			_log.debug("company.getPortalURL(groupId): " + company.getPortalURL(layout.getGroupId()));
		}
		
		if (Validator.isNotNull(virtualHost)) {
			layoutURL = protocol + virtualHost + localePath + layout.getFriendlyURL();
		} else {
			layoutURL = company.getPortalURL(layout.getGroupId()) + localePath +privateLayoutSetPath + group.getFriendlyURL() + layout.getFriendlyURL();
		}
		
		return layoutURL;
	}

	/**
	 * Always reads from the public home layout's layout set. Returns an empty string when the key
	 * is absent or when the layout or its settings cannot be loaded.
	 */
	public static String getLayoutSetSetting(long groupId, String name) {
		
		String typeSettings = "";

		try {
			Layout layout = getHomeLayout(groupId, false); 
			UnicodeProperties layoutSetTypeSettings = layout.getLayoutSet().getSettingsProperties();
			typeSettings =layoutSetTypeSettings.getProperty(name,"");
		} catch (Exception e) {
		}

		return typeSettings;

	}
	
	private static Log _log = LogFactoryUtil.getLog(LayoutUtil.class);
}
