package phaser;

import model.Alignment;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The forward values of the four haplotypes of a family on the model, site by site, handed out
 * from the last site down.
 */
final class SequenceBuffer
{
	private final Alignment model;
	private final SiteState[] sites;
	private int cursor = 0;

	SequenceBuffer(Alignment model)
	{
		this.model = model;
		this.sites = new SiteState[model.siteCount()];
	}

	/**
	 * Computes the sites for four observed rows and two constraining rows.
	 * @param mostLikely true to keep the largest path probability of each state instead of the sum
	 * @param normalize true to divide each site's probabilities by their total
	 */
	void load(byte[] r1, byte[] r2, byte[] r3, byte[] r4, byte[] c1, byte[] c2, boolean mostLikely, boolean normalize)
	{
		byte[][] rows = {r1, r2, r3, r4};
		Map mass = new HashMap();
		// Every site-0 state starts from node 0 on all four haplotypes, with mass 1.
		mass.put(Long.valueOf(0L), Double.valueOf(1.0));
		for ( int site = 0; site < this.sites.length; site++ )
		{
			List keys = new ArrayList(), probs = new ArrayList(), compat = new ArrayList();
			double total = 0.0;
			for ( Iterator it = mass.entrySet().iterator(); it.hasNext(); )
			{
				Map.Entry e = (Map.Entry)it.next();
				long key = ((Long)e.getKey()).longValue();
				char[] nodes = new char[4];
				// Unpacks four 16-bit nodes, the first haplotype's in bits 48 to 63.
				for ( int k = 0; k < 4; k++ ) nodes[k] = (char)(key >>> (48 - 16 * k));
				double m = ((Double)e.getValue()).doubleValue();
				int[] counts = new int[4];
				for ( int k = 0; k < 4; k++ ) counts[k] = this.model.expansionCount(site, nodes[k]);
				// Every combination of one out-edge per node.
				for ( int combo = 0, n = counts[0] * counts[1] * counts[2] * counts[3]; combo < n; combo++ )
				{
					char[] edges = new char[4];
					byte[] alleles = new byte[4];
					double p = m;
					boolean agrees = true;
					// Mixed-radix decode. For counts 2, 3, 1, 2, combo 7 gives out-edges 1, 0, 0,
					// 1.
					for ( int k = 0, rest = combo; k < 4; rest /= counts[k++] )
					{
						edges[k] = this.model.expand(site, nodes[k], rest % counts[k]);
						alleles[k] = this.model.alleleValue(site, edges[k]);
						// A negative observed allele agrees with any edge.
						agrees &= rows[k][site] < 0 || rows[k][site] == alleles[k];
						p *= this.model.weight(site, edges[k]);
					}
					if ( !agrees || !formsGenotype(alleles, c1[site], c2[site]) ) continue;
					keys.add(edges);
					probs.add(Double.valueOf(p));
					// compat keeps the incoming mass before this site's edge weights.
					compat.add(Double.valueOf(m));
					total += p;
				}
			}
			int n = keys.size();
			char[] k = new char[4 * n];
			byte[] a = new byte[4 * n];
			double[] pr = new double[n], cw = new double[n];
			mass = new HashMap();
			for ( int i = 0; i < n; i++ )
			{
				char[] edges = (char[])keys.get(i);
				long child = 0;
				for ( int j = 0; j < 4; j++ )
				{
					k[4 * i + j] = edges[j];
					a[4 * i + j] = this.model.alleleValue(site, edges[j]);
					// Packs the four next-node keys in the same order as the unpacking above.
					child = (child << 16) | this.model.nextKey(site, edges[j]);
				}
				pr[i] = ((Double)probs.get(i)).doubleValue() / (normalize ? total : 1.0);
				cw[i] = ((Double)compat.get(i)).doubleValue();
				Double old = (Double)mass.get(Long.valueOf(child));
				// States that lead into the same four nodes are merged by maximum or by sum.
				double v = old == null ? pr[i] : mostLikely ? Math.max(old.doubleValue(), pr[i]) : old.doubleValue() + pr[i];
				mass.put(Long.valueOf(child), Double.valueOf(v));
			}
			this.sites[site] = new SiteState(site, k, a, pr, cw);
		}
		// The cursor starts past the end, so nextSite returns the last site first.
		this.cursor = this.sites.length;
	}

	/** True when one allele of the first two and one of the last two form the genotype c1, c2. */
	private static boolean formsGenotype(byte[] x, byte c1, byte c2)
	{
		for ( int i = 0; i < 2; i++ )
			for ( int j = 2; j < 4; j++ )
				if ( ConsistencyCheck.isPairConsistent(c1, c2, x[i], x[j]) ) return true;
		return false;
	}

	/** The site before the last one returned, the last site first. */
	SiteState nextSite()
	{ return this.sites[--this.cursor]; }
}
