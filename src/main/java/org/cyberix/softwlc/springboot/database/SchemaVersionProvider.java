package org.cyberix.softwlc.springboot.database;

import java.sql.SQLException;

import org.cyberix.softwlc.springboot.database.autoconfigure.ConnectionProvider;
import org.jetbrains.annotations.Nullable;

/**
 * Tells the schema version that the database stands at and the one that the application expects;
 * implemented by the application.
 */
public interface SchemaVersionProvider {

    @Nullable
    SchemaVersion getCurrentVersion(ConnectionProvider connectionProvider) throws SQLException;

    @Nullable
    SchemaVersion getTargetVersion();
}
