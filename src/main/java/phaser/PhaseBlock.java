package phaser;

import model.Alignment;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The joint forward and backward values of a parent-offspring group at one marker: every triple
 * of edges (transmitted, untransmitted, the child's other) whose alleles agree with the parent's
 * two unordered alleles (transmitted and untransmitted) and the child's two (transmitted and
 * other); -1 agrees with any allele.
 */
final class PhaseBlock
{
	private final Alignment model;
	private int marker = -1;
	private int size = 0;
	/**
	 * Three edges per triple, so states holds three chars for each forward value: 48 = 3 * 16.
	 */
	private char[] states = new char[48];
	private double[] forward = new double[16], backward = new double[16];

	private PhaseBlock(Alignment model)
	{ this.model = model; }

	/**
	 * One block per marker, all sharing the one model.
	 */
	static PhaseBlock[] create(Alignment model, int n)
	{
		PhaseBlock[] blocks = new PhaseBlock[n];
		for ( int i = 0; i < n; i++ ) blocks[i] = new PhaseBlock(model);
		return blocks;
	}

	int lastMarker()
	{ return this.marker; }

	int size()
	{ return this.size; }

	/** Edge k (0 transmitted, 1 untransmitted, 2 the child's other) of triple i. */
	char state(int i, int k)
	{ return this.states[3 * i + k]; }

	double forward(int i)
	{ return this.forward[i]; }

	/** Sets the values at marker 0 from the parent's alleles a, b and the child's c, d. */
	void init(byte a, byte b, byte c, byte d)
	{
		// Every triple starts from node 0 for all three edges, with value 1.
		this.marker = 0;
		this.size = 0;
		// Node 0 for all three edges, with value 1.
		this.expand(new char[3], 1.0, a, b, c, d);
		this.normalize(this.forward);
	}

	/**
	 * Sets the forward values of next, at the following marker, from this block's.
	 * @param reversed true when the first two alleles are the child's and the last two the
	 * parent's
	 */
	void extend(PhaseBlock next, byte a, byte b, byte c, byte d, boolean reversed)
	{
		Map mass = new HashMap();
		for ( int i = 0; i < this.size; i++ )
		{
			long key = 0;
			// Packs the three 16-bit next-node keys with the transmitted edge highest. For
			// example, nodes 1, 2 and 3 give (1 << 32) | (2 << 16) | 3.
			for ( int k = 0; k < 3; k++ ) key = (key << 16) | this.model.nextKey(this.marker, this.states[3 * i + k]);
			// Triples that lead into the same three nodes are merged by summing their forward
			// values.
			Double v = (Double)mass.get(Long.valueOf(key));
			mass.put(Long.valueOf(key), Double.valueOf(this.forward[i] + (v == null ? 0.0 : v.doubleValue())));
		}
		next.marker = this.marker + 1;
		next.size = 0;
		for ( Iterator it = mass.entrySet().iterator(); it.hasNext(); )
		{
			Map.Entry entry = (Map.Entry)it.next();
			long key = ((Long)entry.getKey()).longValue();
			// Unpacks in the same order as the packing, transmitted edge first.
			char[] nodes = {(char)(key >>> 32), (char)(key >>> 16), (char)key};
			double v = ((Double)entry.getValue()).doubleValue();
			// Swapping the allele pairs keeps a and b for the parent's pair and c and d for the
			// child's inside expand.
			if ( reversed ) next.expand(nodes, v, c, d, a, b);
			else next.expand(nodes, v, a, b, c, d);
		}
		next.normalize(next.forward);
	}

	/** Adds the triples of out-edges of three nodes that agree with the alleles. */
	private void expand(char[] nodes, double value, byte a, byte b, byte c, byte d)
	{
		int m = this.marker;
		for ( int i = 0; i < this.model.expansionCount(m, nodes[0]); i++ )
		{
			char t = this.model.expand(m, nodes[0], i);
			byte x = this.model.alleleValue(m, t);
			for ( int j = 0; j < this.model.expansionCount(m, nodes[1]); j++ )
			{
				char u = this.model.expand(m, nodes[1], j);
				// The transmitted and untransmitted alleles must form the parent's genotype a, b
				// in either order.
				if ( !ConsistencyCheck.isPairConsistent(a, b, x, this.model.alleleValue(m, u)) ) continue;
				for ( int l = 0; l < this.model.expansionCount(m, nodes[2]); l++ )
				{
					char o = this.model.expand(m, nodes[2], l);
					// The transmitted allele x is shared, so with the other edge's allele it must
					// form the child's genotype c, d.
					if ( !ConsistencyCheck.isPairConsistent(c, d, x, this.model.alleleValue(m, o)) ) continue;
					// Grows both arrays together so that states stays three times the length of
					// forward.
					if ( this.size == this.forward.length )
					{
						this.forward = Arrays.copyOf(this.forward, 2 * this.size);
						this.states = Arrays.copyOf(this.states, 6 * this.size);
					}
					this.states[3 * this.size] = t;
					this.states[3 * this.size + 1] = u;
					this.states[3 * this.size + 2] = o;
					this.forward[this.size++] = value * this.model.weight(m, t) * this.model.weight(m, u) * this.model.weight(m, o);
				}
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

	/** Sets the backward values of previous, at the marker before, from this block's. */
	void copy(PhaseBlock previous)
	{
		Map mass = new HashMap();
		for ( int i = 0; i < this.size; i++ )
		{
			long key = 0;
			double w = this.backward[i];
			for ( int k = 0; k < 3; k++ )
			{
				// Groups this block's triples by the three nodes they leave, packed as in extend.
				key = (key << 16) | this.model.previousKey(this.marker, this.states[3 * i + k]);
				// Folds this marker's edge weights into the backward value passed to the marker
				// before.
				w *= this.model.weight(this.marker, this.states[3 * i + k]);
			}
			Double v = (Double)mass.get(Long.valueOf(key));
			mass.put(Long.valueOf(key), Double.valueOf(w + (v == null ? 0.0 : v.doubleValue())));
		}
		for ( int j = 0; j < previous.size; j++ )
		{
			long key = 0;
			// A triple of previous that leads into no group here gets 0.
			for ( int k = 0; k < 3; k++ ) key = (key << 16) | this.model.nextKey(previous.marker, previous.states[3 * j + k]);
			Double v = (Double)mass.get(Long.valueOf(key));
			previous.backward[j] = v == null ? 0.0 : v.doubleValue();
		}
		previous.normalize(previous.backward);
	}
}
