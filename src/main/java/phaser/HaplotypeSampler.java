package phaser;

/**
 * Samples one haplotype from an allele row, -1 where any allele may stand.
 */
public interface HaplotypeSampler
{
	/** Fills the even rows of out with independent samples. */
	void sample(byte[] in, byte[][] out);

	/** Writes the most likely haplotype for in into out. */
	void mostLikely(byte[] out, byte[] in);
}
