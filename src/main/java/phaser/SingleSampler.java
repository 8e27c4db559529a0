/*
 * Samples haplotypes for one input sequence from a single-haplotype state table, and finds its
 * most likely path. After table.compute, the code reads one column per site through
 * table.nextColumn, pairing the first call with the last site and each later call with the next
 * lower site, so columns must be read in that order and once each. Sampling draws each path's end
 * state in proportion to probability and then steps back through compatible states; mostLikely
 * instead keeps the best compatible state at each step.
 */
package phaser;

import model.Alignment;
import java.util.Random;

public class SingleSampler implements HaplotypeSampler
{
	private final int length;
	private final Alignment alignment;
	private final Random random;
	private final SingleStateTable table;
	
	public SingleSampler(final Alignment aln, final long seed)
	{
		length = aln.siteCount();
		alignment = aln;
		random = new Random(seed);
		table = new SingleStateTable(aln);
	}

	@Override
	public final void sample(byte[] in1, byte[][] out) 
	{
		// Indexed like out, but only even slots are used because the loops step by 2; odd rows of
		// out are never written.
		final int[] states = new int[out.length];
		table.compute(in1, false, true);

		int position = length - 1;
		StateColumn dpCol = table.nextColumn();

		for (int i1 = 0; i1 < out.length; i1 += 2) 
		{
			// Inverse-CDF draw of the end state: the first index whose running probability sum
			// exceeds the draw is chosen.
			final double target = random.nextDouble();
			double cum = 0.0;
			int chosen = -1;

			for (int i = 0, en = dpCol.size(); i < en; i++) 
			{
				cum += dpCol.probability(i);

				if (target < cum) 
				{
					chosen = i;
					break;
				}
			}

			assert chosen != -1;
			states[i1] = chosen;
			out[i1][position] = dpCol.allele(states[i1]);
		}

		// Each pass fetches one new column, moves every sampled path back one site together, then
		// makes that column current.
		while (--position >= 0) 
		{
			StateColumn prevDPCol = table.nextColumn();

			for (int i1 = 0; i1 < out.length; i1 += 2) 
			{
				states[i1] = pickPrevious(dpCol, prevDPCol, states[i1]);
				out[i1][position] = prevDPCol.allele(states[i1]);
			}
			
			dpCol = prevDPCol;
		}
	}

	/**
	 * Samples a state in prevDPCol compatible with the current state; the draw is scaled by
	 * curDPCol.scale(state), and only compatible probabilities are summed against it. Returns -1
	 * when no index is reached and assertions are off.
	 */
	private int pickPrevious(	final StateColumn curDPCol, final StateColumn prevDPCol, 
								final int state) 
	{
		final char nt = curDPCol.state(state);
		final int prevPos = prevDPCol.position();
		
		final double target = random.nextDouble() *
				curDPCol.scale(state);
		double cum = 0.0;

		for (int i = 0, end = prevDPCol.size(); i < end; i++) 
		{
			final char prevNt = prevDPCol.state(i);
			
			if (alignment.isCompatible(prevPos, prevNt, nt))
				cum += prevDPCol.probability(i);
			
			if (target < cum)
				return i;
		}
		
		assert false;
		return -1;
	}

	/**
	 * Reads its input from in2 and writes the best path into in1; in1 is not read.
	 */
	@Override
	public final void mostLikely(byte[] in1, byte[] in2) 
	{
		table.compute(in2, true, true);
		int position = length - 1;
		StateColumn dpCol = table.nextColumn();
		// scan from a random offset and wrap around, so ties are broken at random
		int st = random.nextInt(dpCol.size());
		int max = -1;
		double bestProb = -1.0;
		
		for (int i1 = st, en1 = dpCol.size(); i1 < en1; i1++) 
		{
			final double prob;
			
			if ((prob = dpCol.probability(i1)) > bestProb) 
			{
				bestProb = prob;
				max = i1;
			}
		}

		for (int i1 = 0, en1 = st; i1 < en1; i1++) 
		{
			final double prob;
			
			if ((prob = dpCol.probability(i1)) > bestProb) 
			{
				bestProb = prob;
				max = i1;
			}
		}

		int state = max;
		in1[position] = dpCol.allele(state);

		while (--position >= 0) 
		{
			final StateColumn prevDPCol = table.nextColumn();
			final int curPos = dpCol.position();
			final char nt = dpCol.state(state);
			// Previous states are compared after nextKey, so the current state is mapped with
			// previousKey before matching.
			char prevNt = alignment.previousKey(curPos, nt);

			// A fresh random offset at each site, so ties are broken independently at every step.
			st = random.nextInt(prevDPCol.size());
			max = -1;
			bestProb = -1.0;
			for (int i1 = st, en1 = prevDPCol.size(); i1 < en1; i1++) 
			{
				if (prevDPCol.probability(i1) > bestProb
						&& (prevNt == alignment.nextKey(curPos - 1,
						prevDPCol.state(i1)))) 
				{
					bestProb = prevDPCol.probability(i1);
					max = i1;
				}
			}

			for (int i1 = 0, en1 = st; i1 < en1; i1++) 
			{
				if (prevDPCol.probability(i1) > bestProb
						&& (prevNt == alignment.nextKey(curPos - 1,
						prevDPCol.state(i1)))) 
				{
					bestProb = prevDPCol.probability(i1);
					max = i1;
				}
			}

			// max stays -1 if no previous state maps to the current key.
			state = max;
			in1[position] = prevDPCol.allele(state);
			dpCol = prevDPCol;
		}
	}
}
