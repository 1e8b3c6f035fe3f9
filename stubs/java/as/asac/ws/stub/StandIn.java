/**
 * Stand-in for the Liferay Portal 7.2 host (not part of the bundle): the java.lang.reflect.Proxy
 * behind every portal interface the module calls. A call goes to the behaviour object's public
 * method of the same name and parameters; a model's plain getters read its record in the content
 * file; anything else is not in the stand-in and says so.
 */
package as.asac.ws.stub;

import com.liferay.portal.kernel.util.LocaleUtil;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.time.Instant;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class StandIn implements InvocationHandler {

	@SuppressWarnings("unchecked")
	public static <T> T proxy(Class<T> type, Object behaviour, JSONObject data, Class<?>... moreTypes) {
		Class<?>[] types = new Class<?>[moreTypes.length + 1];

		types[0] = type;
		System.arraycopy(moreTypes, 0, types, 1, moreTypes.length);

		return (T)Proxy.newProxyInstance(StandIn.class.getClassLoader(), types, new StandIn(type, behaviour, data));
	}

	public static Locale locale(String languageId) {
		String[] parts = languageId.split("_");

		return parts.length > 1 ? new Locale(parts[0], parts[1]) : new Locale(parts[0]);
	}

	/**
	 * The value of a localized field ({"es_ES": "...", "en_US": "..."}) in that language, else in
	 * the default one.
	 */
	public static String localized(Object value, String languageId) {
		if (!(value instanceof JSONObject)) {
			return value == null ? "" : String.valueOf(value);
		}

		JSONObject map = (JSONObject)value;

		if ((languageId != null) && map.has(languageId)) {
			return map.getString(languageId);
		}

		return map.optString(LocaleUtil.toLanguageId(LocaleUtil.getDefault()), "");
	}

	@Override
	public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
		String name = method.getName();

		// equals and hashCode go by proxy identity here, and toString gives the type's simple name
		// plus its record, unlike the portal's model classes, which compare by primary key.
		if (method.getDeclaringClass() == Object.class) {
			if (name.equals("equals")) {
				return proxy == args[0];
			}

			if (name.equals("hashCode")) {
				return System.identityHashCode(proxy);
			}

			return _type.getSimpleName() + (_data == null ? "" : _data.toString());
		}

		if (_behaviour != null) {
			try {
				Method target = _behaviour.getClass().getMethod(name, method.getParameterTypes());

				return target.invoke(_behaviour, args);
			}
			catch (NoSuchMethodException nsme) {
			}
			catch (InvocationTargetException ite) {
				throw ite.getCause();
			}
		}

		if ((_data != null) && (name.startsWith("get") || name.startsWith("is"))) {
			String key = name.substring(name.startsWith("is") ? 2 : 3);
			int capitals = 1;

			// getDDMStructureKey reads "ddmStructureKey", getTitle "title".

			while ((capitals < key.length() - 1) && Character.isUpperCase(key.charAt(capitals)) &&
				Character.isUpperCase(key.charAt(capitals + 1))) {

				capitals++;
			}

			key = key.substring(0, capitals).toLowerCase() + key.substring(capitals);

			return _read(key, method.getReturnType(), args);
		}

		// A method that is neither on the behaviour object nor a getter over a record throws
		// UnsupportedOperationException here, where the portal's own implementation would run it.
		throw new UnsupportedOperationException(
			"Not in the stand-in portal: " + _type.getName() + "." + name);
	}

	private StandIn(Class<?> type, Object behaviour, JSONObject data) {
		_type = type;
		_behaviour = behaviour;
		_data = data;
	}

	private Object _read(String key, Class<?> returnType, Object[] args) {
		Object value = _data.opt(key);

		if ((returnType == long.class) || (returnType == Long.class)) {
			return _data.optLong(key);
		}

		if ((returnType == int.class) || (returnType == Integer.class)) {
			return _data.optInt(key);
		}

		if ((returnType == boolean.class) || (returnType == Boolean.class)) {
			return _data.optBoolean(key);
		}

		if (returnType == double.class) {
			return _data.optDouble(key, 0);
		}

		if (returnType == String.class) {
			String languageId = null;

			if ((args != null) && (args.length > 0)) {
				languageId = (args[0] instanceof Locale) ? LocaleUtil.toLanguageId((Locale)args[0]) : String.valueOf(args[0]);
			}

			return localized(value, languageId);
		}

		if (returnType == Date.class) {
			if (value instanceof String) {
				return Date.from(Instant.parse((String)value));
			}

			return (value == null) ? null : new Date(_data.getLong(key));
		}

		if ((returnType == Map.class) && (value instanceof JSONObject)) {
			Map<Locale, String> map = new LinkedHashMap<>();

			for (String languageId : ((JSONObject)value).keySet()) {
				map.put(locale(languageId), ((JSONObject)value).getString(languageId));
			}

			return map;
		}

		if (value == null) {
			return null;
		}

		// A getter whose return type is not handled here fails for a key present in the record,
		// while the portal's model would return its value.
		throw new UnsupportedOperationException(
			"Not in the stand-in portal: " + _type.getName() + ".get " + key);
	}

	private final Object _behaviour;
	private final JSONObject _data;
	private final Class<?> _type;

}
