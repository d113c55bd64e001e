package org.cyberix.softwlc.springboot.database.example;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.flyway.FlywayConfigurationCustomizer;
import org.springframework.context.annotation.Bean;

/**
 * An example application: at its start the library creates, migrates and initializes the
 * database that application.properties names.
 */
@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    // The bootstrap script leaves version 1 of the schema behind; Flyway baselines it and applies
    // the migrations after it.
    @Bean
    public FlywayConfigurationCustomizer baselineOnMigrate() {
        return configuration -> configuration.baselineOnMigrate(true);
    }
}
