package com.bradato.siteharvester.crawler.heritrix.processor;

import com.bradato.model.error.ConnectorError;
import com.bradato.util.BradatoLogger;

import org.archive.modules.fetcher.FetchDNS;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.Record;

/**
 * Extends Heritrix's FetchDNS to give us a little more capabilities such as logging various
 * reports to give us some insight into our crawling.
 */
public class BradatoFetchDNS extends FetchDNS {

    private static final long serialVersionUID = 8955547472463642983L;
    /**
     * Our own logger.
     */
    private static final BradatoLogger log = BradatoLogger.getLogger(BradatoFetchDNS.class);

    /* (non-Javadoc)
     * @see org.archive.modules.fetcher.FetchDNS#doLookup(java.lang.String, short, short)
     */
    @Override
    protected Record[] doLookup(String dnsName, short type, short dclass) {
        //super.doLookup will cause the DNS server to be interrogated on the network
        Record [] records = super.doLookup(dnsName, type, dclass);
        // A null result means the lookup produced no records. Lookups of localhost are never
        // warned about.
        if(records == null){
            if(!"localhost".equalsIgnoreCase(dnsName)){
                log.warn(ConnectorError.UNKNOWN_CONNECTOR_ERROR, "null returned for DNS lookup of %s", dnsName);
            }
        } else {
            // Only the first A record is logged. A response without any A record is warned about
            // but still returned unchanged.
            ARecord arecord = getFirstARecord(records);
            if (arecord == null) {
                if(!"localhost".equalsIgnoreCase(dnsName)){
                    log.warn(ConnectorError.UNKNOWN_CONNECTOR_ERROR, "null first arecord returned for DNS lookup of %s", dnsName);
                }
            } else{
                log.info("DNS lookup of %s returned address=%s and ttl=%d", dnsName, arecord.getAddress().getHostAddress(), arecord.getTTL());
            }
        }

        // The records are passed back untouched; this override only adds logging.
        return records;
    }
}
