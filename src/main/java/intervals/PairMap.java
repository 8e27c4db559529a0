package intervals;

import java.util.Arrays;

/**
 * A hash map from a pair of ints to an int, its entries chained through arrays.
 */
public final class PairMap {
    /**
     * Index of the first entry of each bucket (-1 if empty).
     */
    int[] buckets;

    /**
     * Index of the next entry in the same chain (-1 at the end); free entries are chained here too.
     */
    int[] next;

    int[] keys1;
    int[] keys2;
    int[] values;

    /**
     * Number of entries ever allocated; freed ones are reused first.
     */
    private int used = 0;

    /**
     * Head of the chain of freed entries (-1 if none).
     */
    private int free = -1;

    /**
     * A constructor.
     * @param capacity  Initial number of entries and buckets, at least 1.
     */
    public PairMap(final int capacity) {
        buckets = new int[capacity];
        Arrays.fill(buckets, -1);
        next = new int[capacity];
        keys1 = new int[capacity];
        keys2 = new int[capacity];
        values = new int[capacity];
    }

    private int bucket(final int key1, final int key2) {
        // Masking the sign bit keeps the bucket non-negative when 31 * key1 + key2 overflows.
        return ((31 * key1 + key2) & Integer.MAX_VALUE) % buckets.length;
    }

    /**
     * Associate the value with the key pair, replacing any value it had.
     */
    public final void put(final int key1, final int key2, final int value) {
        for (int i = buckets[bucket(key1, key2)]; i != -1; i = next[i]) {
            if (keys1[i] == key1 && keys2[i] == key2) {
                values[i] = value;
                return;
            }
        }
        // A freed entry is taken off the free chain; its next link is overwritten below when it
        // joins its bucket.
        int index = free;
        if (index != -1) {
            free = next[index];
        }
        else {
            // Grows only when no freed entry is left. Entries and buckets grow together, so there
            // are never more entries than buckets.
            if (used == keys1.length) {
                grow();
            }
            index = used++;
        }
        // Computed after grow(), since growing changes buckets.length and so the bucket.
        final int b = bucket(key1, key2);
        keys1[index] = key1;
        keys2[index] = key2;
        values[index] = value;
        // New entries go at the head of their bucket's chain.
        next[index] = buckets[b];
        buckets[b] = index;
    }

    /**
     * Delete the entry of the key pair, if there is one.
     */
    public final void remove(final int key1, final int key2) {
        final int b = bucket(key1, key2);
        for (int p = -1, i = buckets[b]; i != -1; p = i, i = next[i]) {
            if (keys1[i] == key1 && keys2[i] == key2) {
                if (p == -1) {
                    buckets[b] = next[i];
                }
                else {
                    next[p] = next[i];
                }
                // The slot joins the head of the free chain. Its keys and value stay until put
                // reuses it.
                next[i] = free;
                free = i;
                return;
            }
        }
    }

    /**
     * @return an iterator over the entries of this map.
     */
    public final BucketIterator iterator() {
        return new BucketIterator(this);
    }

    /**
     * Double the entries and buckets, and chain every entry into its new bucket.
     */
    private void grow() {
        final int[] old = buckets;
        // 2n + 1 keeps the capacity odd and above zero. For example, 4 becomes 9, and 0 becomes 1.
        final int capacity = 2 * keys1.length + 1;
        next = Arrays.copyOf(next, capacity);
        keys1 = Arrays.copyOf(keys1, capacity);
        keys2 = Arrays.copyOf(keys2, capacity);
        values = Arrays.copyOf(values, capacity);
        buckets = new int[capacity];
        Arrays.fill(buckets, -1);
        // Only bucket chains are relinked. Free entries keep their copied next links, so the free
        // chain stays intact.
        for (int head : old) {
            for (int i = head; i != -1; ) {
                // next[i] is saved before relinking overwrites it.
                final int n = next[i];
                final int b = bucket(keys1[i], keys2[i]);
                next[i] = buckets[b];
                buckets[b] = i;
                i = n;
            }
        }
    }
}
