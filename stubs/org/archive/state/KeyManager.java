/*
 * Stand-in for Heritrix 2.0's KeyManager (served by no registry): registry of the Key constants
 * that module classes declare.
 */
package org.archive.state;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Finds the {@code public static final Key} fields of module classes and names them after their
 * fields.
 */
public final class KeyManager {

	private static final Map<Class<?>, Map<String, Key<?>>> KEYS = new ConcurrentHashMap<Class<?>, Map<String, Key<?>>>();

	private KeyManager() {
	}

	/**
	 * Registers the keys the class declares itself. Idempotent; a class without keys is accepted.
	 */
	public static void addKeys(Class<?> owner) {
		KEYS.computeIfAbsent(owner, KeyManager::declaredKeys);
	}

	/**
	 * @return the keys of the class and its superclasses by field name (a subclass's field hides its
	 *         superclass's)
	 */
	public static Map<String, Key<?>> getKeys(Class<?> owner) {
		Map<String, Key<?>> result = new LinkedHashMap<String, Key<?>>();
		for (Class<?> c = owner; c != null && c != Object.class; c = c.getSuperclass()) {
			addKeys(c);
			for (Map.Entry<String, Key<?>> e : KEYS.get(c).entrySet()) {
				result.putIfAbsent(e.getKey(), e.getValue());
			}
		}
		return Collections.unmodifiableMap(result);
	}

	private static Map<String, Key<?>> declaredKeys(Class<?> owner) {
		Map<String, Key<?>> keys = new LinkedHashMap<String, Key<?>>();
		for (Field f : owner.getDeclaredFields()) {
			int m = f.getModifiers();
			if (Modifier.isStatic(m) && Modifier.isFinal(m) && Key.class.isAssignableFrom(f.getType())) {
				try {
					f.setAccessible(true);
					Key<?> key = (Key<?>) f.get(null);
					if (key != null) {
						key.setName(f.getName());
						keys.put(f.getName(), key);
					}
				} catch (IllegalAccessException | RuntimeException e) {
					throw new IllegalStateException("Cannot read key " + owner.getName() + "." + f.getName(), e);
				}
			}
		}
		return Collections.unmodifiableMap(keys);
	}
}
