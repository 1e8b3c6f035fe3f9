/**
 * Stand-in for the Liferay Portal 7.2 host (not part of the bundle): the portal's content, read
 * from one JSON file (stubs/portal.json by default), and the models made from its records.
 */
package as.asac.ws.stub;

import java.lang.reflect.Constructor;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class Content {

	public static Content load(String file) throws Exception {
		_content = new Content(new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8)));

		return _content;
	}

	public static Content get() {
		return _content;
	}

	public JSONObject company() {
		return _root.getJSONObject("company");
	}

	/**
	 * The records of a collection that match, in file order.
	 */
	public List<JSONObject> all(String collection, Predicate<JSONObject> filter) {
		List<JSONObject> records = new ArrayList<>();
		JSONArray array = _root.optJSONArray(collection);

		for (int i = 0; (array != null) && (i < array.length()); i++) {
			if (filter.test(array.getJSONObject(i))) {
				records.add(array.getJSONObject(i));
			}
		}

		return records;
	}

	public JSONObject one(String collection, Predicate<JSONObject> filter) {
		List<JSONObject> records = all(collection, filter);

		return records.isEmpty() ? null : records.get(0);
	}

	public JSONObject byId(String collection, String key, long id) {
		return one(collection, record -> record.optLong(key) == id);
	}

	/**
	 * Class name ids are handed out on first use and stay for the run.
	 */
	public synchronized long classNameId(String className) {
		return _classNameIds.computeIfAbsent(className, name -> 10000L + _classNameIds.size());
	}

	/**
	 * The model of a record: its behaviour is the nested class of Models named like the interface,
	 * when there is one.
	 */
	public <T> T model(Class<T> type, JSONObject record) {
		if (record == null) {
			return null;
		}

		Object behaviour = null;

		for (Class<?> nested : Models.class.getDeclaredClasses()) {
			if (nested.getSimpleName().equals(type.getSimpleName())) {
				try {
					Constructor<?> constructor = nested.getDeclaredConstructor(JSONObject.class);

					behaviour = constructor.newInstance(record);
				}
				catch (ReflectiveOperationException roe) {
					throw new IllegalStateException(roe);
				}
			}
		}

		return StandIn.proxy(type, behaviour, record);
	}

	public <T> List<T> models(Class<T> type, List<JSONObject> records) {
		return records.stream().map(record -> model(type, record)).collect(Collectors.toList());
	}

	public <T> List<T> models(Class<T> type, List<JSONObject> records, String sortKey) {
		records.sort(Comparator.comparing(record -> StandIn.localized(record.opt(sortKey), null).toLowerCase()));

		return models(type, records);
	}

	/**
	 * Records without a companyId belong to the company.
	 */
	private Content(JSONObject root) {
		_root = root;

		for (String collection : root.keySet()) {
			for (JSONObject record : all(collection, record -> true)) {
				if (!record.has("companyId")) {
					record.put("companyId", company().getLong("companyId"));
				}

				if (_PRIMARY_KEYS.containsKey(collection)) {
					record.put("primaryKey", record.getLong(_PRIMARY_KEYS.get(collection)));
				}
			}
		}
	}

	private static final Map<String, String> _PRIMARY_KEYS = new HashMap<>();

	static {
		_PRIMARY_KEYS.put("categories", "categoryId");
		_PRIMARY_KEYS.put("vocabularies", "vocabularyId");
	}

	private static Content _content;

	private final Map<String, Long> _classNameIds = new HashMap<>();
	private final JSONObject _root;

}
