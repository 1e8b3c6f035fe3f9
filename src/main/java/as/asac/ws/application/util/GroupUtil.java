/*
 * Builds a JSON description of a site group for web-service responses. It can drop groups whose
 * organization expando values do not match a filter. Contact data (phone, fax, email, website,
 * address) and expando values are read only when the group is an organization; otherwise they are
 * empty or null. Layout-set settings, the home URL, the virtual host and the logo come from the
 * group's home layout via LayoutUtil. Most helpers swallow lookup exceptions and return empty
 * defaults, so a missing organization record gives blank fields rather than an error.
 */
package as.asac.ws.application.util;

import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.exception.SystemException;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.Address;
import com.liferay.portal.kernel.model.Company;
import com.liferay.portal.kernel.model.EmailAddress;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.model.LayoutSet;
import com.liferay.portal.kernel.model.ListType;
import com.liferay.portal.kernel.model.Organization;
import com.liferay.portal.kernel.model.Phone;
import com.liferay.portal.kernel.model.Website;
import com.liferay.portal.kernel.service.AddressLocalServiceUtil;
import com.liferay.portal.kernel.service.CompanyLocalServiceUtil;
import com.liferay.portal.kernel.service.EmailAddressLocalServiceUtil;
import com.liferay.portal.kernel.service.ListTypeLocalServiceUtil;
import com.liferay.portal.kernel.service.OrganizationLocalServiceUtil;
import com.liferay.portal.kernel.service.PhoneLocalServiceUtil;
import com.liferay.portal.kernel.service.WebsiteLocalServiceUtil;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.Validator;

import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javax.servlet.http.HttpServletRequest;

public class GroupUtil {

	/**
	 * Build the JSON description of a group. Returns null when a
	 * "name:value" expando filter does not match.
	 */
	public static JSONObject getGroupJSON(Group group, String expandos, boolean showInfo, HttpServletRequest request) throws PortalException {
		// The request locale drives both the descriptive name and the address country name, with
		// the portal default as fallback.
		Locale locale = Validator.isNotNull(request.getLocale()) ? request.getLocale() : LocaleUtil.getDefault();
		JSONObject jsonObject = JSONFactoryUtil.createJSONObject();
		// Always false, so the virtual host and icon are read for the public layout set.
		boolean privateLayout = false;
		if (Validator.isNotNull(group)) {
			long groupId = group.getGroupId();
			// Por defecto
			jsonObject.put("groupId", group.getGroupId());
			jsonObject.put("name", group.getDescriptiveName(locale));
			
			if (Validator.isNotNull(expandos)) {
				// expandos is a comma-separated list. Only "name:value" entries filter, and any
				// mismatch rejects the whole group. For "region:north,code", the group is kept
				// only if its region expando equals "north".
				for (String expando : StringUtil.split(expandos)) {
					String[] filter = StringUtil.split(expando, ":");
					if (filter.length > 1) {
						String expandoName = filter[0];
						String expandoValue = filter[1];
						String value = getExpando(group, expandoName);
						_log.debug("Expando {value: " + value + ", expandoName: " + expandoName + ", expandoValue: " + expandoValue + "}");
						if (!Objects.equals(value, expandoValue)) {
							return null;
						}
					}
				}
			}
				
			// Añadir más info
			if (showInfo) {
				jsonObject.put("email", getEmail(group));
				jsonObject.put("phone", getPhone(group));
				jsonObject.put("fax", getFax(group));
				jsonObject.put("virtualhost", getVirtualHost(group,privateLayout));
				jsonObject.put("url", getURL(group, request));
				jsonObject.put("friendlyURL", group.getFriendlyURL());
				jsonObject.put("icon", getIcon(group, privateLayout));

				// Every entry is also written to the output under its full text. For
				// "region:north" the key is "region:north", and it holds the group's actual region
				// value.
				for (String expando : StringUtil.split(expandos)) {
					String[] filter = StringUtil.split(expando, ":");
					if (filter.length > 1) {
						String expandoName = filter[0];
						String value = getExpando(group, expandoName);
						jsonObject.put(expando, value);
					} else {						
						String value =  getExpando(group, expando); 
						jsonObject.put(expando, value);
					}
				}
			
				String logoHome = LayoutUtil.getLayoutSetSetting(groupId, "logo-home");
				if (Validator.isNotNull(logoHome)) {
					// Settings hold paths relative to the group's documents; "folder/logo.png" in
					// group 20 becomes "/documents/20/folder/logo.png".
					logoHome = "/documents/" + groupId + "/" + logoHome;
				}
				jsonObject.put("logoHome", logoHome);
				
				String logoMobile = LayoutUtil.getLayoutSetSetting(groupId, "logo-mobile");
				if (Validator.isNotNull(logoMobile)) {
					logoMobile = "/documents/" + groupId + "/" + logoMobile;
				}
				jsonObject.put("logoMobile", logoMobile);
				
				String banner = LayoutUtil.getLayoutSetSetting(groupId, "banner");
				if (Validator.isNotNull(banner)) {
					banner = "/documents/" + groupId + "/" + banner;
				}
				jsonObject.put("banner", banner);
				
				Address address = getAddress(group); 
				// The address key is only present when the organization has a primary address.
				if(Validator.isNotNull(address)) {
					JSONObject jsonObjectAddress = JSONFactoryUtil.createJSONObject();
					jsonObjectAddress.put("street", address.getStreet1());
					jsonObjectAddress.put("city", address.getCity());
					jsonObjectAddress.put("country", address.getCountry().getName(locale));
					jsonObjectAddress.put("zip", address.getZip());
					jsonObject.put("address", jsonObjectAddress);
				}
				
				JSONObject jsonObjectSocial = JSONFactoryUtil.createJSONObject();
				String[] socials = {"facebook","twitter", "linkedin", "youtube", "gplus", "instagram", "whatsapp", "telegram", "vimeo", "custom"};
				// Each social key is always present; unset ones hold an empty string because
				// getLayoutSetSetting defaults to "".
				for (String social: socials) {
					String socialValue = LayoutUtil.getLayoutSetSetting(groupId, social);
					jsonObjectSocial.put(social, socialValue);					
				}
				jsonObject.put("socials", jsonObjectSocial);
			}
		}
		return jsonObject;
	}

	/**
	 * Get the Organization main phone number.
	 */
	public static String getPhone(Group group) {
		String phone = "";
		
		if (group.isOrganization()) {
			try {
				List<Phone> phones = PhoneLocalServiceUtil.getPhones(group.getCompanyId(),
					Organization.class.getName(), group.getOrganizationId());
				for (Phone p : phones) {
					if (p.isPrimary()) {
						// An extension is shown in parentheses before the number, e.g. extension
						// "12" and number "5551234" give "(12) 5551234".
						phone = Validator.isNotNull(p.getExtension()) ? "(" + p.getExtension() + ") " + p.getNumber() : p.getNumber() ;
					}
				}
			} catch (SystemException e) {
			}
		}
		return phone;
	}

	public static String getFax(Group group) {
		String fax = "";
		// Fax numbers are recognised by the phone type id registered as "fax" for organization
		// phones, not by the primary flag; the last matching phone wins.
		ListType faxType = ListTypeLocalServiceUtil.getListType("fax", Organization.class.getName() + ".phone");
		long faxTypeId = faxType.getListTypeId();
		
		if (group.isOrganization()) {
			try {
				List<Phone> phones = PhoneLocalServiceUtil.getPhones(group.getCompanyId(),
					Organization.class.getName(), group.getOrganizationId());
				for (Phone p : phones) {
					if (p.getTypeId() == faxTypeId) {
						fax = Validator.isNotNull(p.getExtension()) ? "(" + p.getExtension() + ") " + p.getNumber() : p.getNumber();
					}
				}
			} catch (SystemException e) {
			}
		}
		return fax;
	}

	/**
	 * Returns the last primary email address of the organization, or an empty string.
	 */
	public static String getEmail(Group group) {
		String email = "";
		if (group.isOrganization()) {
			try {
				List<EmailAddress> emails = EmailAddressLocalServiceUtil.getEmailAddresses(group.getCompanyId(),
					Organization.class.getName(), group.getOrganizationId());

				for (EmailAddress e : emails) {
					if (e.isPrimary()) {
						email = e.getAddress();
					}
				}

			} catch (SystemException e) {
			}
		}

		return email;
	}

	/**
	 * Returns the last primary website URL of the organization, or an empty string.
	 */
	public static String getWebsite(Group group) {
		String web = "";
		if (group.isOrganization()) {
			try {
				List<Website> webs = WebsiteLocalServiceUtil.getWebsites(group.getCompanyId(),
					Organization.class.getName(), group.getOrganizationId());

				for (Website w : webs) {
					if (w.isPrimary()) {
						web = w.getUrl();
					}
				}

			} catch (SystemException e) {
			}
		}
		return web;
	}

	/**
	 * Get the Organization main address
	 */
	public static Address getAddress(Group group) {

		Address address = null;

		if (group.isOrganization()) {
			try {
				List<Address> addresses = AddressLocalServiceUtil.getAddresses(group.getCompanyId(),
					Organization.class.getName(), group.getOrganizationId());

				for (Address a : addresses) {
					if (a.isPrimary()) {
						address = a;
					}
				}

			} catch (SystemException e) {
			}
		}

		return address;

	}

	/**
	 * Returns the virtual hostname of the layout set that owns the group's home layout.
	 */
	public static String getVirtualHost(Group group, boolean privateLayout) {

		Layout layout = LayoutUtil.getHomeLayout(group.getGroupId(), privateLayout);
		LayoutSet layoutSet = layout.getLayoutSet();

		 String virtualHost = layoutSet.getVirtualHostname();
		 
		return virtualHost;

	}

	public static String getIcon(Group group, boolean privateLayout) {

		String icon = "";

		Layout layout = LayoutUtil.getHomeLayout(group.getGroupId(), privateLayout);
		LayoutSet layoutSet = layout.getLayoutSet();

		long logoId = layoutSet.getLogoId();

		// A logoId of 0 leaves the icon as an empty string.
		if (Validator.isNotNull(logoId)) {
			icon = "/image/layout_set_logo?img_id=" + logoId;
		}

		return icon;

	}

	/**
	 * Get the value of an Organization expando attribute
	 * 
	 * @param group
	 * @return expando value, or an empty string
	 */
	public static String getExpando(Group group, String expandoName) {

		String expando = "";
		// CAMPOS EXPANDO

		if (group.isOrganization()) {

			try {

				Organization org = OrganizationLocalServiceUtil.getOrganization(group.getOrganizationId());

				if (org.getExpandoBridge().hasAttribute(expandoName)) {
					expando = org.getExpandoBridge().getAttribute(expandoName).toString();
				}

			} catch (SystemException e) {
			} catch (PortalException e) {
			}

		}

		return expando;
	}

	/**
	 * With a virtual host the URL is protocol + host + locale + page. Otherwise it is the company
	 * portal URL + locale + "/web" + group + page, e.g. "<portal>/en/web/guest/home" for a
	 * non-default English locale. A PortalException is logged and gives an empty string.
	 */
	public static String getURL(Group group, HttpServletRequest request) {
		String layoutURL = "";

		Layout layout = LayoutUtil.getHomeLayout(group.getGroupId(), false);
		LayoutSet layoutSet = layout.getLayoutSet();

		String virtualHost = layoutSet.getVirtualHostname();
		String protocol = request.isSecure() ? "https://" : "http://";
		// The locale segment is empty when the request locale equals the portal default, otherwise
		// "/" plus the language code.
		String localePath = Objects.equals(request.getLocale(), LocaleUtil.getDefault()) ? "" : "/" + request.getLocale().getLanguage();

		try {
			Company company = CompanyLocalServiceUtil.fetchCompany(layoutSet.getCompanyId());
			if (Validator.isNotNull(virtualHost)) {
				layoutURL = protocol + virtualHost + localePath + layout.getFriendlyURL();
			} else {
				layoutURL = company.getPortalURL(layout.getGroupId()) + localePath + "/web" + group.getFriendlyURL() + layout.getFriendlyURL();
			}
		} catch (PortalException e) {
			_log.error(e);
		}

		return layoutURL;
	}
	 

	private static Log _log = LogFactoryUtil.getLog(GroupUtil.class);
	
}
