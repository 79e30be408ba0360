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
    isdefault boolean,
    eid varchar(64),
    keyfile varchar(256),
    ssoplugin varchar(256),
    usersourcetype varchar(64),
    version varchar(64),
    yzjorgno varchar(64),
    yzjurl varchar(256),
    yzjweb varchar(256),
    productversion varchar(64),
    dbreadonly boolean,
    isdtsenable boolean,
    dcdomain varchar(256)
);

-- readonly '0' read-write, '1' read-only; dbtype a type code, e.g. '1' PostgreSQL, '2' MySQL;
-- iscluster with dburl, a comma list of host:port; defaultproperties as properties text, one key=value a line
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
    loadfactor int,
    iscluster boolean,
    dburl varchar(1024),
    defaultproperties varchar(4000)
);
