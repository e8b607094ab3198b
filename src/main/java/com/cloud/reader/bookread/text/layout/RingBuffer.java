/*
 * Fixed-capacity double-ended queue stored in a circular array, with head and tail marking the
 * first and last elements. Adding at either end when the buffer is full overwrites the element at
 * the opposite end, so size never exceeds capacity. getLogical reads in order from head, while
 * getAt and setAt address raw array slots.
 */
package com.cloud.reader.bookread.text.layout;

public class RingBuffer<E> {
    private final static Object[] EMPTY = new Object[0];
    private E[] elements;
    private int head = 0;
    private int tail = 0;
    private int count = 0;
    private int capacity;

    public RingBuffer(int capacity) {
        this.capacity = capacity;
        try {
            this.elements = allocate(capacity);
        } catch (NegativeArraySizeException e) {
            // A negative capacity fails with IllegalArgumentException; zero shares one empty
            // array.
            throw new IllegalArgumentException();
        }
    }

    @SuppressWarnings("unchecked")
    private E[] allocate(int capacity) {
        return capacity == 0 ? (E[]) EMPTY : (E[]) new Object[capacity];
    }

    /**
     * Always returns true. Example, capacity 3: a, b, c added here fill slots 2, 1 and 0. Adding d
     * then moves head to 2 and overwrites a, tail steps back to 1, and the logical order becomes
     * d, c, b.
     */
    public boolean addFirst(E e) {
        // calculate new head.
        if (head == 0) {
            head = capacity - 1;
        } else {
            head = head - 1;
        }

        elements[head] = e;

        if (count == 0) {
            // Queue is empty so set tail too.
            tail = head;
            count++;
        } else {
            if (tail == head) {
                // The buffer is full, no room left at the front for new items, so
                // overwrite the last element.
                if (tail == 0) {
                    // Move tail to the end.
                    tail = capacity - 1;
                } else {
                    // Move tail backwards.
                    tail = tail - 1;
                }
            } else {
                count++;
            }
        }

        return true;
    }

    /**
     * From a new or cleared buffer the first element lands at slot 1, not 0, because tail advances
     * before storing. When the buffer is full, head advances too, dropping the oldest element.
     */
    public boolean addLast(E e) {
        if (tail == capacity - 1) {
            tail = 0;
        } else {
            tail = tail + 1;
        }

        elements[tail] = e;

        if (count == 0) {
            // Queue was empty, head and tail are the same.
            head = tail;
            count++;
        } else {
            if (head == tail) {
                // The buffer is full, no room left after these tail,
                // so just keep the head and tail synced.
                if (head == capacity - 1) {
                    head = 0;
                } else {
                    head = head + 1;
                }
            } else {
                count++;
            }
        }

        return true;
    }

    /**
     * Returns the element at the old head and advances head with wraparound. The slot is not
     * cleared, and an empty buffer returns null.
     */
    public E removeFirst() {
        E result;
        if (count == 0) {
            result = null;
        } else if (head == capacity - 1) {
            head = 0;
            count--;
            result = elements[capacity - 1];
        } else {
            head = head + 1;
            count--;
            result = elements[head - 1];
        }
        return result;
    }

    /**
     * Returns the element at the old tail and moves tail back with wraparound; like removeFirst,
     * it leaves the slot in place.
     */
    public E removeLast() {
        E result;
        if (count == 0) {
            // Empty queue.
            result = null;
        } else if (tail == 0) {
            tail = capacity - 1;
            count--;
            result = elements[0];
        } else {
            tail = tail - 1;
            count--;
            result = elements[tail + 1];
        }
        return result;
    }

    public E getAt(int index) {
        if (index < 0 || index >= capacity) {
            return null;
        }
        return elements[index];
    }

    public E getLogical(int logicIndex) {
        if (logicIndex < 0 || logicIndex >= count) {
            return null;
        }
        // Wraps past the array end. Example: head 2 with capacity 3 maps logical index 1 to slot
        // 0.
        int index = (head + logicIndex) % capacity;
        return elements[index];
    }

    public boolean setAt(E e, int index) {
        if (index < 0 || index >= capacity) {
            return false;
        }
        elements[index] = e;
        return true;
    }

    public E peekFirst() {
        // Reads the slot at head without checking count.
        return elements[head];
    }

    public E peekLast() {
        return elements[tail];
    }


    public int size() {
        return count;
    }

    /**
     * Clears every slot as well as the indices, so the buffer no longer holds references to
     * removed elements.
     */
    public void clear() {
        for (int i = 0; i < elements.length; i++) {
            elements[i] = null;
        }
        count = 0;
        head = 0;
        tail = 0;
    }
}
