/*
 * Recreates PERSON in the test database from Person.sql, then runs Example.main with standard
 * output captured. It expects only "Yup" to be printed and the table to end up empty.
 */
package com.Mirodex.TDM.iBatis;

import static org.junit.Assert.*;

import com.Mirodex.TDM.SqlScript;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;

import org.junit.Test;

public class ExampleTest {

	@Test
	public void exampleInsertsReadsUpdatesAndDeletesKeyOne() throws Exception {
		try (InputStream ddl = getClass().getResourceAsStream("Person.sql")) {
			SqlScript.run("test", "DROP TABLE IF EXISTS PERSON;" + new String(ddl.readAllBytes(), "UTF-8"));
		}
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			Example.main(new String[0]);
		} finally {
			// Restoring output in finally keeps a failing main from leaving later tests printing
			// into the buffer.
			System.setOut(out);
		}
		assertEquals("Yup", printed.toString().trim());
		assertEquals(0, SqlScript.count("test", "SELECT COUNT(*) FROM PERSON"));
	}
}
