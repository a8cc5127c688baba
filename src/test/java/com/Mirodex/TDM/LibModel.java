package com.Mirodex.TDM;

import com.Mirodex.TDM.lib.*;
import com.ibatis.common.jdbc.SimpleDataSource;
import com.ibatis.sqlmap.client.SqlMapClient;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

/** Test helper: a workspace over the generated test model (src/test/resources/Lib.owl) in a fresh LibDB. */
public class LibModel {

	public static Workspace open() throws Exception {
		// Sorts the generated Lib_createDB scripts by name and runs the last one; an empty
		// directory makes the index -1 and fails.
		File[] scripts = new File("target/test-classes").listFiles((dir, name) -> name.startsWith("Lib_createDB."));
		Arrays.sort(scripts);
		// Connects to the test database, because LibDB may not exist yet.
		SqlScript.run("test", "CREATE DATABASE IF NOT EXISTS LibDB");
		SqlScript.run("LibDB", new String(Files.readAllBytes(scripts[scripts.length - 1].toPath()), "UTF-8"));
		Workspace workspace = new Workspace();
		workspace.init("src/test/resources/Lib.owl", "com.Mirodex.TDM.lib");
		workspace.setClassLoader(LibModel.class.getClassLoader());
		workspace.setDefaultDataSource(new IBatisConceptSource(workspace.loadIBatisConfig(), workspace));
		// getInstance managers keep cached concepts between tests, so each fresh workspace starts
		// them empty.
		BookManager.getInstance().clearCache();
		AuthorManager.getInstance().clearCache();
		return workspace;
	}

	/** a new book, not yet handed to its manager */
	public static Book book(int id, String title) {
		Book book = new Book(false);
		book.setId(id);
		book.setTitle(title);
		book.setTags(new String[] {"new"});
		return book;
	}

	/** a new author, not yet handed to its manager */
	public static Author author(int id, String title) {
		Author author = new Author(false);
		author.setId(id);
		author.setTitle(title);
		return author;
	}

	public static int rows(String sql, Object... values) throws Exception {
		return SqlScript.count("LibDB", sql, values);
	}

	/** the connections the client's pool has handed out and not had back */
	public static int activeConnections(SqlMapClient client) {
		String status = ((SimpleDataSource) client.getDataSource()).getStatus();
		// Takes the number after "activeConnections" in the status text, e.g. "activeConnections
		// 1" gives 1; with no match, parseInt throws.
		return Integer.parseInt(status.replaceAll("(?s).*activeConnections\\s+(\\d+).*", "$1"));
	}
}
