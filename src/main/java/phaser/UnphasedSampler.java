package phaser;

/**
 * Samples the two haplotypes of an individual from its two unordered allele rows.
 */
public interface UnphasedSampler
{
	/**
	 * Fills out with out.length / 2 sampled pairs, each pair in two adjacent rows. When
	 * posteriors is not null, it receives the probabilities of 0, 1 and 2 copies of allele 1 at
	 * each marker.
	 */
	void sample(byte[] in1, byte[] in2, byte[][] out, double[][] posteriors);

	/** Writes the most likely pair into out1 and out2. */
	void mostLikely(byte[] out1, byte[] out2, byte[] in1, byte[] in2);
}
