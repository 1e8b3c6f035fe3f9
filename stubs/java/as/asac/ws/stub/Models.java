/**
 * Stand-in for the Liferay Portal 7.2 host (not part of the bundle): what the portal's models
 * work out beyond their stored fields. Each nested class answers for the model interface of the
 * same simple name; its plain getters come from the record (see StandIn).
 */
package as.asac.ws.stub;

import com.liferay.asset.kernel.model.AssetCategory;
import com.liferay.asset.kernel.model.AssetRenderer;
import com.liferay.asset.kernel.model.DDMFormValuesReader;
import com.liferay.dynamic.data.mapping.kernel.DDMFormFieldValue;
import com.liferay.dynamic.data.mapping.kernel.DDMFormValues;
import com.liferay.dynamic.data.mapping.kernel.LocalizedValue;
import com.liferay.document.library.kernel.model.DLFileVersion;
import com.liferay.portal.kernel.model.Country;
import com.liferay.portal.kernel.util.UnicodeProperties;

import java.io.ByteArrayInputStream;
import java.io.Serializable;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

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

	public static class AssetEntry extends Model {

		public AssetEntry(JSONObject data) {
			super(data);
		}

		public AssetRenderer<?> getAssetRenderer() {
			return StandIn.proxy(AssetRenderer.class, new ArticleRenderer(data.getJSONObject("article")), null);
		}

		/**
		 * This stub gives the JournalArticle class name id for every entry, and getAssetRenderer
		 * always returns an article renderer. In Liferay, both follow the entry's own class name.
		 */
		public long getClassNameId() {
			return content().classNameId(com.liferay.journal.model.JournalArticle.class.getName());
		}

		public long getClassPK() {
			return data.getJSONObject("article").getLong("resourcePrimKey");
		}

		public long getGroupId() {
			return data.getJSONObject("article").getLong("groupId");
		}

	}

	/**
	 * The asset renderer of an article and its form values reader: the field values of the
	 * article's content XML, with their structure fields and nested values.
	 */
	public static class ArticleRenderer {

		public ArticleRenderer(JSONObject article) {
			_article = article;
		}

		public List<DDMFormFieldValue> getDDMFormFieldValues(String type) throws Exception {
			com.liferay.dynamic.data.mapping.kernel.DDMForm ddmForm = new com.liferay.dynamic.data.mapping.kernel.DDMForm();

			for (com.liferay.dynamic.data.mapping.kernel.DDMFormField ddmFormField : _fields(
					_structure(_article).getJSONArray("fields"), com.liferay.dynamic.data.mapping.kernel.DDMFormField::new,
					com.liferay.dynamic.data.mapping.kernel.DDMFormField::addNestedDDMFormField)) {
				ddmForm.addDDMFormField(ddmFormField);
			}

			DDMFormValues ddmFormValues = new DDMFormValues(ddmForm);
			List<DDMFormFieldValue> values = new ArrayList<>();

			_values(_parse(_article.getString("content")).getDocumentElement(), ddmFormValues, type, values);

			return values;
		}

		public DDMFormValuesReader getDDMFormValuesReader() {
			return StandIn.proxy(DDMFormValuesReader.class, this, null);
		}

		/**
		 * Adds the values of the dynamic elements under parent that have the type, at any depth.
		 */
		private static List<DDMFormFieldValue> _values(Element parent, DDMFormValues ddmFormValues, String type, List<DDMFormFieldValue> matches) {
			List<DDMFormFieldValue> values = new ArrayList<>();

			for (Element element : _children(parent, "dynamic-element")) {
				DDMFormFieldValue value = new DDMFormFieldValue();
				LocalizedValue localizedValue = new LocalizedValue(
					StandIn.locale(element.getOwnerDocument().getDocumentElement().getAttribute("default-locale")));

				for (Element dynamicContent : _children(element, "dynamic-content")) {
					localizedValue.addString(StandIn.locale(dynamicContent.getAttribute("language-id")), dynamicContent.getTextContent());
				}

				value.setName(element.getAttribute("name"));
				value.setInstanceId(element.getAttribute("instance-id"));
				value.setDDMFormValues(ddmFormValues);
				value.setValue(localizedValue);

				if (type.equals(value.getType())) {
					matches.add(value);
				}

				for (DDMFormFieldValue nested : _values(element, ddmFormValues, type, matches)) {
					value.addNestedDDMFormFieldValue(nested);
				}

				values.add(value);
			}

			return values;
		}

		private final JSONObject _article;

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

	public static class CalendarBooking extends Model {

		public CalendarBooking(JSONObject data) {
			super(data);
		}

		public com.liferay.expando.kernel.model.ExpandoBridge getExpandoBridge() {
			return expandoBridge(data);
		}

	}

	public static class Company extends Model {

		public Company(JSONObject data) {
			super(data);
		}

		/**
		 * This stub ignores groupId and returns the stored portalURL. Liferay's
		 * Company.getPortalURL(groupId) uses the virtual host of the group's public pages when one
		 * is set.
		 */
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

		/**
		 * This stub always gives the stored value as a String, or null. Liferay's ExpandoBridge
		 * returns the value in its column's type, such as an Integer.
		 */
		public Serializable getAttribute(String name) {
			return data.has(name) ? String.valueOf(data.get(name)) : null;
		}

		/**
		 * This stub is true only when the record has the key. Liferay checks whether the
		 * attribute's column is defined, whatever value the entity stores.
		 */
		public boolean hasAttribute(String name) {
			return data.has(name);
		}

	}

	public static class DDMStructure extends Model {

		public DDMStructure(JSONObject data) {
			super(data);
		}

		public com.liferay.dynamic.data.mapping.model.DDMForm getDDMForm() {
			com.liferay.dynamic.data.mapping.model.DDMForm ddmForm = new com.liferay.dynamic.data.mapping.model.DDMForm();

			for (com.liferay.dynamic.data.mapping.model.DDMFormField ddmFormField : _fields(
					data.getJSONArray("fields"), com.liferay.dynamic.data.mapping.model.DDMFormField::new,
					com.liferay.dynamic.data.mapping.model.DDMFormField::addNestedDDMFormField)) {
				ddmForm.addDDMFormField(ddmFormField);
			}

			return ddmForm;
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

		/**
		 * This stub tests organizationId. Liferay checks whether the group's class name is
		 * Organization.
		 */
		public boolean isOrganization() {
			return data.optLong("organizationId") > 0;
		}

	}

	public static class JournalArticle extends Model {

		public JournalArticle(JSONObject data) {
			super(data);
		}

		/**
		 * The content XML with each field's content in that language, else in the default one.
		 */
		public String getContentByLocale(String languageId) throws Exception {
			Document document = _parse(data.getString("content"));
			String defaultLanguageId = document.getDocumentElement().getAttribute("default-locale");
			org.w3c.dom.NodeList elements = document.getElementsByTagName("dynamic-element");

			for (int i = 0; i < elements.getLength(); i++) {
				List<Element> contents = _children((Element)elements.item(i), "dynamic-content");
				boolean translated = contents.stream().anyMatch(content -> content.getAttribute("language-id").equals(languageId));
				String kept = translated ? languageId : defaultLanguageId;

				for (Element content : contents) {
					if (!content.getAttribute("language-id").equals(kept)) {
						content.getParentNode().removeChild(content);
					}
				}
			}

			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			StringWriter writer = new StringWriter();

			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			transformer.transform(new DOMSource(document), new StreamResult(writer));

			return writer.toString();
		}

		public com.liferay.dynamic.data.mapping.model.DDMStructure getDDMStructure() {
			return content().model(com.liferay.dynamic.data.mapping.model.DDMStructure.class, _structure(data));
		}

		public Map<Locale, String> getFriendlyURLMap() {
			Map<Locale, String> friendlyURLMap = new java.util.LinkedHashMap<>();
			JSONObject urlTitles = data.getJSONObject("urlTitle");

			for (String languageId : urlTitles.keySet()) {
				friendlyURLMap.put(StandIn.locale(languageId), urlTitles.getString(languageId));
			}

			return friendlyURLMap;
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

	private static List<Element> _children(Element parent, String tagName) {
		List<Element> children = new ArrayList<>();

		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if ((node instanceof Element) && node.getNodeName().equals(tagName)) {
				children.add((Element)node);
			}
		}

		return children;
	}

	/**
	 * The structure's fields with their nested fields, as kernel or model form fields.
	 */
	private static <F> List<F> _fields(JSONArray fields, BiFunction<String, String, F> create, BiConsumer<F, F> addNested) {
		List<F> ddmFormFields = new ArrayList<>();

		for (int i = 0; (fields != null) && (i < fields.length()); i++) {
			JSONObject field = fields.getJSONObject(i);
			F ddmFormField = create.apply(field.getString("name"), field.getString("type"));

			for (F nested : _fields(field.optJSONArray("nestedFields"), create, addNested)) {
				addNested.accept(ddmFormField, nested);
			}

			ddmFormFields.add(ddmFormField);
		}

		return ddmFormFields;
	}

	private static Document _parse(String xml) throws Exception {
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	private static JSONObject _structure(JSONObject article) {
		return Content.get().one("structures", record -> record.getString("structureKey").equals(article.getString("ddmStructureKey")));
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
