package kd.bos.db.pktemptable;

import java.util.Collection;

/**
 * A borrowed primary-key temp table. Its values sit in column FID; close gives the table back.
 */
public interface PKTempTable extends AutoCloseable {

    String getName();

    void insert(Collection<?> values);

    @Override
    void close();
}
