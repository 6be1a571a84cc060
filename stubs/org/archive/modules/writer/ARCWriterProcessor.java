/*
 * Stand-in for Heritrix 2.0's ARCWriterProcessor (served by no registry). Writing ARC files is not
 * part of this stand-in: the project's writer replaces the processing step.
 */
package org.archive.modules.writer;

import org.archive.modules.ProcessorURI;

/**
 * Would write fetched responses to ARC files; this stand-in keeps only the settings of
 * {@link WriterPoolProcessor}, and a subclass supplies the processing.
 */
public class ARCWriterProcessor extends WriterPoolProcessor {

	private static final long serialVersionUID = 1L;

	/**
	 * Accepts URIs with a recorded response (positive fetch status).
	 */
	@Override
	protected boolean shouldProcess(ProcessorURI uri) {
		return uri.getFetchStatus() > 0;
	}

	/**
	 * Not supported: this stand-in writes no ARC files.
	 */
	@Override
	protected void innerProcess(ProcessorURI uri) throws InterruptedException {
		throw new UnsupportedOperationException("ARC files are not written by this stand-in");
	}
}
