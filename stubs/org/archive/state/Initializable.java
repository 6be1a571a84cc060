/*
 * Stand-in for Heritrix 2.0's Initializable (served by no registry): the set-up call a job makes on
 * each of its modules.
 */
package org.archive.state;

/**
 * A module that needs set-up once its job's settings are known.
 */
public interface Initializable {

	/**
	 * Called once per job before the crawl starts.
	 *
	 * @param provider the job's settings; the engine passes its {@code org.archive.settings.Sheet}
	 */
	void initialTasks(StateProvider provider);
}
