// Stand-in for the platform framework's data access object (outside this module): native queries
// through Spring's NamedParameterJdbcTemplate on a named data source.
package com.melnelor.bdf.base.data;

import java.util.List;
import java.util.Map;

import javax.sql.DataSource;

import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

public class HibernateDao {
	private Map<String, DataSource> dataSources;

	public void setDataSources(Map<String, DataSource> dataSources) {
		this.dataSources = dataSources;
	}

	public List<Map<String, Object>> localQueryMap(String dataSourceName, String sql, Map<String, Object> args) {
		DataSource dataSource = dataSources.get(dataSourceName);
		if (dataSource == null) {
			throw new IllegalArgumentException("no data source " + dataSourceName);
		}
		return new NamedParameterJdbcTemplate(dataSource).queryForList(sql, args);
	}
}
