package org.cyberix.softwlc.springboot.database.autoconfigure.management.flyway;

import org.cyberix.softwlc.springboot.database.SchemaMigrator;
import org.cyberix.softwlc.springboot.database.SchemaVersion;
import org.cyberix.softwlc.springboot.database.autoconfigure.ConnectionProvider;
import org.cyberix.softwlc.springboot.database.autoconfigure.JdbcConfiguration;
import org.flywaydb.core.Flyway;
import org.flywaydb.core.api.configuration.FluentConfiguration;
import org.flywaydb.core.api.output.MigrateResult;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.flyway.FlywayConfigurationCustomizer;
import org.springframework.boot.autoconfigure.flyway.FlywayProperties;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * Migrates the managed database with Flyway, from the configured locations.
 */
public class FlywayMigrator implements SchemaMigrator {

    private final FlywayProperties flywayProperties;
    private final JdbcConfiguration jdbcConfiguration;
    private final ObjectProvider<FlywayConfigurationCustomizer> customizers;

    public FlywayMigrator(FlywayProperties flywayProperties, JdbcConfiguration jdbcConfiguration,
                          ObjectProvider<FlywayConfigurationCustomizer> customizers) {
        this.flywayProperties = flywayProperties;
        this.jdbcConfiguration = jdbcConfiguration;
        this.customizers = customizers;
    }

    @Override
    public SchemaVersion migrate(ConnectionProvider connectionProvider) {
        // Flyway closes the connections that it takes, so it gets a data source of its own instead
        // of the shared connection; the database is its schema.
        FluentConfiguration configuration = Flyway.configure()
                .dataSource(new DriverManagerDataSource(jdbcConfiguration.getRootUrl(), jdbcConfiguration.getProperties()))
                .schemas(jdbcConfiguration.getDatabase())
                .locations(flywayProperties.getLocations().toArray(new String[0]));
        customizers.orderedStream().forEach(customizer -> customizer.customize(configuration));

        MigrateResult result = configuration.load().migrate();

        // With nothing pending the result names no target version: the schema stays at the
        // version that it had before.
        String version = result.targetSchemaVersion != null ? result.targetSchemaVersion : result.initialSchemaVersion;
        return version != null ? new SchemaVersion(version) : null;
    }
}
