package com.bradato.siteharvester.crawler.heritrix.processor;

import org.archive.modules.Processor;
import org.archive.modules.ProcessorURI;

/**
 * Clears the lingering HTML and JS crawler page data from a URI.
 * @see BradatoExtractorHTML
 */
public class BradatoUriCleanupProcessor extends Processor {

	private static final long serialVersionUID = 8380943699112979749L;

	/* (non-Javadoc)
	 * @see org.archive.modules.Processor#shouldProcess(org.archive.modules.ProcessorURI)
	 */
	@Override
	protected boolean shouldProcess(ProcessorURI uri) {
		return (uri != null);
	}

	/* (non-Javadoc)
	 * @see org.archive.modules.Processor#innerProcess(org.archive.modules.ProcessorURI)
	 */
	@Override
	protected void innerProcess(ProcessorURI uri) throws InterruptedException {
		// Clears both kinds of page data that BradatoExtractorHTML stored on the URI, so any
		// processor that still reads them must run before this one.
		BradatoExtractorHTML.clearProtoHtmlInfo(uri);
		BradatoExtractorHTML.clearJSCrawlerPageInfo(uri);
	}

}
