/*
 * Wraps a version string as a value object: equality and hash code go by that string alone.
 */
package org.cyberix.softwlc.springboot.database;

import java.util.Objects;

/**
 * A schema version, equal to another with the same value.
 */
public class SchemaVersion {

    private final String value;

    public SchemaVersion(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        // Objects.equals makes two versions that both hold null equal to each other.
        return o instanceof SchemaVersion && Objects.equals(value, ((SchemaVersion) o).value);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }
}
