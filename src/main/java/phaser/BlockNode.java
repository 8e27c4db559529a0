package phaser;

import model.Alignment;
import java.util.Arrays;
import java.util.Random;

/**
 * The forward and backward values at one marker of the model of an individual's two haplotypes
 * that decides whether they are identical by descent (HBD). A state is either not HBD, a pair
 * of edges (one per haplotype), or HBD, one edge that both haplotypes share. HBD starts and ends
 * between markers at a rate per unit of marker position, the new status drawn from the prior.
 * An observed allele differs from its edge's allele with probability modelError, or hbdError
 * for the shared edge of an HBD state; the two alleles of a marker count in either order.
 */
final class BlockNode
{
	private final Alignment model;
	private final MarkerInfo markers;
	private final double modelError, prior, rate, hbdError;
	private int position = -1;
	private int size = 0;
	/**
	 * Parallel state arrays, doubled together in expand(); only the first size entries are valid.
	 */
	private boolean[] hbd = new boolean[16];
	private char[] first = new char[16], second = new char[16];
	private double[] local = new double[16], forward = new double[16], backward = new double[16];
	/** For sample: the states in order of their child nodes, each group's start and mass. */
	private int[] order, start;
	private double[] mass;

	private BlockNode(Alignment model, MarkerInfo markers, double modelError, double prior, double rate, double hbdError)
	{
		this.model = model;
		this.markers = markers;
		this.modelError = modelError;
		this.prior = prior;
		this.rate = rate;
		this.hbdError = hbdError;
	}

	/**
	 * The nodes of a BlockWindow over the model's markers.
	 * @param prior the prior probability that a marker is HBD
	 * @param rate the rate of HBD starts and ends per unit of marker position
	 * @param hbdError the probability that an allele of an HBD pair differs
	 */
	static BlockNode[] createAll(Alignment model, MarkerInfo markers, double modelError, double prior, double rate, double hbdError)
	{
		// For example, 10 sites give sqrt(81) = 9, ceil(4.5) = 5, plus 1: six nodes.
		int n = (int)Math.ceil(Math.sqrt(1 + 8 * model.siteCount()) / 2.0) + 1;
		BlockNode[] nodes = new BlockNode[n];
		for ( int i = 0; i < n; i++ ) nodes[i] = new BlockNode(model, markers, modelError, prior, rate, hbdError);
		return nodes;
	}

	int lastPosition()
	{ return this.position; }

	int size()
	{ return this.size; }

	boolean isHbd(int i)
	{ return this.hbd[i]; }

	double forward(int i)
	{ return this.forward[i]; }

	/** The probability that the marker is HBD. */
	double posterior()
	{
		double all = 0.0, shared = 0.0;
		for ( int i = 0; i < this.size; i++ )
		{
			double p = this.forward[i] * this.backward[i];
			all += p;
			if ( this.hbd[i] ) shared += p;
		}
		// NaN when every state's product is zero.
		return shared / all;
	}

	/** Sets the forward values at marker 0. */
	void init(byte c, byte d)
	{
		this.position = 0;
		this.size = 0;
		this.order = null;
		// Not HBD adds pairs of out-edges of node 0; HBD adds single edges of node 0 that both
		// haplotypes share.
		this.expand(false, (char)0, (char)0, 1.0 - this.prior, c, d);
		this.expand(true, (char)0, (char)0, this.prior, c, d);
		this.normalize(this.forward);
	}

	/** The probability of moving from HBD status from to status to between this marker and the next. */
	private double change(boolean from, boolean to)
	{
		// Reads the position of the next marker, so it is only valid before the last marker.
		double d = Math.abs(this.markers.position(this.position + 1) - this.markers.position(this.position));
		double stay = Math.exp(-this.rate * d);
		// For example, rate 1, distance 1 and prior 0.1 give stay = 0.368. Staying not HBD is then
		// 0.368 + 0.632 * 0.9 = 0.937. The two targets of each status sum to 1.
		return (from == to ? stay : 0.0) + (1.0 - stay) * (to ? this.prior : 1.0 - this.prior);
	}

	/**
	 * Sets the forward values of next, at the following marker, from this node's.
	 * @param viterbi true to keep the largest value of each state instead of the sum
	 */
	void extend(BlockNode next, byte c, byte d, boolean viterbi)
	{
		int n = this.model.nodeCount(this.position + 1);
		// Mass by the child nodes of a state: pairs at n1 * n + n2, shared states at n * n + n1.
		double[] mass = new double[n * n + n];
		// States are merged by child nodes first, since transitions depend only on those nodes.
		for ( int i = 0; i < this.size; i++ )
		{
			char n1 = this.model.nextKey(this.position, this.first[i]), n2 = this.model.nextKey(this.position, this.second[i]);
			int k = this.hbd[i] ? n * n + n1 : n1 * n + n2;
			mass[k] = viterbi ? Math.max(mass[k], this.forward[i]) : mass[k] + this.forward[i];
		}
		double[] to = new double[mass.length];
		double p00 = this.change(false, false), p01 = this.change(false, true), p10 = this.change(true, false), p11 = this.change(true, true);
		for ( int n1 = 0; n1 < n; n1++ )
		{
			to[n * n + n1] += p11 * mass[n * n + n1];
			// An ending HBD puts both haplotypes on the shared node.
			to[n1 * n + n1] += p10 * mass[n * n + n1];
			for ( int n2 = 0; n2 < n; n2++ )
			{
				double v = mass[n1 * n + n2];
				to[n1 * n + n2] += p00 * v;
				// A starting HBD keeps either haplotype's node, with half the probability each.
				to[n * n + n1] += 0.5 * p01 * v;
				to[n * n + n2] += 0.5 * p01 * v;
			}
		}
		next.position = this.position + 1;
		next.size = 0;
		next.order = null;
		// k below n * n decodes to the pair (k / n, k % n); otherwise it decodes to the shared
		// node k - n * n. Groups with no mass add no states.
		for ( int k = 0; k < to.length; k++ )
			if ( to[k] > 0.0 )
				next.expand(k >= n * n, (char)(k >= n * n ? k - n * n : k / n), (char)(k >= n * n ? k - n * n : k % n), to[k], c, d);
		next.normalize(next.forward);
	}

	/**
	 * A negative observed allele (missing) fits every allele.
	 */
	private double emit(double error, byte observed, byte allele)
	{ return observed < 0 ? 1.0 : observed == allele ? 1.0 - error : error; }

	/** Adds the states out of the nodes n1, n2 (one node n1 when shared) with the given mass. */
	private void expand(boolean shared, char n1, char n2, double mass, byte c, byte d)
	{
		int m = this.position;
		for ( int i = 0; i < this.model.expansionCount(m, n1); i++ )
		{
			char e1 = this.model.expand(m, n1, i);
			byte x1 = this.model.alleleValue(m, e1);
			for ( int j = 0, len = shared ? 1 : this.model.expansionCount(m, n2); j < len; j++ )
			{
				char e2 = shared ? e1 : this.model.expand(m, n2, j);
				byte x2 = this.model.alleleValue(m, e2);
				// The genotype is unordered, so a pair sums both pairings of c and d at half
				// weight each. An HBD state checks both against the one edge's allele.
				double local = shared ? this.model.weight(m, e1) * this.emit(this.hbdError, c, x1) * this.emit(this.hbdError, d, x1)
					: this.model.weight(m, e1) * this.model.weight(m, e2) * 0.5
						* (this.emit(this.modelError, c, x1) * this.emit(this.modelError, d, x2)
						+ this.emit(this.modelError, c, x2) * this.emit(this.modelError, d, x1));
				if ( this.size == this.hbd.length )
				{
					int n = 2 * this.size;
					this.hbd = Arrays.copyOf(this.hbd, n);
					this.first = Arrays.copyOf(this.first, n);
					this.second = Arrays.copyOf(this.second, n);
					this.local = Arrays.copyOf(this.local, n);
					this.forward = Arrays.copyOf(this.forward, n);
					this.backward = Arrays.copyOf(this.backward, n);
				}
				this.hbd[this.size] = shared;
				this.first[this.size] = e1;
				this.second[this.size] = e2;
				this.local[this.size] = local;
				// local is kept apart because copyFrom needs it for the backward values.
				this.forward[this.size++] = mass * local;
			}
		}
	}

	private void normalize(double[] values)
	{
		double total = 0.0;
		for ( int i = 0; i < this.size; i++ ) total += values[i];
		// A zero total gives NaN values.
		for ( int i = 0; i < this.size; i++ ) values[i] /= total;
	}

	/** Sets the backward values at the last marker. */
	void reset()
	{ Arrays.fill(this.backward, 0, this.size, 1.0); }

	/**
	 * Draws a state of this node given state j of later, the node of the next marker, in
	 * proportion to its forward value times its probability of moving into j: first the child
	 * nodes (a group of states), then a state of the group.
	 */
	int sample(Random random, BlockNode later, int j)
	{
		int n = this.model.nodeCount(this.position + 1), groups = n * n + n;
		// The grouping by child nodes is built once per forward pass; init and extend clear order.
		if ( this.order == null )
		{
			this.start = new int[groups + 1];
			this.mass = new double[groups];
			this.order = new int[this.size];
			int[] key = new int[this.size];
			for ( int i = 0; i < this.size; i++ )
			{
				char n1 = this.model.nextKey(this.position, this.first[i]), n2 = this.model.nextKey(this.position, this.second[i]);
				key[i] = this.hbd[i] ? n * n + n1 : n1 * n + n2;
				this.start[key[i] + 1]++;
				this.mass[key[i]] += this.forward[i];
			}
			for ( int k = 0; k < groups; k++ ) this.start[k + 1] += this.start[k];
			int[] fill = this.start.clone();
			// This is a counting sort: the states of group g are order[start[g]] to order[start[g
			// + 1] - 1].
			for ( int i = 0; i < this.size; i++ ) this.order[fill[key[i]]++] = i;
		}
		char p1 = this.model.previousKey(this.position + 1, later.first[j]), p2 = this.model.previousKey(this.position + 1, later.second[j]);
		// At most 2n + 1 candidate groups; unused slots keep weight 0.
		int[] keys = new int[2 * n + 1];
		double[] weights = new double[keys.length];
		if ( later.hbd[j] )
		{
			// A later HBD state comes from the same HBD node, or from a pair with either node
			// equal to p1.
			keys[0] = n * n + p1;
			weights[0] = this.change(true, true) * this.mass[keys[0]];
			for ( int x = 0; x < n; x++ )
			{
				keys[2 * x + 1] = p1 * n + x;
				weights[2 * x + 1] = 0.5 * this.change(false, true) * this.mass[keys[2 * x + 1]];
				keys[2 * x + 2] = x * n + p1;
				weights[2 * x + 2] = 0.5 * this.change(false, true) * this.mass[keys[2 * x + 2]];
			}
		}
		else
		{
			// A pair state can come from HBD only when both its parent nodes are the same node.
			keys[0] = p1 * n + p2;
			weights[0] = this.change(false, false) * this.mass[keys[0]];
			keys[1] = n * n + p1;
			weights[1] = p1 == p2 ? this.change(true, false) * this.mass[keys[1]] : 0.0;
		}
		int g = keys[PairStateTable.choose(random, weights, false)];
		double[] members = new double[this.start[g + 1] - this.start[g]];
		// The transition is the same for every state of the group, so the state is drawn by
		// forward value alone.
		for ( int i = 0; i < members.length; i++ ) members[i] = this.forward[this.order[this.start[g] + i]];
		return this.order[this.start[g] + PairStateTable.choose(random, members, false)];
	}

	/** Sets the backward values of previous, at the marker before, from this node's. */
	void copyFrom(BlockNode previous)
	{
		int n = this.model.nodeCount(this.position);
		double[] mass = new double[n * n + n];
		for ( int j = 0; j < this.size; j++ )
		{
			char p1 = this.model.previousKey(this.position, this.first[j]), p2 = this.model.previousKey(this.position, this.second[j]);
			// Backward mass is grouped by parent nodes at this marker and includes this marker's
			// weights and emissions.
			mass[this.hbd[j] ? n * n + p1 : p1 * n + p2] += this.backward[j] * this.local[j];
		}
		// Transitions use previous's position, so they span the gap between it and this marker.
		double p00 = previous.change(false, false), p01 = previous.change(false, true), p10 = previous.change(true, false), p11 = previous.change(true, true);
		for ( int i = 0; i < previous.size; i++ )
		{
			char n1 = this.model.nextKey(previous.position, previous.first[i]), n2 = this.model.nextKey(previous.position, previous.second[i]);
			previous.backward[i] = previous.hbd[i] ? p11 * mass[n * n + n1] + p10 * mass[n1 * n + n1]
				: p00 * mass[n1 * n + n2] + p01 * 0.5 * (mass[n * n + n1] + mass[n * n + n2]);
		}
		previous.normalize(previous.backward);
	}
}
