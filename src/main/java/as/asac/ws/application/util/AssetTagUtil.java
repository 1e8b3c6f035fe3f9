/*
 * Turns asset tags into JSON objects holding their id, name and asset count; getJSONArrayAssetTags
 * runs each list element through getJSONObjectAssetTag.
 */
package as.asac.ws.application.util;

import com.liferay.asset.kernel.model.AssetTag;
import com.liferay.portal.kernel.json.JSONArray;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;

import java.util.List;

public class AssetTagUtil {

	public static JSONObject getJSONObjectAssetTag(
		AssetTag assetTag) {

		JSONObject entryJSON = JSONFactoryUtil.createJSONObject();

		entryJSON.put("tagId", assetTag.getTagId());
		entryJSON.put("name", assetTag.getName());
		entryJSON.put("assetCount", assetTag.getAssetCount());
		
		return entryJSON;
	}
	
	public static JSONArray getJSONArrayAssetTags(
		List<AssetTag> assetTags) {

		JSONArray jsonArray = JSONFactoryUtil.createJSONArray();

		// The array keeps the input list order, and an empty list yields an empty JSON array.
		for (AssetTag assetTag : assetTags) {
			jsonArray.put(
				AssetTagUtil.getJSONObjectAssetTag(assetTag));
		}

		return jsonArray;
	}

}
