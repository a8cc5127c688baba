/*
 * Exercises the runtime around the generated Lib model. It covers queued versus immediate writes
 * and deletes, cached reads through the managers, and JSON conversion. It also covers transactions
 * run by the workspace, going offline and reconnecting with the database monitor, and the
 * JCS-backed manager. Each test starts from LibModel.open, which recreates the database and clears
 * the book and author caches.
 */
package com.Mirodex.TDM;

import static org.junit.Assert.*;

import com.Mirodex.TDM.lib.*;

import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.jcs.JCS;
import org.json.JSONObject;
import org.junit.Test;

public class RuntimeTest {

	static final String TITLES = "SELECT COUNT(*) FROM BOOK WHERE title = ?";

	@Test
	public void storeQueuesDirtyConceptsUntilPersist() throws Exception {
		DomainConceptSource source = LibModel.open().getDefaultDataSource();
		Book first = LibModel.book(1, "First");
		BookManager.getInstance().insert(first);
		assertTrue(source.isDirty(first));
		assertEquals(1, source.dirtyCacheSize());
		// There is still no row: insert only marks the book dirty, and the write waits for
		// persist.
		assertEquals(0, LibModel.rows(TITLES, "First"));
		assertTrue(source.persist());
		assertFalse(source.isDirty(first));
		assertEquals(0, source.dirtyCacheSize());
		assertEquals(1, LibModel.rows(TITLES, "First"));

		first.setTitle("Renamed");
		BookManager.getInstance().update(first);
		BookManager.getInstance().insert(LibModel.book(2, "Second"));
		assertTrue(source.persist(true));
		assertEquals(1, LibModel.rows(TITLES, "Renamed"));
		assertEquals(1, LibModel.rows(TITLES, "Second"));

		assertTrue(source.persistObject(LibModel.book(3, "Third")));
		assertEquals(1, LibModel.rows(TITLES, "Third"));
		// persistObject writes at once and queues nothing.
		assertEquals(0, source.dirtyCacheSize());

		// A 70000-character title exceeds a TEXT column's 65535 bytes, so both write paths fail,
		// and the failed persist keeps the book dirty.
		Book tooLong = LibModel.book(4, "x".repeat(70000)); // over the TEXT column's size
		assertFalse(source.persistObject(tooLong));
		BookManager.getInstance().insert(tooLong);
		assertFalse(source.persist(true));
		assertTrue(source.isDirty(tooLong));
	}

	@Test
	public void deletionsReachTheDatabase() throws Exception {
		DomainConceptSource source = LibModel.open().getDefaultDataSource();
		Book first = LibModel.book(1, "First");
		Book second = LibModel.book(2, "Second");
		source.persistObject(first);
		source.persistObject(second);

		// deleteObject removes the row at once; manager delete only marks the book deleted until
		// the next persist.
		assertTrue(source.deleteObject(first));
		assertEquals(0, LibModel.rows(TITLES, "First"));

		BookManager.getInstance().delete(second);
		assertTrue(source.isDeleted(second));
		assertTrue(source.persist());
		assertFalse(source.isDeleted(second));
		assertEquals(0, LibModel.rows(TITLES, "Second"));
	}

	@Test
	public void readsThroughTheManagers() throws Exception {
		DomainConceptSource source = LibModel.open().getDefaultDataSource();
		Author author = LibModel.author(4, "Ann");
		source.persistObject(author);
		Book first = LibModel.book(1, "First");
		first.setAuthor(author);
		source.persistObject(first);
		source.persistObject(LibModel.book(2, "Second"));
		BookManager.getInstance().clearCache();
		AuthorManager.getInstance().clearCache();

		Book back = BookManager.getInstance().get(1);
		assertNotSame(first, back);
		assertEquals("First", back.getTitle());
		// A second get returns the same cached object; a missing id gives null.
		assertSame(back, BookManager.getInstance().get(1));
		assertNull(BookManager.getInstance().get(9));
		assertEquals(2, BookManager.getInstance().getAll().size());
		// The author reference is not loaded with the book; getAuthor fetches it on first use.
		assertFalse(back.AuthorIsResident());
		assertEquals("Ann", back.getAuthor().getTitle());

		// This anonymous manager sets only managedClass, and get on a missing id must still return
		// null.
		DomainConceptManager<Book> withoutNullValue = new DomainConceptManager<Book>() {{ managedClass = Book.class; }};
		assertNull(withoutNullValue.get("Book", 9));
	}

	@Test
	public void convertsToAndFromJSON() throws Exception {
		LibModel.open();
		Author ann = LibModel.author(4, "Ann");
		AuthorManager.getInstance().insert(ann);
		Author bob = LibModel.author(5, null);
		AuthorManager.getInstance().insert(bob);
		Book book = LibModel.book(1, "First");
		book.setAuthor(ann);

		JSONObject json = book.asJSON();
		assertEquals("Book", json.getString("class"));
		assertEquals("First", json.getString("title"));
		// asJSON writes a reference as its id, while asJSONTree nests the referenced object
		// itself.
		assertEquals(4, json.getInt("author"));
		assertEquals("Ann", book.asJSONTree().getJSONObject("author").getString("title"));

		assertTrue(book.updateFromJSON(new JSONObject("{\"title\": \"Changed\", \"price\": 3.5, \"author\": 5}")));
		assertEquals("Changed", book.getTitle());
		assertEquals(3.5, book.getPrice(), 0);
		// The JSON id 5 resolves to the already-managed author instance, so the same object is
		// expected.
		assertSame(bob, book.getAuthor());
	}

	@Test
	public void workspaceRunsMappedStatementsInTransactions() throws Exception {
		Workspace workspace = LibModel.open();
		workspace.startTransaction();
		workspace.getDefaultDataSource().persistObject(LibModel.book(1, "First"));
		workspace.getDefaultDataSource().persistObject(LibModel.book(2, "Second"));
		workspace.endTransaction();

		assertEquals(2, workspace.queryForList("getAllBooks").size());
		workspace.startTransaction();
		// With batching on, the too-long insert fails only when the commit runs the batch, so
		// endTransaction throws SQLException.
		workspace.getSqlMapClient().startBatch(); // the commit runs the batch
		workspace.getDefaultDataSource().persistObject(LibModel.book(3, "x".repeat(70000)));
		try {
			workspace.endTransaction();
			fail("a failed commit is reported");
		} catch (SQLException expected) {
		}
		// A new transaction can start, so the failed one was closed; book 2 from the first
		// transaction remains and book 3 is absent.
		workspace.startTransaction(); // the failed one was ended
		workspace.endTransaction();
		DBBook row = (DBBook) workspace.queryForObject("getBook", 2);
		assertEquals(2, row.getId());
		assertNull(workspace.queryForObject("getBook", 3));
	}

	/**
	 * This retriever runs on an empty queue; the test relies on its construction alone making it
	 * known to the workspace, which is why retrievalStatus later lists it.
	 */
	static class Fetcher extends DeferredRetriever<String> {
		Fetcher(Workspace workspace) {
			super(new LinkedBlockingQueue<String>(), workspace);
		}
	}

	@Test
	public void goesOfflineAndReconnects() throws Exception {
		Workspace workspace = LibModel.open();
		workspace.getDefaultDataSource().persistObject(LibModel.book(1, "First"));
		BookManager.getInstance().clearCache();
		new Fetcher(workspace);
		workspace.startDatabaseMonitor();
		Thread.sleep(500); // the monitor holds its test statement's connection
		assertTrue(workspace.getDefaultDataSource().testActiveConnection());
		// Exactly one pooled connection is checked out, namely the monitor's.
		assertEquals(1, LibModel.activeConnections(workspace.getSqlMapClient()));

		workspace.manualDisconnect();
		assertTrue(workspace.isOffline());
		// While offline, get returns null instead of reading the database.
		assertNull(BookManager.getInstance().get(1));
		try {
			workspace.queryForList("getAllBooks");
			fail("no query runs offline");
		} catch (SQLException expected) {
		}
		assertTrue(workspace.retrievalStatus().contains("Fetcher (paused)"));

		Thread.sleep(1000); // the monitor is now in its offline wait
		long start = System.currentTimeMillis();
		workspace.reconnect();
		// Polls for up to 10 seconds, in 100 ms steps, for the monitor to leave its offline wait.
		while (workspace.isOffline() && System.currentTimeMillis() - start < 10000) {
			Thread.sleep(100);
		}
		assertFalse(workspace.isOffline());
		// After reconnecting there is again one active connection, so the earlier one was not left
		// checked out.
		assertEquals(1, LibModel.activeConnections(workspace.getSqlMapClient()));
		assertEquals("First", BookManager.getInstance().get(1).getTitle());
		assertFalse(workspace.retrievalStatus().contains("paused"));
	}

	@Test
	public void jcsManagerCachesLookups() throws Exception {
		Workspace workspace = LibModel.open();
		workspace.getDefaultDataSource().persistObject(LibModel.book(1, "First"));
		JCSDomainConceptManager manager = new JCSDomainConceptManager(workspace, workspace.getDefaultDataSource());
		// The manager needs a cache before use; here it gets the JCS region named domainConcepts.
		manager.setDomainConceptCache(JCS.getInstance("domainConcepts"));

		DomainConcept found = manager.get(Book.class, 1);
		assertEquals("First", ((Book) found).getTitle());
		assertSame(found, manager.get(Book.class, 1));
		List<DomainConcept> all = manager.getAll(Book.class, 1);
		assertEquals(1, all.size());
		assertSame(found, all.get(0));

		// The update uses a different Book object with the same id 1; after persist, get returns
		// the changed title.
		manager.update(LibModel.book(1, "Changed"));
		assertTrue(workspace.getDefaultDataSource().persist());
		assertEquals("Changed", ((Book) manager.get(Book.class, 1)).getTitle());
	}
}
