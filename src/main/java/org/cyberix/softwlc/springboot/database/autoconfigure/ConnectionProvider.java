package org.cyberix.softwlc.springboot.database.autoconfigure;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Hands out the connection that a schema management step works on.
 */
@FunctionalInterface
public interface ConnectionProvider {

    Connection getConnection() throws SQLException;
}
