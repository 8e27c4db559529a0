package util;

import java.util.Set;

/**
 * A filter of ids: those in the set.
 */
public final class SetFilter
{
	private final Set set;

	/**
	 * Keeps the given set, so later changes to it affect contains.
	 */
	public SetFilter(Set set)
	{ this.set = set; }

	public boolean contains(Object id)
	{ return this.set.contains(id); }
}
