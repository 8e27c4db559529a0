package util;

import java.util.Iterator;

/**
 * An iterator over a resource that must be released with close().
 */
public interface CloseableIterator extends Iterator
{
	/**
	 * Call when done, including when iteration stops early.
	 */
	void close();
}
