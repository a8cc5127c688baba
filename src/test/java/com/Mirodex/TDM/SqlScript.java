package com.Mirodex.TDM;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/** Test helper: runs SQL against the local MariaDB. */
public class SqlScript {

	public static Connection connect(String database) throws SQLException {
		// Connects as root to MariaDB on localhost port 3306; each helper opens its own connection
		// and closes it.
		return DriverManager.getConnection("jdbc:mariadb://localhost:3306/" + database, "root", "");
	}

	/** runs each ;-separated statement of the script */
	public static void run(String database, String script) throws SQLException {
		try (Connection con = connect(database); Statement s = con.createStatement()) {
			// Splits at every semicolon, so a ; inside a string literal or comment breaks a
			// statement apart.
			for (String sql : script.split(";")) {
				if (!sql.trim().isEmpty()) s.execute(sql);
			}
		}
	}

	/** the single number a query returns, with its ? parameters bound to values */
	public static int count(String database, String sql, Object... values) throws SQLException {
		try (Connection con = connect(database); PreparedStatement s = con.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) s.setObject(i + 1, values[i]);
			ResultSet r = s.executeQuery();
			// Only the first column of the first row is read; an empty result makes getInt throw.
			r.next();
			return r.getInt(1);
		}
	}
}
