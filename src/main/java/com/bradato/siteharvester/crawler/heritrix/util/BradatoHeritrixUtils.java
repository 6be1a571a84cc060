/*
 * Returns the first outgoing link of a URI whose hop type is REFER and whose context text is
 * "meta". Returns null when there is no outlink collection or no link matches.
 */
package com.bradato.siteharvester.crawler.heritrix.util;

import java.util.Collection;

import org.archive.modules.ProcessorURI;
import org.archive.modules.extractor.Hop;
import org.archive.modules.extractor.Link;

public class BradatoHeritrixUtils {

    public static Link getMetaRefreshRedirect(ProcessorURI curi) {
        Collection<Link> links = curi.getOutLinks();
        if (links == null) {
            return null;
        }

        // When several links match, the iteration order of the collection decides which one is
        // returned.
        for(Link l : links) {
            // context = 'meta' and has the next URL
            if (l.getHopType() == Hop.REFER && l.getContext() != null && "meta".equals(l.getContext().toString())) {
                return l;
            }
        }
        return null;
    }

}
