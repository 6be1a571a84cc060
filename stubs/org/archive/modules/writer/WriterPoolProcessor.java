/*
 * Stand-in for Heritrix 2.0's WriterPoolProcessor (served by no registry): base of the processors
 * that write fetched content to files.
 */
package org.archive.modules.writer;

import org.archive.modules.Processor;
import org.archive.state.Initializable;
import org.archive.state.Key;
import org.archive.state.StateProvider;

/**
 * A processor writing fetched content to files.
 */
public abstract class WriterPoolProcessor extends Processor implements Initializable {

	private static final long serialVersionUID = 1L;

	/** Whether to compress the files written. */
	public static final Key<Boolean> COMPRESS = Key.make(Boolean.TRUE);

	/** The {@link #COMPRESS} setting, read by {@link #initialTasks}. */
	protected boolean compress;

	/**
	 * Reads the settings. Any provider will do; it is not cast to a Sheet.
	 */
	@Override
	public void initialTasks(StateProvider provider) {
		Boolean c = provider.get(this, COMPRESS);
		this.compress = c != null && c.booleanValue();
	}
}
