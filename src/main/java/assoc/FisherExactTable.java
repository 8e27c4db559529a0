/*
 * Precomputes and looks up tail sums of the hypergeometric distribution for fixed numbers of cases
 * and controls, as used by Fisher's exact test. Each row r holds one entry per possible count k of
 * cases among r chosen items. computeRow builds the probabilities, and accumulate turns them into
 * running sums taken inward from both tails; the result is stored trimmed in a
 * TrimmedDistribution. Only rows 0 to total/2 are kept, and probabilityOf serves larger rows
 * through the complementary row.
 */
package assoc;

public final class FisherExactTable
{
    private final int cases;
    private final int controls;
    private final int total;
    private final boolean eager;
    
    private TrimmedDistribution[] rows = null;

    public FisherExactTable(int cases, int controls, boolean eager)
    {
    	if ( cases < 1 || controls < 1 )
    	{
        	String errorMessage = "count < 1: cases=" + cases + "; controls=" + controls;
    		throw new IllegalArgumentException(errorMessage);
    	}
    	
        this.cases = cases;
        this.controls = controls;
        this.total = cases+controls;
        this.eager = eager;

        // For total 10 this gives 6 rows, indexes 0 to 5. Row r starts at k = max(0, r-controls),
        // the offset stored with it.
        this.rows = new TrimmedDistribution[(this.total+2)/2];
        
        if ( eager )
            for (int i = 0; i < this.rows.length; i++)
            {
                double[] table = computeRow(cases, controls, i);
                int offset = Math.max(0, i-controls);
                FisherExactTable.accumulate(table);
                this.rows[i] = new TrimmedDistribution(table, offset);
            }
    }// constructor

    /*
     * Accumulated probability for k cases out of r; rows in the upper half
     * are looked up through their complement. When not eager, a row is
     * built on first use.
     */
    public final double probabilityOf(int k, int r)
    {
        // A k outside a row's stored range gets 0.0 from valueAt.
        if (k > r)
        { throw new IllegalArgumentException("k > r: k=" + k + " r=" + r); }

        if (r > this.total)
        { throw new IllegalArgumentException("r > n: r=" + r + " n=" + this.total); }

        // Choosing r items leaves out total-r, with cases-k of the cases among them. For example,
        // with cases 4 and total 10, r 7 and k 3 become r 3 and k 1.
        if (r >= this.rows.length)
        {
            k = this.cases - k;
            r = this.total - r;
        }

        if ( !this.eager && this.rows[r] == null )
        {
        	double[] table = computeRow(this.cases, this.controls, r);
        	int offset = Math.max(0, r-this.controls);
        	FisherExactTable.accumulate(table);
        	this.rows[r] = new TrimmedDistribution(table, offset);
        }
        return this.rows[r].valueAt(k);
    }

    private static double[] computeRow(int cases, int controls, int factorCount)
    {
        checkArgs(cases, controls, factorCount);

        final int total = cases+controls;
        final int minK = Math.max(0, factorCount-controls);
        final int maxK = Math.min(cases, factorCount);

        // Approximate the mode by the expected number of cases.
        final int mode = (int)Math.round((double)cases * factorCount / total);
        
        // The table has one entry per feasible k, at index k-minK. For example, cases 4, controls
        // 6 and r 3 give k 0..3, mode round(1.2)=1 and loIndex 1.
        double[] table = new double[maxK-minK+1];

        int loIndex = mode-minK;
        
        /*
            Probability at the mode, built as a running product of ratios
            to avoid overflow and underflow.
        */ {
            int r = factorCount, b = controls, a = cases, k = mode;
            checkArgs(a, b, r);
            if (k < 0) throw new IllegalArgumentException("k<0: k = " + k);

        	double result;
        	if ( k > Math.min(a, r) ) result = 0.0D;
        	else if ( k < Math.max(0, r - b) ) result = 0.0D;
        	else
        	{
	            int N = a+b;   // total size of population
	            result = 1.0D;
	            int rk = r-k;

	            // C(a,k)C(b,r-k)/C(N,r) is split into ratios a/k, b/(r-k) and r/N. Each pass
	            // multiplies one r/N factor with the smaller pending ratio. A ratio whose count
	            // has run out divides by zero, becomes infinite and is never picked again. For
	            // a=4, b=6, r=3, k=1 the product runs 0.9, 0.8, 0.5, which equals
	            // C(4,1)C(6,2)/C(10,3).
	            double a1 = (double)a-- / k--;
	            double b1 = (double)b-- / rk--;

	            while (r > 0)
	            {
	                double r1 = (double)r-- / N--;
	                if (a1 < b1)
	                {
	                    result *= a1 * r1;
	                    a1 = (double)a-- / k--;
	                }
	                else
	                {
	                    result *= b1 * r1;
	                    b1 = (double)b-- / rk--;
	                }
	            }
        	}

            table[loIndex] = result;
        }

        // Walk up from the mode using the ratio of successive terms.
        for (int i = loIndex+1, hi=cases-mode+1,
            h=mode,
            pc=factorCount-mode+1, nc=total-cases-factorCount+mode;
            i < table.length; i++)
        {
            hi--;
            pc--;
            // Uses P(k+1)/P(k) = (cases-k)(r-k)/((k+1)(controls-r+k+1)). In the example, table[2]
            // = 3*2*0.5/(2*5) = 0.3 and table[3] = 1/30.
            double num = (hi*pc) * table[i-1];
            h++;
            nc++;
            double denom = ((h)*(nc));

            table[i] = num / denom;
        }

        // Walk down from the mode the same way.
        for (int i = loIndex-1, lo=mode+1,
            l=cases-mode,
            nl=total-cases-factorCount+mode+1,
            pb=factorCount-mode;
            i >= 0; i--)
        {
            lo--;
            nl--;
            // Uses P(k-1)/P(k) = k(controls-r+k)/((cases-k+1)(r-k+1)). In the example, table[0] =
            // 1*4*0.5/(4*3) = 1/6.
            double num = (lo*nl) * table[i+1];
            l++;
            pb++;
            double denom = (l*pb);

            table[i] = num / denom;
        }

        return table;
    }// computeRow()

    private static void checkArgs(int cases, int controls, int factorCount)
    {
        if ( cases < 0 || controls < 0 || factorCount < 0 )
        {
        	String errorMessage = "Negative Argument: cases=" + cases
        		+ "; controls=" + controls + "; factorCount=" + factorCount;
        	throw new IllegalArgumentException(errorMessage);
        }

        if( factorCount > cases+controls )
        { 
        	String errorMessage = "factorCount > cases + controls: cases=" + cases
        		+ "; controls=" + controls + "; factorCount=" + factorCount;
            throw new IllegalArgumentException(errorMessage);
        }
    }// checkArgs()

    public final int getCases()
    { return this.cases; }

    public final int getControls()
    { return this.controls; }

    // Turns the probabilities into sums accumulated from both ends, smaller end first.
    private static void accumulate(double[] x)
    {
    	// End values whose relative difference is under this tolerance count as equal, so both get
    	// the same sum.
    	double tolerance = 1.0E-13;
    	
        int i = 0;
        int j = x.length-1;
        double p1 = 0.0;

        if ( x.length == 0 )
        {
            return;
        }
        else if ( x.length == 1 )
        {
            x[0] = 1.0;
            return;
        }

        // Each pass adds the smaller end value to the running total, stores the total in its place
        // and moves inward. A single middle entry left over gets 1.0. For [1/6, 1/2, 3/10, 1/30]
        // this yields [0.2, 1.0, 0.5, 1/30].
        while ( i < j )
        {
            double p2 = x[i];
            double p3 = x[j];

            if ( Math.abs(p2 - p3) / (Math.max(p2, Double.MIN_VALUE)) < tolerance )
            {
                p1 += p2+p3;
                x[i++] = p1;
                x[j--] = p1;
            }
            else if ( x[i] < x[j] )
            {
                p1 += p2;
                x[i++] = p1;
            }
            else
            {
                p1 += p3;
                x[j--] = p1;
            }
        }

        if ( i == j )
        {
            x[i] = 1.0;
        }
    }

    @Override
    public final String toString()
    {
        String endl = System.getProperty("line.separator");
        StringBuilder sb = new StringBuilder();
        sb.append("cases=");
        sb.append(this.cases);
        sb.append("; controls=");
        sb.append(this.controls);
        sb.append(endl);
        for (int i = 0; i < this.rows.length; i++)
        {
            sb.append(this.rows[i]);
            sb.append(endl);
        }

        return sb.toString();
    }
} // Class FisherExactTable
