package phaser;

final class Interleaver
{
	private Interleaver() {}

	/**
	 * Fills buffer with buffer.length / row.length copies of each group of group bytes of row, the
	 * copies of one group adjacent.
	 */
	static void interleave(byte[] row, byte[] buffer, int group)
	{
		// For example, a row of 4, a buffer of 12 and a group of 2 put each pair three times in a
		// row.
		int copies = buffer.length / row.length;
		for ( int g = 0, k = 0; g < row.length; g += group )
			for ( int c = 0; c < copies; c++, k += group )
				System.arraycopy(row, g, buffer, k, group);
	}
}
