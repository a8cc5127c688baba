package com.Mirodex.TDM;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/** Test helper: runs SQL against the local MariaDB. */
public class SqlScript {

	public static Connection connect(String database) throws SQLException {
		return DriverManager.getConnection("jdbc:mariadb://localhost:3306/" + database, "root", "");
	}

	/** runs each ;-separated statement of the script */
	public static void run(String database, String script) throws SQLException {
		try (Connection con = connect(database); Statement s = con.createStatement()) {
			for (String sql : script.split(";")) {
				if (!sql.trim().isEmpty()) s.execute(sql);
			}
		}
	}

	public static int count(String database, String sql) throws SQLException {
		try (Connection con = connect(database); ResultSet r = con.createStatement().executeQuery(sql)) {
			r.next();
			return r.getInt(1);
		}
	}
}
