package phaser;

import model.Alignment;
import java.util.Random;

/**
 * The tables of an individual's two haplotypes. compute settles the order of the heterozygous
 * alleles jointly on the model, through a PhaserWindow over the pair (drawn, or the most likely
 * order), and then holds each haplotype's forward table conditioned on its own alleles; missing
 * alleles stay free. A state index runs from begin(idx, pos) to end(idx, pos).
 */
final class PairStateTable
{
	private final Alignment model;
	private final PhaserWindow window;
	private final SingleStateTable[] tables;
	private final int stateCount;
	private final Random random;

	PairStateTable(Alignment model)
	{
		this.model = model;
		this.window = new PhaserWindow(model);
		this.tables = new SingleStateTable[] {new SingleStateTable(model), new SingleStateTable(model)};
		this.stateCount = model.stateCount();
		// The draws of the joint order come from a stream seeded by the model's weights, so that
		// the same model gives the same draws.
		long seed = model.siteCount();
		for ( int site = 0; site < model.siteCount(); site++ )
			for ( char node = 0; node < model.nodeCount(site); node++ )
				for ( int i = 0; i < model.expansionCount(site, node); i++ )
					seed = 31 * seed + Double.doubleToLongBits(model.weight(site, model.expand(site, node, i)));
		this.random = new Random(seed);
	}

	/**
	 * @param in1 the individual's first allele row, -1 for missing
	 * @param in2 its second allele row; the order of the two alleles at a marker does not count
	 * @param mostLikely true for the most likely order and Viterbi tables, false for a drawn order
	 * and summed tables
	 */
	void compute(byte[] in1, byte[] in2, boolean mostLikely)
	{
		int n = in1.length;
		byte[] row1 = new byte[n], row2 = new byte[n];
		this.window.setAlleles(in1, in2, mostLikely, true);
		char e1 = 0, e2 = 0;
		// The window runs from the last marker back, and each step keeps only the states that lead
		// into the pair chosen after it.
		for ( int pos = n - 1; pos >= 0; pos-- )
		{
			PhaseNode node = this.window.nextMarker();
			double[] values = new double[node.size()];
			for ( int i = 0; i < values.length; i++ )
				if ( pos == n - 1 || this.model.isCompatible(pos, node.first(i), e1)
					&& this.model.isCompatible(pos, node.second(i), e2) )
					values[i] = node.forward(i);
			int chosen = choose(this.random, values, mostLikely);
			e1 = node.first(chosen);
			e2 = node.second(chosen);
			byte a1 = this.model.alleleValue(pos, e1), a2 = this.model.alleleValue(pos, e2);
			// A haplotype keeps its allele where the genotype observes it; where one allele is
			// missing, the haplotype that carries the observed one keeps it.
			boolean observed1 = in1[pos] >= 0, observed2 = in2[pos] >= 0;
			byte seen = observed1 ? in1[pos] : in2[pos];
			// If in1 is observed as 0 and in2 is missing, with a1 = 0, row1 keeps 0 and row2 gets
			// -1; if both are missing, both rows get -1.
			row1[pos] = observed1 && observed2 || observed1 != observed2 && a1 == seen ? a1 : -1;
			row2[pos] = observed1 && observed2 || observed1 != observed2 && a1 != seen ? a2 : -1;
		}
		this.tables[0].compute(row1, mostLikely, true);
		this.tables[1].compute(row2, mostLikely, true);
	}

	/**
	 * An index drawn in proportion to the values, or the index of the largest value with ties
	 * broken at random.
	 */
	static int choose(Random random, double[] values, boolean largest)
	{
		// Only positive values can be drawn; with none, total is 0 and the result is -1.
		if ( !largest )
		{
			double total = 0.0;
			int last = -1;
			for ( int i = 0; i < values.length; i++ )
				if ( values[i] > 0.0 )
				{
					total += values[i];
					last = i;
				}
			double target = random.nextDouble() * total;
			for ( int i = 0; i < values.length; i++ )
				if ( values[i] > 0.0 && (target -= values[i]) < 0.0 ) return i;
			// Rounding can leave target just above zero after the last positive value, and then
			// that value is taken.
			return last;
		}
		// Starting at -1 lets a zero value win, so all zeros give a random index; an empty array
		// gives -1.
		double best = -1.0;
		int chosen = -1, ties = 0;
		for ( int i = 0; i < values.length; i++ )
		{
			if ( values[i] > best )
			{
				best = values[i];
				chosen = i;
				// The k-th equal value replaces the choice with probability 1/k, so every tied
				// index is equally likely.
				ties = 1;
			}
			else if ( values[i] == best && random.nextInt(++ties) == 0 )
				chosen = i;
		}
		return chosen;
	}

	/**
	 * The states of pos occupy pos * stateCount up to that plus the column's size; idx matters
	 * only in end.
	 */
	int begin(int idx, int pos)
	{ return pos * this.stateCount; }

	int end(int idx, int pos)
	{ return pos * this.stateCount + this.tables[idx].column(pos).size(); }

	/**
	 * With stateCount 5, i = 12 is position 2, state 2.
	 */
	double probability(int idx, int i)
	{ return this.tables[idx].column(i / this.stateCount).probability(i % this.stateCount); }

	char state(int idx, int i)
	{ return this.tables[idx].column(i / this.stateCount).state(i % this.stateCount); }

	/** The total of the position's probabilities before they were normalised. */
	double scale(int idx, int pos)
	{ return this.tables[idx].column(pos).total(); }

	byte toAllele(int pos, char edge)
	{ return this.model.alleleValue(pos, edge); }

	/**
	 * Sets each haplotype's marginal state probabilities at pos, the forward values times the
	 * backward messages in beta.
	 */
	void propagate(int pos, double[][] beta, double[][] marginals)
	{
		for ( int idx = 0; idx < 2; idx++ )
		{
			StateColumn col = this.tables[idx].column(pos);
			double total = 0.0;
			for ( int i = 0; i < col.size(); i++ )
				total += marginals[idx][i] = col.probability(i) * beta[idx][i];
			for ( int i = 0; i < col.size(); i++ )
				marginals[idx][i] /= total;
		}
	}

	/**
	 * The probabilities of 0, 1 and 2 copies of allele 1 at pos, from the marginals.
	 */
	void posteriors(int pos, double[][] marginals, double[] probs)
	{
		double[] q = new double[2];
		for ( int idx = 0; idx < 2; idx++ )
		{
			StateColumn col = this.tables[idx].column(pos);
			for ( int i = 0; i < col.size(); i++ )
				if ( col.allele(i) == 1 ) q[idx] += marginals[idx][i];
		}
		// The haplotypes are treated as independent: q values of 0.5 and 0.5 give 0.25, 0.5 and
		// 0.25.
		probs[0] = (1 - q[0]) * (1 - q[1]);
		probs[1] = q[0] * (1 - q[1]) + (1 - q[0]) * q[1];
		probs[2] = q[0] * q[1];
	}

	/**
	 * Replaces the backward messages of pos by those of pos - 1.
	 */
	void stepBack(int pos, double[][] beta)
	{
		for ( int idx = 0; idx < 2; idx++ )
		{
			StateColumn col = this.tables[idx].column(pos), prev = this.tables[idx].column(pos - 1);
			// pos must be at least 1, since the column of pos - 1 is read.
			double[] mass = new double[this.model.nodeCount(pos)];
			for ( int i = 0; i < col.size(); i++ )
				mass[this.model.previousKey(pos, col.state(i))] += this.model.weight(pos, col.state(i)) * beta[idx][i];
			double total = 0.0;
			for ( int j = 0; j < prev.size(); j++ )
				total += beta[idx][j] = mass[this.model.nextKey(pos - 1, prev.state(j))];
			for ( int j = 0; j < prev.size(); j++ )
				beta[idx][j] /= total;
		}
	}
}
