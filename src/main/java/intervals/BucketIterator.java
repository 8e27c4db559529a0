package intervals;

import java.util.NoSuchElementException;

/**
 * An iterator over the entries of a {@link PairMap}.
 */
public final class BucketIterator {
    /**
     * A {@link PairMap} over which to iterate.
     */
    private PairMap map;

    /**
     * Index of current bucket.
     */
    private int bucket;

    /**
     * Index of current integer triple (-1 if none).
     */
    private int index;

    /**
     * Index of next integer triple (-1 if none).
     */
    private int nextIndex;

    /**
     * A constructor.
     * @param map    A {@link PairMap} over which to iterate.
     */
    BucketIterator(final PairMap map) {
        // The map's arrays are read on every call, so changes made to the map through other means
        // are seen as iteration goes on.
        this.map = map;
        this.bucket = -1;
        this.index = -1;
        this.nextIndex = -1;
        // advance() moves to the first bucket that is not empty, or to buckets.length when every
        // bucket is empty.
        advance();

        // When the map is empty, nextIndex stays -1 and hasNext() returns false straight away.
        if (this.bucket < map.buckets.length) {
            this.nextIndex = map.buckets[this.bucket];
        }
    }

    /**
     * @return true if the iteration has more elements.
     */
    public final boolean hasNext() {
        if (this.nextIndex != -1) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Advance to the next integer triple, possibly moving to a new bucket.
     */
    public final void next() {
        if (this.nextIndex == -1) {
            throw new NoSuchElementException();
        }

        // index holds the triple just returned, and the getters and setValue read it.
        this.index = this.nextIndex;

        // Chained entries in the same bucket are visited before the next non-empty bucket.
        if (this.map.next[this.index] != -1) {
            this.nextIndex = this.map.next[this.index];
        }
        else {
            advance();
            if (this.bucket < this.map.buckets.length) {
                // advance() skips buckets whose head is -1, so the bucket reached here always has
                // a first entry.
                assert this.map.buckets[this.bucket] != -1;
                this.nextIndex = this.map.buckets[this.bucket];
            }
            else {
                this.nextIndex = -1;
            }
        }
    }

    /**
     * Change the value in the current triple.
     * @param value  The new value to associate with the current key pair.
     * @return The old value.
     */
    public final int setValue(final int value) {
        if (this.index == -1) { throw new IllegalStateException(); }
        final int s = this.map.values[this.index];
        this.map.values[this.index] = value;
        return s;
    }

    /**
     * Delete the last triple returned by this iterator.
     */
    public final void remove() {
        if (this.index == -1) { throw new IllegalStateException(); }
        // Removal goes through the map by key, and nextIndex was read beforehand, so iteration
        // continues from the saved successor.
        map.remove(map.keys1[this.index], map.keys2[this.index]);
        // index is reset so a second remove or getter call throws until next() is called again.
        this.index = -1;
    }

    /**
     * Advance to the next non-empty bucket.
     */
    private void advance() {
        this.bucket++;
        while (this.bucket < this.map.buckets.length && this.map.buckets[this.bucket] == -1) {
            this.bucket++;
        }
    }

    /**
     * Return the first integer in the current triple.
     * @return The first integer in the current triple.
     */
    public final int getKey1() {
        if (index == -1) { throw new IllegalStateException(); }
        return this.map.keys1[this.index];
    }

    /**
     * Return the second integer in the current triple.
     * @return The second integer in the current triple.
     */
    public final int getKey2() {
        if (index == -1) { throw new IllegalStateException(); }
        return this.map.keys2[this.index];
    }

    /**
     * Return the value associated with the current triple.
     * @return The value associated with the current triple.
     */
    public final int getValue() {
        if (index == -1) { throw new IllegalStateException(); }
        return this.map.values[this.index];
    }

    /**
     * Return a meaningful <code>String</code> representation of this object.
     * @return A <code>String</code> representation of this object.
     */
    @Override
    public final String toString() {
        final StringBuilder builder = new StringBuilder(40);
        builder.append("[bucket=");
        builder.append(this.bucket);
        builder.append(" index=");
        builder.append(this.index);
        builder.append(" nextIndex=");
        builder.append(this.nextIndex);
        builder.append(" key1=");
        // These getters throw IllegalStateException before the first next() or after remove(), so
        // toString does too.
        builder.append(this.getKey1());
        builder.append(" key2=");
        builder.append(this.getKey2());
        builder.append(" value=");
        builder.append(this.getValue());
        builder.append("]");
        return builder.toString();
    }
}
