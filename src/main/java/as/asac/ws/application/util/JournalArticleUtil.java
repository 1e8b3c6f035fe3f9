/*
 * Builds JSON views of Liferay web content articles and works out a detail URL for each one.
 * getJournalArticleJSON is the entry point. It collects asset metadata and resolves detailURL
 * through a chain of fallbacks: the article's own layout, a display-page property on the group,
 * content-search hits, then the asset display page. It then converts the article XML into the
 * requested content format and appends selected field values, categories and tags. Field values
 * pass from _getDDMFormField through _getFieldValue to the recursive _getValue, and
 * getDefaultAssetPublisherId is shared by every URL builder.
 */
package as.asac.ws.application.util;

import com.liferay.asset.display.page.constants.AssetDisplayPageConstants;
import com.liferay.asset.display.page.model.AssetDisplayPageEntry;
import com.liferay.asset.display.page.service.AssetDisplayPageEntryLocalServiceUtil;
import com.liferay.asset.kernel.model.AssetCategory;
import com.liferay.asset.kernel.model.AssetEntry;
import com.liferay.asset.kernel.model.AssetRenderer;
import com.liferay.asset.kernel.model.AssetRendererFactory;
import com.liferay.asset.kernel.model.AssetTag;
import com.liferay.asset.kernel.service.AssetCategoryLocalServiceUtil;
import com.liferay.asset.kernel.service.AssetEntryLocalServiceUtil;
import com.liferay.asset.kernel.service.AssetTagLocalServiceUtil;
import com.liferay.document.library.kernel.model.DLFileEntry;
import com.liferay.document.library.kernel.model.DLFolder;
import com.liferay.document.library.kernel.service.DLFileEntryLocalServiceUtil;
import com.liferay.document.library.kernel.service.DLFolderLocalServiceUtil;
import com.liferay.dynamic.data.mapping.kernel.DDMFormFieldValue;
import com.liferay.dynamic.data.mapping.model.DDMFormField;
import com.liferay.dynamic.data.mapping.model.DDMStructure;
import com.liferay.dynamic.data.mapping.service.DDMStructureLocalServiceUtil;
import com.liferay.journal.model.JournalArticle;
import com.liferay.journal.service.JournalContentSearchLocalServiceUtil;
import com.liferay.layout.page.template.model.LayoutPageTemplateEntry;
import com.liferay.layout.page.template.service.LayoutPageTemplateEntryLocalServiceUtil;
import com.liferay.portal.kernel.exception.NoSuchLayoutException;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.exception.SystemException;
import com.liferay.portal.kernel.json.JSONArray;
import com.liferay.portal.kernel.json.JSONException;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.model.Group;
import com.liferay.portal.kernel.model.Layout;
import com.liferay.portal.kernel.portlet.PortletURLFactoryUtil;
import com.liferay.portal.kernel.service.ClassNameLocalServiceUtil;
import com.liferay.portal.kernel.service.GroupLocalServiceUtil;
import com.liferay.portal.kernel.service.LayoutLocalServiceUtil;
import com.liferay.portal.kernel.util.ArrayUtil;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.HttpUtil;
import com.liferay.portal.kernel.util.LocaleUtil;
import com.liferay.portal.kernel.util.MimeTypesUtil;
import com.liferay.portal.kernel.util.PortalUtil;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.UnicodeProperties;
import com.liferay.portal.kernel.util.Validator;
import com.liferay.portal.kernel.xml.Document;
import com.liferay.portal.kernel.xml.DocumentException;
import com.liferay.portal.kernel.xml.SAXReaderUtil;

import java.io.StringReader;
import java.text.DateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import javax.portlet.PortletRequest;
import javax.portlet.PortletURL;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.json.XML;

/**
 * Stateless static helpers; the only shared member is the logger, used at debug level for URL
 * tracing and at error level for field and parsing failures.
 */
public class JournalArticleUtil {
  private  static Log _log = LogFactoryUtil.getLog(JournalArticleUtil.class);
  /**
   * Obtiene un objeto JSON con el JournalArticle
   * 
   * @param contentFormat Formato utilizado para el content (serialized,json,jsonString,xml)
   */
  public static JSONObject getJournalArticleJSON(HttpServletRequest request, long groupId,
      DateFormat df, String[] fieldsArray, String contentFormat, JournalArticle journalArticle, Locale locale)
          throws PortalException,JSONException {
    // The asset entry is found by the article's resource primary key, which identifies the article
    // across its versions; getEntry throws PortalException when no entry exists, which aborts the
    // whole call.
    AssetEntry assetEntry = AssetEntryLocalServiceUtil.getEntry(JournalArticle.class.getName(),
        journalArticle.getResourcePrimKey());
    // Starts empty so every later Validator.isNull check means "not resolved yet"; if every
    // fallback fails, the JSON carries an empty detailURL.
    String detailURL="";
    JSONObject entryJSON = JSONFactoryUtil.createJSONObject();
    entryJSON.put("assetEntryId", assetEntry.getEntryId());
    entryJSON.put("classPK", assetEntry.getClassPK());
    // The structure name uses the portal default locale, while title and description below use the
    // locale argument, so they can come out in different languages.
    entryJSON.put("subTypeName", journalArticle.getDDMStructure().getName(LocaleUtil.getDefault()));
    entryJSON.put("subTypeId", journalArticle.getDDMStructure().getStructureKey());
    entryJSON.put("articleId", journalArticle.getArticleId());
    entryJSON.put("title", journalArticle.getTitle(locale));
    entryJSON.put("description", journalArticle.getDescription(locale));
    entryJSON.put("image", journalArticle.getSmallImageURL());
    // The same small image URL is passed to DLUtil.getThumbnail with the variant keys 1, 2 and 3,
    // giving three thumbnail entries.
    entryJSON.put("imageThumbnail1",DLUtil.getThumbnail(journalArticle.getSmallImageURL(),"1"));
    entryJSON.put("imageThumbnail2",DLUtil.getThumbnail(journalArticle.getSmallImageURL(),"2"));
    entryJSON.put("imageThumbnail3",DLUtil.getThumbnail(journalArticle.getSmallImageURL(),"3"));
    // All three dates come from the asset entry, not the article, and are formatted with the
    // caller's DateFormat.
    entryJSON.put("createDate", df.format(assetEntry.getCreateDate()));
    entryJSON.put("modifiedDate", df.format(assetEntry.getModifiedDate()));
    entryJSON.put("publishDate", df.format(assetEntry.getPublishDate()));
    entryJSON.put("version", journalArticle.getVersion());

    // Generamos la detailURL para el contenido
    String layoutUuid = journalArticle.getLayoutUuid();
    _log.debug("layoutUuid: "+layoutUuid);

    // First strategy: the article names its own display layout, so the URL is built from that
    // layout's default asset publisher.
    if(Validator.isNotNull(layoutUuid)) {
      // La url se puede construir desde journalArticle
      detailURL = getJournalArticleViewURL(journalArticle, false, request);
    }

    /**
     * Si la detailURL es nula y existe una DisplayPage para la estructura de contenido
     * en las propiedades del grupo, anticipamos la URL al layout indicando el contenido en display
     */
    if(Validator.isNull(detailURL)) {
      // The group type-setting key is built from the structure key; for a structure key "NEWS" it
      // reads "ddmStructure-NEWS-DisplayPage", whose value is a layout uuid.
      Group scopeGroup = GroupLocalServiceUtil.fetchGroup(groupId);
      String displayLayoutUuid = scopeGroup.getTypeSettingsProperty(
          "ddmStructure-"+journalArticle.getDDMStructureKey()+"-DisplayPage");
      Layout journalStructureLayout = null;
      if(Validator.isNotNull(displayLayoutUuid))
        journalStructureLayout = LayoutLocalServiceUtil.
            fetchLayoutByUuidAndGroupId(displayLayoutUuid, groupId, false);
      _log.debug("displayLayoutUuid es null, recuperando a partir de la estructura ("+journalArticle.getDDMStructureKey()+") del contenido: "
          +displayLayoutUuid+" y layout: "+journalStructureLayout);

      // Si tenemos un layout de displayPage en la estructura
      if(Validator.isNotNull(journalStructureLayout)) {
        // Stripping the portlet-name prefix leaves the instance id, so a property
        // "com_liferay_asset_publisher_web_portlet_AssetPublisherPortlet_INSTANCE_abc" with url
        // title "my-news" yields layoutURL + "/-/asset_publisher/abc/content/my-news".
        String defaultAssetPublisherId = getDefaultAssetPublisherId(journalStructureLayout.getPlid());
        String defaultAssetPublisherInstanceId = defaultAssetPublisherId.replace("com_liferay_asset_publisher_web_portlet_AssetPublisherPortlet_INSTANCE_", "");
        detailURL = LayoutUtil.getLayoutURL(journalStructureLayout, request);
        detailURL += "/-/asset_publisher/"+defaultAssetPublisherInstanceId+"/content/"+journalArticle.getUrlTitle();
        _log.debug(detailURL);
      }else {
        // Comprobamos si el JournalArticle esta vinculado a algún Layout
        List<Long> hitLayoutIds = JournalContentSearchLocalServiceUtil.
            getLayoutIds(groupId, false, journalArticle.getArticleId());
        if(Validator.isNotNull(hitLayoutIds)) {
          for(Long hitLayoutId:hitLayoutIds) {
            Layout hitLayout = LayoutLocalServiceUtil.getLayout(groupId, false, hitLayoutId);
            if(Validator.isNotNull(hitLayout)) {
              detailURL = LayoutUtil.getLayoutURL(hitLayout, request);
              _log.debug(detailURL);
              break;
            }
          }
        }

        // Si sigue faltando la URL del detalle se comprueba la Display Page asociada al contenido
        if(Validator.isNull(detailURL)) {
          // Last fallback: the display page configured for this asset, keyed by group, class name
          // id and class PK.
          AssetDisplayPageEntry assetDisplayPageEntry = 
              AssetDisplayPageEntryLocalServiceUtil.fetchAssetDisplayPageEntry(
                  assetEntry.getGroupId(),
                  assetEntry.getClassNameId(), 
                  assetEntry.getClassPK());

          _log.debug("Comprobamos assetDisplayPageEntry: "+assetDisplayPageEntry);
          
          // Tipo 1: display page por defecto; tipo 2: display page específica
          if(Validator.isNotNull(assetDisplayPageEntry) && 
              assetDisplayPageEntry.getType()==AssetDisplayPageConstants.TYPE_DEFAULT){
            // Recuperamos la plantilla asociada a esta entrada de contenido para el display page
            LayoutPageTemplateEntry layoutPageTemplateEntry = 
                LayoutPageTemplateEntryLocalServiceUtil.fetchDefaultLayoutPageTemplateEntry(
                    assetEntry.getGroupId(),
                    assetEntry.getClassNameId(), 
                    assetEntry.getClassTypeId());
            // Si la plantilla es nula se busca a partir de la estructura de contenido del grupo
            if(Validator.isNull(layoutPageTemplateEntry)){
              // When no template matches the asset's class type, the structure is looked up by key
              // in the requested group and its structureId is used as the class type.
              DDMStructure ddmStructure = 
                  DDMStructureLocalServiceUtil.fetchStructure(
                      groupId, 
                      ClassNameLocalServiceUtil.getClassNameId(JournalArticle.class), 
                      journalArticle.getDDMStructureKey());
              if(Validator.isNotNull(ddmStructure)){
                layoutPageTemplateEntry = 
                    LayoutPageTemplateEntryLocalServiceUtil.
                    fetchDefaultLayoutPageTemplateEntry(
                        groupId, PortalUtil.getClassNameId(JournalArticle.class), 
                        ddmStructure.getStructureId());
              }
            }
            if(Validator.isNotNull(layoutPageTemplateEntry)){
              // With a default template the URL is portal URL + "/-/" + the article's friendly URL
              // for the locale; for friendly URL "my-news" this gives "<portal URL>/-/my-news".
              detailURL = PortalUtil.getPortalURL(request);
              detailURL = detailURL+"/-/"+journalArticle.getFriendlyURLMap().get(locale);
              _log.debug("detailURL: "+detailURL);
            }
          }
          // Si la página asociada es específica
          if(Validator.isNotNull(assetDisplayPageEntry) && 
              assetDisplayPageEntry.getType()==AssetDisplayPageConstants.TYPE_SPECIFIC ){
            // A specific-type entry stores the template id directly; if that template exists, the
            // URL uses the localized url title rather than the friendly URL map.
            _log.debug("Display page specific: "+assetDisplayPageEntry.getLayoutPageTemplateEntryId());
            LayoutPageTemplateEntry defaultLayoutPageTemplateEntry = 
                LayoutPageTemplateEntryLocalServiceUtil.
                fetchLayoutPageTemplateEntry(assetDisplayPageEntry.getLayoutPageTemplateEntryId());
            if(Validator.isNotNull(defaultLayoutPageTemplateEntry)){
              detailURL = PortalUtil.getPortalURL(request);
              detailURL = detailURL+"/-/"+journalArticle.getUrlTitle(locale);
            }

          }
        }
      }
    }

    // Content is selected by the request locale's language, not by the locale argument, so the
    // content can differ in language from title and description.
    String xmlContent = journalArticle.getContentByLocale(request.getLocale().getLanguage());

    // Por defecto si no contentFormat es JSON
    if(Validator.isNull(contentFormat) || Objects.equals(contentFormat, "serialized")) {
      String content = JSONFactoryUtil.convertXMLtoJSONMLObject(xmlContent);
      JSONObject jsonContent = JSONFactoryUtil.createJSONObject(content);
      entryJSON.put("content", jsonContent);
    }else if(Objects.equals(contentFormat, "json")) {
      org.json.JSONObject xmlJSONObj = XML.toJSONObject(xmlContent);
      JSONObject jsonContent = JSONFactoryUtil.createJSONObject(xmlJSONObj.toString());
      entryJSON.put("content", jsonContent);
    }
    if(Objects.equals(contentFormat, "jsonString")) {
      org.json.JSONObject xmlJSONObj = XML.toJSONObject(xmlContent);
      entryJSON.put("content", xmlJSONObj.toString());
    }
    if(Objects.equals(contentFormat, "xml")) {
      xmlContent = StringUtil.replace(xmlContent, "\n", "");
      xmlContent = StringUtil.replace(xmlContent, "\t", "");
      entryJSON.put("content", xmlContent);
    }

    // Both parameters are stripped so a URL built from a control-panel or authenticated request
    // does not carry them into the published detailURL.
    detailURL =  HttpUtil.removeParameter(detailURL, "controlPanelCategory");
    detailURL = HttpUtil.removeParameter(detailURL, "p_p_auth");
    entryJSON.put("detailURL", detailURL);


    // Fields are added only when the caller names some. The parsed Document is used only for debug
    // logging; the values themselves come from the asset renderer. On a DocumentException the
    // "fields" key is omitted, but the rest of the JSON is still returned.
    if (ArrayUtil.isNotEmpty(fieldsArray)) {
      try {
        // Podemos recuperar el contenido como un JSONObjectFields con los campos seleccionados

        JSONObject jsonObjectFields = JSONFactoryUtil.createJSONObject();

        // Se convierte la cadena en formato XML a un objeto Document. Con
        // selectSingleNode se busca el nodo con la ruta root
        Document document = SAXReaderUtil.read(new StringReader(xmlContent));

        // Imprimimos en consola  
        if(_log.isDebugEnabled())
          _log.debug(document.asXML());

        document.selectSingleNode("root");

        // Para cada uno de los campos (por name)
        for(String fieldName:fieldsArray) {
          _log.debug("Field: "+fieldName);

          // Buscamos el campo en la estructura
          DDMFormField ddmFormField = _getDDMFormField(journalArticle.getDDMStructure(), fieldName);

          // Each requested name maps to an array, because a repeatable field can hold several
          // values.
          JSONArray jsonArrayValues = _getFieldValue(assetEntry.getAssetRenderer(),ddmFormField, locale, request);

          jsonObjectFields.put(fieldName, jsonArrayValues);
        }

        entryJSON.put("fields", jsonObjectFields);

      } catch (DocumentException e) {
        _log.error(e);
      }
    }

    JSONArray jsonAssetCategories = JSONFactoryUtil.createJSONArray();
    // Categories and tags are found by the article's resource primary key. Each category is
    // converted by AssetCategoryUtil with the locale, and each tag by AssetTagUtil without one.
    List<AssetCategory> assetCategories = AssetCategoryLocalServiceUtil.
    		getCategories(JournalArticle.class.getName(), journalArticle.getResourcePrimKey());

    for(AssetCategory assetCategory:assetCategories) {      
		JSONObject assetCategoryJSONObject = AssetCategoryUtil
                        .getJSONObjectAssetCategory(assetCategory, locale);
      jsonAssetCategories.put(assetCategoryJSONObject);
    }

    entryJSON.put("assetCategories", jsonAssetCategories);

    JSONArray jsonAssetTags = JSONFactoryUtil.createJSONArray();
    List<AssetTag> assetTags = AssetTagLocalServiceUtil.
        getTags(JournalArticle.class.getName(), journalArticle.getResourcePrimKey());

    for (AssetTag assetTag : assetTags) {
      JSONObject assetTagJSONObject = AssetTagUtil.getJSONObjectAssetTag(assetTag);
      jsonAssetTags.put(assetTagJSONObject);
    }

    entryJSON.put("assetTags", jsonAssetTags);

    return entryJSON;
  }

  /**
   * Creates a render-phase URL for the default asset publisher on the public layout with the given
   * uuid in the group. It returns null when the uuid is empty or when lookup or creation throws,
   * and in that case the stack trace is printed.
   */
  public static PortletURL getAssetPublisherPortletURL(HttpServletRequest request, String linkToLayoutUuid, long groupId) {
    PortletURL portletURL = null;
    if (Validator.isNotNull(linkToLayoutUuid)) {
      try {
        Layout linkToLayout = LayoutLocalServiceUtil.
            getLayoutByUuidAndGroupId(linkToLayoutUuid, groupId, false);
        long linkLayoutPlid = linkToLayout.getPlid();

        // If the layout has no default-asset-publisher setting, this is an empty string, and the
        // URL is created with an empty portlet id.
        String linkAssetPublisherPortletId = getDefaultAssetPublisherId(linkLayoutPlid);

        portletURL = PortletURLFactoryUtil.
            create(request, linkAssetPublisherPortletId, linkLayoutPlid, 
                PortletRequest.RENDER_PHASE);

        _log.debug("portletURL: "+portletURL);
      }catch(NoSuchLayoutException e) {
        e.printStackTrace();
      }catch(Exception e) {
        e.printStackTrace();
      }
    }

    return portletURL;
  }

  /**
   * Reads the "default-asset-publisher-portlet-id" type setting of a layout. Both a missing plid
   * and an unset property return "", so callers get an empty string rather than an exception.
   */
  public static String getDefaultAssetPublisherId(long plid) {
    String instanceId = "";

    try {
      Layout layout =  LayoutLocalServiceUtil.getLayout(plid);

      UnicodeProperties typeSettingsProperties = layout.getTypeSettingsProperties();
      instanceId = typeSettingsProperties.getProperty("default-asset-publisher-portlet-id","");
    }catch(Exception e) {
      // plid no encontrado
      _log.debug("plid no encontrado");
    }

    return instanceId;
  }


  /**
   * getDDMFormFieldsMap(true) includes nested fields, so names of nested fields also resolve; a
   * missing name returns null rather than throwing.
   */
  private static DDMFormField _getDDMFormField(DDMStructure ddmStructure, String fieldName) throws PortalException {
    DDMFormField ddmFormField = null;

    // Internamente la estructura está en un Map<String,DDMFormField> 
    // Comprobamos si la key existe
    if(ddmStructure.getDDMForm().getDDMFormFieldsMap(true).containsKey(fieldName)) {
      ddmFormField = 
          ddmStructure.getDDMForm().getDDMFormFieldsMap(true).get(fieldName);
    }

    return ddmFormField;
  }

  /**
   * Asks the renderer's values reader for every value of the field's type, then keeps those whose
   * field name matches, in the order the reader returns them. Null values are skipped. Any
   * exception is logged, and whatever was collected before it is returned.
   */
  public static JSONArray _getFieldValue(AssetRenderer assetRenderer, DDMFormField ddmFormField, Locale locale, HttpServletRequest request) {
    JSONArray jsonArray = JSONFactoryUtil.createJSONArray();

    try{
      if(Validator.isNotNull(assetRenderer) && 
          Validator.isNotNull(assetRenderer.getDDMFormValuesReader())){

        List<DDMFormFieldValue> ddmFormFieldValues = 
            assetRenderer.getDDMFormValuesReader().getDDMFormFieldValues(ddmFormField.getType());

        for(DDMFormFieldValue ddmFormFieldValue:ddmFormFieldValues) {

          if(Objects.equals(ddmFormFieldValue.getDDMFormField().getName(), ddmFormField.getName())){
            Object value = _getValue(ddmFormFieldValue, locale, request);
            if(Validator.isNotNull(value)) {
              jsonArray.put(value);
            }
          }
        }

      }
    }catch(Exception e) {
      _log.error(e);
    }

    return jsonArray;
  }


  /**
   * Obtiene el valor de un campo según su tipo
   */
  private static Object _getValue(DDMFormFieldValue ddmFormFieldValue, Locale locale, HttpServletRequest request) throws JSONException {
    // The result is a String for plain types, a JSONObject for image and document fields, a
    // JSONArray for folder text fields, or null when a value cannot be parsed, which
    // _getFieldValue then drops.
    Object value = null;

    /*
     * ddm-text-html
     * 
     * ddm-image  
     * ddm-documentlibrary
     * 
     * ddm-link-to-page
     * text
     * 
     * ddm-select
     * ddm-select-from-list
     * 
     * ddm-radio
     * 
     * ddm-checkbox
     * ddm-checkbox-group
     */

    switch (ddmFormFieldValue.getType()) {
    // The stored value is JSON holding groupId and uuid; it is enriched with file metadata and a
    // path of the form /documents/{groupId}/{folderId}/{title}/{uuid}, for example
    // "/documents/20121/345/logo.png/" followed by the uuid.
    case "ddm-image":{

      String imageData = ddmFormFieldValue.getValue().getString(locale);

      if(Validator.isNotNull(imageData)) {
        // Any failure while parsing or looking up the file is swallowed, so value stays null and
        // the image contributes nothing to the field array.
        try {  
          JSONObject jsonObject = JSONFactoryUtil.createJSONObject(imageData); 
          String groupId = jsonObject.getString("groupId");
          String uuid = jsonObject.getString("uuid");

          DLFileEntry dlFileEntry = 
              DLFileEntryLocalServiceUtil.
              getDLFileEntryByUuidAndGroupId(uuid, GetterUtil.getLong(groupId));

          if(Validator.isNotNull(dlFileEntry)) {
            String path = "/documents/"+groupId+
                "/"+dlFileEntry.getFolderId()+"/"+dlFileEntry.getTitle()+"/"+uuid;
            jsonObject.put("path", path);
            jsonObject.put("description", dlFileEntry.getDescription());
            jsonObject.put("mimeType", dlFileEntry.getMimeType());
            jsonObject.put("size", dlFileEntry.getSize());
            jsonObject.put("extension", dlFileEntry.getExtension());
            jsonObject.put("fileName", dlFileEntry.getFileName());

            // Adaptive-media thumbnail paths are added only for web image MIME types, using the
            // file entry id and resolution slots 1 to 3.
            if(MimeTypesUtil.isWebImage(dlFileEntry.getMimeType())) {
              jsonObject.put("thumbnail1","/o/adaptive-media/image/"+dlFileEntry.getFileEntryId()+"/1/"+uuid);
              jsonObject.put("thumbnail2","/o/adaptive-media/image/"+dlFileEntry.getFileEntryId()+"/2/"+uuid);
              jsonObject.put("thumbnail3","/o/adaptive-media/image/"+dlFileEntry.getFileEntryId()+"/3/"+uuid);
            }
          }

          // A nested field supplies the display name when it is named either fieldName + "Nombre"
          // or "Nombre" + fieldName; for field "Imagen" both "ImagenNombre" and "NombreImagen"
          // match. It is resolved recursively, and a later match overwrites an earlier one.
          String key = "Nombre";
          for(DDMFormFieldValue nestedDDMFormFieldValue: ddmFormFieldValue.getNestedDDMFormFieldValues()) {
            if(Objects.equals(nestedDDMFormFieldValue.getName(), ddmFormFieldValue.getName()+key)) {
              jsonObject.put("name", _getValue(nestedDDMFormFieldValue, locale, request));
            }
            if(Objects.equals(nestedDDMFormFieldValue.getName(), key+ddmFormFieldValue.getName())) {
              jsonObject.put("name", _getValue(nestedDDMFormFieldValue, locale, request));
            }
          }

          value = jsonObject;

        } catch (Exception e) {
        }
      }
      break;
    }
    // Document fields are handled the same way as images: same JSON input, same metadata keys,
    // same optional thumbnails and the same nested "Nombre" lookup.
    case "ddm-documentlibrary": {

      String data = ddmFormFieldValue.getValue().getString(locale);

      if(Validator.isNotNull(data)) {
        try {  
          JSONObject jsonObject = JSONFactoryUtil.createJSONObject(data); 
          String groupId = jsonObject.getString("groupId");
          String uuid = jsonObject.getString("uuid");

          DLFileEntry dlFileEntry = 
              DLFileEntryLocalServiceUtil.
              getDLFileEntryByUuidAndGroupId(uuid, GetterUtil.getLong(groupId));
          if(Validator.isNotNull(dlFileEntry)) {
            String path = "/documents/"+groupId+
                "/"+dlFileEntry.getFolderId()+"/"+dlFileEntry.getTitle()+"/"+uuid;
            jsonObject.put("path", path);
            jsonObject.put("description", dlFileEntry.getDescription());
            jsonObject.put("mimeType", dlFileEntry.getMimeType());
            jsonObject.put("size", dlFileEntry.getSize());
            jsonObject.put("extension", dlFileEntry.getExtension());
            jsonObject.put("fileName", dlFileEntry.getFileName());

            if(MimeTypesUtil.isWebImage(dlFileEntry.getMimeType())) {
              jsonObject.put("thumbnail1","/o/adaptive-media/image/"+dlFileEntry.getFileEntryId()+"/1/"+uuid);
              jsonObject.put("thumbnail2","/o/adaptive-media/image/"+dlFileEntry.getFileEntryId()+"/2/"+uuid);
              jsonObject.put("thumbnail3","/o/adaptive-media/image/"+dlFileEntry.getFileEntryId()+"/3/"+uuid);
            }

          }

          String key = "Nombre";
          for(DDMFormFieldValue nestedDDMFormFieldValue: ddmFormFieldValue.getNestedDDMFormFieldValues()) {
            if(Objects.equals(nestedDDMFormFieldValue.getName(), ddmFormFieldValue.getName()+key)) {
              jsonObject.put("name", _getValue(nestedDDMFormFieldValue, locale, request));
            }
            if(Objects.equals(nestedDDMFormFieldValue.getName(), key+ddmFormFieldValue.getName())) {
              jsonObject.put("name", _getValue(nestedDDMFormFieldValue, locale, request));
            }
          }

          value = jsonObject;
        }catch(Exception e) {

        }
      }
    }
    break;

    // The JSON gives groupId, privateLayout and layoutId; the layout URL becomes the value, a
    // layoutId of 0 gives "", and any exception is logged at debug level, leaving the value null.
    case "ddm-link-to-page": {
      String json = ddmFormFieldValue.getValue().getString(locale);

      try{

        JSONObject jsonObject = JSONFactoryUtil.createJSONObject(json);

        long groupId = jsonObject.getLong("groupId");
        boolean privateLayout = jsonObject.getBoolean("privateLayout");
        long layoutId = jsonObject.getLong("layoutId");

        Layout layout = LayoutLocalServiceUtil.fetchLayout(groupId, privateLayout, layoutId);

        value = (Validator.isNotNull(layoutId)?LayoutUtil.getLayoutURL(layout, request):"");

      }catch(Exception e) {
        _log.debug(e);
      }
      break;
    }
    // HTML is returned as stored, unescaped, as a localized string.
    case "ddm-text-html": {
      value = ddmFormFieldValue.getValue().getString(locale);
      break;
    }
    // A text field whose name contains "Carpeta" and whose value is numeric is read as a folder
    // id. For a field "CarpetaDocs" with value "3456", the value becomes an array describing every
    // file in folder 3456. A non-numeric value or a missing folder keeps the plain string.
    case "text": {

      value = ddmFormFieldValue.getValue().getString(locale);
      String key = "Carpeta";
      if(StringUtils.contains(ddmFormFieldValue.getName(), key) && Validator.isNumber(String.valueOf(value))) {
        DLFolder dlFolder = DLFolderLocalServiceUtil.fetchDLFolder(Long.parseLong(String.valueOf(value) ));

        if(Validator.isNotNull(dlFolder)) {
          long folderId = dlFolder.getFolderId();

          // Files are listed by the folder's own group, not the group in the request, so folders
          // from other sites resolve too.
          List<DLFileEntry> dlFileEntries = DLFileEntryLocalServiceUtil.getFileEntries(dlFolder.getGroupId(), folderId);

          JSONArray jsonArray = JSONFactoryUtil.createJSONArray();
          for(DLFileEntry dlFileEntry: dlFileEntries)  {
            String uuid = dlFileEntry.getUuid();
            JSONObject jsonObject = JSONFactoryUtil.createJSONObject();
            jsonObject.put("groupId", dlFileEntry.getGroupId());
            jsonObject.put("title", dlFileEntry.getTitle());
            jsonObject.put("uuid", uuid);
            jsonObject.put("version", dlFileEntry.getVersion());

            String path = "/documents/"+dlFileEntry.getGroupId()+
                "/"+dlFileEntry.getFolderId()+"/"+dlFileEntry.getTitle()+
                "/"+uuid;
            jsonObject.put("path", path);
            jsonObject.put("description", dlFileEntry.getDescription());
            jsonObject.put("mimeType", dlFileEntry.getMimeType());
            jsonObject.put("size", dlFileEntry.getSize());
            jsonObject.put("extension", dlFileEntry.getExtension());
            jsonObject.put("fileName", dlFileEntry.getFileName());

            if(MimeTypesUtil.isWebImage(dlFileEntry.getMimeType())) {
              jsonObject.put("thumbnail1","/o/adaptive-media/image/"+dlFileEntry.getFileEntryId()+"/1/"+uuid);
              jsonObject.put("thumbnail2","/o/adaptive-media/image/"+dlFileEntry.getFileEntryId()+"/2/"+uuid);
              jsonObject.put("thumbnail3","/o/adaptive-media/image/"+dlFileEntry.getFileEntryId()+"/3/"+uuid);
            }

            jsonArray.put(jsonObject);
          }

          value = jsonArray;

        }
      }
      break;
    }
    // Any other type, such as selects, radios or checkboxes, is returned as its raw localized
    // string.
    default:
      value = ddmFormFieldValue.getValue().getString(locale);
      break;

    }

    _log.debug("value: "+value);
    return value;
  }
  
  /**
   * Writes struts_action, assetEntryId and type into the caller's PortletURL, plus groupId and
   * urlTitle when the renderer has a url title, then returns its string form. The passed URL
   * object is modified, so reusing it carries these parameters.
   */
  public static String getAssetViewURL(AssetEntry assetEntry, PortletURL viewURL) {

    viewURL.getRenderParameters().setValue("struts_action", "/asset_publisher/view_content");
    viewURL.getRenderParameters().setValue("assetEntryId", String.valueOf(assetEntry.getEntryId()));

    AssetRendererFactory assetRendererFactory = 
            assetEntry.getAssetRendererFactory();
    AssetRenderer assetRenderer = assetEntry.getAssetRenderer();

    viewURL.getRenderParameters().setValue("type", assetRendererFactory.getType());

    if(Validator.isNotNull(assetRenderer.getUrlTitle())) {
      viewURL.getRenderParameters().setValue("groupId", String.valueOf(assetRenderer.getGroupId()));
      viewURL.getRenderParameters().setValue("urlTitle", assetRenderer.getUrlTitle());

    }

    return viewURL.toString();

  }

  /**
   * Builds the asset publisher URL from the article's layout uuid in the article's own group.
   * getLayoutByUuidAndGroupId throws when no such layout exists, and getJournalArticleJSON lets
   * that exception propagate.
   */
  public static String getJournalArticleViewURL(
      JournalArticle journalArticle, boolean privateLayout, 
      HttpServletRequest httpServletRequest) throws SystemException, PortalException {

    // Si tenemos layout uuid podemos construir la url directamente
    String  layoutUuid = journalArticle.getLayoutUuid();

    Layout layout = LayoutLocalServiceUtil.getLayoutByUuidAndGroupId(
        layoutUuid, journalArticle.getGroupId(), privateLayout);

    String  defaultAssetPublisherId = 
            getDefaultAssetPublisherId(layout.getPlid());
    // Removing the portlet-name prefix leaves only the instance id that the
    // "/-/asset_publisher/{id}/content/{urlTitle}" path expects.
    defaultAssetPublisherId=defaultAssetPublisherId.replace("com_liferay_asset_publisher_web_portlet_AssetPublisherPortlet_INSTANCE_", "");

    String viewFullContentURL = LayoutUtil.getLayoutURL(layout, httpServletRequest);


    viewFullContentURL+="/-/asset_publisher/"+defaultAssetPublisherId+"/content/"+journalArticle.getUrlTitle();

    _log.debug("viewFullContentURL: "+viewFullContentURL);
    return viewFullContentURL;


  }  
}
