package as.asac.ws.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Test;

public class SiteEndpointsTest extends StandInPortalTestCase {

	@Test
	public void testAssetCategoriesAndVocabularies() throws Exception {
		// The unknown id 999 is left out, not reported as an error, so two categories come back.
		JSONArray categories = getArray("/assetCategory?categoryId=50101,50102,999");

		assertEquals(2, categories.length());

		JSONObject sport = categories.getJSONObject(0);

		assertEquals("#2e7d32", sport.getString("color"));
		assertEquals("2", sport.getString("priority"));
		assertEquals(
			"/o/adaptive-media/image/71001/3/d0000000-0000-0000-0000-000000000001?t=1772355600000", sport.getString("image"));
		// A category without an image gives an empty string, not a missing key.
		assertEquals("", categories.getJSONObject(1).getString("image"));

		JSONArray vocabularies = getArray("/assetVocabulary?vocabularyId=50100");
		JSONArray vocabularyCategories = vocabularies.getJSONObject(0).getJSONArray("categories");

		assertEquals(3, vocabularyCategories.length());
		assertEquals("Atletismo", vocabularyCategories.getJSONObject(0).getString("name"));

		get("/assetCategory?categoryId=", 404);
		get("/assetVocabulary?vocabularyId=", 404);
	}

	@Test
	public void testAssetTagsArePagedWithFallback() throws Exception {
		// Group 20130 has three tags, and the page cur=1, delta=2 holds one. This is the second
		// page, counted from 0.
		JSONArray page = getArray("/assetTags?groupId=20130&cur=1&delta=2");

		assertEquals(1, page.length());
		assertEquals("verano", page.getJSONObject(0).getString("name"));

		// A negative cur with a zero delta falls back to the full, unpaged list.
		assertEquals(3, getArray("/assetTags?groupId=20130&cur=-3&delta=0").length());
	}

	@Test
	public void testConfig() throws Exception {
		// The config is returned as stored text. A group without one answers 200 with an empty
		// body.
		assertEquals("{\"color\":\"#004a99\",\"menu\":[\"noticias\",\"agenda\"]}", get("/config?groupId=20130", 200));
		assertEquals("", get("/config?groupId=20140", 200));
	}

	@Test
	public void testGroup() throws Exception {
		JSONObject group = getObject("/group?groupId=20130&expandos=region,socios");

		assertEquals("Asociación Norte", group.getString("name"));
		assertEquals("info@norte.example.org", group.getString("email"));
		assertEquals("(34) 985 000 001", group.getString("phone"));
		assertEquals("985 000 009", group.getString("fax"));
		assertEquals("norte.example.org", group.getString("virtualhost"));
		assertEquals("http://norte.example.org/inicio", group.getString("url"));
		assertEquals("/image/layout_set_logo?img_id=40130", group.getString("icon"));
		assertEquals("/documents/20130/0/logo-norte.png", group.getString("logoHome"));
		assertEquals("120", group.getString("socios"));
		assertEquals("España", group.getJSONObject("address").getString("country"));
		assertEquals("https://facebook.com/norte", group.getJSONObject("socials").getString("facebook"));
		// A social network with no value set comes back as an empty string.
		assertEquals("", group.getJSONObject("socials").getString("youtube"));

		get("/group?groupId=999", 500);
	}

	@Test
	public void testGroups() throws Exception {
		JSONArray groups = getArray("/groups?parentGroupId=20121");

		assertEquals(3, groups.length());
		assertEquals("Agenda común", groups.getJSONObject(0).getString("name"));
		// Without showInfo, contact fields such as email are left out.
		assertFalse(groups.getJSONObject(0).has("email"));

		// The expando argument region:sur keeps only groups whose region is sur, and the value is
		// returned under the key "region:sur" itself.
		JSONArray filtered = getArray("/groups?parentGroupId=20121&showInfo=true&expandos=region:sur");

		assertEquals(1, filtered.length());
		assertEquals("20140", filtered.getJSONObject(0).getString("groupId"));
		assertEquals("sur", filtered.getJSONObject(0).getString("region:sur"));
		assertEquals("", filtered.getJSONObject(0).getString("fax"));
	}

	@Test
	public void testHello() throws Exception {
		assertEquals("", get("/hello?name=value", 200));
	}

	@Test
	public void testRedirect() throws Exception {
		// The publisher path /-/publicador/{title}/{id} is rewritten to
		// /-/asset_publisher/{id}/content/{title}.
		HttpURLConnection publicador = call("/redirect?path=/web/norte/-/publicador/fiesta-de-verano/abc123");

		assertEquals(302, publicador.getResponseCode());
		assertTrue(publicador.getHeaderField("Location").endsWith("/web/norte/-/asset_publisher/abc123/content/fiesta-de-verano"));

		HttpURLConnection documents = call(
			"/redirect?path=http://norte.example.org/documents/20130/70010/acta-enero.pdf/d0000000-0000-0000-0000-000000000003");

		assertEquals(302, documents.getResponseCode());
		assertEquals(
			"http://norte.example.org/documents/20121/70010/acta-enero.pdf/d0000000-0000-0000-0000-000000000003",
			documents.getHeaderField("Location"));

		// A foreign host and an empty path both get no Location header.
		assertNull(call("/redirect?path=http://evil.example.com/documentos").getHeaderField("Location"));
		assertNull(call("/redirect?path=").getHeaderField("Location"));
	}

}
