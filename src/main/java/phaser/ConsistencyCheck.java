package phaser;

/**
 * Mendelian checks between a parent's two alleles and a child's; -1 (missing) is consistent with
 * anything.
 */
final class ConsistencyCheck
{
	private ConsistencyCheck() {}

	/**
	 * Any negative value matches, not only -1, so two missing alleles also match.
	 */
	private static boolean match(byte x, byte y)
	{ return x < 0 || y < 0 || x == y; }

	/** True when c may be one of the alleles a1, a2. */
	static boolean isConsistent(byte a1, byte a2, byte c)
	{ return match(a1, c) || match(a2, c); }

	/** True when the unordered pair c1, c2 may be the unordered pair a1, a2. */
	static boolean isPairConsistent(byte a1, byte a2, byte c1, byte c2)
	{ return match(a1, c1) && match(a2, c2) || match(a1, c2) && match(a2, c1); }
}
