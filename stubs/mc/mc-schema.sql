-- Stand-in for the management center's database: the tables LoginMCServiceDbImpl reads (mc.type=DB).
-- Runs on PostgreSQL and MariaDB/MySQL. dbpassword may be plain or encoded (Encrypters.decode).
create table mc_tenant (
    tenantid varchar(64) not null primary key,
    tenantnumber varchar(64) not null
);

create table mc_account (
    datacenterid varchar(64) not null primary key,
    tenantnumber varchar(64) not null,
    datacentername varchar(128),
    datacenternumber varchar(64),
    isdefault boolean
);

-- readonly '0' read-write, '1' read-only; dbtype a type code, e.g. '1' PostgreSQL, '2' MySQL
create table mc_dbinstance (
    datacenterid varchar(64) not null,
    routekey varchar(64) not null,
    readonly char(1) not null,
    dbtype varchar(8) not null,
    dbip varchar(128),
    dbport int,
    dbinstance varchar(128),
    dbschema varchar(128),
    dbuser varchar(128),
    dbpassword varchar(256),
    loadfactor int
);
