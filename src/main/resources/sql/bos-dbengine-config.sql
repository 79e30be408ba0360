-- Configuration tables the engine reads from the account's "sys" route. Plain SQL for PostgreSQL
-- and MySQL; run it on the sys database of each account that uses these features.

-- Read/write split per scene and key (RWConfigService). frelease_config: slave_first | master_first
CREATE TABLE IF NOT EXISTS t_rw_split_config (
    fscenes VARCHAR(30) NOT NULL,
    fbillno VARCHAR(100) NOT NULL,
    frelease_config VARCHAR(30),
    PRIMARY KEY (fscenes, fbillno)
);

-- Read/write split per scene (RWScenesConfigService); fbillno holds the scene name.
CREATE TABLE IF NOT EXISTS t_rw_split_scenes (
    fbillno VARCHAR(100) NOT NULL PRIMARY KEY,
    frelease_config VARCHAR(30)
);

-- Sharded tables of an entity (DBShardingConfigLoader); fismain '1' marks the entity's main table.
CREATE TABLE IF NOT EXISTS t_db_sharding_config (
    fentitynumber VARCHAR(100) NOT NULL,
    ftablename VARCHAR(100) NOT NULL,
    fismain CHAR(1) DEFAULT '0' NOT NULL,
    fenabled CHAR(1) DEFAULT '1' NOT NULL,
    PRIMARY KEY (ftablename)
);

-- Archived tables of an entity (DBArchiveRuntime): one row per table and archive route.
-- For a logic archive, ftablename and farchivekey carry the logic suffix (t_x__logic2023,
-- arc1__logic2023 or cur_database__logic2023). fislog '1' marks a log entity.
CREATE TABLE IF NOT EXISTS t_db_archive_config (
    fentitynumber VARCHAR(100) NOT NULL,
    ftablename VARCHAR(100) NOT NULL,
    farchivekey VARCHAR(100) NOT NULL,
    fplanname VARCHAR(200),
    fislog CHAR(1) DEFAULT '0' NOT NULL,
    PRIMARY KEY (ftablename, farchivekey)
);
