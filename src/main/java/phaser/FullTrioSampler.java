package phaser;

import model.Alignment;
import java.util.Random;

/**
 * Samples a parent-offspring group's three haplotypes jointly, through a BlockPhaser over its
 * four allele rows: the triple of the last marker, then each earlier triple among those that
 * lead into the one chosen after it.
 */
public final class FullTrioSampler implements TrioSampler
{
	private final Alignment model;
	private final BlockPhaser phaser;
	private final Random random;

	public FullTrioSampler(Alignment map, long seed)
	{
		this.model = map;
		this.phaser = new BlockPhaser(map);
		this.random = new Random(seed);
	}

	@Override
	public void sample(byte[] first, byte[] second, byte[] third, byte[] fourth, byte[][] out)
	{
		// out holds groups of three rows, and each group is an independent draw over the same four
		// allele rows.
		for ( int k = 0; k < out.length; k += 3 )
			this.draw(out[k], out[k + 1], out[k + 2], first, second, third, fourth, false);
	}

	@Override
	public void phase(byte[] out1, byte[] out2, byte[] out3, byte[] first, byte[] second, byte[] third, byte[] fourth)
	{ this.draw(out1, out2, out3, first, second, third, fourth, true); }

	private void draw(byte[] t, byte[] u, byte[] o, byte[] first, byte[] second, byte[] third, byte[] fourth, boolean best)
	{
		this.phaser.setData(first, second, third, fourth, false, true);
		byte[][] out = {t, u, o};
		char[] later = new char[3];
		for ( int pos = this.model.siteCount() - 1; pos >= 0; pos-- )
		{
			PhaseBlock block = this.phaser.next();
			double[] values = new double[block.size()];
			for ( int i = 0; i < values.length; i++ )
			{
				boolean fits = true;
				// The last marker has no later choice to match, so every triple fits there.
				for ( int k = 0; k < 3 && pos < this.model.siteCount() - 1; k++ )
					fits &= this.model.isCompatible(pos, block.state(i, k), later[k]);
				// Triples that cannot lead into the triple chosen at the next marker get weight
				// zero.
				values[i] = fits ? block.forward(i) : 0.0;
			}
			// When best is true, this takes the largest weight instead of drawing.
			int chosen = PairStateTable.choose(this.random, values, best);
			for ( int k = 0; k < 3; k++ )
			{
				later[k] = block.state(chosen, k);
				out[k][pos] = this.model.alleleValue(pos, later[k]);
			}
		}
	}
}
