/*
 * Keeps headers in insertion order, plus an index from each lowercased name to all headers with
 * that name. Duplicates are kept, and a lookup ignores case and returns the earliest header added.
 */
package net.jalvovia.headers;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class HeaderList implements Iterable<Header> {
	 private final List<Header> headers;
	 private final Map<String, List<Header>> index;

	 public HeaderList() {
	    super();
	    this.headers = new LinkedList<Header>();
	    this.index = new HashMap<String, List<Header>>();
	 }

	 public void add(Header header) {
	    if (header != null) {
	    	// Locale.US keeps lowercasing the same whatever the device locale is. A null header is
	    	// ignored.
	    	String key = header.getName().toLowerCase(Locale.US);
	        List<Header> values = this.index.get(key);
	        if (values == null) {
	            values = new LinkedList<Header>();
	            this.index.put(key, values);
	        }
	        values.add(header);
	        this.headers.add(header);
	    }
	 }

	 public Header get(String name) {
		 Header first = null;
	    if (name != null) {
	        String key = name.toLowerCase(Locale.US);
	        List<Header> values = this.index.get(key);
	        if (values != null && !values.isEmpty()) {
	            first = values.get(0);
	        }
	    }
	    return first;
	 }

	 @Override
	 public Iterator<Header> iterator() {
	    // Iteration follows insertion order, and the iterator can't remove entries.
	    return Collections.unmodifiableList(this.headers).iterator();
	 }

	 @Override
	 public String toString() {
	    return this.headers.toString();
	 }
}
