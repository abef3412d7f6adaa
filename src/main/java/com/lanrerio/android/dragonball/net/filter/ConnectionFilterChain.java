package com.lanrerio.android.dragonball.net.filter;

import java.util.ArrayList;
import java.util.List;

/**
 * Filters in the order they were added. The caller runs the loop: init, then next while hasNext,
 * handing each filter the previous filter's output.
 */
public class ConnectionFilterChain {

	private final List<IConnectionFilter> filters = new ArrayList<IConnectionFilter>();

	private int index;

	public void addFilter(IConnectionFilter filter) {
		filters.add(filter);
	}

	/**
	 * Puts the cursor back on the first filter.
	 */
	public void init() {
		index = 0;
	}

	public boolean hasNext() {
		return index < filters.size();
	}

	public IConnectionFilter next() {
		return filters.get(index++);
	}
}
