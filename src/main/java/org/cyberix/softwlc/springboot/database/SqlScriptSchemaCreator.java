/*
 * Runs each configured SQL script resource, in list order, against the connection that the
 * provider hands out, so that a new database gets its schema from the scripts alone.
 */
package org.cyberix.softwlc.springboot.database;

import java.sql.SQLException;
import java.util.List;

import org.cyberix.softwlc.springboot.database.autoconfigure.ConnectionProvider;
import org.springframework.core.io.DefaultResourceLoader;
import org.springframework.core.io.ResourceLoader;
import org.springframework.jdbc.datasource.init.ScriptUtils;

/**
 * Creates the schema by running the bootstrap SQL scripts (resource locations such as
 * "classpath:bootstrap.sql"), in order.
 */
public class SqlScriptSchemaCreator implements SchemaCreator {

    private final ResourceLoader resourceLoader = new DefaultResourceLoader();
    private final List<String> scripts;

    public SqlScriptSchemaCreator(List<String> scripts) {
        this.scripts = scripts;
    }

    @Override
    public void createSchema(ConnectionProvider connectionProvider) throws SQLException {
        // An empty list runs nothing, and a connection is asked for once per script. ScriptUtils
        // throws on a failing statement, which ends the loop before any later script runs.
        for (String script : scripts) {
            ScriptUtils.executeSqlScript(connectionProvider.getConnection(), resourceLoader.getResource(script));
        }
    }
}
