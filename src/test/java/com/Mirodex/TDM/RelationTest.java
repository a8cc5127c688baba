/*
 * Tests the author-to-books reference list. Its link rows in AUTHORBOOKS, keyed by strings such as
 * "Author:7" and "Book:3", follow additions, removals, updates and deletion of the author. Setting
 * the list from JSON book ids is also tested.
 */
package com.Mirodex.TDM;

import static org.junit.Assert.*;

import com.Mirodex.TDM.lib.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class RelationTest {

	static final String LINKS = "SELECT COUNT(*) FROM AUTHORBOOKS WHERE Author = ?";

	@Test
	public void relationIsStoredInLinkRows() throws Exception {
		DomainConceptSource source = LibModel.open().getDefaultDataSource();
		Book first = LibModel.book(1, "First");
		Book second = LibModel.book(2, "Second");
		Book third = LibModel.book(3, "Third");
		for (Book book : Arrays.asList(first, second, third)) {
			source.persistObject(book);
		}
		Author author = LibModel.author(7, null);
		author.setBooks(new ArrayList<Book>(Arrays.asList(first, second)));
		// After setting [1, 2], adding 3 and removing 1, the list is [2, 3], so two link rows are
		// expected, one of them for book 3.
		author.add1Books(third);
		author.remove1Books(first);
		assertTrue(source.persist());
		assertEquals(2, LibModel.rows(LINKS, "Author:7"));
		assertEquals(1, LibModel.rows(LINKS + " AND Book = ?", "Author:7", "Book:3"));
		AuthorManager.getInstance().update(author);
		// The first row mapped for update carries book 2, the first entry left in the list.
		assertEquals("Book:2", ((DBAuthorBooks) new DBAuthor().mapDBConceptsForUpdate(author).get(0)).getBook());
		assertTrue(source.persist());
		assertEquals(2, LibModel.rows(LINKS, "Author:7"));

		AuthorManager.getInstance().clearCache();
		BookManager.getInstance().clearCache();
		Author back = AuthorManager.getInstance().get(7);
		assertNotSame(author, back);
		assertEquals(new HashSet<Book>(Arrays.asList(second, third)), new HashSet<Book>(back.getBooks()));
		JSONArray ids = back.asJSON().getJSONArray("books");
		assertEquals(new HashSet<Integer>(Arrays.asList(2, 3)), new HashSet<Object>(Arrays.asList(ids.get(0), ids.get(1))));

		assertTrue(source.deleteObject(back));
		assertEquals(0, LibModel.rows(LINKS, "Author:7"));

		Author twice = LibModel.author(8, null);
		// Listing book 1 twice asks for two identical link rows; the second is expected to be
		// refused, so persist leaves the author dirty.
		twice.setBooks(new ArrayList<Book>(Arrays.asList(first, first)));
		AuthorManager.getInstance().insert(twice);
		source.persist();
		assertTrue(source.isDirty(twice)); // its second link row was refused
	}

	@Test
	public void jsonUpdatesReferenceListsFromIds() throws Exception {
		LibModel.open();
		Book first = LibModel.book(1, "First");
		Book second = LibModel.book(2, "Second");
		BookManager.getInstance().insert(first);
		BookManager.getInstance().insert(second);
		Author author = LibModel.author(7, null);
		assertTrue(author.updateFromJSON(new JSONObject("{\"books\": [1, 2]}")));
		assertEquals(Arrays.asList(first, second), author.getBooks());

		// The related list starts as [2], and the JSON list replaces it rather than appending to
		// it; a book may list itself.
		first.setRelated(Arrays.asList(second));
		assertTrue(first.updateFromJSON(new JSONObject("{\"related\": [1, 2]}")));
		assertEquals(Arrays.asList(first, second), first.getRelated());
	}
}
