/*
 * Builds JSON objects for asset categories, adding three values read from category properties:
 * color, priority and an image file UUID that is turned into a thumbnail path.
 * getJSONArrayAssetCategories runs each category through getJSONObjectAssetCategory, which calls
 * getCategoryProperty once per extra key.
 */
package as.asac.ws.application.util;

import com.liferay.asset.category.property.model.AssetCategoryProperty;
import com.liferay.asset.category.property.service.AssetCategoryPropertyLocalServiceUtil;
import com.liferay.asset.kernel.model.AssetCategory;
import com.liferay.document.library.kernel.model.DLFileEntry;
import com.liferay.document.library.kernel.service.DLFileEntryLocalServiceUtil;
import com.liferay.portal.kernel.json.JSONArray;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.util.StringPool;
import com.liferay.portal.kernel.util.Validator;

import java.util.List;
import java.util.Locale;

public class AssetCategoryUtil {

	public static JSONObject getJSONObjectAssetCategory(
		AssetCategory assetCategory, Locale locale) {

		JSONObject entryJSON = JSONFactoryUtil.createJSONObject();

		entryJSON.put("categoryId", assetCategory.getCategoryId());
		entryJSON.put("primaryKey", assetCategory.getPrimaryKey());
		entryJSON.put(
			"parentCategoryId", assetCategory.getParentCategoryId());
		entryJSON.put("name", assetCategory.getName());
		entryJSON.put("title", assetCategory.getTitle(locale));
		entryJSON.put(
			"description", assetCategory.getDescription(locale));
		entryJSON.put("vocabularyId", assetCategory.getVocabularyId());
		
		// An unset property comes back as an empty string, so color and priority are written as
		// blank instead of failing the whole object.
		String color = getCategoryProperty(assetCategory.getCategoryId(), "color");

		String priority = getCategoryProperty(assetCategory.getCategoryId(), "priority");

		String imageUuid = getCategoryProperty(assetCategory.getCategoryId(), "image");

		String categoryImagePath = StringPool.BLANK;

		// The image lookup uses the category's own group, so a file entry with that UUID in
		// another group is not found and the image stays blank.
		if(Validator.isNotNull(imageUuid)) {
			DLFileEntry dlFileEntry = DLFileEntryLocalServiceUtil.fetchDLFileEntryByUuidAndGroupId(imageUuid, assetCategory.getGroupId());

			if(Validator.isNotNull(dlFileEntry)) {
				categoryImagePath = DLUtil.getThumbnailByDLFileEntry(dlFileEntry, "3");
			}
		}

		entryJSON.put("color", color);

		entryJSON.put("priority", priority);

		entryJSON.put("image", categoryImagePath);
		
		return entryJSON;
	}
	
	public static JSONArray getJSONArrayAssetCategories(
		List<AssetCategory> assetCategories, Locale locale) {

		JSONArray jsonArray = JSONFactoryUtil.createJSONArray();

		// The output keeps the input list order, and an empty list gives an empty array.
		for (AssetCategory assetCategory : assetCategories) {
			jsonArray.put(
				AssetCategoryUtil.getJSONObjectAssetCategory(assetCategory, locale));
		}

		return jsonArray;
	}
	
	/**
	 * Any exception from the lookup, including a missing property, is logged at debug level only
	 * and the blank default is returned, so callers cannot tell an absent property from a failed
	 * lookup.
	 */
	public static String getCategoryProperty(long categoryId, String key) {

		String value = StringPool.BLANK;

		try {
			AssetCategoryProperty assetCategoryProperty = AssetCategoryPropertyLocalServiceUtil.getCategoryProperty(categoryId, key);

			value = assetCategoryProperty.getValue();
		} catch (Exception e) {
			_log.debug(e);
		}

		return value;
	}

	private static Log _log = LogFactoryUtil.getLog(AssetCategoryUtil.class);

}
