/*
 * Stand-in for the Bradato crawler store's duplicate helpers (the platform is served by no registry).
 */
package com.bradato.crawlerstore.store;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers over duplicate lists.
 */
public class CrawlDuplicatesUtil {

	private CrawlDuplicatesUtil() {
	}

	/**
	 * @return the uris of the duplicates, in list order
	 */
	public static List<String> toStringList(List<Duplicate> duplicates) {
		List<String> uris = new ArrayList<>();
		for (Duplicate d : duplicates) {
			uris.add(d.getUri());
		}
		return uris;
	}

	/**
	 * @return the primary of the list, else its first element; null only for an empty list
	 */
	public static Duplicate getPrimary(List<Duplicate> duplicates) {
		for (Duplicate d : duplicates) {
			if (d.getIsPrimary()) {
				return d;
			}
		}
		return duplicates.isEmpty() ? null : duplicates.get(0);
	}
}
