package com.bradato.siteharvester.crawler.heritrix.processor;

import com.bradato.util.BradatoLogger;

import org.archive.crawler.datamodel.CrawlURI;
import org.archive.crawler.postprocessor.LinksScoper;
import org.archive.modules.extractor.Hop;
import org.archive.modules.extractor.Link;

/**
 * A simple extension used to handle the Referrer and Redirect links.  If it is a Referrer/Redirect,
 * we record the original redirect URI with the outgoing referral and force a fetch
 * when the redirects lead back to the original URI.
 *
 */
public class BradatoLinksScoper extends LinksScoper {
    /**
     * Metadata key used to store the orginal redirect to support Referrers.
     */
    private static final String ORIGINATING_REDIRECT_URI = "originating.redirect.uri";

    /**
     * Our own logger.
     */
    private static final BradatoLogger log = BradatoLogger.getLogger(BradatoLinksScoper.class);

    private static final long serialVersionUID = -5396985989679915775L;

    /**
     * Only REFER hops are handled; all other outlinks pass through unchanged.
     */
    protected void preProcessOutCandidate(CrawlURI sourceUri, Link outLink, CrawlURI outUri) {

      String origRedirect = (String)sourceUri.getData().get(ORIGINATING_REDIRECT_URI);

      //If a referring link is detected, pass the original redirect URI down the pipeline and
      //force a fetch when the new URI is the same as the orig URI.
      if (outLink.getHopType() == Hop.REFER) {

          // The first source in a redirect chain becomes the origin. Each later hop inherits it,
          // for example A refers to B (origin A), then B refers back to A.
          if (origRedirect == null) {
              //This is probably the originating redirect, set it here and pass it down
              origRedirect = sourceUri.toString();
          }

          //New outbound source gets the orig redirect URI
          outUri.getData().put(ORIGINATING_REDIRECT_URI, origRedirect);

          log.trace("Setting orig redirect or referral URI %s on new URI %s", origRedirect, outUri);

          // In that example the outlink A equals the origin A, so it is fetched again even though
          // it was already seen.
          if (origRedirect.equals(outUri.toString())) {
              log.debug("Forcing fetch on %s because the redirects went back to the original URI probably due to authentication handling", outUri);
              outUri.setForceFetch(true);
          }
      }
    }
}
