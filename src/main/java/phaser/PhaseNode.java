package phaser;

import model.Alignment;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The joint forward and backward values of a pair of haplotypes at one marker: every pair of
 * edges whose alleles agree with the marker's two unordered alleles (-1 agrees with any).
 */
final class PhaseNode
{
	private final Alignment model;
	private int marker = -1;
	private int size = 0;
	/**
	 * first, second, forward and backward share one index and grow together in expand.
	 */
	private char[] first = new char[16], second = new char[16];
	private double[] forward = new double[16], backward = new double[16];

	private PhaseNode(Alignment model)
	{ this.model = model; }

	static PhaseNode[] createNodes(Alignment model, int n)
	{
		PhaseNode[] nodes = new PhaseNode[n];
		for ( int i = 0; i < n; i++ ) nodes[i] = new PhaseNode(model);
		return nodes;
	}

	int markerIndex()
	{ return this.marker; }

	int size()
	{ return this.size; }

	char first(int i)
	{ return this.first[i]; }

	char second(int i)
	{ return this.second[i]; }

	double forward(int i)
	{ return this.forward[i]; }

	/** Sets the values at marker 0. */
	void initialize(byte a, byte b)
	{
		this.marker = 0;
		this.size = 0;
		// Both edges start from node 0 with value 1.
		this.expand((char)0, (char)0, 1.0, a, b);
		this.normalize(this.forward);
	}

	/**
	 * Sets the forward values of next, at the following marker, from this node's.
	 * @param viterbi true to keep the largest path value of each pair instead of the sum
	 */
	void advanceFrom(PhaseNode next, byte a, byte b, boolean viterbi)
	{
		Map mass = new HashMap();
		for ( int i = 0; i < this.size; i++ )
		{
			// Pairs that lead into the same two nodes are merged, so each node pair is expanded
			// only once.
			Integer key = key(this.model.nextKey(this.marker, this.first[i]), this.model.nextKey(this.marker, this.second[i]));
			Double v = (Double)mass.get(key);
			double f = this.forward[i];
			mass.put(key, v == null ? f : viterbi ? Math.max(v.doubleValue(), f) : v.doubleValue() + f);
		}
		next.marker = this.marker + 1;
		next.size = 0;
		for ( Iterator it = mass.entrySet().iterator(); it.hasNext(); )
		{
			Map.Entry entry = (Map.Entry)it.next();
			int key = ((Integer)entry.getKey()).intValue();
			next.expand((char)(key >>> 16), (char)(key & 0xffff), ((Double)entry.getValue()).doubleValue(), a, b);
		}
		next.normalize(next.forward);
	}

	/**
	 * Packs two 16-bit keys, n1 high; for example, (1, 2) gives 65538. Unpacking with >>> 16 and
	 * the char cast recovers n1 even when the int is negative.
	 */
	private static Integer key(char n1, char n2)
	{ return Integer.valueOf((n1 << 16) | n2); }

	/** Adds the pairs of out-edges of two nodes that agree with the alleles. */
	private void expand(char n1, char n2, double value, byte a, byte b)
	{
		int m = this.marker;
		for ( int i = 0, len1 = this.model.expansionCount(m, n1); i < len1; i++ )
		{
			char e1 = this.model.expand(m, n1, i);
			byte x = this.model.alleleValue(m, e1);
			for ( int j = 0, len2 = this.model.expansionCount(m, n2); j < len2; j++ )
			{
				char e2 = this.model.expand(m, n2, j);
				byte y = this.model.alleleValue(m, e2);
				// The two edge alleles must form the genotype a, b in either order.
				if ( !ConsistencyCheck.isPairConsistent(x, y, a, b) ) continue;
				if ( this.size == this.first.length )
				{
					int n = 2 * this.size;
					this.first = Arrays.copyOf(this.first, n);
					this.second = Arrays.copyOf(this.second, n);
					this.forward = Arrays.copyOf(this.forward, n);
					this.backward = Arrays.copyOf(this.backward, n);
				}
				this.first[this.size] = e1;
				this.second[this.size] = e2;
				this.forward[this.size++] = value * this.model.weight(m, e1) * this.model.weight(m, e2);
			}
		}
	}

	private void normalize(double[] values)
	{
		double total = 0.0;
		for ( int i = 0; i < this.size; i++ ) total += values[i];
		for ( int i = 0; i < this.size; i++ ) values[i] /= total;
	}

	/** Sets the backward values at the last marker. */
	void initBackward()
	{ Arrays.fill(this.backward, 0, this.size, 1.0); }

	/** Sets the backward values of previous, at the marker before, from this node's. */
	void updateFrom(PhaseNode previous)
	{
		Map mass = new HashMap();
		for ( int i = 0; i < this.size; i++ )
		{
			Integer key = key(this.model.previousKey(this.marker, this.first[i]), this.model.previousKey(this.marker, this.second[i]));
			Double v = (Double)mass.get(key);
			// Folds this marker's edge weights into the backward value passed to the marker
			// before.
			double w = this.backward[i] * this.model.weight(this.marker, this.first[i]) * this.model.weight(this.marker, this.second[i]);
			mass.put(key, v == null ? w : v.doubleValue() + w);
		}
		for ( int j = 0; j < previous.size; j++ )
		{
			Double v = (Double)mass.get(key(this.model.nextKey(previous.marker, previous.first[j]), this.model.nextKey(previous.marker, previous.second[j])));
			// A pair of previous that leads into no group here gets 0.
			previous.backward[j] = v == null ? 0.0 : v.doubleValue();
		}
		previous.normalize(previous.backward);
	}
}
