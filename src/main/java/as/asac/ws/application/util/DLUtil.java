/*
 * Turns stored file references into Document Library entries and thumbnail URLs. getThumbnail
 * first handles journal article image links directly. Other references go to getDLFileEntryByPath,
 * which parses either a "/documents" URL or a JSON object with groupId and uuid.
 * getThumbnailByDLFileEntry then builds an adaptive-media URL for web images, or a
 * document-thumbnail URL for PDFs that contain images. Failures are logged and give an empty
 * string or null rather than an exception.
 */
package as.asac.ws.application.util;

import com.liferay.document.library.kernel.model.DLFileEntry;
import com.liferay.document.library.kernel.service.DLAppLocalServiceUtil;
import com.liferay.document.library.kernel.service.DLFileEntryLocalServiceUtil;
import com.liferay.document.library.kernel.util.PDFProcessorUtil;
import com.liferay.portal.kernel.exception.PortalException;
import com.liferay.portal.kernel.exception.SystemException;
import com.liferay.portal.kernel.json.JSONException;
import com.liferay.portal.kernel.json.JSONFactoryUtil;
import com.liferay.portal.kernel.json.JSONObject;
import com.liferay.portal.kernel.log.Log;
import com.liferay.portal.kernel.log.LogFactoryUtil;
import com.liferay.portal.kernel.repository.model.FileEntry;
import com.liferay.portal.kernel.repository.model.FileVersion;
import com.liferay.portal.kernel.util.GetterUtil;
import com.liferay.portal.kernel.util.HttpUtil;
import com.liferay.portal.kernel.util.MimeTypesUtil;
import com.liferay.portal.kernel.util.StringUtil;
import com.liferay.portal.kernel.util.Validator;

import java.net.URLDecoder;
import java.util.Objects;

import org.apache.commons.lang.StringUtils;

public class DLUtil {

	public static String getThumbnail(String path, String custom) {
		String resultPath = "";
		// No es nula
		if (Validator.isNotNull(path)) {
			// Es un ImageAutomatico o LinkDirecto de una imagen con id autógenerado
			if (StringUtil.startsWith(path, "@cdn_host@@root_path@/image/journal/article")) {
				// For "@cdn_host@@root_path@/image/journal/article?img_id=123&t=5" this yields
				// "123", and the result is "/c/portal/image?img_id=123&imageThumbnail=" plus
				// custom, with no entry lookup.
				String imageId = StringUtils.substringBetween(path, "img_id=", "&");
				return "/c/portal/image?img_id=" + imageId + "&imageThumbnail=" + custom;
			}
			// The info argument is only used in the not-found warning, so an empty string is
			// passed here.
			DLFileEntry dlFileEntry = getDLFileEntryByPath(path, "");
			// El FileEntry no está en la papelera
			if (Validator.isNotNull(dlFileEntry) && !dlFileEntry.isInTrash()) {
				resultPath = getThumbnailByDLFileEntry(dlFileEntry, custom);
			} else {
				_log.error("No se ha encontrado el DlFileEntry " + path + " o esta en la papelera");
			}
		}
		return resultPath;
	}

	public static String getThumbnailByFileEntry(FileEntry fileEntry, String custom) {
		// If no entry has this id, fetch returns null; getThumbnailByDLFileEntry then fails inside
		// its try and returns an empty string.
		DLFileEntry dlFileEntry = DLFileEntryLocalServiceUtil.fetchDLFileEntry(fileEntry.getFileEntryId());
		return getThumbnailByDLFileEntry(dlFileEntry, custom);
	}

	/**
	 * Returns an empty string for non-image files that are not PDFs with images, and on any
	 * exception. An empty custom falls back to the class defaults.
	 */
	public static String getThumbnailByDLFileEntry(DLFileEntry dlFileEntry, String custom) {
		String resultPath = "";
		try {
			long fileVersionId = dlFileEntry.getFileVersion().getFileVersionId();
			FileVersion fileVersion = DLAppLocalServiceUtil.getFileVersion(fileVersionId);
			// Es una imagen
			if (MimeTypesUtil.isWebImage(dlFileEntry.getMimeType())) {
				if (Validator.isNull(custom)) {
					custom = _customImageThumbnail;
				}
				resultPath = "/o/adaptive-media/image/" + dlFileEntry.getFileEntryId() + "/" + custom + "/" + dlFileEntry.getUuid() + "?t=" + fileVersion.getModifiedDate().getTime();
			}
			// Otro tipo de fichero
			else {
				if (Validator.isNull(custom)) {
					custom = _customDocumentThumbnail;
				}
				String path = "/documents/" + dlFileEntry.getGroupId() + "/" + dlFileEntry.getUuid() + "?t=" + fileVersion.getModifiedDate().getTime();
				// The path always contains "?t=", so "&" is appended; for groupId 20, uuid u and
				// timestamp 1000 the base is "/documents/20/u?t=1000&" before documentThumbnail is
				// added.
				path += (StringUtils.contains(path, "?") ? "&" : "?");
				// Es un PDF y contiene imagenes
				if (Objects.equals(dlFileEntry.getExtension(),"pdf") && PDFProcessorUtil.hasImages(fileVersion)) {
					resultPath = HttpUtil.addParameter(path, "documentThumbnail", custom);
				}
			}
		} catch (SystemException e) {
			_log.error(e);
		} catch (PortalException e) {
			_log.error(e);
		} catch (Exception e) {
			_log.error(e);
		}
		return resultPath;
	}

	/**
	 * A path containing "/documents" anywhere is parsed as a URL, a path starting with "{" as
	 * JSON, and anything else gives null.
	 */
	public static DLFileEntry getDLFileEntryByPath(String path, String info) {
		// Es imagen o documento
		if (path.indexOf("/documents") > -1) {
			return getDLFileEntryByURL(path, info);
		}
		// Es la información del FileEntry en JSON
		else if (StringUtil.startsWith(path, "{")) {
			return getDLFileEntryByJSON(path, info);
		}
		return null;
	}

	private static DLFileEntry getDLFileEntryByJSON(String json, String info) {
		DLFileEntry dlFileEntry = null;
		// Convertir a JSON
		try {
			JSONObject jsonObject = JSONFactoryUtil.createJSONObject(json);
			long groupId = jsonObject.getLong("groupId");
			String uuid = jsonObject.getString("uuid");
			dlFileEntry = DLFileEntryLocalServiceUtil.fetchDLFileEntryByUuidAndGroupId(uuid, groupId);
		} catch (JSONException e) {
			_log.error(e);
		}
		return dlFileEntry;
	}

	/**
	 * Accepts "/groupId/folderId/title[/uuid]" or "/groupId/uuid" after "/documents". Trashed
	 * entries give null. The get* lookups throw when nothing matches, and short paths raise an
	 * index error, so the catch turns both into a logged warning and a null result.
	 */
	private static DLFileEntry getDLFileEntryByURL(String path, String info) {
		DLFileEntry dlFileEntry = null;
		path = StringUtils.substringAfter(path, "/documents");
		// Es imagen o documento
		try {
			// For "/20/35/My%20File/abc" the array is ["", "20", "35", "My%20File", "abc"], which
			// is why indexing starts at 1 and five elements select the uuid branch.
			String[] params = StringUtil.split(path, "/");
			// Variables para obtener documento / image
			long groupId = GetterUtil.getLong(params[1]);
			if (Validator.isNumber(params[2])) {
				long folderId = GetterUtil.getLong(params[2]);
				String fileTitle = params[3];
				if (params.length >= 5) {
					String uuid = params[4];
					// Arreglo para crops antiguos
					if (StringUtil.count(uuid, "?") > 0) {
						uuid = StringUtil.extractFirst(uuid, "?");
					}
					dlFileEntry = DLFileEntryLocalServiceUtil.getFileEntryByUuidAndGroupId(uuid, groupId);
					if (dlFileEntry.isInTrash()) {
						return null;
					}
					return dlFileEntry;
				} else {
					// Arreglo para nombre con "%20" (espacios)
					String decodedTitle = URLDecoder.decode(fileTitle, "UTF-8");
					// Arreglo para crops antiguos
					if (StringUtil.count(decodedTitle, "?") > 0) {
						decodedTitle = StringUtil.extractFirst(decodedTitle, "?");
					}
					dlFileEntry = DLFileEntryLocalServiceUtil.getFileEntry(groupId, folderId, decodedTitle);
					if (dlFileEntry.isInTrash()) {
						return null;
					}
					return dlFileEntry;
				}
			} else {
				// A non-numeric second segment is treated as the uuid, as in "/20/abc".
				String uuid = params[2];
				dlFileEntry = DLFileEntryLocalServiceUtil.getFileEntryByUuidAndGroupId(uuid, groupId);
				if (dlFileEntry.isInTrash()) {
					return null;
				}
				return dlFileEntry;
			}
		} catch (Exception e) {
			// path here is already trimmed to the part after "/documents".
			_log.warn("Fichero no encontrado: {path: " + path + ", info: " + info + "}");
		}
		return dlFileEntry;
	}

	private static Log _log = LogFactoryUtil.getLog(DLUtil.class);

	/**
	 * Adaptive-media configuration name used for web images when no custom value is given.
	 */
	private static String _customImageThumbnail = "Thumbnail-300x300";

	/**
	 * Value of the documentThumbnail parameter for non-image files when no custom value is given.
	 */
	private static String _customDocumentThumbnail = "1";

}
