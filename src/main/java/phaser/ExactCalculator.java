package phaser;

import model.Alignment;

/**
 * The exact per-marker probability that an individual's two haplotypes are identical by descent,
 * from a forward-backward pass through a BlockWindow.
 */
public final class ExactCalculator implements LikelihoodCalculator
{
	private final BlockWindow window;

	/**
	 * @param prior the prior probability that a marker is HBD
	 * @param rate the rate of HBD starts and ends per unit of marker position
	 * @param hbdError the probability that an allele of an HBD pair differs
	 */
	public ExactCalculator(Alignment model, MarkerInfo markers, double prior, double rate, double hbdError)
	{ this.window = new BlockWindow(model, markers, prior, rate, hbdError); }

	@Override
	public double[] compute(byte[] in1, byte[] in2, double[] out)
	{
		// A new array is made whenever out cannot hold exactly one value per marker.
		if ( out == null || out.length != in1.length ) out = new double[in1.length];
		this.window.reset(in1, in2, false, false);
		// The window yields markers from last to first, and each node writes at its own last
		// position, so m only counts the steps.
		for ( int m = in1.length - 1; m >= 0; m-- )
		{
			BlockNode node = this.window.next();
			out[node.lastPosition()] = node.posterior();
		}
		return out;
	}
}
