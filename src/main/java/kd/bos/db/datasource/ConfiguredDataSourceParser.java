package kd.bos.db.datasource;

import java.util.List;

import kd.bos.dc.api.model.Account;

/**
 * Turns a configured data-source document into accounts with their DB instances.
 */
public interface ConfiguredDataSourceParser {

    List<Account> parse();
}
