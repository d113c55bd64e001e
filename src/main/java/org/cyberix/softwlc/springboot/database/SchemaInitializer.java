package org.cyberix.softwlc.springboot.database;

import java.sql.SQLException;

import org.cyberix.softwlc.springboot.database.autoconfigure.ConnectionProvider;

/**
 * Initializes the migrated database on every start; implemented by the application.
 */
public interface SchemaInitializer {

    void initialize(ConnectionProvider connectionProvider) throws SQLException;
}
