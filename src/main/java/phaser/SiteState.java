package phaser;

/**
 * The forward values of four haplotypes at one site: the states (four edges) that agree with the
 * observed rows, their probabilities, and for each state its compatible weight, the summed (or,
 * for the most likely path, largest) probability of the states before it that lead into it.
 */
final class SiteState
{
	private final int site;
	/**
	 * keys and alleles hold four entries per state, with state i at 4i through 4i + 3.
	 */
	private final char[] keys;
	private final byte[] alleles;
	/**
	 * compatible holds the incoming mass before this site's edge weights; probabilities include
	 * them.
	 */
	private final double[] probabilities, compatible;

	SiteState(int site, char[] keys, byte[] alleles, double[] probabilities, double[] compatible)
	{
		this.site = site;
		// The arrays are held as given; SequenceBuffer makes new ones for each site.
		this.keys = keys;
		this.alleles = alleles;
		this.probabilities = probabilities;
		this.compatible = compatible;
	}

	int site()
	{ return this.site; }

	int stateCount()
	{ return this.probabilities.length; }

	double probability(int i)
	{ return this.probabilities[i]; }

	double compatibleWeight(int i)
	{ return this.compatible[i]; }

	char firstKey(int i)
	{ return this.keys[4 * i]; }

	char secondKey(int i)
	{ return this.keys[4 * i + 1]; }

	char thirdKey(int i)
	{ return this.keys[4 * i + 2]; }

	char fourthKey(int i)
	{ return this.keys[4 * i + 3]; }

	byte firstAllele(int i)
	{ return this.alleles[4 * i]; }

	byte secondAllele(int i)
	{ return this.alleles[4 * i + 1]; }

	byte thirdAllele(int i)
	{ return this.alleles[4 * i + 2]; }

	byte fourthAllele(int i)
	{ return this.alleles[4 * i + 3]; }
}
