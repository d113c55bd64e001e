package org.cyberix.softwlc.springboot.database;

/**
 * Thrown when a schema management step fails.
 */
public class SchemaManagementException extends RuntimeException {

    public SchemaManagementException(String message) {
        super(message);
    }

    public SchemaManagementException(String message, Throwable cause) {
        super(message, cause);
    }
}
