package com.Mirodex.TDM;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A thread that consumes a shared queue; constructing one registers it with the workspace before
 * keepRunning is set true.
 */
public class DeferredRetriever<T> extends Thread {


	protected LinkedBlockingQueue<T> queue;
	public AtomicBoolean keepRunning;
	
	protected DeferredRetriever(LinkedBlockingQueue<T> aQueue, Workspace workspace){
		queue = aQueue;
		
		workspace.registerRetriever(this);
		keepRunning = new AtomicBoolean(true);
	}

/**
 * Not atomic: items offered by other threads during the drain are kept but may land out of order
 * or be duplicated again.
 */
public void	removeDuplicates()  {
	// drain the queue into a set so duplicates get removed
	Set<T> set = new LinkedHashSet<T>(queue.size()*2, .75f);
	T value = queue.poll();
		while(value!=null){
			set.add(value); 
			value = queue.poll(); //drain it to a set
		}
		
		// LinkedHashSet keeps first-seen order, so the queue order survives minus repeats.
		for(T r : set) queue.offer(r);// and load it back into the processor queue
}		

	
	
}
