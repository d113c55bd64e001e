package org.cyberix.softwlc.springboot.database.autoconfigure;

import java.util.Properties;

import org.springframework.boot.context.properties.ConfigurationProperties;

/**
 * Where the managed database lives: the server's root URL, the database name and the driver
 * properties (user, password, ...).
 */
@ConfigurationProperties("jdbc")
public class JdbcConfiguration {

    private String rootUrl;
    private String database;
    private Properties properties = new Properties();

    public String getRootUrl() {
        return rootUrl;
    }

    public void setRootUrl(String rootUrl) {
        this.rootUrl = rootUrl;
    }

    public String getDatabase() {
        return database;
    }

    public void setDatabase(String database) {
        this.database = database;
    }

    public Properties getProperties() {
        return properties;
    }

    public void setProperties(Properties properties) {
        this.properties = properties;
    }
}
