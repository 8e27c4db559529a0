package phaser;

/**
 * Samples the haplotypes of a parent-offspring group from its four allele rows, the parent's two
 * then the child's two: the parent's transmitted haplotype, its untransmitted one and the child's
 * other haplotype.
 */
public interface TrioSampler
{
	/** Fills out with out.length / 3 sampled groups, each in three adjacent rows. */
	void sample(byte[] first, byte[] second, byte[] third, byte[] fourth, byte[][] out);

	/** Writes the most likely group into out1, out2 and out3. */
	void phase(byte[] out1, byte[] out2, byte[] out3, byte[] first, byte[] second, byte[] third, byte[] fourth);
}
