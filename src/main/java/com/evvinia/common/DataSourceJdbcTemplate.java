package com.evvinia.common;

import javax.sql.DataSource;

import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

/**
 * The named parameter template over the module's connection pool.
 */
public class DataSourceJdbcTemplate extends NamedParameterJdbcTemplate {

	/**
	 * Parameters are bound by name from a map, as the public mode check does.
	 */
	public DataSourceJdbcTemplate(DataSource dataSource) {
		super(dataSource);
	}
}
