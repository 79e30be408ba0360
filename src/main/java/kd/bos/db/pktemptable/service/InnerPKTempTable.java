package kd.bos.db.pktemptable.service;

import java.util.Collection;

import kd.bos.db.DBRoute;
import kd.bos.db.RequestContextInfo;
import kd.bos.db.pktemptable.PKTempTableType;

/**
 * One physical temp table as the service manages it: pooled, versioned rows, dropped in the
 * background.
 */
public interface InnerPKTempTable {

    boolean valid();

    String getName();

    PKTempTableType getType();

    RequestContextInfo getContext();

    DBRoute getRoute();

    void close();

    void close(int version);

    void onUsing();

    void asyncDrop();

    void reuseImmediate();

    void clear(int version);

    int getVersion();

    void insert(Collection<?> pks, int version);

    boolean isReuseInTx();

    void setReuse(boolean reuse);
}
