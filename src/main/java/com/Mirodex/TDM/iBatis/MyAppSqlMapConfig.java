package com.Mirodex.TDM.iBatis;

import com.ibatis.common.resources.Resources;
import com.ibatis.sqlmap.client.SqlMapClient;
import com.ibatis.sqlmap.client.SqlMapClientBuilder;

import java.io.Reader;

/**
 * Loads the SqlMapClient of the example program from its SQL map config resource.
 */
public class MyAppSqlMapConfig {

	private static final String resource = "com/Mirodex/TDM/iBatis/SqlMapConfig.xml";

	/**
	 * Every call reads the config again and builds a separate client; any load failure is rethrown
	 * unchecked, carrying only the cause's text in its message.
	 */
	public static SqlMapClient getSqlMapInstance() {
		try {
			Reader reader = Resources.getResourceAsReader(resource);
			return SqlMapClientBuilder.buildSqlMapClient(reader);
		} catch (Exception e) {
			// As in SqlMapConfig.loadSqlMapInstance, a load failure becomes unchecked.
			throw new RuntimeException("Error initializing MyAppSqlConfig class. Cause: " + e);
		}
	}
}
