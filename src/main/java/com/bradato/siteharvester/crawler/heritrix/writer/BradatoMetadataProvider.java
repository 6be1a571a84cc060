/*
 * Supplies crawl metadata, the HTTP user agent and the From value to the crawler. Robots policy,
 * audience and organization are read from the settings sheet, and the rest from the job's crawler
 * configuration. initialTasks must run before any getter, because every field starts null and the
 * config-backed getters dereference the config. Config-derived strings are trimmed to empty, while
 * sheet-derived values are returned as read.
 */
package com.bradato.siteharvester.crawler.heritrix.writer;

import com.bradato.siteharvester.crawler.CrawlerConfig;
import com.bradato.siteharvester.crawler.heritrix.HeritrixEngine;
import com.bradato.util.StringUtils;

import java.io.Serializable;

import org.archive.modules.fetcher.UserAgentProvider;
import org.archive.modules.net.RobotsHonoringPolicy;
import org.archive.modules.writer.MetadataProvider;
import org.archive.settings.Sheet;
import org.archive.state.Immutable;
import org.archive.state.Initializable;
import org.archive.state.Key;
import org.archive.state.KeyManager;
import org.archive.state.Module;
import org.archive.state.StateProvider;

/**
 * Provides metadata and the user agent for a crawl, taken from the
 * crawler configuration of the job.
 */
public class BradatoMetadataProvider implements Initializable, MetadataProvider,
        UserAgentProvider, Serializable, Module {

    private static final long serialVersionUID = 4026953123603026314L;
    @Immutable
    public static final Key<RobotsHonoringPolicy> ROBOTS_HONORING_POLICY = Key.makeAuto(RobotsHonoringPolicy.class);
    
    /**
     * Both of these keys default to the empty string when the sheet sets no value.
     */
    @Immutable
    public static final Key<String> AUDIENCE = Key.make("");
    
    @Immutable
    public static final Key<String> ORGANIZATION = Key.make("");
    
   /**
    * These fields are not serialized, so a deserialized instance has them null until initialTasks
    * runs.
    */
   private transient String robotsPolicy;
   private transient String audience;
   private transient String organization;
   private transient CrawlerConfig config;
   private transient String jobName;

    static {
        KeyManager.addKeys(BradatoMetadataProvider.class);
    }

    /**
     * The job name comes from the sheet manager and is then used to look up the running crawler,
     * so the engine must already hold a crawler registered under that name.
     */
    public synchronized void initialTasks(StateProvider defaults) {
        // at the time of instantiation the crawl is unknown..and thus so is
        // the sheetManager
        this.jobName = ((Sheet)defaults).getSheetManager().getCrawlName();
        this.config = HeritrixEngine.getInstance().getCrawler(jobName).getConfiguration();
        // Stores the policy's type as text, not the policy object itself.
        this.robotsPolicy =
                defaults.get(this, ROBOTS_HONORING_POLICY)
                .getType(defaults).toString();
        this.audience = defaults.get(this, AUDIENCE);
        this.organization = defaults.get(this, ORGANIZATION);
    }
    

    public String getAudience() {
        return this.audience;
    }

    
    public String getFrom() {
        return StringUtils.trimToEmpty(this.config.getOperatorEmail());
    }

    public String getJobDescription() {
        return StringUtils.trimToEmpty(this.config.getJobDescription());
    }

    
    public String getJobName() {
        return this.jobName;
    }

    
    public String getJobOperator() {
        return StringUtils.trimToEmpty(this.config.getOperatorName());
    }

    
    public String getOrganization() {
        return this.organization;
    }

    
    public String getRobotsPolicy() {
        return this.robotsPolicy;
    }

    
    public String getUserAgent() {
        return StringUtils.trimToEmpty(this.config.getUserAgent());
    }

    /**
     * The context is ignored, and the result matches the no-argument getFrom.
     */
    public String getFrom(StateProvider context) {
        return StringUtils.trimToEmpty(this.config.getOperatorEmail());
    }

    public String getUserAgent(StateProvider context) {
        return StringUtils.trimToEmpty(this.config.getUserAgent());
    }
}
