/*
 * Moves a fixed pool of phase nodes across a marker sequence in windows and hands nodes out one at
 * a time through nextMarker. setAlleles must come first. It checks the allele arrays and seeds the
 * last node with marker 0. It then advances windows of shrinking length until every marker is
 * covered and, unless forwards-only, runs a backward update along the final window. nextMarker
 * then returns nodes from the top of the current window downward and advances the next window once
 * one is used up.
 */
package phaser;

import model.Alignment;

public class PhaserWindow {

    private final int markerCount;
    private final PhaseNode[] markers;

    private byte[] alleleA = null, alleleB = null;

    private boolean useViterbi = false;
    private boolean forwardsOnly = false;
    private boolean atLastWindow = false;

    private int lastIndex = -1;
    private int windowLength = -1;

    public PhaserWindow(Alignment model) {
        this.markerCount = model.siteCount();
        // Pool size from the marker count: 10 markers give ceil(sqrt(81)/2)+1 = ceil(4.5)+1 = 6
        // nodes.
        int size = (int) Math.ceil(Math.sqrt(1 + 8 * this.markerCount) / 2.0) + 1; 
        this.markers = PhaseNode.createNodes(model, size);
        
        this.lastIndex = size;
        this.windowLength = size;
    }

    public final void setAlleles(byte[] alleleA, byte[] alleleB, boolean viterbi, boolean forwardsOnly) {
        if (alleleA.length != this.markerCount || alleleB.length != this.markerCount) {
            throw new IllegalArgumentException("nMarkers=" + this.markerCount
                    + " alleleA.length=" + alleleA.length
                    + " alleleB.length=" + alleleB.length);
        }
        // Viterbi mode is accepted only together with forwards-only processing.
        if (viterbi && !forwardsOnly) {
            throw new IllegalArgumentException("useViterbi==true && forwardsOnly==false");
        }

        //reset array of nodes
        this.alleleA = alleleA;
        this.alleleB = alleleB;
        this.useViterbi = viterbi;
        this.forwardsOnly = forwardsOnly;
        this.lastIndex = markers.length -1;


        //initialize the last node
        markers[this.lastIndex].initialize(alleleA[0], alleleB[0]);

        int filled = 0;

        // The first window counts one extra marker for the one held by the last node. Each later
        // window adds its own length, with lastIndex dropping by one so the length cap shrinks.
        windowLength = advanceWindow(lastIndex);
        filled += windowLength + 1;    // +1 for the point node

        //process all other nodes
        while(filled < this.markerCount) {
            windowLength = advanceWindow(--lastIndex);
            filled += windowLength;
        }
        // Records whether the final window filled every slot below lastIndex, so nextMarker does
        // not advance that window again.
        atLastWindow = (windowLength == lastIndex);

        //sanity check
        assert(filled == this.markerCount);

        if (!forwardsOnly) {
            markers[windowLength-1].initBackward();

            for(int jj = windowLength - 1; jj > 0; jj--) {
                markers[jj].updateFrom(markers[jj-1]);
            }
            markers[0].updateFrom(markers[lastIndex]);
        }
    }

    private int advanceWindow(int newIndex) {
        assert(newIndex != 0);
        // The window starts just after the marker held by markers[newIndex]. Its length is capped
        // both by the markers left and by the number of slots below that node.
        int leftStopMarker = markers[newIndex].markerIndex() + 1;
        int length = Math.min(markerCount - leftStopMarker, newIndex);
        // markers[newIndex] must read markers[0] before the loop overwrites it. Likewise, each
        // slot jj-1 reads slot jj before jj is replaced, and takes marker leftStopMarker+jj.
        markers[newIndex].advanceFrom(markers[0],
                alleleA[leftStopMarker], alleleB[leftStopMarker],
                useViterbi);
        for(int jj = 1; jj < length; jj++) {
            markers[jj-1].advanceFrom(markers[jj],
                    alleleA[leftStopMarker + jj], alleleB[leftStopMarker + jj],
                    useViterbi);
        }
        return length;
    }

    public final PhaseNode nextMarker() {
        // Once the current window is used up, the next window is advanced only when it was not
        // already prepared by setAlleles; once the node at the last index (marker 0) has been
        // returned, there is none.
        if(windowLength == lastIndex) {
            if(lastIndex >= markers.length - 1 && !atLastWindow) return null;
            if(atLastWindow) atLastWindow = false;
            else {
                advanceWindow(++lastIndex);
                if(!forwardsOnly) {
                    // Backward update runs down the window, ending with markers[0] taking its
                    // state from the node at lastIndex.
                    for(int jj = windowLength; jj > 0; jj--)
                        markers[jj].updateFrom(markers[jj-1]);
                    markers[0].updateFrom(markers[lastIndex]);
                }
            }
        }
        else if(windowLength == 0) {
            // An exhausted window restarts from the top, so the decrement below returns
            // markers[lastIndex].
            windowLength = lastIndex + 1;
        }
        return markers[--windowLength];
    }
}
