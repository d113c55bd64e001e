package org.cyberix.softwlc.springboot.database;

import java.sql.SQLException;

import org.cyberix.softwlc.springboot.database.autoconfigure.ConnectionProvider;

/**
 * Migrates the database and reports the schema version that it reached.
 */
public interface SchemaMigrator {

    SchemaVersion migrate(ConnectionProvider connectionProvider) throws SQLException;
}
