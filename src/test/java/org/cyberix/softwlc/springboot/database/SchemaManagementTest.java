/*
 * Starts the example application in a fresh Spring context for each scenario, against a database
 * named with a random UUID. A root JdbcTemplate on the server inspects from outside what schema
 * management left behind. Extra configuration classes passed to start add a migrator, an
 * initializer or a version provider. Starts within one test share that test's database, and the
 * database is dropped after each test.
 */
package org.cyberix.softwlc.springboot.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.SQLException;
import java.util.UUID;
import java.util.stream.Stream;

import org.cyberix.softwlc.springboot.database.autoconfigure.ConnectionProvider;
import org.cyberix.softwlc.springboot.database.example.ExampleApplication;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

/**
 * Starts the example application against the local MariaDB, each test on a database of its own.
 */
class SchemaManagementTest {

    /**
     * Removing the dashes leaves "schema_test_" followed by 32 hex digits, which is a plain
     * identifier that needs no quoting in properties.
     */
    private final String database = "schema_test_" + UUID.randomUUID().toString().replace("-", "");
    /**
     * Connects to the server root rather than to one database, so it can reach the test database
     * by qualified name and drop it.
     */
    private final JdbcTemplate jdbc = new JdbcTemplate(new DriverManagerDataSource("jdbc:mariadb://127.0.0.1:3306/", "root", ""));

    @AfterEach
    void dropDatabase() {
        // IF EXISTS keeps cleanup from failing when a test never got as far as creating the
        // database.
        jdbc.execute("DROP DATABASE IF EXISTS `" + database + "`");
    }

    private ConfigurableApplicationContext start(Class<?> configuration, String... args) {
        // The database argument comes first and the test's own arguments after it, and the
        // configuration class is added as a second source beside ExampleApplication.
        return new SpringApplicationBuilder(ExampleApplication.class, configuration)
                .run(Stream.concat(Stream.of("--jdbc.database=" + database), Stream.of(args)).toArray(String[]::new));
    }

    private SchemaManagementException startFails(Class<?> configuration, String... args) {
        // Spring wraps failures that happen during startup, so the loop follows getCause until it
        // reaches the SchemaManagementException.
        Throwable e = assertThrows(Exception.class, () -> start(configuration, args));
        while (!(e instanceof SchemaManagementException)) {
            e = e.getCause();
        }
        return (SchemaManagementException) e;
    }

    private boolean tableExists(String table) {
        // information_schema lists tables per schema, so filtering on the test database name finds
        // the table only there.
        return jdbc.queryForObject("SELECT COUNT(*) FROM information_schema.tables WHERE table_schema = ? AND table_name = ?",
                Integer.class, database, table) == 1;
    }

    private int count(String table) {
        return jdbc.queryForObject("SELECT COUNT(*) FROM `" + database + "`." + table, Integer.class);
    }

    private static JdbcTemplate on(ConnectionProvider connectionProvider) throws SQLException {
        // The second argument, suppressClose, keeps JdbcTemplate from closing the handed
        // connection after each statement.
        return new JdbcTemplate(new SingleConnectionDataSource(connectionProvider.getConnection(), true));
    }

    static class OwnMigrator {
        @Bean
        SchemaMigrator ownMigrator() {
            // Ignores the connection and reports version "own" without migrating anything.
            return connectionProvider -> new SchemaVersion("own");
        }
    }

    static class Initializer {
        @Bean
        SchemaInitializer noteInitializer() {
            // Adds one row each time it runs, so the row count of note equals the number of runs.
            return connectionProvider -> on(connectionProvider).update("INSERT INTO note (text) VALUES (?)", "initialized");
        }
    }

    // Its current version is the name of the database that the handed connection is on.
    static class Versions implements SchemaVersionProvider {
        /**
         * The #{null} default leaves target null when test.target-version is not given.
         */
        @Value("${test.target-version:#{null}}")
        private String target;

        @Override
        public SchemaVersion getCurrentVersion(ConnectionProvider connectionProvider) throws SQLException {
            // SELECT DATABASE() returns the connection's database, so the current version equals
            // the test's database name.
            return new SchemaVersion(on(connectionProvider).queryForObject("SELECT DATABASE()", String.class));
        }

        @Override
        public SchemaVersion getTargetVersion() {
            return target != null ? new SchemaVersion(target) : null;
        }
    }

    @Test
    void registersNothingWithoutTheSwitchAndTakesTheApplicationsOwnMigrator() {
        try (ConfigurableApplicationContext context = start(ExampleApplication.class, "--schema-management.enabled=false")) {
            assertFalse(context.containsBean("schema-management.SchemaManager"));
            assertFalse(tableExists("bootstrap_run"));
        }
        // The application's own migrator bean takes the place of the default one inside the
        // SchemaManager.
        try (ConfigurableApplicationContext context = start(OwnMigrator.class)) {
            assertSame(context.getBean("ownMigrator"),
                    context.getBean("schema-management.SchemaManager", SchemaManager.class).getSchemaMigrator());
        }
        // Bootstrap still ran under the own migrator, but note, which only the example's
        // migrations create, is absent.
        assertTrue(tableExists("bootstrap_run"));
        assertFalse(tableExists("note"));
    }

    @Test
    void createsMissingDatabaseAndRunsBootstrapScriptsOnlyOnce() {
        start(ExampleApplication.class).close();
        assertTrue(tableExists("bootstrap_run"));
        assertTrue(tableExists("note"));

        // The second start finds the database already there, so bootstrap_run keeps the single row
        // from the first run.
        start(ExampleApplication.class).close();
        assertEquals(1, count("bootstrap_run"));
    }

    @Test
    void migratesAtEveryStartAndStopsShortOfTheTargetVersion() {
        start(Versions.class, "--test.target-version=2").close();
        // The second start has nothing pending and still satisfies target 2.
        start(Versions.class, "--test.target-version=2").close();
        // The example's customizer baselined the bootstrapped schema.
        assertEquals("BASELINE", jdbc.queryForObject("SELECT type FROM `" + database + "`.flyway_schema_history WHERE version = ?",
                String.class, "1"));

        // Target 3 lies past what the migrations reach, so startup fails with a cause message
        // starting "Incomplete migration".
        SchemaManagementException e = startFails(Versions.class, "--test.target-version=3");
        assertTrue(e.getCause().getMessage().startsWith("Incomplete migration"));
    }

    @Test
    void skipsMigrationWhenDisabledAlsoWithoutTargetVersion() {
        // Migration is switched off and no target version is set, so bootstrap runs but no
        // migration creates note.
        start(Versions.class, "--database.migrate=false").close();
        assertTrue(tableExists("bootstrap_run"));
        assertFalse(tableExists("note"));
    }

    @Test
    void initializesTheMigratedDatabaseAtEveryStart() {
        start(Initializer.class).close();
        start(Initializer.class).close();
        // Two starts leave two rows, so the initializer runs at every start and not only when the
        // database is created.
        assertEquals(2, count("note"));
    }

    @Test
    void reportsVersionsThroughTheProvider() throws Exception {
        try (ConfigurableApplicationContext context = start(Versions.class, "--test.target-version=2")) {
            SchemaManager manager = context.getBean(SchemaManager.class);
            assertEquals(new SchemaVersion(database), manager.getCurrentVersion());
            assertEquals(new SchemaVersion("2"), manager.getTargetVersion());
        }
        try (ConfigurableApplicationContext context = start(ExampleApplication.class)) {
            SchemaManager manager = context.getBean(SchemaManager.class);
            // Without a version provider, both versions come back null.
            assertNull(manager.getCurrentVersion());
            assertNull(manager.getTargetVersion());
        }
    }

    @Test
    void failingBootstrapScriptStopsStartup() {
        // Listing the same script twice makes its second run fail, and startup reports that
        // failure as "Schema bootstrap failed".
        SchemaManagementException e = startFails(ExampleApplication.class,
                "--schema-management.bootstrap-scripts=classpath:bootstrap.sql,classpath:bootstrap.sql");
        assertEquals("Schema bootstrap failed", e.getMessage());
    }
}
