package org.cyberix.softwlc.springboot.database;

import java.sql.SQLException;

import org.cyberix.softwlc.springboot.database.autoconfigure.ConnectionProvider;

/**
 * Creates the schema of a newly created database.
 */
public interface SchemaCreator {

    void createSchema(ConnectionProvider connectionProvider) throws SQLException;
}
