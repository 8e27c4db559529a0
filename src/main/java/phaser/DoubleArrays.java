package phaser;

final class DoubleArrays
{
	private DoubleArrays() {}

	/** The array itself when it holds n values, else a copy grown to n. */
	static double[] ensureCapacity(int n, double[] array)
	{ return array.length >= n ? array : java.util.Arrays.copyOf(array, n); }
}
