package assoc;

import java.util.Arrays;

/**
 * Index lists over haplotype positions. minorIdx has one entry per minor haplotype. domIdx has one
 * entry per individual carrying at least one minor allele, and recIdx one per individual carrying
 * two. For both, the entry is the individual's first position.
 */
public class Marker {
	private String markerId=null;
	// alleles can be coded with 0,1,2,... 
	private int[] minorIdx=null;
	private int[] domIdx=null;
	private int[] recIdx=null;
	
	private String refAllele=null;
	private String minorAllele=null;
	private int alleleCount=Integer.MIN_VALUE;
	private boolean refIsMinor=true;

	/**
	 * 
	 * Store minority allele indices
	 * 
	 * @param id
	 * @param allele
	 * @param data for trait (case/control) analysis 
	 */
	public Marker(String id, String allele,boolean[] data) {
		if(id==null)
			throw new NullPointerException("id==null");
		if(allele==null)
			throw new NullPointerException("allele==null");
		if(data.length==0)
			throw new IllegalArgumentException("data.length==0");
		markerId=id;
		refAllele=allele;
		alleleCount = data.length;
		// This call must come first: it allocates the index arrays at the exact sizes that the
		// loop below fills.
		refIsMinor = initFromTraits(data);
		// A leading "!" marks the complement of the reference allele.
		minorAllele=refIsMinor ? refAllele : "!"+allele;
		int mi=-1, d=-1, r=-1;
		final boolean h=refIsMinor;
		// Haplotypes 2k and 2k+1 make up one individual. If the reference is not minor, false
		// flags count as minor.
		for(int i=1; i<data.length; i+=2) {
			int s1=i-1;
			boolean a1 = data[s1]==h;
			boolean a2 = data[i]==h;
			if(a1 && a2) { // recessive(2*minor)
				minorIdx[++mi] = s1;
				minorIdx[++mi] = i;
				recIdx[++r] = s1;
				domIdx[++d] = s1;
			}
			else if(a1) {  // het
				minorIdx[++mi] = s1;
				domIdx[++d] = s1;
			}
			else if(a2) {	// het
				minorIdx[++mi] = i;
				domIdx[++d] = s1; 
			}
		}
		// An unpaired last haplotype counts only toward the minor alleles, never toward dom or
		// rec.
		if((data.length&1)==1) {
			// handle the odd haplotype:
			if(data[data.length-1]==h) // minor - list index
				minorIdx[++mi] = data.length-1;
		}
		// The counts from the first pass must match the fill from this pass exactly.
		assert(mi==minorIdx.length-1);
		assert(d==domIdx.length-1);
		assert(r==recIdx.length-1);
	}
	/**
	 * 
	 * Store minority allele indices
	 * 
	 * @param id
	 * @param allele
	 * @param minorCode allele code counted as the minor allele
	 * @param data allele codes, two per individual
	 */
	public Marker(String id, String allele, int minorCode, int[] data) {
		if(id==null)
			throw new NullPointerException("id==null");
		if(allele==null)
			throw new NullPointerException("allele==null");
		if(data.length==0)
			throw new IllegalArgumentException("data.length==0");
		markerId=id;
		refAllele=allele;
		alleleCount = data.length;
		refIsMinor = initFromAlleles( minorCode, data);
		minorAllele=refIsMinor ? refAllele : "!"+allele;
		int mi=-1, d=-1, r=-1;
		final boolean h=refIsMinor;
		for (int i=1; i<data.length; i+=2) {
			int s1=i-1;
			// XOR with !h flips the test when the reference is not minor, so every code other than
			// minorCode then counts as minor.
			boolean a1 = (data[s1]==minorCode)^!h; // ref allele is minor allele
			boolean a2 = (data[i] ==minorCode)^!h;
			if(a1 && a2) { // recessive(2*minor)
				minorIdx[++mi] = s1;
				minorIdx[++mi] = i;
				recIdx[++r]=s1;
				domIdx[++d]=s1;
			}
			else if(a1) {  // het
				minorIdx[++mi] = s1;
				domIdx[++d]=s1;
			}
			else if(a2) {	// het
				minorIdx[++mi] = i;
				domIdx[++d]=s1;
			}
		}
		if((data.length&1)==1) {
			// handle the odd haplotype:
			if(((data[data.length-1]==minorCode))^!h) // minor - list index
				minorIdx[++mi] = data.length-1;
		}
		assert(mi==minorIdx.length-1);
		assert(d==domIdx.length-1);
		assert(r==recIdx.length-1);
	}

	private boolean initFromAlleles(int  minorCode, int[] data) {
		int  nMinor=0, nR=0, nD=0;
		for(int i=1; i<data.length; i+=2) {
			boolean a1 = data[i-1]==minorCode;
			boolean a2 = data[i]==minorCode;
			if(a1 && a2) { // recessive 
				++nR; ++nD; nMinor+=2; 
			}
			else if(a1^a2) {// het
				++nD; ++nMinor;
			} // else both are 0-s => no minor alleles
		}
		if((data.length&1)==1) {
			// handle the odd haplotype:
			if(((data[data.length-1]==minorCode))^!refIsMinor) // minor - list index
				++nMinor;
		}
		// Example: 6 haplotypes with 4 counted gives 4 > 2, so minor becomes 2. With 3
		// individuals, dom = 3 - nR and rec = 3 - old nD. A tie keeps the reference as minor.
		if(nMinor>(data.length-nMinor)) {
			// the other allele is the minor one: count its occurrences instead
			refIsMinor=false;
			nMinor=data.length-nMinor;
			final int t=nD;
			nD = data.length/2 - nR;
			nR = data.length/2 - t;
		}
	
		recIdx = new int[nR];
		domIdx = new int[nD];
		minorIdx = new int[nMinor];
		return refIsMinor;
	}


	private boolean initFromTraits(final boolean[] data) {
		int  nMinor=0, nR=0, nD=0;
		for(int i=1; i<data.length; i+=2) {
			final boolean a1 = data[i-1];
			final boolean a2 = data[i];
			if(a1 && a2) { // recessive 
				++nR; ++nD; nMinor+=2; 
			}
			else if(a1^a2) {// het
				++nD; ++nMinor;
			} // else both 0-s => no minor alleles
		}
		if((data.length&1)==1) {
			// handle the odd haplotype:
			if(data[data.length-1]) // on minor list
				++nMinor;
		}
		if(nMinor>(data.length-nMinor)) {
			// the other value is the minor one: count its occurrences instead
			refIsMinor=false;
			nMinor=data.length-nMinor;
			final int t=nD;
			nD = data.length/2 - nR;
			nR = data.length/2 - t;
		}
	
		recIdx = new int[nR];
		domIdx = new int[nD];
		minorIdx = new int[nMinor];
		return refIsMinor;
	}

	public final String getMarkerId() {
		return markerId;
	}
	
	public final String getRefAllele() {
		return refAllele;
	}
	
	public final int countMinorAlleles(final boolean[] trait) {
		return countAlleles(minorIdx, trait);
	}

	public final int countRecessive(final boolean[] trait) {
		return countAlleles(recIdx, trait);
	}

	public final int countDominant(final boolean[] trait) {
		return countAlleles(domIdx, trait);
	}

	/**
	 * @return  number of stored minor-allele indices
	 */
	public final int minorCount() {
		return minorIdx.length;
	}
	public final int domCount() {
		return domIdx.length;
	}
	public final int recCount() {
		return recIdx.length;
	}
	
	@Override
	public String toString() {
		final String lineSeparator = System.getProperty("line.separator");//read operating system-specific line separator
		StringBuilder sb = new StringBuilder();
		sb.append("id="+markerId);
		sb.append(" refAllele="+refAllele);
		sb.append(" minorAllele="+minorAllele);
		sb.append(" refIsMinor="+refIsMinor);
		sb.append(" alleleCount="+alleleCount);
		sb.append(lineSeparator);
			
		sb.append("minorAlleles = "+Arrays.toString(minorIdx));
		sb.append(lineSeparator);
		sb.append("dom = "+Arrays.toString(domIdx));
		sb.append(lineSeparator);
		sb.append("rec = "+Arrays.toString(recIdx));
		return sb.toString();
	}

	private int countAlleles(final int[] idx, final boolean[] trait) {
		// Indices are positions in the data array, so trait must have the same length.
		if(trait.length!=alleleCount) {
			String s = "trait.length="+trait.length +" != "+alleleCount;
			throw new IllegalArgumentException(s);
		}
		int cnt = 0;
		for(int i : idx) {
			if(trait[i])
				++cnt;
		}
		return  cnt;
	}
}
