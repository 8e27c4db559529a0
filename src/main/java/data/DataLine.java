package data;

import java.util.Arrays;

/**
 * One marker of a data file: its allele names and the allele index of every haplotype column.
 * When hasMissingAllele() is true, index 0 stands for the missing allele.
 */
public class DataLine
{
	private final String markerName;
	private final String[] alleleNames;
	/**
	 * Allele index of every kept haplotype column, in column order; each value indexes
	 * alleleNames.
	 */
	private final int[] groupMap;
	private final boolean missing;

	/**
	 * The arrays are stored as given, and groupMap() returns this same array.
	 */
	public DataLine(String markerName, String[] alleleNames, int[] groupMap, boolean missing)
	{
		this.markerName = markerName;
		this.alleleNames = alleleNames;
		this.groupMap = groupMap;
		this.missing = missing;
	}

	public final String markerName()
	{ return this.markerName; }

	public final int alleleCount()
	{ return this.alleleNames.length; }

	public final String alleleName(int i)
	{ return this.alleleNames[i]; }

	public final int[] groupMap()
	{ return this.groupMap; }

	public final boolean hasMissingAllele()
	{ return this.missing; }

	@Override
	public String toString()
	{ return this.markerName + " " + Arrays.toString(this.alleleNames); }
}
