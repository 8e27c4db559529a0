/*
 * Merges several row files into one stream of combined rows. Each file gets a row source whose row
 * length comes from the file and the marker count, and each file's bytes sit at a running offset
 * in the combined row. One combined row is read ahead, so hasNext only checks it.
 */
package phaser;

import util.CloseableIterator;
import util.FileRowSource;
import data.DataLine;
import java.io.File;
import java.util.NoSuchElementException;

public class FileRowIterator implements CloseableIterator {

    private CloseableIterator[] rowSources = null;

    private DataLine nextRow = null;
    /**
     * Start of each file's bytes in the combined row, plus a final entry holding the total width;
     * row lengths 3 and 5 give {0, 3, 8}.
     */
    private int[] rowOffsets;

    public FileRowIterator(File[] files, int markerCount) {
        if (files.length == 0) throw new IllegalArgumentException("empty array");
        rowOffsets = new int[files.length+1];
        rowSources = new FileRowSource[files.length];
        int counter = 0;
        for (int ii = 0; ii < rowSources.length; ii++) {
            int rowLength = FileScanner.rowLength(files[ii], markerCount);
            rowSources[ii] = new FileRowSource(files[ii], rowLength);
            rowOffsets[ii] = counter;
            counter += rowLength;
        }
        rowOffsets[rowOffsets.length-1] = counter;
        // Reading the first row here lets hasNext answer before any call to next.
        nextRow = readNextRow();
    }

    public boolean hasNext() {
        return nextRow != null;
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void close() {
        for(CloseableIterator it :rowSources) it.close();
    }
    
    // Concatenates the next row of every source into one combined row.
    private DataLine readNextRow() {
        byte[] row = new byte[rowOffsets[rowOffsets.length - 1]];
        
        assert(rowSources.length > 0);
        // All sources must agree on whether another row exists, so files with different row counts
        // fail here.
        boolean more = rowSources[0].hasNext();
        for(int ii = 1; ii < rowSources.length; ii++)
            if(rowSources[ii].hasNext() != more)
                throw new IllegalArgumentException("unequal row counts");
        if(more) {
            for(int ii = 0; ii < rowSources.length; ii++) {
                byte[] temp = (byte[]) rowSources[ii].next();
                System.arraycopy(temp, 0, row, rowOffsets[ii], temp.length);
            }
            return new PhasedRow(row);
        }
        return null;
    }
    
    public Object next() {
        if (!hasNext()) throw new NoSuchElementException();
        DataLine row = nextRow;
        // Fetching the following row first means unequal row counts surface on this call, not the
        // next.
        nextRow = readNextRow();
        return row;
    }
}
