package as.asac.ws.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

import org.junit.Test;

public class JournalArticleEndpointsTest extends StandInPortalTestCase {

	@Test
	public void testContentFormats() throws Exception {
		// Each check adds one contentFormat value to this path.
		String path = "/journalArticle?groupId=20130&articleId=40002&contentFormat=";

		// In the serialized format, the content XML comes as a tree of JSON objects that carry
		// their tag names.
		JSONObject serialized = getObject(path + "serialized").getJSONObject("content");

		assertEquals("root", serialized.getString("tagName"));

		JSONObject json = getObject(path + "json").getJSONObject("content");

		// In the json format, elements are keyed by name. With one dynamic-element it is read as
		// an object, not an array.
		assertEquals("<p>Orden del día.</p>", json.getJSONObject("root").getJSONObject("dynamic-element").getJSONObject("dynamic-content").getString("content"));
		assertTrue(getObject(path + "jsonString").getString("content").startsWith("{\"root\":"));

		String xml = getObject(path + "xml").getString("content");

		// In the xml format, the root attributes are kept and field text comes as CDATA.
		assertTrue(xml, xml.startsWith("<root available-locales=\"es_ES,en_US\""));
		assertTrue(xml.contains("<![CDATA[<p>Orden del día.</p>]]>"));
	}

	@Test
	public void testDetailURLSources() throws Exception {
		// Each article id covers a different way the detail URL is built. For 40004 and 40005 only
		// the friendly URL ending is fixed.
		assertEquals("http://norte.example.org/noticias/-/asset_publisher/noticias/content/fiesta-de-verano", _detailURL("40001"));
		assertEquals("http://norte.example.org/noticias/-/asset_publisher/noticias/content/junta-general", _detailURL("40002"));
		assertEquals("http://norte.example.org/inicio", _detailURL("40003"));
		assertTrue(_detailURL("40004").endsWith("/-/carrera-popular"));
		assertTrue(_detailURL("40005").endsWith("/-/concierto-de-verano"));
	}

	@Test
	public void testFields() throws Exception {
		// fields lists structure field names, and each one comes back as an array of that field's
		// values.
		JSONObject fields = getObject(
			"/journalArticle?groupId=20130&articleId=40001&fields=Imagen,Documento,Enlace,Cuerpo,CarpetaActas,Lugar").getJSONObject("fields");

		JSONObject image = fields.getJSONArray("Imagen").getJSONObject(0);

		// An image value has a /documents path, its name and an adaptive media thumbnail.
		assertEquals("/documents/20130/70010/cartel.jpg/d0000000-0000-0000-0000-000000000004", image.getString("path"));
		assertEquals("Cartel de la fiesta", image.getString("name"));
		assertEquals("/o/adaptive-media/image/71004/1/d0000000-0000-0000-0000-000000000004", image.getString("thumbnail1"));

		JSONObject document = fields.getJSONArray("Documento").getJSONObject(0);

		assertEquals("Acta de enero", document.getString("name"));
		assertEquals("application/pdf", document.getString("mimeType"));
		// A PDF document has a name and mime type but no thumbnail key.
		assertTrue(!document.has("thumbnail1"));

		assertEquals("http://norte.example.org/noticias", fields.getJSONArray("Enlace").getString(0));
		assertEquals("<p>La fiesta de verano será en julio.</p>", fields.getJSONArray("Cuerpo").getString(0));
		// The folder field's single value is itself an array, here with two entries.
		assertEquals(2, fields.getJSONArray("CarpetaActas").getJSONArray(0).length());
		assertEquals("Plaza Mayor", fields.getJSONArray("Lugar").getString(0));
	}

	@Test
	public void testJournalArticle() throws Exception {
		JSONObject article = getObject("/journalArticle?groupId=20130&articleId=40001");

		assertEquals("Fiesta de verano", article.getString("title"));
		assertEquals("Noticia", article.getString("subTypeName"));
		assertEquals("20260510120000", article.getString("publishDate"));
		assertEquals(2, article.getJSONArray("assetCategories").length());
		assertEquals("verano", article.getJSONArray("assetTags").getJSONObject(0).getString("name"));

		get("/journalArticle?groupId=20130&articleId=49999", 404);
		get("/journalArticle?groupId=20130&articleId=40006", 404);
		assertEquals("Junta general", getObject("/journalArticle?groupId=20130&articleId=40002").getString("title"));
	}

	@Test
	public void testJournalArticles() throws Exception {
		// Searches span both groups, and 40006 never appears, just as its direct lookup answers
		// 404.
		assertEquals(_ids("40001", "40002", "40003", "40004", "40005", "40007"), _search("groupIds=20130,20140"));
		assertEquals(_ids("40001", "40005"), _search("groupIds=20130&keywords=verano"));
		assertEquals(_ids("40003", "40004", "40005"), _search("groupIds=20130&ddmStructureKeys=EVENTO"));
	}

	@Test
	public void testPagingAndOrder() throws Exception {
		// With cur counted from 0, cur=1 and delta=2 give the second page of titles in descending
		// order.
		assertEquals(_ids("40005", "40004"), _search("groupIds=20130&order=title&orderReverse=true&cur=1&delta=2"));
		// Page 3 of size 2 would start at the seventh article, past the five in group 20130, so it
		// is empty.
		assertEquals(_ids(), _search("groupIds=20130&cur=3&delta=2"));
		// A negative delta turns paging off and returns all five articles.
		assertEquals(5, _search("groupIds=20130&delta=-1").size());
	}

	@Test
	public void testSearchByCategoriesAndTags() throws Exception {
		// By default, categories combine with AND, so only 40001 carries both.
		// andCategoryIds=false switches to any of them.
		assertEquals(_ids("40001"), _search("groupIds=20130&assetCategoryIds=50101,50102"));
		assertEquals(
			_ids("40001", "40002", "40003", "40004", "40005"), _search("groupIds=20130&assetCategoryIds=50101,50102&andCategoryIds=false"));
		// Tags follow the same rule: AND by default, and any of them with andTagIds=false.
		assertEquals(_ids("40002", "40003"), _search("groupIds=20130&assetTagIds=60002,60003"));
		assertEquals(_ids("40001", "40002", "40003"), _search("groupIds=20130&assetTagIds=60002,60003&andTagIds=false"));
	}

	@Test
	public void testSmallImageThumbnails() throws Exception {
		String path = "/journalArticle?groupId=20130&articleId=";

		// Each article has a small image from a different source: an adaptive media image, the
		// portal image servlet and a document thumbnail. 40004 has none and gives an empty string.
		assertEquals(
			"/o/adaptive-media/image/71004/2/d0000000-0000-0000-0000-000000000004?t=1770726600000",
			getObject(path + "40001").getString("imageThumbnail2"));
		assertEquals("/c/portal/image?img_id=98765&imageThumbnail=1", getObject(path + "40002").getString("imageThumbnail1"));
		assertEquals(
			"/documents/20130/d0000000-0000-0000-0000-000000000003?t=1769882400000&documentThumbnail=3",
			getObject(path + "40003").getString("imageThumbnail3"));
		assertEquals("", getObject(path + "40004").getString("imageThumbnail1"));
	}

	private static String _detailURL(String articleId) throws Exception {
		return getObject("/journalArticle?groupId=20130&articleId=" + articleId).getString("detailURL");
	}

	private static List<String> _ids(String... articleIds) {
		return Arrays.asList(articleIds);
	}

	private static List<String> _search(String query) throws Exception {
		return getIds("/journalArticles?" + query, "articleId");
	}

}
