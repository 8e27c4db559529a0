/*
 * Draws haplotype pairs for an unphased pair of inputs from a two-haplotype state table, and also
 * finds a single most likely pair. Each public method first calls table.compute, then starts at
 * the last site and walks back to site 0, choosing one state per haplotype index (0 or 1) at each
 * step and turning it into an allele with table.toAllele. The sampling path picks states at random
 * in proportion to their table probability, while mostLikely picks the highest one. The Random
 * seeded in the constructor is shared by all methods, so the draws depend on the order of calls.
 */
package phaser;

import model.Alignment;
import java.util.Arrays;
import java.util.Random;

public class PairSampler implements UnphasedSampler
{
	private final int length;
	private final Alignment alignment;
	private final PairStateTable table;
	private final Random random;
	/**
	 * Two rows each, sized to the alignment's state count; only the optional posterior pass in
	 * sample uses them.
	 */
	private final double[][] forward, backward;
	/**
	 * Receives the three per-site posterior values from table.posteriors before they are copied
	 * into scratch.
	 */
	private final double[] probs = new double[3];
	
	public PairSampler(final Alignment aln, final long seed) 
	{
		length = aln.siteCount();
		alignment = aln;
		table = new PairStateTable(aln);
		random = new Random(seed);
		forward = new double[2][aln.stateCount()];
		backward = new double[2][aln.stateCount()];
	}

	@Override
	public final void sample(	final byte[] in1, final byte[] in2, final byte[][] out, 
							final double[][] scratch) 
	{
		// The false flag selects the sampling computation; mostLikely passes true.
		table.compute(in1, in2, false);

		if (scratch != null)
		{
			assert in1.length == in2.length && 
					scratch.length == 3 && 
					scratch[0].length == in1.length &&
					scratch[1].length == in1.length &&
					scratch[2].length == in1.length;
			
			int position = length - 1;
		
			// The forward rows are reset to 1.0 before each backward sweep, so values left from an
			// earlier call do not carry over.
			for (int i1 = 0; i1 < 2; i1++) 
				Arrays.fill(forward[i1], 1.0);
			
			while (true)
			{
				table.propagate(position, forward, backward);
				table.posteriors(position, backward, probs);
						
				scratch[0][position] = probs[0];
				scratch[1][position] = probs[1];
				scratch[2][position] = probs[2];

				if (position <= 0)
					break;

				// stepBack gets the current position and then position drops by one; the loop
				// exits only after position 0 is recorded, so every site gets one posterior
				// triple.
				table.stepBack(position--, forward);
			}
		}
		
		// Rows are filled in pairs, haplotype index 0 into row i1 and index 1 into row i1+1, so
		// out.length must be even and each row at least length long.
		for (int i1 = 0; i1 < out.length; i1 += 2) 
		{
			for (int i2 = 0; i2 < 2; i2++) 
			{
				int position = (length - 1),
					state = pickStart(i2);
				
				out[i1 + i2][position] = table.toAllele(position, table.state(i2, state));
				
				while (position > 0)
				{
					state = pickPrevious(position, i2, state);
					out[i1 + i2][--position] = table.toAllele(position, table.state(i2, state));
				}
			}
		}
	}

	/**
	 * Picks a state at the last site by inverse-CDF sampling: with probabilities 0.2, 0.5, 0.3 and
	 * a draw of 0.6, the running sums are 0.2 then 0.7, so the second state is returned. If the
	 * sums never exceed the draw, -1 is returned when assertions are off.
	 */
	private int pickStart(final int idx) 
	{
		final double target = random.nextDouble();
		double cum = 0.0;
		
		for (int i = table.begin(idx, length - 1), end = table.end(idx, length - 1); i < end; i++) 
		{
			cum += table.probability(idx, i);

			if (target < cum)
				return i;
		}

		assert false;
		return -1;
	}

	/**
	 * Samples the state at position-1 given the chosen state at position. Only previous states
	 * compatible with nt add to the running sum, and the draw is scaled by prodBest rather than 1,
	 * so the sum need not reach 1. If it never exceeds the draw, the last index at prev is
	 * returned when assertions are off.
	 */
	private int pickPrevious(final int position, int idx, final int state) 
	{
		final char nt = table.state(idx, state);
		final int prev = position - 1;
		final double back = alignment.weight(position, nt);
		final double prodBest = table.scale(idx, position)
				* table.probability(idx, state) / back;
		final double target = random.nextDouble() * prodBest;
		double cum = 0.0;

		for (int i1 = table.begin(idx, prev), end = table.end(idx, prev); i1 < end; i1++) 
		{
			final char prevNt = table.state(idx, i1);
			
			if (alignment.isCompatible(prev, prevNt, nt))
				cum += table.probability(idx, i1);
			
			if (target < cum)
				return i1;
		}
		
		assert false;
		return table.end(idx, prev) - 1;
	}
	
	@Override
	public final void mostLikely(final byte[] out1, final byte[] out2, final byte[] in1, final byte[] in2) 
	{
		table.compute(in1, in2, true);
		int state1, state2;
		
		int position = length - 1;
		state1 = bestState(0);
		state2 = bestState(1);
		out1[position] = table.toAllele(length - 1, table.state(0, state1));
		out2[position] = table.toAllele(length - 1, table.state(1, state2));
		
		while (position > 0) 
		{
			state1 = bestPrevious(position, 0, state1);
			state2 = bestPrevious(position, 1, state2);
			--position;
			out1[position] = table.toAllele(position, table.state(0, state1));
			out2[position] = table.toAllele(position, table.state(1, state2));
		}
	}

	/**
	 * Returns the highest-probability state at the last site for haplotype index idx; nextInt
	 * needs end > begin, so the range must hold at least one state.
	 */
	private int bestState(final int idx) 
	{
		final int begin = table.begin(idx, length - 1),
					end = table.end(idx, length - 1);
		// scan from a random offset and wrap around, so ties are broken at random
		int state  = begin + random.nextInt(end - begin);
		
		double bestProb = -1.0;
		int bestState = -1;
		
		for (int s1 = state, en1 = end; s1 < en1; s1++) 
		{
			final double prob;
			
			if ((prob = table.probability(idx, s1)) > bestProb)
			{
				bestProb = prob;
				bestState = s1;
			}
		}
		
		for (int s1 = begin, en1 = state; s1 < en1; s1++) 
		{
			final double prob;
			
			if ((prob = table.probability(idx, s1)) > bestProb) 
			{
				bestProb = prob;
				bestState = s1;
			}
		}
		
		return bestState;
	}

	/**
	 * Returns -1 if no state at prevPos maps to the same key as the current state.
	 */
	private int bestPrevious(final int position, final int idx, final int state) 
	{
		char nt = table.state(idx, state);
		// The state is mapped to the form it must match at the previous position; candidates are
		// compared after nextKey.
		nt = alignment.previousKey(position, nt);
		final int prevPos = position - 1;
		int st = table.begin(idx, prevPos), en = table.end(idx, prevPos);
		// A random start as in bestState; the two loops then cover [st, en) followed by [begin,
		// st).
		st += random.nextInt(en - st);
		double bestProb = -1.0;
		int bestState = -1;
		
		for (int st1 = st, en1 = en; st1 < en1; st1++) 
		{
			final double prob;
			
			if ((prob = table.probability(idx, st1)) > bestProb &&
				nt == alignment.nextKey(prevPos, table.state(idx, st1))) 
			{
				bestProb = prob;
				bestState = st1;
			}
		}
		
		for (int st1 = table.begin(idx, prevPos), en1 = st; st1 < en1; st1++) 
		{
			final double prob = table.probability(idx, st1);
			if (prob > bestProb &&
				nt == alignment.nextKey(prevPos, table.state(idx, st1))) 
			{
				bestProb = prob;
				bestState = st1;
			}
		}
		return bestState;
	}
}
