/*
 * Value object pairing a lag unit with a nullable amount: equality and hash use both fields, and
 * toString prints the amount and then the unit, as in "3 Seconds".
 */
package kd.bos.db.datasource;

import java.io.Serializable;
import java.util.Objects;

/**
 * A replica's lag, in seconds (MySQL) or WAL bytes (PostgreSQL). Immutable; stored in the
 * distributed cache.
 */
public class ReplicationDelayInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    public enum Unit {
        Seconds, Bytes
    }

    private final Unit unit;

    private final Long value;

    public ReplicationDelayInfo(Unit unit, Long value) {
        this.unit = unit;
        this.value = value;
    }

    public Unit getUnit() {
        return unit;
    }

    public Long getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ReplicationDelayInfo)) {
            return false;
        }
        ReplicationDelayInfo other = (ReplicationDelayInfo) o;
        // Objects.equals lets two instances with a null value compare equal when their units
        // match.
        return unit == other.unit && Objects.equals(value, other.value);
    }

    @Override
    public int hashCode() {
        return Objects.hash(unit, value);
    }

    @Override
    public String toString() {
        return value + " " + unit;
    }
}
