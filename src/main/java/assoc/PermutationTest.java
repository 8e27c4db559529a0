package assoc;

import java.util.Random;

public class PermutationTest 
{

	private long seed;
	private int permutations = -1;
	private Random random = null;
	private boolean[] labels = null;
	private AssociationTests test = null;
	private boolean fisherYates = false;

	public PermutationTest(boolean[] labels, int permutations, long seed, boolean fisherYates, AssociationTests test)
	{
		if ( test == null ) throw new NullPointerException("test==null");
		if ( permutations < 0 ) throw new IllegalArgumentException("nPerms < 0: " + permutations);

		this.labels = labels.clone();
		this.random = new Random(seed);
		this.seed = seed;
		this.permutations = permutations;
		this.test = test;
		this.fisherYates = fisherYates;
	}

	public final void runPermutations(Marker[] markers, double[] nullMinPValues)
	{
		boolean[] shuffledLabels = this.labels.clone();

		// Reseeding on every call makes repeated runs produce the same sequence of shuffles for
		// the same seed.
		this.random.setSeed(seed);

		// Labels are shuffled in place, so each permutation starts from the previous permutation's
		// order and not from the original labels.
		for ( int i = 0; i < this.permutations; i++ )
		{
			// Shuffle the labels
			boolean[] labels = shuffledLabels;
			// Pair mode assumes labels[j] == labels[j+1] for every even j, so whole pairs move
			// together and the pairing survives the shuffle.
			if (this.fisherYates==false)
			{
				// Shuffle pairs of labels, keeping both labels of a pair together
				//
				// Assume that labels.length is even
				assert (labels.length & 1) == 0;
				// j is the index of the 1st allele in next pair to swap
				for ( int j = labels.length-2; j > 0; j -= 2 )
				{
					assert labels[j]==labels[j+1];
					// k is index of the first allele in the pair that will
					// be swapped
					int k = 2 * this.random.nextInt((j+2)/2);
					// swap labels[k], labels[j]
					boolean swap = labels[k];
					labels[k] = labels[j];
					labels[k+1] = labels[j];
					labels[j] = swap;
					labels[j+1] = swap;                       
				}
			}
			else
			{
				// Shuffle with Fisher-Yates algorithm
				for ( int j = labels.length-1; j > 0; j-- )
				{
					// k = uniform random integer in 0..j inclusive
					int k = this.random.nextInt(j + 1);
					// swap labels[k], labels[j]
					boolean swap = labels[k];
					labels[k] = labels[j];
					labels[j] = swap;
				}
			}

			// Evaluate the shuffled labels at each marker
			double[] statistics;
			double pValue;
			for ( Marker m:markers )
			{
				statistics = this.test.computeStatistics(labels,m);

				pValue = Statistics.minimum(statistics);
				// nullMinPValues[i] must be filled in beforehand; it is only ever lowered here,
				// never reset.
				if ( pValue < nullMinPValues[i] ) nullMinPValues[i] = pValue;
			}

		} // Each nullMinPValues[i] now holds the smallest value seen for
		  // permutation i

	} // runPermutations()

} // class PermutationTest
