/*
 * Checks that a book using every kind of column in the generated Lib model reads back with equal
 * values once the managers' caches are cleared. The columns cover a date, a double, a boolean,
 * string, double and int arrays, strings holding commas, a JSON object, a single reference and a
 * reference list. A second test checks that an OWL subclass cycle does not trap the superclass
 * walk.
 */
package com.Mirodex.TDM;

import static org.junit.Assert.*;

import com.Mirodex.TDM.lib.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;

public class GenerationTest {

	@Test
	public void generatedModelStoresAndReadsBack() throws Exception {
		Workspace workspace = LibModel.open();
		Author author = LibModel.author(1, "Ann");
		AuthorManager.getInstance().insert(author);
		// Book 2 gives book 1's related list a stored target; both books reach the database at the
		// single persist below.
		Book other = new Book(false);
		other.setId(2);
		other.setTags(new String[] {"x"});
		BookManager.getInstance().insert(other);
		Book book = new Book(false);
		book.setId(1);
		book.setTitle("Tales");
		book.setAdded(java.sql.Date.valueOf("2020-05-17"));
		book.setPrice(12.5);
		book.setOnLoan(true);
		book.setTags(new String[] {"old", "rare"});
		book.setScores(new double[] {1.5, 2.25});
		book.setPages(new int[] {3, 4});
		// The comma inside "a,b" tests that this array survives storage, unlike tags, which the
		// final assertion shows are stored joined by commas.
		book.setNotes(new String[] {"a,b", "c"});
		book.setMeta(new JSONObject().put("shelf", 7));
		book.setAuthor(author);
		book.setRelated(Collections.singletonList(other));
		BookManager.getInstance().insert(book);
		assertTrue(workspace.getDefaultDataSource().persist());

		// Both caches are cleared so get must build a new Book from the database row, which
		// assertNotSame confirms.
		BookManager.getInstance().clearCache();
		AuthorManager.getInstance().clearCache();
		Book back = BookManager.getInstance().get(1);
		assertNotSame(book, back);
		assertEquals("Tales", back.getTitle());
		assertEquals(java.sql.Date.valueOf("2020-05-17").getTime(), back.getAdded().getTime());
		assertEquals(12.5, back.getPrice(), 0);
		assertTrue(back.getOnLoan());
		assertEquals(Arrays.asList("old", "rare"), Arrays.asList(back.getTags()));
		assertArrayEquals(new double[] {1.5, 2.25}, back.getScores(), 0);
		assertArrayEquals(new int[] {3, 4}, back.getPages());
		assertArrayEquals(new String[] {"a,b", "c"}, back.getNotes());
		assertEquals(7, back.getMeta().getInt("shelf"));
		assertEquals("Ann", back.getAuthor().getTitle());
		assertEquals(Collections.singletonList(other), back.getRelated());

		BookManager.getInstance().clearCache();
		// Mapping this unread book for update must still produce the stored column text: related
		// as the id list "[2]" and tags as "old,rare".
		Book unread = BookManager.getInstance().get(1); // its stored lists are not read yet
		DBBook row = new DBBook();
		row.mapDBConceptsForUpdate(unread);
		assertEquals("[2]", row.getRelated());
		assertEquals("old,rare", row.getTags());
	}

	@Test
	public void subclassCycleEndsTheAncestorWalk() throws Exception {
		// Classes A and B each name the other as superclass, so the walk from A must return only B
		// and not come back round to A.
		File owl = File.createTempFile("Cycle", ".owl");
		Files.write(owl.toPath(), ("<rdf:RDF xmlns=\"http://example.org/cycle#\" xml:base=\"http://example.org/cycle\" xmlns:rdf=\"" + Workspace.RDFSYNTAX_NS_URI
				+ "\" xmlns:rdfs=\"" + Workspace.RDFSCHEMA_NS_URI + "\" xmlns:owl=\"" + Workspace.OWL_NS_URI + "\">"
				+ "<owl:Class rdf:about=\"#A\"><rdfs:subClassOf rdf:resource=\"#B\"/></owl:Class>"
				+ "<owl:Class rdf:about=\"#B\"><rdfs:subClassOf rdf:resource=\"#A\"/></owl:Class></rdf:RDF>").getBytes("UTF-8"));
		Workspace workspace = new Workspace();
		workspace.init(owl.getPath(), "cycle");
		Ontology ontology = workspace.getModel();
		assertEquals(Arrays.asList(ontology.getResource("http://example.org/cycle#B")),
				ontology.getSuperclassesRecursive(ontology.getResource("http://example.org/cycle#A")));
	}
}
