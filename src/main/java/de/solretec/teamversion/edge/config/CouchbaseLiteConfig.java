/*
 * Initialises the Couchbase Lite runtime when Spring creates this configuration, using the
 * app.couchbaselite.path property. It then sends the library's log output at warning level to
 * plaintext files under a logs subfolder and to the console for every log domain.
 */
package de.solretec.teamversion.edge.config;

import com.couchbase.lite.CouchbaseLite;
import com.couchbase.lite.Database;
import com.couchbase.lite.LogDomain;
import com.couchbase.lite.LogFileConfiguration;
import com.couchbase.lite.LogLevel;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Configuration;

@Configuration
public class CouchbaseLiteConfig {
    private static final Logger log = LoggerFactory.getLogger(CouchbaseLiteConfig.class);

    public CouchbaseLiteConfig(@Value("${app.couchbaselite.path}") String dbPath) {
        // The root directory is dbPath and the scratch directory is its CouchbaseLiteTemp child,
        // e.g. /data/cbl and /data/cbl/CouchbaseLiteTemp.
        CouchbaseLite.init(false, new File(dbPath), new File(dbPath, "CouchbaseLiteTemp"));
        // Define CBL log level
        try {
            File path = new File(dbPath + "/logs");
            Database.log.getFile()
                    .setConfig(new LogFileConfiguration(path.toString())
                            .setUsePlaintext(true));
            Database.log.getFile().setLevel(LogLevel.WARNING);
            Database.log.getConsole().setDomains(LogDomain.ALL_DOMAINS);
            Database.log.getConsole().setLevel(LogLevel.WARNING);
        } catch (Exception e) {
            // A logging setup failure only logs a warning, so the runtime stays initialised and
            // startup carries on without file logs.
            log.warn("Could not setup Couchbase file logging: {}", e.getMessage());
        }
    }
}
