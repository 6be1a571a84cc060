/*
 * Stand-in for Heritrix 2.0's Sheet (served by no registry): one job's settings, handed to every
 * module's initialTasks.
 */
package org.archive.settings;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.archive.state.Key;
import org.archive.state.StateProvider;

/**
 * The settings of one job. A value is found, for any module, as: the value set for the key, else
 * (for {@link Key#makeAuto} keys) the first of the job's modules of the key's type, else the key's
 * default.
 */
public class Sheet implements StateProvider {

	private final SheetManager manager;
	private final Map<Key<?>, Object> values;
	private final List<Object> modules;

	/**
	 * @param crawlName the unprefixed unique job name
	 * @param values values set by the job, by key
	 * @param modules the job's modules, in profile order
	 */
	public Sheet(String crawlName, Map<Key<?>, ?> values, Collection<?> modules) {
		this.manager = new SheetManager(crawlName);
		this.values = Collections.unmodifiableMap(new HashMap<Key<?>, Object>(values));
		this.modules = Collections.unmodifiableList(new ArrayList<Object>(modules));
	}

	/**
	 * @return the manager, which knows the job's name
	 */
	public SheetManager getSheetManager() {
		return this.manager;
	}

	/**
	 * @return the job's modules, in profile order
	 */
	public List<Object> getModules() {
		return this.modules;
	}

	@Override
	@SuppressWarnings("unchecked")
	public <T> T get(Object module, Key<T> key) {
		if (this.values.containsKey(key)) {
			return (T) this.values.get(key);
		}
		if (key.isAuto()) {
			for (Object m : this.modules) {
				if (key.getType().isInstance(m)) {
					return (T) m;
				}
			}
		}
		return key.getDefaultValue();
	}
}
