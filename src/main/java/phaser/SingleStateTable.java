package phaser;

import model.Alignment;
import java.util.Arrays;

/**
 * The forward values of one haplotype on the model, given an allele row (-1 where any allele may
 * stand): at each position, the states (edges) that agree with the row, each with probability
 * weight * scale, where scale sums (or, for the most likely path, maximises) the probabilities
 * of the states before it that lead into it.
 */
public final class SingleStateTable
{
	private final Alignment model;
	private final StateColumn[] columns;
	private int cursor = 0;

	public SingleStateTable(Alignment model)
	{
		this.model = model;
		this.columns = new StateColumn[model.siteCount()];
	}

	/**
	 * @param mostLikely true to keep the largest path probability of each state instead of the sum
	 * @param normalize true to divide each position's probabilities by their total
	 */
	public void compute(byte[] in, boolean mostLikely, boolean normalize)
	{
		// Position 0 starts from the single node 0, with mass 1.
		double[] mass = {1.0};
		int max = this.model.stateCount();
		for ( int pos = 0; pos < this.columns.length; pos++ )
		{
			// Sized for the most states any position can hold, then trimmed to n.
			char[] states = new char[max];
			byte[] alleles = new byte[max];
			double[] probs = new double[max], scales = new double[max];
			int n = 0;
			double total = 0.0;
			for ( char node = 0; node < mass.length; node++ )
			{
				// Nodes that no kept state leads into are skipped.
				if ( mass[node] == 0.0 ) continue;
				for ( int i = 0, len = this.model.expansionCount(pos, node); i < len; i++ )
				{
					char e = this.model.expand(pos, node, i);
					byte a = this.model.alleleValue(pos, e);
					// A negative input allele lets every edge through.
					if ( in[pos] >= 0 && a != in[pos] ) continue;
					states[n] = e;
					alleles[n] = a;
					// scales keeps the incoming mass before the edge weight.
					scales[n] = mass[node];
					probs[n] = this.model.weight(pos, e) * mass[node];
					total += probs[n++];
				}
			}
			if ( normalize )
				for ( int i = 0; i < n; i++ ) probs[i] /= total;
			this.columns[pos] = new StateColumn(pos, Arrays.copyOf(states, n),
				Arrays.copyOf(alleles, n), Arrays.copyOf(probs, n),
				Arrays.copyOf(scales, n), total);
			if ( pos + 1 < this.columns.length )
			{
				// The next position's mass is indexed by its node keys, so its length is that
				// position's node count.
				mass = new double[this.model.nodeCount(pos + 1)];
				for ( int i = 0; i < n; i++ )
				{
					char child = this.model.nextKey(pos, states[i]);
					mass[child] = mostLikely ? Math.max(mass[child], probs[i]) : mass[child] + probs[i];
				}
			}
		}
		// The cursor starts past the end, so nextColumn returns the last position first.
		this.cursor = this.columns.length;
	}

	/**
	 * @return the column of the position before the last one returned, the last position first
	 */
	public StateColumn nextColumn()
	{ return this.columns[--this.cursor]; }

	StateColumn column(int pos)
	{ return this.columns[pos]; }
}
