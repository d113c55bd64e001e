/*
 * Wires schema management into a Spring Boot application only when schema-management.enabled is
 * exactly "true". It binds the management and JDBC settings, registers a SchemaManager built from
 * the JDBC settings, and offers default creator and migrator beans. Both defaults give way to any
 * bean of the same type the application declares. SchemaManager picks these beans up through its
 * optional setters and runs them during its startup bootstrap.
 */
package org.cyberix.softwlc.springboot.database.autoconfigure.management;

import org.cyberix.softwlc.springboot.database.SchemaCreator;
import org.cyberix.softwlc.springboot.database.SchemaManager;
import org.cyberix.softwlc.springboot.database.SchemaMigrator;
import org.cyberix.softwlc.springboot.database.SqlScriptSchemaCreator;
import org.cyberix.softwlc.springboot.database.autoconfigure.JdbcConfiguration;
import org.cyberix.softwlc.springboot.database.autoconfigure.management.flyway.FlywayMigrator;
import org.flywaydb.core.Flyway;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.autoconfigure.flyway.FlywayConfigurationCustomizer;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
@ConditionalOnProperty(name = "schema-management.enabled", havingValue = "true")
@EnableConfigurationProperties({SchemaManagementConfiguration.class, JdbcConfiguration.class})
public class SchemaManagementAutoConfiguration {

    private final SchemaManagementConfiguration managementConfiguration;
    private final JdbcConfiguration jdbcConfiguration;

    // Registered under an explicit name rather than the method name.
    @Bean(name = "schema-management.SchemaManager")
    public SchemaManager schemaManager() {
        return new SchemaManager(jdbcConfiguration);
    }

    @Bean
    @ConditionalOnMissingBean
    public SchemaCreator schemaCreator() {
        // Returns a script-based creator only when bootstrap scripts are configured; an empty list
        // yields null instead of a creator with nothing to run.
        if (!managementConfiguration.getBootstrapScripts().isEmpty()) {
            return new SqlScriptSchemaCreator(managementConfiguration.getBootstrapScripts());
        } else {
            return null;
        }
    }

    // Only defined when Flyway is on the classpath. The migrator gets the Flyway settings, the
    // JDBC settings and any Flyway configuration customizers, resolved lazily through the
    // ObjectProvider.
    @Bean
    @ConditionalOnClass(Flyway.class)
    @ConditionalOnMissingBean
    public SchemaMigrator flywayMigrator(ObjectProvider<FlywayConfigurationCustomizer> customizers) {
        return new FlywayMigrator(managementConfiguration.getFlyway(), jdbcConfiguration, customizers);
    }

    // Both settings objects are the property-bound beans enabled by the class annotation.
    public SchemaManagementAutoConfiguration(SchemaManagementConfiguration managementConfiguration,
                                             JdbcConfiguration jdbcConfiguration) {
        this.managementConfiguration = managementConfiguration;
        this.jdbcConfiguration = jdbcConfiguration;
    }
}
