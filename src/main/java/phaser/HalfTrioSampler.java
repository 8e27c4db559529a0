package phaser;

import model.Alignment;

/**
 * Samples a parent-offspring group in two steps: the parent's pair through a PairSampler, the
 * haplotype that fits the child better taken as the transmitted one (switched at a marker where
 * only the other fits); then the child's other haplotype takes the child's other allele, and
 * where that is missing, the allele of a draw through a SingleSampler held at the child's
 * homozygous markers.
 */
public final class HalfTrioSampler implements TrioSampler
{
	private final PairSampler parent;
	private final SingleSampler child;

	public HalfTrioSampler(Alignment map, long seed)
	{
		this.parent = new PairSampler(map, seed);
		// seed + 1 keeps the child's draws from repeating the parent's stream.
		this.child = new SingleSampler(map, seed + 1);
	}

	@Override
	public void sample(byte[] first, byte[] second, byte[] third, byte[] fourth, byte[][] out)
	{
		int n = first.length;
		// pairs and others hold two rows per group and out holds three; only the even rows of
		// others are allocated, because a HaplotypeSampler fills the even rows only.
		byte[][] pairs = new byte[2 * out.length / 3][n], others = new byte[2 * out.length / 3][];
		for ( int i = 0; i < others.length; i += 2 ) others[i] = new byte[n];
		this.parent.sample(first, second, pairs, null);
		this.child.sample(ShuffleUnphasedSampler.homozygous(third, fourth), others);
		// Group k of out uses rows j and j + 1: for example, k = 3 pairs with j = 2.
		for ( int k = 0, j = 0; k < out.length; k += 3, j += 2 )
			this.resolve(pairs[j], pairs[j + 1], others[j], third, fourth, out[k], out[k + 1], out[k + 2]);
	}

	@Override
	public void phase(byte[] out1, byte[] out2, byte[] out3, byte[] first, byte[] second, byte[] third, byte[] fourth)
	{
		byte[] h1 = new byte[first.length], h2 = new byte[first.length], other = new byte[first.length];
		this.parent.mostLikely(h1, h2, first, second);
		this.child.mostLikely(other, ShuffleUnphasedSampler.homozygous(third, fourth));
		this.resolve(h1, h2, other, third, fourth, out1, out2, out3);
	}

	private static int misfits(byte[] h, byte[] c, byte[] d)
	{
		int n = 0;
		for ( int m = 0; m < h.length; m++ )
			if ( !ConsistencyCheck.isConsistent(c[m], d[m], h[m]) ) n++;
		return n;
	}

	private void resolve(byte[] h1, byte[] h2, byte[] other, byte[] c, byte[] d, byte[] t, byte[] u, byte[] o)
	{
		// A tie goes to h1 as the transmitted haplotype.
		boolean firstIn = misfits(h1, c, d) <= misfits(h2, c, d);
		for ( int m = 0; m < h1.length; m++ )
		{
			t[m] = firstIn ? h1[m] : h2[m];
			u[m] = firstIn ? h2[m] : h1[m];
			// Where the transmitted haplotype does not fit the child, the two swap at this marker
			// only.
			if ( !ConsistencyCheck.isConsistent(c[m], d[m], t[m]) )
			{
				byte s = t[m];
				t[m] = u[m];
				u[m] = s;
			}
		}
		ShuffleUnphasedSampler.complement(c, d, t, o, other);
	}
}
