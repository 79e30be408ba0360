package kd.bos.db.archive;

/**
 * Where an archive is kept: a database route or the ES log store.
 */
public enum ArchiveRouteType {
    DB, ES
}
