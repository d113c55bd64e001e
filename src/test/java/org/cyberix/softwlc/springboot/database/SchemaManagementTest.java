package org.cyberix.softwlc.springboot.database;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;
import java.util.stream.Stream;

import org.cyberix.softwlc.springboot.database.example.ExampleApplication;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/**
 * Starts the example application against the local MariaDB, each test on a database of its own.
 */
class SchemaManagementTest {

    private final String database = "schema_test_" + UUID.randomUUID().toString().replace("-", "");
    private final JdbcTemplate jdbc = new JdbcTemplate(new DriverManagerDataSource("jdbc:mariadb://127.0.0.1:3306/", "root", ""));

    @AfterEach
    void dropDatabase() {
        jdbc.execute("DROP DATABASE IF EXISTS `" + database + "`");
    }

    private ConfigurableApplicationContext start(Class<?> configuration, String... args) {
        return new SpringApplicationBuilder(ExampleApplication.class, configuration)
                .run(Stream.concat(Stream.of("--jdbc.database=" + database), Stream.of(args)).toArray(String[]::new));
    }

    private boolean tableExists(String table) {
        return jdbc.queryForObject("SELECT COUNT(*) FROM information_schema.tables WHERE table_schema = ? AND table_name = ?",
                Integer.class, database, table) == 1;
    }

    @Test
    void createsMissingDatabaseAndRunsBootstrapScriptsOnlyOnce() {
        start(ExampleApplication.class).close();
        assertTrue(tableExists("bootstrap_run"));
        assertTrue(tableExists("note"));

        start(ExampleApplication.class).close();
        assertEquals(1, jdbc.queryForObject("SELECT COUNT(*) FROM `" + database + "`.bootstrap_run", Integer.class));
    }
}
