package model;

import data.DataLine;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Iterator;

/**
 * The haplotype model: a leveled graph with one level per marker (site). The states of a site
 * are its edges, each with a parent node, a child node, an allele and a weight, the probability
 * of the edge given its parent node. It is built as a Markov chain of order ORDER over the
 * alleles of a set of haplotypes: a node at site m + 1 stands for the alleles at the last ORDER
 * sites (fewer near the start), and an edge's weight is its count over its parent node's count.
 * A missing allele counts as the most frequent allele of its site.
 */
public final class Alignment
{
	/** Sites of allele context in a node: a phase carries across ORDER - 1 homozygous sites. */
	public static final int ORDER = 6;

	private final char[][] parents, children;
	private final byte[][] alleles;
	private final double[][] weights;
	private final char[][][] expansions;
	private final int stateCount, alleleCount;

	/**
	 * @param rows one row per marker, forward; its groupMap() holds the allele of every haplotype
	 * @param reverse true to put the markers in reverse order, the last marker at site 0
	 */
	public Alignment(Iterator rows, boolean reverse)
	{
		List list = new ArrayList();
		while ( rows.hasNext() ) list.add(((DataLine)rows.next()).groupMap());
		int n = list.size();
		this.parents = new char[n][];
		this.children = new char[n][];
		this.alleles = new byte[n][];
		this.weights = new double[n][];
		this.expansions = new char[n][][];
		// The haplotype count comes from the first row. Every row is read at indexes 0 to nHaps -
		// 1.
		int nHaps = n == 0 ? 0 : ((int[])list.get(0)).length, maxAllele = 0, maxStates = 0;
		long[] context = new long[nHaps];
		int[] node = new int[nHaps];
		// Site 0 has a single parent node, 0, which every haplotype starts in.
		int nodes = 1;
		for ( int site = 0; site < n; site++ )
		{
			int[] row = (int[])list.get(reverse ? n - 1 - site : site);
			int fill = mostFrequent(row);
			Map edgeIds = new HashMap(), childIds = new HashMap();
			List counts = new ArrayList(), edgeParents = new ArrayList(), edgeAlleles = new ArrayList(), edgeChildren = new ArrayList();
			int[] nodeCounts = new int[nodes];
			for ( int h = 0; h < nHaps; h++ )
			{
				// Only negative entries take the fill allele.
				int a = row[h] < 0 ? fill : row[h];
				maxAllele = Math.max(maxAllele, a);
				// Edges are keyed by parent node and allele, so haplotypes share an edge exactly
				// when both match. This needs alleles below 256.
				Integer key = Integer.valueOf(node[h] * 256 + a);
				Integer e = (Integer)edgeIds.get(key);
				// Keeps the last ORDER alleles, 8 bits each. Adding 1 makes allele 0 differ from
				// an empty slot. For example, alleles 2 then 0 give 0x301. With ORDER 6 the mask
				// keeps 48 bits.
				context[h] = ((context[h] << 8) | (a + 1)) & ((1L << (8 * ORDER)) - 1);
				if ( e == null )
				{
					e = Integer.valueOf(counts.size());
					edgeIds.put(key, e);
					counts.add(new int[1]);
					edgeParents.add(Integer.valueOf(node[h]));
					edgeAlleles.add(Integer.valueOf(a));
					// Child nodes are keyed by context alone, so paths ending in the same ORDER
					// alleles merge even from different parents.
					Integer child = (Integer)childIds.get(Long.valueOf(context[h]));
					// Child ids run from 0 in order of first appearance and become the parent ids
					// of the next site.
					if ( child == null ) childIds.put(Long.valueOf(context[h]), child = Integer.valueOf(childIds.size()));
					edgeChildren.add(child);
				}
				((int[])counts.get(e.intValue()))[0]++;
				nodeCounts[node[h]]++;
				node[h] = ((Integer)edgeChildren.get(e.intValue())).intValue();
			}
			int nEdges = counts.size();
			this.parents[site] = new char[nEdges];
			this.children[site] = new char[nEdges];
			this.alleles[site] = new byte[nEdges];
			this.weights[site] = new double[nEdges];
			int[] out = new int[nodes];
			for ( int e = 0; e < nEdges; e++ )
			{
				int p = ((Integer)edgeParents.get(e)).intValue();
				// Node and edge ids are stored as char, so a site holds at most 65536 of each.
				this.parents[site][e] = (char)p;
				this.children[site][e] = (char)((Integer)edgeChildren.get(e)).intValue();
				this.alleles[site][e] = (byte)((Integer)edgeAlleles.get(e)).intValue();
				// For example, a parent node reached by 4 haplotypes, 3 of them taking this
				// allele, gives the edge weight 0.75.
				this.weights[site][e] = ((int[])counts.get(e))[0] / (double)nodeCounts[p];
				out[p]++;
			}
			this.expansions[site] = new char[nodes][];
			for ( int p = 0; p < nodes; p++ ) this.expansions[site][p] = new char[out[p]];
			// Filling from the last edge down with --out[p] lists each node's out-edges in
			// increasing edge order.
			for ( int e = nEdges - 1; e >= 0; e-- )
			{
				int p = this.parents[site][e];
				this.expansions[site][p][--out[p]] = (char)e;
			}
			maxStates = Math.max(maxStates, nEdges);
			// This site's children are the parent nodes of the next site.
			nodes = childIds.size();
		}
		this.stateCount = maxStates;
		// At least 1, even with no sites.
		this.alleleCount = maxAllele + 1;
	}

	private static int mostFrequent(int[] row)
	{
		// counts[best] starts at 0, so a row with no allele gives 0. The comparison is strict, so
		// on a tie the allele that reached the count first wins.
		int[] counts = new int[256];
		int best = 0;
		for ( int a : row )
			if ( a >= 0 && ++counts[a] > counts[best] ) best = a;
		return best;
	}

	public int siteCount()
	{ return this.parents.length; }

	/** Most edges at one site. */
	public int stateCount()
	{ return this.stateCount; }

	/** One more than the largest allele index. */
	public int alleleCount()
	{ return this.alleleCount; }

	/** The number of parent nodes at a site; node ids run from 0 up. */
	public int nodeCount(int site)
	{ return this.expansions[site].length; }

	/** The child node of an edge. */
	public char nextKey(int site, char edge)
	{ return this.children[site][edge]; }

	/** The parent node of an edge. */
	public char previousKey(int site, char edge)
	{ return this.parents[site][edge]; }

	/** True when the edge at site leads into laterEdge at site + 1. */
	public boolean isCompatible(int site, char edge, char laterEdge)
	{ return this.children[site][edge] == this.parents[site + 1][laterEdge]; }

	public double weight(int site, char edge)
	{ return this.weights[site][edge]; }

	public byte alleleValue(int site, char edge)
	{ return this.alleles[site][edge]; }

	/** The number of out-edges of a node. */
	public char expansionCount(int site, char node)
	{ return (char)this.expansions[site][node].length; }

	/** The i-th out-edge of a node. */
	public char expand(int site, char node, int i)
	{ return this.expansions[site][node][i]; }
}
