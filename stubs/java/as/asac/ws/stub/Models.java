/**
 * Stand-in for the Liferay Portal 7.2 host (not part of the bundle): what the portal's models
 * work out beyond their stored fields. Each nested class answers for the model interface of the
 * same simple name; its plain getters come from the record (see StandIn).
 */
package as.asac.ws.stub;

import com.liferay.asset.kernel.model.AssetCategory;
import com.liferay.document.library.kernel.model.DLFileVersion;
import com.liferay.portal.kernel.model.Country;
import com.liferay.portal.kernel.util.UnicodeProperties;

import java.io.Serializable;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class Models {

	public static UnicodeProperties properties(String text) {
		UnicodeProperties properties = new UnicodeProperties(true);

		properties.fastLoad(text == null ? "" : text);

		return properties;
	}

	public static class Address extends Model {

		public Address(JSONObject data) {
			super(data);
		}

		public Country getCountry() {
			return content().model(Country.class, data.getJSONObject("country"));
		}

	}

	public static class AssetVocabulary extends Model {

		public AssetVocabulary(JSONObject data) {
			super(data);
		}

		public List<AssetCategory> getCategories() {
			return content().models(
				AssetCategory.class,
				content().all("categories", record -> record.getLong("vocabularyId") == data.getLong("vocabularyId")),
				"name");
		}

	}

	public static class Company extends Model {

		public Company(JSONObject data) {
			super(data);
		}

		public String getPortalURL(long groupId) {
			return data.getString("portalURL");
		}

	}

	public static class DLFileEntry extends Model {

		public DLFileEntry(JSONObject data) {
			super(data);
		}

		public DLFileVersion getFileVersion() {
			return content().model(DLFileVersion.class, data);
		}

	}

	public static class ExpandoBridge extends Model {

		public ExpandoBridge(JSONObject data) {
			super(data);
		}

		public Serializable getAttribute(String name) {
			return data.has(name) ? String.valueOf(data.get(name)) : null;
		}

		public boolean hasAttribute(String name) {
			return data.has(name);
		}

	}

	public static class Group extends Model {

		public Group(JSONObject data) {
			super(data);
		}

		public String getDescriptiveName(Locale locale) {
			return StandIn.localized(data.opt("name"), locale.toString());
		}

		public String getTypeSettingsProperty(String key) {
			return properties(data.optString("typeSettings")).getProperty(key);
		}

		public boolean isOrganization() {
			return data.optLong("organizationId") > 0;
		}

	}

	public static class Layout extends Model {

		public Layout(JSONObject data) {
			super(data);
		}

		public com.liferay.portal.kernel.model.LayoutSet getLayoutSet() {
			return content().model(
				com.liferay.portal.kernel.model.LayoutSet.class,
				content().one(
					"layoutSets",
					record -> (record.getLong("groupId") == data.getLong("groupId")) &&
						(record.optBoolean("privateLayout") == data.optBoolean("privateLayout"))));
		}

		public UnicodeProperties getTypeSettingsProperties() {
			return properties(data.optString("typeSettings"));
		}

	}

	public static class LayoutSet extends Model {

		public LayoutSet(JSONObject data) {
			super(data);
		}

		public com.liferay.portal.kernel.model.Group getGroup() {
			return content().model(com.liferay.portal.kernel.model.Group.class, content().byId("groups", "groupId", data.getLong("groupId")));
		}

		public boolean getPrivateLayout() {
			return data.optBoolean("privateLayout");
		}

		public UnicodeProperties getSettingsProperties() {
			return properties(data.optString("settings"));
		}

	}

	public static class Organization extends Model {

		public Organization(JSONObject data) {
			super(data);
		}

		public com.liferay.expando.kernel.model.ExpandoBridge getExpandoBridge() {
			return expandoBridge(data);
		}

	}

	public static com.liferay.expando.kernel.model.ExpandoBridge expandoBridge(JSONObject data) {
		JSONObject expandos = data.optJSONObject("expandos");

		return Content.get().model(com.liferay.expando.kernel.model.ExpandoBridge.class, expandos == null ? new JSONObject() : expandos);
	}

	private static class Model {

		protected Model(JSONObject data) {
			this.data = data;
		}

		protected Content content() {
			return Content.get();
		}

		protected final JSONObject data;

	}

}
