/*
 * Brings a MySQL database up to date at startup: after the bean is built, bootstrapSchema opens
 * one connection on the root JDBC URL and takes a server-side named lock. If the database is
 * missing, it creates the database and its schema; it then migrates and initializes the schema and
 * releases the lock. Creation, migration, initialization and version lookup are each handed to an
 * optional collaborator injected through a setter, and a missing collaborator turns its step into
 * a logged skip. Every collaborator receives the same lock-holding connection, switched to the
 * managed database by connectionProvider.
 */
package org.cyberix.softwlc.springboot.database;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Objects;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import javax.annotation.PostConstruct;

import org.cyberix.softwlc.springboot.database.autoconfigure.ConnectionProvider;
import org.cyberix.softwlc.springboot.database.autoconfigure.JdbcConfiguration;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;

public class SchemaManager {

    private static final Logger log = LoggerFactory.getLogger(SchemaManager.class);

    /**
     * Appended to the database name to form a per-database lock name, so database "app" is locked
     * under "app.management_lock".
     */
    private static final String LOCK_NAME = ".management_lock";

    /**
     * Connections are opened on this URL and only switched to the database by connectionProvider,
     * so bootstrap can connect and check for the database before it exists.
     */
    private final String jdbcUrl;
    private final String database;
    private final Properties properties;

    private SchemaCreator schemaCreator;
    private SchemaInitializer schemaInitializer;
    private SchemaMigrator schemaMigrator;
    private SchemaVersionProvider schemaVersionProvider;

    /**
     * Defaults to true; when false, bootstrap changes nothing and only logs the current and target
     * versions.
     */
    private boolean migrate = true;

    public SchemaManager(JdbcConfiguration jdbcConfiguration) {
        jdbcUrl = jdbcConfiguration.getRootUrl();
        database = jdbcConfiguration.getDatabase();
        properties = jdbcConfiguration.getProperties();
    }

    /**
     * Runs once after injection, so the setter-injected collaborators are already in place. Order
     * matters: the database must exist before createSchema because connectionProvider selects it
     * as catalog, and initialization runs against the migrated schema. The lock is released in
     * finally even when a step fails. Any failure, including a SchemaManagementException from
     * migration, is rethrown wrapped in a new SchemaManagementException, which fails bean
     * creation.
     */
    @PostConstruct
    public void bootstrapSchema() {
        log.info("Begin schema bootstrap");

        try (Connection connection = openConnection()) {
            lock(connection);
            try {
                // Schema creation only happens for a freshly created database; an existing one
                // goes straight to migration.
                if (!databaseExists(connection)) {
                    createDatabase(connection);
                    createSchema(connection);
                }

                migrateSchema(connection);
                initializeSchema(connection);
            } finally {
                // Released on the same connection that took it, since a named lock belongs to the
                // session that acquired it.
                unlock(connection);
            }
        } catch (Exception e) {
            throw new SchemaManagementException("Schema bootstrap failed", e);
        }

        log.info("Schema bootstrap completed");
    }

    /**
     * Returns null without a version provider; otherwise the provider gets a lazy connection
     * supplier, and any connection it caused to be opened is closed afterwards, even if the
     * provider throws.
     */
    @Nullable
    public SchemaVersion getCurrentVersion() throws SQLException {
        if (schemaVersionProvider == null) {
            log.warn("No {} provided, schema version is unknown", SchemaVersionProvider.class.getSimpleName());
            return null;
        }

        // Holds the connection opened inside the callback so it can be closed after the provider
        // returns. If the provider never asks for a connection, none is opened; every call yields
        // the same one.
        AtomicReference<Connection> connRef = new AtomicReference<>();
        try {
            return schemaVersionProvider.getCurrentVersion(() -> {
                if (connRef.get() == null) {
                    connRef.set(openConnection());
                }
                // Reselects the database catalog on every request before handing back the single
                // shared connection.
                return connectionProvider(connRef.get()).getConnection();
            });
        } finally {
            if (connRef.get() != null) {
                connRef.get().close();
            }
        }
    }

    /**
     * Null when no version provider is set, which migrateSchema treats as no target to check
     * against.
     */
    @Nullable
    public SchemaVersion getTargetVersion() {
        if (schemaVersionProvider == null) {
            log.warn("No {} provided, schema version is unknown", SchemaVersionProvider.class.getSimpleName());
            return null;
        }

        return schemaVersionProvider.getTargetVersion();
    }

    private void createDatabase(Connection connection) throws SQLException {
        log.info("Database \"{}\" does not exist, creating database", database);

        try (Statement statement = connection.createStatement()) {
            statement.execute("CREATE DATABASE " + database + " CHARACTER SET utf8 COLLATE utf8_general_ci");
            log.info("Database created");
        }
    }

    /**
     * Hands the creator a provider bound to the newly created database; without a creator the new
     * database is left empty.
     */
    private void createSchema(Connection connection) throws SQLException {
        if (schemaCreator != null) {
            log.info("Creating schema...");
            schemaCreator.createSchema(connectionProvider(connection));
            log.info("Schema created");
        } else {
            log.warn("Skip schema creation as there is no {} provided", SchemaCreator.class.getSimpleName());
        }
    }

    private void migrateSchema(Connection connection) throws SQLException {
        ConnectionProvider connectionProvider = connectionProvider(connection);

        if (migrate) {
            if (schemaMigrator != null) {
                log.info("Migrating schema...");

                // The migrator must report a non-null version, and if a target is known the two
                // must be equal: a migrated version of 3 against a target of 4 throws, while a
                // null target skips the check.
                SchemaVersion migratedVersion = schemaMigrator.migrate(connectionProvider);
                Objects.requireNonNull(migratedVersion, "Migrated schema version must not be null");

                SchemaVersion targetVersion = getTargetVersion();
                if (targetVersion != null && !migratedVersion.equals(targetVersion)) {
                    throw new SchemaManagementException("Incomplete migration: migrated version " +
                            migratedVersion.getValue() + " does not equal to the proposed target version " +
                                    targetVersion.getValue());
                }

                log.info("Migration completed. Current schema version: {}", migratedVersion.getValue());
            } else {
                log.warn("Skip schema migration as there is no {} provided", SchemaMigrator.class.getSimpleName());
            }
        } else {
            // Nothing is changed here; the versions are only logged, and only when a version
            // provider exists.
            log.warn("Migration was forcibly skipped");
            if (schemaVersionProvider != null) {
                SchemaVersion currentVersion = schemaVersionProvider.getCurrentVersion(connectionProvider);
                SchemaVersion targetVersion = schemaVersionProvider.getTargetVersion();

                log.warn("Current schema version: {}", currentVersion != null ? currentVersion.getValue() : null);
                log.warn("Proposed target version: {}", targetVersion != null ? targetVersion.getValue() : null);
            }
        }
    }

    private void initializeSchema(Connection connection) throws SQLException {
        if (schemaInitializer != null) {
            log.info("Initializing schema...");
            schemaInitializer.initialize(connectionProvider(connection));
            log.info("Schema initialized");
        } else {
            log.warn("Skip schema initializing as there is no {} provided", SchemaInitializer.class.getSimpleName());
        }
    }

    /**
     * Scans every catalog visible on the connection and compares names with String.equals, so the
     * match is case-sensitive; no match means the database gets created.
     */
    private boolean databaseExists(Connection connection) throws SQLException {
        try (ResultSet schemas = connection.getMetaData().getCatalogs()) {
            while (schemas.next()) {
                if (schemas.getString("TABLE_CAT").equals(database)) {
                    return true;
                }
            }
        }

        return false;
    }

    // Named server-side lock so that only one instance manages the schema at a time
    private void lock(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            // A timeout of -1 waits without limit, so a second instance blocks here until the
            // first releases the lock rather than failing.
            statement.execute("SELECT GET_LOCK('" + database + LOCK_NAME + "', -1)");
        }
    }

    private void unlock(Connection connection) throws SQLException {
        try (Statement statement = connection.createStatement()) {
            statement.execute("SELECT RELEASE_LOCK('" + database + LOCK_NAME + "')");
        }
    }

    private Connection openConnection() throws SQLException {
        return DriverManager.getConnection(jdbcUrl, properties);
    }

    /**
     * Switches the given connection to the managed database and wraps it. Every caller gets this
     * same connection, so closing it would break the later steps and unlock, which reuse it.
     */
    private ConnectionProvider connectionProvider(Connection connection) throws SQLException {
        connection.setCatalog(database);
        return () -> connection;
    }

    public SchemaCreator getSchemaCreator() {
        return schemaCreator;
    }

    /**
     * Optional: when no such bean exists the field stays null and bootstrap skips creation with a
     * warning.
     */
    @Autowired(required = false)
    public void setSchemaCreator(SchemaCreator schemaCreator) {
        this.schemaCreator = schemaCreator;
    }

    public SchemaInitializer getSchemaInitializer() {
        return schemaInitializer;
    }

    @Autowired(required = false)
    public void setSchemaInitializer(SchemaInitializer schemaInitializer) {
        this.schemaInitializer = schemaInitializer;
    }

    public SchemaMigrator getSchemaMigrator() {
        return schemaMigrator;
    }

    @Autowired(required = false)
    public void setSchemaMigrator(SchemaMigrator schemaMigrator) {
        this.schemaMigrator = schemaMigrator;
    }

    public SchemaVersionProvider getSchemaVersionProvider() {
        return schemaVersionProvider;
    }

    @Autowired(required = false)
    public void setSchemaVersionProvider(SchemaVersionProvider schemaVersionProvider) {
        this.schemaVersionProvider = schemaVersionProvider;
    }

    public boolean isMigrate() {
        return migrate;
    }

    /**
     * Bound from database.migrate, falling back to true when the property is absent.
     */
    @Value("${database.migrate:true}")
    public void setMigrate(boolean migrate) {
        this.migrate = migrate;
    }
}
