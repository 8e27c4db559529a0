/*
 * Reads family groups of four haplotype rows and writes them out as rows of three. writeSamples
 * and writeHaplotypes pass each group of four to a FullTrioSampler or HalfTrioSampler.
 * sampleHaplotypes and writeConstrained work marker by marker: they check each group of four for
 * consistency, orient its alleles in resolveHaplotypes, and then write either three bytes per
 * group or constraint copies repaired by applyConstraint. All random choices come from one
 * per-writer Random, so the output depends on its seed and on the order in which the methods are
 * called.
 */
package phaser;

import util.CloseableIterator;
import util.FileRowSource;
import util.FileWriters;
import model.Alignment;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Random;
import java.util.Set;

public class TrioWriter implements Individual {

   /**
    * One Random seeded with seed yields one seed per file, in file order, so the same seed and
    * file list always give the same per-writer streams. Each file is wrapped in its own
    * GenotypeInput and TrioWriter.
    */
   public static Individual[] create(File[] gtFiles, MarkerInfo markers,
      Set exclude, long seed, boolean isTrio, boolean reportFirst) {
      Random rand = new Random(seed);
      Individual[] samples = new Individual[gtFiles.length];
      for (int j=0; j<samples.length; j++) {
         GenotypeInput gt = new GenotypeInput(gtFiles[j], markers, exclude);
         samples[j] = new TrioWriter(gt, rand.nextLong(), isTrio, reportFirst);
      }
      return samples;
   }

   private TrioWriter(GenotypeInput input, long seed, boolean isTrio, boolean reportFirst) {
      this.input = input;
      this.rnd = new Random(seed);
      this.isTrio = isTrio;
      this.reportFirst = reportFirst;
   }

   private final GenotypeInput input;
   private final Random rnd;
   private final boolean isTrio;
   private final boolean reportFirst;

   /**
    * Reads the haplotypes four at a time, forward or reversed, and writes three rows per requested
    * sample for each group. The sampler gets a fresh seed from rnd on each call, so repeated calls
    * give different draws.
    */
   @Override
   public final void writeSamples(boolean reverse, Alignment map, 
                                  File outfile, int nSamples) {
      final int nLines = input.rowLength();
      CloseableIterator iter = (reverse) ? input.reverseHaplotypes() : input.haplotypes();

      TrioSampler sampler = (isTrio) ? new FullTrioSampler(map, rnd.nextLong()) :
         new HalfTrioSampler(map, rnd.nextLong());
      DataOutputStream out = FileWriters.dataOutputStream(outfile, false);

      // The buffer is filled again for every group of four. Its rows come in consecutive triples,
      // one triple per sample, which the inner loop writes in order.
      byte[][] samples = new byte[3*nSamples][nLines];
      final int nHaps = input.nHaplotypes();
      // Each pass consumes exactly four rows from the iterator, so the loop assumes nHaplotypes is
      // a multiple of four.
      for (int j=0; j<nHaps; j+=4) {
         byte[] first = (byte[]) iter.next();
         byte[] second= (byte[]) iter.next();
         byte[] third = (byte[]) iter.next();
         byte[] fourth= (byte[]) iter.next();
         sampler.sample(first, second, third, fourth, samples);
         for (int k=0, len=3*nSamples; k<len; k+=3) {
            StreamWriter.write(samples[k  ], out);
            StreamWriter.write(samples[k+1], out);
            StreamWriter.write(samples[k+2], out);
         }
      }
      iter.close();
      FileWriters.close(out);
   }

   /**
    * This writer keeps no accumulated temp file, so copies are written exactly as ordinary
    * samples.
    */
   @Override
   public final void writeSampleCopies(boolean reverse, Alignment map, 
                                       File outfile, int nSamples) {
      writeSamples(reverse, map, outfile, nSamples);
   }

   /**
    * Uses sampler.phase instead of sampling: each group of four rows yields one set of three rows,
    * written as mother, father, haplo. The assert checks that the iterator held no rows beyond the
    * last full group.
    */
   @Override
   public final void writeHaplotypes(boolean reverse, Alignment map, File outfile) {
      final int nLines = input.rowLength();
      CloseableIterator iter = (reverse) ? input.reverseHaplotypes() : input.haplotypes();
      TrioSampler sampler = (isTrio) ? new FullTrioSampler(map, rnd.nextLong()) :
         new HalfTrioSampler(map, rnd.nextLong());
      DataOutputStream out = FileWriters.dataOutputStream(outfile, false);

      // The three output rows are reused for every group and written out before the next call to
      // phase overwrites them.
      byte[] mother  = new byte[nLines];
      byte[] father  = new byte[nLines];
      byte[] haplo   = new byte[nLines];
      final int nHaps = input.nHaplotypes();
      for (int j=0; j<nHaps; j+=4) {
         final byte[] first_h  = (byte[]) iter.next();
         final byte[] first_a  = (byte[]) iter.next();
         final byte[] second_h = (byte[]) iter.next();
         final byte[] second_a = (byte[]) iter.next();
         sampler.phase(mother, father, haplo, first_h, first_a,second_h, second_a);
         StreamWriter.write(mother, out);
         StreamWriter.write(father, out);
         StreamWriter.write(haplo,  out);
      }
      assert !iter.hasNext();
      iter.close();
      FileWriters.close(out);
   }

   @Override
   public final MarkerInfo getMarkers() {
      return input.markers();
   }

   @Override
   public final void printSummary(PrintWriter out) {
      // reportFirst chooses the full sample listing over the compact one.
      if (reportFirst) {
         input.samples().print(out);
      }
      else {
         input.samples().printCompact(out);
      }
   }

   /**
    * Processes the data one marker row at a time. Each row is checked for inconsistent groups,
    * optionally expanded to nSamples interleaved copies, oriented by resolveHaplotypes, and then
    * compacted to three bytes per group of four. The streams are closed in finally, so they are
    * released even when checkConsistency throws.
    */
   @Override
   public final void sampleHaplotypes(File outfile, int nSamples) {
      if (nSamples < 1) {
         throw new IllegalArgumentException("nSamples < 1");
      }
      DataOutputStream out = FileWriters.dataOutputStream(outfile, false);
      CloseableIterator gt = input.markerRows();

      int gtLen = input.nHaplotypes();
      // The buffer holds nSamples copies of a row of gtLen bytes. The consistency check runs on
      // the original row, before interleaving, so each group is checked only once.
      byte[] buffer = new byte[nSamples*gtLen];
      
      try {
         for (int markerIndex=-1; gt.hasNext(); ) {
            byte[] points = (byte[]) gt.next();
            // markerIndex starts at -1, so the pre-increment makes the first marker row index 0; it
            // is passed on to name the marker in error messages.
            checkConsistency(points, ++markerIndex);
            // With a single sample the row from the iterator is modified in place, because both
            // resolveHaplotypes and writeCompressed overwrite their argument.
            if (nSamples > 1) {
               Interleaver.interleave(points, buffer, 4);
               points = buffer;
            }
            resolveHaplotypes(points);
            writeCompressed(points, out);
         }
      } finally {
         gt.close();
         FileWriters.close(out);
      }
   }

   @Override
   public final void writeConstrained(File constraint, File outfile, int nSamples) {
      if (nSamples < 1) {
         throw new IllegalArgumentException("nSamples < 1: "+nSamples);
      }
      File allelefile = FileWriters.tempFile("bgl.HalfTriosConstraint");
      LikelihoodSummary summary = input.markers().readConstraint(constraint, allelefile);
      // Each group of four haplotypes becomes three output rows, so 8 haplotypes give 6 rows.
      // inAlleles is the byte count of one full copy across all markers, and computeBlockCount
      // checks the size of the constraint file against it.
      long individuals = 3*input.nHaplotypes()/4;
      long inAlleles = individuals*input.markers().size();
      // blockCount is how many interleaved copies to make so that at least nSamples constraint
      // copies are available.
      int blockCount = UnphasedWriter.computeBlockCount(inAlleles, allelefile.length(),
                                                   nSamples, constraint);
      DataOutputStream out = FileWriters.dataOutputStream(outfile, false);
      CloseableIterator gt = input.markerRows();
      // The temp file written by readConstraint is read back as fixed-length rows of
      // summary.rowLength() bytes, one row per marker.
      CloseableIterator constraints = new FileRowSource(allelefile, summary.rowLength());
      byte[] buffer = new byte[blockCount*summary.rowLength()];
      try {
         // The loop stops when either source runs out; the assert then checks that no genotype
         // rows are left over.
         for (int markerIndex=-1; constraints.hasNext() && gt.hasNext(); ) {
            byte[] alleles = (byte[]) constraints.next();
            byte[] points = (byte[]) gt.next();
            checkConsistency(points, ++markerIndex);
            if (blockCount > 1) {
               Interleaver.interleave(alleles, buffer, 3);
               alleles = buffer;
            }
            // applyConstraint reads points, so points must already be checked by checkConsistency
            // above, and it overwrites alleles.
            applyConstraint(points, alleles);
            writeBytes(alleles, out);
         }
         assert !gt.hasNext();
      } finally {
         // The finally block closes all three streams and deletes the temp file, even if a
         // Mendelian inconsistency is thrown.
         FileWriters.close(out);
         constraints.close();
         gt.close();
         allelefile.delete();
      }
   }

   /**
    * data holds trioSize interleaved three-byte copies for every four-byte group of constraint,
    * and its length must match exactly.
    */
   private void applyConstraint(byte[] constraint, byte[] data) {
      // For example, with 8 constraint bytes (two groups) and 12 data bytes, trioSize = 48/24 = 2,
      // and the check passes because 3*2*8 = 48 = 4*12. With 13 data bytes, trioSize is still 2,
      // but 48 is not 52, so the method throws.
      int trioSize = 4*data.length/(3*constraint.length);
      if (3*trioSize*constraint.length != 4*data.length) {
         throw new IllegalArgumentException(
            "data.length="+data.length+
            "not divisible by constraint.length="+constraint.length);
      }
      // Orienting first makes constraint[j] equal constraint[j+2] whenever the latter is known, as
      // the assert below relies on.
      resolveHaplotypes(constraint);
      for (int j=0; j<constraint.length; j+=4) {
         assert constraint[j+2] == -1 || constraint[j] == constraint[j+2];
         // k walks the copies that belong to group j in steps of three, and each copy is pulled
         // toward the observed group alleles.
         for (int k=3*j/4*trioSize, end=3*(j+4)/4*trioSize; k<end; k+=3) {
            // With trioSize 2, group j=0 covers the copies at k=0 and k=3, and group j=4 covers
            // k=6 and k=9. The first byte of each copy is reset to constraint[j] if it does not
            // fit the pair at j and j+1.
            if (!ConsistencyCheck.isConsistent(constraint[j], constraint[j+1], data[k])) {
               data[k] = constraint[j];
            }
            // If the pair data[k], data[k+1] still does not fit, the second byte is replaced
            // first. Only if that is not enough is the first byte also forced, so a copy keeps as
            // much of its value as possible.
            if (!ConsistencyCheck.isPairConsistent(constraint[j], constraint[j+1], data[k], data[k+1])) {
               data[k+1] = constraint[j+1];
               if (!ConsistencyCheck.isPairConsistent(constraint[j], constraint[j+1], 
                                  data[k], data[k+1])) {
                  data[k] = constraint[j];
               }
            }
            // The third byte is checked against the pair at j+2 and j+3 together with the first
            // byte, and only data[k+2] is replaced.
            if (!ConsistencyCheck.isPairConsistent(constraint[j+2], constraint[j+3], 
                               data[k], data[k+2])) {
               data[k+2] = constraint[j+3];
            }
         }
      }
   }

   /**
    * For each group of four, the pair at i and i+1 is tested against the byte at i+2 and against
    * the byte at i+3. The row is rejected only if both tests fail. femaleOffset is always 0 here,
    * so the tested pair is always the first two bytes of the group.
    */
   private void checkConsistency(byte[] points, int markerIndex) {
      int femaleOffset = 0;
      for (int i=0, lim=points.length; i<lim; i+=4) {
         boolean motherGood = ConsistencyCheck.isConsistent(points[i+femaleOffset  ], 
                                            points[i+femaleOffset+1], points[i+2]);
         boolean fatherGood = ConsistencyCheck.isConsistent(points[i+femaleOffset  ], 
                                            points[i+femaleOffset+1], points[i+3]);
         if (!motherGood && !fatherGood) {
            throw new IllegalArgumentException(mendelianErrorMessage(points, i, markerIndex));
         }
      }
   }

   /**
    * Builds a message naming the input file, the marker id and the four sample ids at positions i
    * through i+3, each with the allele decoded from its byte.
    */
   private String mendelianErrorMessage(byte[] points, int i, int markerIndex) {
      MarkerInfo markers = input.markers();
      String[] individuals = input.samples().ids();
      StringBuilder message = new StringBuilder(100);
      message.append(util.Constants.NEWLINE);
      message.append("Mendelian Error in file ");
      message.append(input.file());
      message.append(" for marker ");
      message.append(markers.getId(markerIndex));
      message.append(util.Constants.NEWLINE);
      message.append("Inconsistent sample identifiers and alleles are ");
      for (int k=0; k<4; ++k) {
         message.append(' ');
         message.append(individuals[i+k]);
         message.append("=");
         message.append(markers.getAllele(markerIndex, points[i+k]));
      }
      return message.toString();
   }

   /**
    * Works group by group in place. First it makes sure a byte consistent with the pair at i and
    * i+1 sits at i+2. Then it orders that pair so that points[i] matches points[i+2], with -1
    * treated as missing. The asserts expect every group to have at least one consistent byte, as
    * checkConsistency guarantees beforehand.
    */
   private void resolveHaplotypes(byte[] points) {
      assert points.length % 4 == 0;
      for (int i=0; i<points.length; i+=4) {
         int good = 0;
         if (ConsistencyCheck.isConsistent(points[i], points[i+1], points[i+2])) {
            good += 1;
         }
         // The byte at i+3 is counted only when it differs from the one at i+2. Equal bytes
         // therefore give good == 1 and never trigger the random swap below.
         if ((points[i+2] != points[i+3]) && 
             ConsistencyCheck.isConsistent(points[i], points[i+1], points[i+3])) {
            good +=1;
            if (good == 1) {
               // swap if only second child is good
               byte temp = points[i+2];
               points[i+2] = points[i+3];
               points[i+3] = temp;
            }
         }
         assert good > 0;
         // When both differing bytes are consistent, either may come first, so rnd decides. This
         // consumes one draw per such group.
         if (good == 2) {
            if (rnd.nextBoolean()) {
               // randomly assign second child to child on left
               byte temp = points[i+2];
               points[i+2] = points[i+3];
               points[i+3] = temp;
            }
         }
         // swap to put allele in points[i] if ncessary
         boolean swap = false;
         // Worked cases for the pair at i and i+1, with byte c at i+2. (-1,3), c=5 gives (5,3).
         // (-1,3), c=3 swaps to (3,-1). (3,-1), c=5 fills and swaps to (5,3). (1,2), c=2 swaps to
         // (2,1). When c is -1, a heterozygous pair is ordered at random.
         if (points[i+2] == -1) { 
            // inverse phase is unknown
            if (points[i] != points[i+1]) {
               swap = rnd.nextBoolean();
            }
         }
         else if ((points[i] == -1) && (points[i+1] == -1)) {
            // inverse phase is specified, both forward alleles are missing
            points[i] = points[i+2];
         }
         else if ((points[i] == -1) && (points[i+1] >= 0)) {
            // phase is specified, one forward alleles is missing
            if (points[i+2] != points[i+1]) {
               // missing one should be allele of other forward phase
               points[i] = points[i+2];
            }
            else {
               swap = true;
            }
         }
         else if ((points[i] >= 0) && (points[i+1] == -1)) { 
            // phase is specified, one forward alleles is missing
            if (points[i+2] != points[i]) {
               // missing one should be allele of other forward phase
               points[i+1] = points[i+2];
               swap = true;
            }
         }
         else {
            // phase is specified, neither  forward alleles is missing
            assert (points[i] >= 0) && (points[i+1] >= 0);
            if (points[i+2] != points[i]) {
               // inverse phase is other forward allele
               assert points[i+2] == points[i+1];
               swap = true;
            }
         }

         // Swapping only the first two bytes leaves the byte at i+2 in place, so the closing
         // assert holds after each case above.
         if (swap) {
            byte temp = points[i];
            points[i] = points[i+1];
            points[i+1] = temp;
         }
         // now swapped as necessary
         assert (points[i+2] == -1) || (points[i+2] == points[i]);
      }
   }

   /**
    * Compacts the array in place, keeping bytes 0, 1 and 3 of every group and dropping byte 2. By
    * this point byte 2 equals byte 0 or is -1. For example, 8 bytes become 6 written bytes. The
    * array's contents past index k are left stale.
    */
   private static void writeCompressed(byte[] arr, DataOutputStream out) {
      assert arr.length % 4 == 0;
      int k = 0;
      for (int i=0; i<arr.length; i+=4) {
         arr[k++] = arr[i];
         arr[k++] = arr[i+1];
         arr[k++] = arr[i+3];
      }
      try {
         out.write(arr, 0, k);
      }
      catch (IOException e) {
         FileWriters.ioError("Error writing to data output stream: "+out,e);
      }
   }

   /**
    * Writes the whole array unchanged. IO failures go to FileWriters.ioError instead of being
    * thrown to the caller.
    */
   public static void writeBytes(byte[] arr, DataOutputStream out) {
      try {
         out.write(arr, 0, arr.length);
      }
      catch (IOException e) {
         FileWriters.ioError("Error writing to data output stream: "+out,e);
      }
   }

   @Override
   public final File getFile() {
      return input.file();
   }

   @Override
   public final int getRowLength() {
      return input.rowLength();
   }

   @Override
   public final double getErrorRate() {
      return input.errorRate();
   }

   @Override
   public final long getLength() {
      return input.length();
   }

   @Override
   public final int getSampleCount() {
      // Three output rows per four haplotypes, using the same integer arithmetic as
      // writeConstrained.
      return 3*input.nHaplotypes()/4;
   }

   @Override
   public final String[] getSampleIds() {
      // Emits three ids per group of four, taken from positions j and j+3 of each group, so the
      // result has 3/4 the length of the input id array.
      String[] compressed = input.samples().ids();
      String[] ids = new String[3*compressed.length/4];
      int k=0;
      for (int j=0; j<compressed.length; j+=4) {
         for (int i=j, lim=j+2; i<lim; ++i) {
            ids[k++] = compressed[j];
         }
         ids[k++] = compressed[j+3];
      }
      return ids;
   }

   @Override
   public final GenotypeInput getInput() {
      return input;
   }

   @Override
   public final File getTempFile() {
      // This writer keeps no temp file, counts or column names, so these three methods return
      // null.
      return null;
   }

   @Override
   public final int[] getCounts(File constraints, boolean reverse) {
      return null;
   }

   @Override
   public final String[] getColumnNames() {
      return null;
   }

   @Override
   public final PhaseState getPhasingMode() {
      return PhaseState.HALFTRIO;
   }
}
