package phaser;

import model.Alignment;
import java.util.Random;

/**
 * The per-marker probability that an individual's two haplotypes are identical by descent,
 * estimated from SAMPLES paths drawn backward through a BlockWindow: the state of the last
 * marker in proportion to its forward value, then each earlier state in proportion to its
 * forward value times its probability of moving into the state drawn after it.
 */
public final class SamplingCalculator implements LikelihoodCalculator
{
	private static final int SAMPLES = 400;

	private final BlockWindow window;
	/**
	 * The seed is fixed, so the same inputs give the same estimates on every run.
	 */
	private final Random random = new Random(SAMPLES);

	/** The parameters are ExactCalculator's. */
	public SamplingCalculator(Alignment model, MarkerInfo markers, double prior, double rate, double hbdError)
	{ this.window = new BlockWindow(model, markers, prior, rate, hbdError); }

	@Override
	public double[] compute(byte[] in1, byte[] in2, double[] out)
	{
		if ( out == null || out.length != in1.length ) out = new double[in1.length];
		// The window hands out nodes from the last marker down, one per call.
		this.window.reset(in1, in2, false, false);
		int[] states = new int[SAMPLES];
		BlockNode later = null;
		for ( int m = in1.length - 1; m >= 0; m-- )
		{
			BlockNode node = this.window.next();
			double[] last = new double[node.size()];
			// last is filled only at the last marker, where no later node exists; elsewhere it is
			// unused.
			for ( int i = 0; later == null && i < last.length; i++ ) last[i] = node.forward(i);
			int shared = 0;
			for ( int s = 0; s < SAMPLES; s++ )
			{
				// Each of the 400 paths continues from its own state at the later marker.
				states[s] = later == null ? PairStateTable.choose(this.random, last, false)
					: node.sample(this.random, later, states[s]);
				if ( node.isHbd(states[s]) ) shared++;
			}
			// For example, 100 of 400 paths in a shared state give 0.25.
			out[node.lastPosition()] = shared / (double)SAMPLES;
			later = node;
		}
		return out;
	}
}
