/*
 * Declares the contract for filling per-site likelihood values from two input sequences.
 */
package phaser;

public interface LikelihoodCalculator
{
	double[] compute(byte[] in1, byte[] in2, double[] out);
}
