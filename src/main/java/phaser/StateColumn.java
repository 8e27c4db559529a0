package phaser;

/**
 * The forward values of one haplotype at one position: its states (edges) that agree with the
 * allele there, their probabilities, and for each state its scale, the summed probability of
 * the states before it that lead into it.
 */
public final class StateColumn
{
	private final int position;
	private final char[] states;
	private final byte[] alleles;
	private final double[] probabilities, scales;
	private final double total;

	/**
	 * Keeps the four arrays themselves, not copies, so callers must leave them unchanged. All four
	 * are indexed by the same i, and size() is the length of states.
	 */
	StateColumn(int position, char[] states, byte[] alleles, double[] probabilities, double[] scales,
		double total)
	{
		this.total = total;
		this.position = position;
		this.states = states;
		this.alleles = alleles;
		this.probabilities = probabilities;
		this.scales = scales;
	}

	public int position()
	{ return this.position; }

	public int size()
	{ return this.states.length; }

	public char state(int i)
	{ return this.states[i]; }

	public byte allele(int i)
	{ return this.alleles[i]; }

	public double probability(int i)
	{ return this.probabilities[i]; }

	public double scale(int i)
	{ return this.scales[i]; }

	/** The sum of the probabilities before they were normalised. */
	double total()
	{ return this.total; }
}
