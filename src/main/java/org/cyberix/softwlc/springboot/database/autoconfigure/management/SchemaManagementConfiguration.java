/*
 * Binds the settings under the schema-management prefix: a list of bootstrap script locations and
 * a nested Flyway settings object.
 */
package org.cyberix.softwlc.springboot.database.autoconfigure.management;

import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.autoconfigure.flyway.FlywayProperties;
import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * The schema-management settings: the bootstrap scripts of a new database and the Flyway settings.
 */
@ConfigurationProperties("schema-management")
public class SchemaManagementConfiguration {

    /**
     * Starts as an empty list rather than null, so an unset property still yields a list that can
     * be iterated.
     */
    private List<String> bootstrapScripts = new ArrayList<>();
    /**
     * Final and without a setter, so binding fills the fields of this existing object, such as its
     * locations, instead of replacing it.
     */
    private final FlywayProperties flyway = new FlywayProperties();

    public List<String> getBootstrapScripts() {
        return bootstrapScripts;
    }

    public void setBootstrapScripts(List<String> bootstrapScripts) {
        this.bootstrapScripts = bootstrapScripts;
    }

    public FlywayProperties getFlyway() {
        return flyway;
    }
}
