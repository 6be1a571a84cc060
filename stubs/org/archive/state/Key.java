/*
 * Stand-in for Heritrix 2.0's Key (served by no registry): a typed setting declared as a
 * constant of a module class.
 */
package org.archive.state;

/**
 * A setting with a default value. Keys are compared by identity: each constant is its own setting.
 */
public final class Key<T> {

	private final Class<T> type;
	private final T defaultValue;
	private final boolean auto;
	private volatile String name;

	private Key(Class<T> type, T defaultValue, boolean auto) {
		this.type = type;
		this.defaultValue = defaultValue;
		this.auto = auto;
	}

	/**
	 * A key whose value is {@code defaultValue} (not null) unless the job sets another.
	 */
	@SuppressWarnings("unchecked")
	public static <T> Key<T> make(T defaultValue) {
		return new Key<T>((Class<T>) defaultValue.getClass(), defaultValue, false);
	}

	/**
	 * A key whose value, unless the job sets one, is the job's module of the given type.
	 */
	public static <T> Key<T> makeAuto(Class<T> type) {
		return new Key<T>(type, null, true);
	}

	/**
	 * @return the value type (for {@link #make} the class of the default)
	 */
	public Class<T> getType() {
		return this.type;
	}

	/**
	 * @return the default value; null for {@link #makeAuto} keys
	 */
	public T getDefaultValue() {
		return this.defaultValue;
	}

	/**
	 * @return true for keys made by {@link #makeAuto}
	 */
	public boolean isAuto() {
		return this.auto;
	}

	/**
	 * @return the constant's field name once {@link KeyManager#addKeys} has seen its class, else null
	 */
	public String getName() {
		return this.name;
	}

	void setName(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return this.name != null ? this.name : super.toString();
	}
}
