package phaser;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * Weights of pairs of model keys, kept in the order the pairs were first put.
 */
final class PairMatrix
{
	private final Map index = new HashMap();
	private char[] first, second;
	private double[] values;
	private int size = 0;

	PairMatrix(int capacity)
	{
		// Capacity is at least one, so the doubling in entry never stays at zero.
		capacity = Math.max(capacity, 1);
		this.first = new char[capacity];
		this.second = new char[capacity];
		this.values = new double[capacity];
	}

	void clear()
	{
		// The arrays keep their length and old contents, and size 0 hides those contents.
		this.index.clear();
		this.size = 0;
	}

	/** The index of the pair, a new entry of weight 0 if it had none. */
	private int entry(char a, char b)
	{
		// Both keys are 16-bit chars, so each ordered pair gets its own key, and (a, b) and (b, a)
		// are separate entries.
		Integer key = Integer.valueOf((a << 16) | b);
		Integer i = (Integer)this.index.get(key);
		if ( i != null ) return i.intValue();
		if ( this.size == this.values.length )
		{
			this.first = Arrays.copyOf(this.first, 2 * this.size);
			this.second = Arrays.copyOf(this.second, 2 * this.size);
			this.values = Arrays.copyOf(this.values, 2 * this.size);
		}
		this.first[this.size] = a;
		this.second[this.size] = b;
		this.values[this.size] = 0.0;
		this.index.put(key, Integer.valueOf(this.size));
		return this.size++;
	}

	/** Adds w to the pair's weight. */
	void add(char a, char b, double w)
	{
		int i = this.entry(a, b);
		this.values[i] += w;
	}

	/** Keeps the larger of the pair's weight and w. */
	void putMax(char a, char b, double w)
	{
		int i = this.entry(a, b);
		this.values[i] = Math.max(this.values[i], w);
	}

	int size()
	{ return this.size; }

	char firstKey(int i)
	{ return this.first[i]; }

	char secondKey(int i)
	{ return this.second[i]; }

	double value(int i)
	{ return this.values[i]; }

	/** The pair's weight, 0 when it has none. */
	double get(char a, char b)
	{
		Integer i = (Integer)this.index.get(Integer.valueOf((a << 16) | b));
		// get never creates an entry, unlike add and putMax.
		return i == null ? 0.0 : this.values[i.intValue()];
	}
}
