package phaser;

/**
 * Generates the four haplotypes of a family from six observed rows: the four haplotypes' own
 * alleles, then two rows (a genotype) that each site's four alleles must be able to form, one
 * allele from the first two haplotypes and one from the last two. -1 is a missing allele.
 */
public interface SequenceGenerator
{
	/** Fills data with data.length / 4 sampled groups of the four haplotypes. */
	void generate(byte[] first, byte[] second, byte[] third, byte[] fourth, byte[] constraint1,
		byte[] constraint2, byte[][] data);

	/** Writes the most likely four haplotypes for the rows observed1 .. constraint2 into out1 .. out4. */
	void generateAncestral(byte[] out1, byte[] out2, byte[] out3, byte[] out4, byte[] observed1,
		byte[] observed2, byte[] observed3, byte[] observed4, byte[] constraint1, byte[] constraint2);
}
