package assoc;

/*
	Stores a distribution without its leading and trailing zeros,
	together with the index of the first stored element.
*/

public final class TrimmedDistribution
{

	private double[] values = null;
	private int offset = -1;

	/*
		Leading and trailing zero values are dropped.
	 */
	public TrimmedDistribution(double[] x, int offset)
	{
		// Enforce pre-conditions:
		//  x = not null
		//  x must contain at least one element
		//  x[] must contain at least one non-zero element
		if (x == null) throw new NullPointerException("double[] array is null");
		if (x.length == 0) throw new IllegalArgumentException("array as no elements");
		int first = 0;
		int last = x.length - 1;
		while (first < x.length && x[first] == 0) first++;
		while (last > first && x[last] == 0) last--;
		// first > last only when every element is zero.
		if (first > last) throw new IllegalArgumentException("array has no nonzero elements");

		// The stored offset moves by the number of leading zeros dropped; offset 3 with two
		// leading zeros stores 5.
		this.offset = offset + first;
		this.values = new double[last - first + 1];
		for (int i = first; i <= last; i++)
		{ this.values[i - first] = x[i]; }
	}


	/**
	 * Any index outside the stored range reads as 0.0, the value of the trimmed zeros.
	 */
	public final double valueAt(int i)
	{ return (i < this.offset || i >= this.offset + this.values.length) ? 0.0 : this.values[i - this.offset]; }


	@Override
	public final String toString()
	{
		String sep = " ";
		StringBuilder sb = new StringBuilder();
		sb.append("[");
		sb.append(this.offset);
		sb.append(", ");
		sb.append(this.offset + this.values.length - 1);
		sb.append("]");
		for (int i = 0; i < this.values.length; i++)
		{
			sb.append(sep);
			sb.append(this.values[i]);
		}
		return sb.toString();
	} // toString()
} // class TrimmedDistribution
