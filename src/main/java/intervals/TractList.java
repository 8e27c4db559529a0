package intervals;

import java.util.Arrays;

/**
 * An array-backed store of singly linked lists of weighted intervals.
 */
public final class TractList {
    /**
     * Maximum reserved capacity.
     */
    private int capacity;

    /**
     * Number of allocated elements.
     */
    private int size = 0;

    /**
     * Head of the free list.
     */
    private int freeHead;

    /**
     * Bitset of all entries that are the heads of lists.
     */
    private boolean[] heads;

    /**
     * Bitset of all allocated entries.
     */
    private boolean[] allocated;

    /**
     * An array of the id of each element.
     */
    private int[] ids;

    /**
     * An array of 32-bit values associated with each interval.
     */
    private int[] payloads;

    /**
     * An array of the indices of successor element in the array-backed list or -1 if not applicable.
     */
    private int[] next;

    /**
     * An array of the first element of each interval.
     * Note that the interval is half-open: [startIndex,endIndex).
     */
    private int[] starts;

    /**
     * An array of the end of each interval.
     * Note that the interval is half-open: [startIndex,endIndex).
     */
    private int[] ends;

    /**
     * An array of the weights associated with each interval.
     */
    private float[] weights;

    /**
     * A constructor.
     * @param capacity  Initialization capacity.
     */
    public TractList(final int capacity) {
        // The free list threads through next[], so a capacity of zero fails below at
        // next[next.length-1] with an index exception.
        this.capacity  = capacity;

        heads      = new boolean[capacity];
        allocated  = new boolean[capacity];
        ids        = new int[capacity];
        payloads   = new int[capacity];
        starts     = new int[capacity];
        ends       = new int[capacity];
        weights    = new float[capacity];
        next       = new int[capacity];

        // build the free list
        freeHead = 0;
        // Each slot points to its successor, giving a free list 0 -> 1 -> ... -> capacity-1 in
        // index order.
        for (int i = 1; i < next.length; i++) {
            next[i-1] = i;
        }
        // The last free slot is marked with -1, which allocate() reads as the trigger to grow
        // before using it.
        next[next.length-1] = -1;
    }

    /**
     * Throw {@link IllegalArgumentException} if the given element is not the head of any list.
     * @param index  The index to be checked.
     */
    private void checkHead(final int index) {
        // Only heads qualify, so an interior element of a list is rejected even though it is
        // allocated.
        if (index < 0 || index >= capacity || !heads[index]) {
            String s = "index is not first element of any list: " + index;
            throw new IllegalArgumentException(s);
        }
    }

    /**
     * Throw {@link IllegalArgumentException} if the given element is out of bounds or not allocated.
     * @param index  The index to be checked.
     */
    private void checkElement(final int index) {
        // Bounds are checked against capacity rather than size, since freed slots are scattered
        // through the arrays.
        if (index < 0 || index >= capacity || !allocated[index]) {
            String s = "index does not correspond to an element of any list: " + index;
            throw new IllegalArgumentException(s);
        }
    }

    /**
     * Throw {@link IllegalArgumentException} if the given range is reversed.
     * @param startIndex  The first element of the interval.
     * @param endIndex    The end of the interval.
     */
    private static void checkRange(final int startIndex, final int endIndex) {
        if (startIndex > endIndex) {
            String s = "startIndex=" + startIndex + " > endIndex=" + endIndex;
            throw new IllegalArgumentException(s);
        }
    }

    /**
     * Increase the capacity and modify the free list to update with the newly allocated elements.
     */
    private void grow() {
        final int oldCapacity = capacity;
        // Growth is about one and a half times plus one, so a capacity of 10 becomes 16 and a
        // capacity of 1 becomes 2.
        capacity = capacity * 3/2 + 1;
        // Overflowing int arithmetic wraps to a negative value, which is caught here before any
        // array is resized.
        if (capacity < 0) {
            throw new IllegalStateException("IbsTractLists: capacity overflow");
        }
        heads      = Arrays.copyOf(heads, capacity);
        allocated  = Arrays.copyOf(allocated, capacity);
        ids        = Arrays.copyOf(ids, capacity);
        payloads   = Arrays.copyOf(payloads, capacity);
        starts     = Arrays.copyOf(starts, capacity);
        ends       = Arrays.copyOf(ends, capacity);
        weights    = Arrays.copyOf(weights, capacity);
        next       = Arrays.copyOf(next, capacity);

        // build the free list
        final int t = freeHead;
        // New slots are placed at the front of the free list so they are used before the single
        // old slot still free.
        freeHead = oldCapacity;
        for (int i = oldCapacity+1; i < capacity; i++) {
            next[i-1] = i;
        }
        // The last new slot links back to the old free head, so that slot stays reachable and the
        // chain still ends in -1.
        next[next.length-1] = t;
    }

    /**
     * Create an unlinked list of size 1 and return its index.
     * Initialize the list using the given values.
     * @param id           The id of the element.
     * @param payload      A 32-bit value associated with this interval.
     * @param startIndex   The first element of this interval.
     * @param endIndex     The end of this interval.
     * @param weight       A floating point weight of this interval.
     * @return The index of the list that was created.
     */
    public final int newList(final int id, final int payload, final int startIndex, final int endIndex, final float weight) {
        // The range may be empty, with start equal to end, but never reversed.
        checkRange(startIndex, endIndex);
        final int index = allocate();
        // The new element stands alone, so it is both a head and the tail of its own list.
        heads[index] = true;
        this.ids[index]  = id;
        this.payloads[index]  = payload;
        this.starts[index]  = startIndex;
        this.ends[index]  = endIndex;
        this.weights[index] = weight;
        this.next[index]  = -1;
        return index;
    }

    /**
     * Modify the weight value associated with the given index.
     * @param index   The index of the element to update.
     * @param weight  The new weight value to associate with this element.
     */
    public final void setWeight(final int index, final float weight) {
        checkElement(index);
        this.weights[index] = weight;
    }

    /**
     * Insert a new element in the given list storing the provided values.
     * @param head                 The first element of the list.
     * @param id                   The id of the element.
     * @param payload              A 32-bit value associated with this interval.
     * @param startIndex           The first element of this interval.
     * @param endIndex             The end of this interval.
     * @param weight               A floating point weight of this interval.
     * @param replaceIfPresent     If an element at the specified position is already stored, then replace.
     * @return The index of the head of the list after the modification.
     */
    public final int insert(final int head, final int id, final int payload, final int startIndex, final int endIndex, final float weight, final boolean replaceIfPresent) {
        // Lists are kept sorted by start, and at most one element holds any given start value.
        checkHead(head);
        // A reversed range is rejected before any slot is allocated or linked.
        checkRange(startIndex, endIndex);

        // Insert before head
        if (startIndex < this.starts[head]) {
            final int index = allocate();
            // The head flag moves to the new element, so the old head index no longer passes
            // checkHead.
            heads[head] = false;
            heads[index] = true;
            this.next[index] = head;
            assign(index, id, payload, startIndex, endIndex, weight);
            return index;
        }

        // Linear search for the insertion point
        int p = -1;
        int i = head;
        // After the loop p is the last element whose start is below startIndex, and i is the first
        // at or above it, or -1.
        while (i != -1 && this.starts[i] < startIndex) {
            p = i;
            i = this.next[i];
        }

        // Start on an interval that already exists
        if (i != -1 && this.starts[i] == startIndex) {
            // With an equal start the existing slot is overwritten in place, but only when forced
            // or when the new weight is strictly higher; otherwise the call changes nothing.
            if (replaceIfPresent || this.weights[i] < weight) {
                assign(i, id, payload, startIndex, endIndex, weight);
            }
        }
        // Start not present, so insert after p
        else {
            assert i == -1 || this.starts[i] > startIndex;
            // p cannot be -1 here, because a start below the head's start returned earlier and an
            // equal start was handled above.
            assert p != -1;
            final int n = allocate();
            // The new element is spliced in between p and its old successor, which keeps the list
            // sorted.
            this.next[n] = this.next[p];
            this.next[p] = n;
            assign(n, id, payload, startIndex, endIndex, weight);
        }
        return head;
    }

    /**
     * Allocate one element from the free list. Increase the capacity if necessary.
     * @return The index of the element allocated.
     */
    private int allocate() {
        // A slot whose next is -1 is the last free one and is never handed out; the list grows
        // first, so one free slot always remains.
        if (this.next[this.freeHead] == -1) {
            // This assert holds only while the final free slot has -1 as next, which the free-list
            // construction arranges.
            assert this.size+1 == this.capacity;
            grow();
        }
        assert this.next[this.freeHead] != -1;
        final int i = this.freeHead;
        assert !this.allocated[i];
        this.allocated[i] = true;
        // The free list is used as a stack, so the most recently freed slot is reused first.
        this.freeHead = this.next[this.freeHead];
        this.size++;
        return i;
    }

    /**
     * Assign the given values at position i.
     * @param index         The position at which to assign the given values.
     * @param id            The id of the element.
     * @param payload       A 32-bit value associated with this interval.
     * @param startIndex    The first element of this interval.
     * @param endIndex      The end of this interval.
     * @param weight        A floating point weight of this interval.
     */
    private void assign(final int index, final int id, final int payload, final int startIndex, final int endIndex, final float weight) {
        // newList and insert check the range before they allocate; removeNext's sentinel values
        // pass because start equals end.
        checkRange(startIndex, endIndex);
        this.ids[index]    = id;
        this.payloads[index]    = payload;
        this.starts[index] = startIndex;
        this.ends[index]   = endIndex;
        this.weights[index]   = weight;
    }

    /**
     * Remove the first element of (head) the given list. Return the index of the new head.
     * @param head   The current head to remove.
     * @return The index of the new head.
     */
    public final int removeFirst(final int head) {
        checkHead(head);
        final int nextHead = this.next[head];
        // The removed head is pushed onto the free list, and its successor, if any, becomes the
        // new head.
        this.heads[head]     = false;
        this.allocated[head] = false;
        if (nextHead != -1)  {
            this.heads[nextHead] = true;
        }
        this.next[head] = this.freeHead;
        this.freeHead = head;
        size--;
        // A return of -1 means the list is now empty and the caller's head index must not be used
        // again.
        return nextHead;
    }

    /**
     * Remove one element from the list following the given element.
     * @param head   The index of the element before the one to remove.
     */
    public final void removeNext(final int head) {
        checkElement(head);
        // The argument is the predecessor, so removing the head of a list needs removeFirst
        // instead.
        if (this.next[head] == -1) {
            throw new IllegalArgumentException("nextIndex(" + head + ")==NIL");
        }
        final int p = this.next[head];
        this.next[head] = this.next[p];
        this.next[p] = this.freeHead;
        this.freeHead = p;
        this.allocated[p] = false;
        // The freed slot is filled with sentinel values, and the range check passes because start
        // equals end.
        assign(p, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE, Float.NaN);
        size--;
    }

    /**
     * Return the index of the next element in the list.
     * @param index   The index of the element to get next pointer for.
     * @return The index of the next element or -1 if there isn't one.
     */
    public final int getNext(final int index) {
        checkElement(index);
        return this.next[index];
    }

    /**
     * Return the id of the element at the given index.
     * @param index   The index of the element.
     * @return The id of the element at the given index.
     */
    public final int getIds(final int index) {
        checkElement(index);
        return this.ids[index];
    }

    /**
     * Return the payload of the element at the given index.
     * @param index   The index of the element.
     * @return The payload of the element at the given index.
     */
    public final int getPayloads(final int index) {
        checkElement(index);
        return this.payloads[index];
    }

    /**
     * Return the startIndex of the element at the given index.
     * @param index   The index of the element.
     * @return The startIndex of the element at the given index.
     */
    public final int getStarts(final int index) {
        checkElement(index);
        return this.starts[index];
    }

    /**
     * Return the endIndex of the element at the given index.
     * @param index   The index of the element.
     * @return The endIndex of the element at the given index.
     */
    public final int getEnds(final int index) {
        checkElement(index);
        return this.ends[index];
    }

    /**
     * Return the weight of the element at the given index.
     * @param index   The index of the element.
     * @return The weight of the element at the given index.
     */
    public final float getWeights(final int index) {
        checkElement(index);
        return this.weights[index];
    }

    /**
     * Return a meaningful {@link String} representation.
     * @return A <code>String</code> representation of this object.
     */
    @Override
    public final String toString() {
        final StringBuilder builder = new StringBuilder(100);
        builder.append("[ IbsTractList: size=");
        builder.append(this.size);
        builder.append(" capacity=");
        builder.append(this.capacity);
        builder.append(" ]");
        return builder.toString();
    }
}
