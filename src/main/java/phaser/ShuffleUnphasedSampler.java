package phaser;

import model.Alignment;
import java.util.Arrays;

/**
 * Samples an individual's pair one haplotype at a time: the first haplotype is drawn through a
 * SingleSampler, held only at the homozygous markers, so the model orders the heterozygous
 * alleles; the second takes the other allele of each genotype. Where the second haplotype's
 * allele is missing, it takes the allele of an independent draw.
 */
public final class ShuffleUnphasedSampler implements UnphasedSampler
{
	private final SingleSampler sampler;

	public ShuffleUnphasedSampler(Alignment map, long seed)
	{ this.sampler = new SingleSampler(map, seed); }

	/** The row that holds a haplotype at the homozygous markers only. */
	static byte[] homozygous(byte[] in1, byte[] in2)
	{
		byte[] row = new byte[in1.length];
		for ( int m = 0; m < row.length; m++ )
			row[m] = in1[m] == in2[m] ? in1[m] : -1;
		return row;
	}

	/**
	 * Sets second to the other allele of each genotype given first, and first to an allele of
	 * the genotype where the model drew another; other is taken where second's allele is missing.
	 */
	static void complement(byte[] in1, byte[] in2, byte[] first, byte[] second, byte[] other)
	{
		for ( int m = 0; m < first.length; m++ )
		{
			byte a = in1[m], b = in2[m];
			// With both alleles missing, second takes the independent draw.
			if ( a < 0 && b < 0 )
				second[m] = other[m];
			else if ( a < 0 || b < 0 )
				second[m] = first[m] == (a < 0 ? b : a) ? other[m] : (a < 0 ? b : a);
			else
			{
				// The model may have put an allele outside the genotype here, since first was
				// free; it is replaced by a.
				if ( first[m] != a && first[m] != b ) first[m] = a;
				second[m] = first[m] == a ? b : a;
			}
		}
	}

	@Override
	public void sample(byte[] in1, byte[] in2, byte[][] out, double[][] posteriors)
	{
		byte[][] draws = new byte[2 * out.length][];
		// Only even slots are allocated. k steps by 2, so the pair at k uses draws 2k and 2k + 2,
		// and no draw serves two pairs.
		for ( int i = 0; i < draws.length; i += 2 ) draws[i] = new byte[in1.length];
		this.sampler.sample(homozygous(in1, in2), draws);
		for ( int k = 0; k < out.length; k += 2 )
		{
			System.arraycopy(draws[2 * k], 0, out[k], 0, in1.length);
			complement(in1, in2, out[k], out[k + 1], draws[2 * k + 2]);
		}
		if ( posteriors != null )
		{
			for ( double[] p : posteriors ) Arrays.fill(p, 0.0);
			for ( int k = 0; k < out.length; k += 2 )
				for ( int m = 0; m < in1.length; m++ )
					posteriors[out[k][m] + out[k + 1][m]][m] += 2.0 / out.length;
		}
	}

	@Override
	public void mostLikely(byte[] out1, byte[] out2, byte[] in1, byte[] in2)
	{
		this.sampler.mostLikely(out1, homozygous(in1, in2));
		// out1 also serves as other, so where second's allele is missing it copies first's.
		complement(in1, in2, out1, out2, out1);
	}
}
