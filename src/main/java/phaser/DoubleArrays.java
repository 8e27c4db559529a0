package phaser;

import java.util.Arrays;

final class DoubleArrays
{
	private DoubleArrays() {}

	/** The array itself when it holds n values, else a copy grown to n. */
	static double[] ensureCapacity(int n, double[] array)
	{ return array.length >= n ? array : Arrays.copyOf(array, n); }
}
