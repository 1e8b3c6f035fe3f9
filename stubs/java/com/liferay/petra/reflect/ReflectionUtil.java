/**
 * Stand-in for the Liferay Portal 7.2 host (not part of the bundle): Liferay's own reflection
 * helper fails to load on Java 12 and later (it reads Field.modifiers, which Java 17 hides), so
 * this class takes its place on the stand-in's classpath, with the members the portal classes
 * the module reaches call (ProxyUtil, ServiceProxyFactory).
 */
package com.liferay.petra.reflect;

import java.lang.reflect.Field;

public class ReflectionUtil {

	public static Field getDeclaredField(Class<?> clazz, String name) throws Exception {
		Field field = clazz.getDeclaredField(name);

		field.setAccessible(true);

		return field;
	}

	public static <T> T throwException(Throwable throwable) {
		return ReflectionUtil.<T, RuntimeException>_throwException(throwable);
	}

	@SuppressWarnings("unchecked")
	private static <T, E extends Throwable> T _throwException(Throwable throwable) throws E {
		throw (E)throwable;
	}

}
