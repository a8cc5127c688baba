/*
 * Holds the registered DeferredRetriever threads and switches them together: goOffline clears each
 * keepRunning flag and interrupts the thread, goOnline deduplicates each queue before setting the
 * flag again, and retrievalStatus reports each retriever's queue size.
 */
package com.Mirodex.TDM;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class DeferredRetrievalManager {
	/**
	 * A HashSet, so registering the same retriever twice keeps a single entry.
	 */
	private Set<DeferredRetriever<?>> processors = new HashSet<DeferredRetriever<?>>();

	public void register(DeferredRetriever<?> p) {
		processors.add(p);
	}

/**
 * disable all deferred computation (set keepRunning flag false and interrupt thread)
 */
	public void goOffline() {
		Iterator<DeferredRetriever<?>> i = processors.iterator();
		while(i.hasNext()){

			DeferredRetriever<?> p = i.next();
			p.keepRunning.set(false);
			p.interrupt();
		}
	}

/**
 * unpause all processors, clearing their queue of duplicate entries. 
 */
	public void goOnline() {
		Iterator<DeferredRetriever<?>> i = processors.iterator();
		while(i.hasNext()){
			DeferredRetriever<?> p = i.next();
			// Deduplication happens before the flag turns true, so the queue is compacted while
			// the retriever is still flagged off.
			p.removeDuplicates();
			p.keepRunning.set(true);
		}

	}

	public String retrievalStatus(){
	StringBuilder b = new StringBuilder(processors.size() + " registered retrievers:\n");
	Iterator<DeferredRetriever<?>> i = processors.iterator();
	while(i.hasNext()){
		DeferredRetriever<?> p = i.next();
		b.append(p.getClass().getSimpleName());
		if(!p.keepRunning.get()) b.append(" (paused)");
		b.append(" has ");
		b.append(p.queue.size());
		b.append(" pending retrievals\n");
	}
	return b.toString();
}
}
