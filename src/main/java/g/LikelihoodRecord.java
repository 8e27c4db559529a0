package g;

/**
 * One marker line of a likelihood file: its id, its two alleles and three genotype likelihoods
 * per sample (both alleles A, one of each, both B).
 */
public final class LikelihoodRecord
{
	/** Likelihoods per sample: one per genotype of two alleles. */
	private static final int GENOTYPES = 3;

	private final String id;
	private final String[] alleles;
	private final String[] ids;
	/**
	 * Holds GENOTYPES values per sample, so sample i's genotypes sit at 3i, 3i + 1 and 3i + 2.
	 */
	private final double[] likelihoods;

	/**
	 * The arrays are stored as given; getIds() and getLikelihoods() hand out copies.
	 */
	LikelihoodRecord(String id, String[] alleles, String[] ids, double[] likelihoods)
	{
		this.id = id;
		this.alleles = alleles;
		this.ids = ids;
		this.likelihoods = likelihoods;
	}

	public String getId()
	{ return this.id; }

	public int getAlleleCount()
	{ return this.alleles.length; }

	public String getAllele(int k)
	{ return this.alleles[k]; }

	/** One id per sample. */
	public String[] getIds()
	{ return this.ids.clone(); }

	/** The number of samples. */
	public int getAlleleCountTotal()
	{ return this.ids.length; }

	/** Values per sample, one per genotype. */
	public int getChromosomeCount()
	{ return GENOTYPES; }

	/** getChromosomeCount() values per sample, samples in order; a new array each call. */
	public double[] getLikelihoods()
	{ return this.likelihoods.clone(); }

	@Override
	public String toString()
	{ return this.id; }
}
