/*
 * Writes the final association results. The constructor saves the permutation minimum p-values to
 * a .null file and keeps them sorted. writeResults rewrites each line of a raw p-value file, as
 * produced by writeLocus, into an aligned .pval table. When permutation values exist, each row
 * also gets a permutation p-value from the rank of its min_p among them. Rows under 0.2 are copied
 * to the log, with a heading before the first and a count at the end.
 */
package assoc;

import util.CloseableIterator;
import util.FileLines;
import util.FileWriters;
import util.LineSplitter;
import java.io.PrintWriter;
import java.util.Arrays;

public final class PValueWriter
{
    private String pValueFile = null;
    private String outPrefix = null;
    private PrintWriter log = null;
    private double[] minPValues = null;
    private String[] testNames = null;
    private double maxMinP = -1;
    private double pvalDenominator = Double.NaN;
    
    private int significantCount = 0;

	private static final String lineSeparator = System.getProperty("line.separator");

    public PValueWriter(String pValueFile, String outFilePre,
    	PrintWriter log, double[] nullMinPValues, AssociationTests test)
    {
    	if ( outFilePre == null ) throw new NullPointerException("outPrefix==null");
        if ( pValueFile == null ) throw new NullPointerException("pValueFile==null");
        if ( log == null ) throw new NullPointerException("log==null");
        if ( nullMinPValues == null ) throw new NullPointerException("nullMinPValues==null");
        if ( test == null ) throw new NullPointerException("test==null");

        this.outPrefix = outFilePre;
        this.pValueFile = pValueFile;
        
        this.log = log;
        this.minPValues = nullMinPValues;

        this.testNames = test.columnNames.clone();

        // *.null file is always written.
        PrintWriter out = FileWriters.open(outFilePre + ".null");
        // Values are written in the caller's order, before sorting.
        for ( double pValue:nullMinPValues )
        { out.println(String.format("%5.5e", pValue)); }
        out.close();

        // Sorts the caller's array in place, since minPValues refers to the same array; rankPValue
        // depends on this order.
        Arrays.sort(nullMinPValues);
        if ( nullMinPValues.length > 0 )
        	this.maxMinP = nullMinPValues[nullMinPValues.length-1];
        // With n permutations the rank is divided by n+1, so the smallest possible permutation
        // p-value is 1/(n+1).
        this.pvalDenominator = nullMinPValues.length + 1.0;

    }// constructor

    public final void writeResults()
    {
    	PrintWriter out = FileWriters.open(this.outPrefix + ".pval");

    	out.println(this.header());

        CloseableIterator it = FileLines.iterator(this.pValueFile);
        while ( it.hasNext() )
        { this.writeRow((String)it.next(), out); }
        
        // Closes the file behind the iterator.
        it.close();

        out.close();

        if ( this.minPValues.length > 0 )
        {
        	String noun = this.significantCount == 1 ? " allele " : " alleles ";
        	double sigPValue = 0.20;
        	String perm = lineSeparator + this.significantCount + noun +
        		"with permutation p-value < " + sigPValue;
        	this.log.println(perm);
        }

    } // writeResults()

    private String header()
    {
    	StringBuilder sb = new StringBuilder();
    	sb.append(String.format("%-15s", "Marker"));
    	sb.append("\t");
    	sb.append(String.format("%7s", "Allele"));
    	sb.append("\t");
    	for ( String td:this.testNames )
    	{
    		sb.append(String.format("%11s", td));
    		sb.append("\t");
    	}
    	sb.append(String.format("%11s", "min_p"));
    	if ( minPValues.length > 0 )
    	{
    		sb.append("\t");
        	sb.append(String.format("%11s", "min_p_perm"));
    	}

    	return sb.toString();
    }

    private void writeRow(String line, PrintWriter out)
    {
    	StringBuilder buffer = new StringBuilder(120);

        String[] fields = LineSplitter.split(line);

        buffer.append(String.format("%-15s", fields[0]));
        buffer.append("\t");
        buffer.append(String.format("%7s", fields[1]));

        double lastStat = -1.0;
        for ( int i = 2; i < fields.length; i++ )
        {
        	buffer.append("\t");
        	lastStat = Double.parseDouble(fields[i]);
        	buffer.append(String.format("%11.4g", lastStat));
        }

        // The last parsed column is taken as the value to rank, which writeLocus writes as the
        // min_p column, the smallest p-value of the row.
        double pValue = lastStat;
        if ( this.minPValues.length > 0 )
        {
        	// Values at or above the largest null minimum get 1.0 directly, which also keeps the
        	// scan in rankPValue inside the array.
        	double permPValue = pValue < this.maxMinP ? rankPValue(pValue) : 1.0D;
        	buffer.append("\t");
        	buffer.append(String.format("%11.4g", permPValue));

        	if ( permPValue < 0.2 )
        	{
        		this.significantCount += 1;
                // The heading and column header go to the log once, just before the first
                // significant row.
                if ( this.significantCount == 1 )
                {
                	String line1 = "Alleles with permutation p-values less than 0.20:";
                	this.log.println();
                	this.log.println(line1);
                	this.log.println();
                	this.log.println(this.header());
                }
            	this.log.println(buffer.toString());
        	}
        }
        out.println(buffer.toString());
    }//writeRow(String, PrintWriter)

    /*
     * minPValues[] is the sorted array of minimum p-values, one per
     * permutation. Returns (number of those not above the value, plus one)
     * divided by (number of permutations plus one).
     */
    private double rankPValue(double pValue)
    {
    	// A miss returns -(insertion point)-1, so -i is the count of values below pValue plus one;
    	// with [0.01, 0.05, 0.3] and 0.04 that gives 2/4 = 0.5. On a hit, the loop moves i to the
    	// first value above pValue, so 0.05 gives (2+1)/4 = 0.75.
    	int i = Arrays.binarySearch(this.minPValues, pValue);
    	if ( i < 0 )
    		return -i / this.pvalDenominator;
    	while(this.minPValues[++i] <= pValue);
    	return (i + 1) / this.pvalDenominator;
    } // rankPValue()

    public static void writeLocus(Marker m, double[] statistics, PrintWriter out)
    {
        StringBuilder sb = new StringBuilder();
        sb.append(m.getMarkerId());
        sb.append("\t");
        sb.append(m.getRefAllele());
        sb.append("\t");

        // Each statistic is followed by a tab and the Statistics.minimum value comes last, giving
        // the columns writeRow parses, with the last one taken as min_p.
        for ( int j = 0; j < statistics.length; j++ )
        {
            sb.append(statistics[j]);
            sb.append("\t");
        }
        sb.append(Statistics.minimum(statistics));
        out.println(sb.toString());
    } // writeLocus()
} // class PValueWriter
