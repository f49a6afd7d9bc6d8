/*
 * A blocking byte queue over a circular array, shared by one thread that writes and one that
 * reads, with both synchronizing on the queue's own monitor. `write` stores every byte it is given
 * and waits whenever the array is full. `read` waits until at least one byte is stored, then takes
 * what is available up to the requested length. The two sides wake each other with `notify` at the
 * empty and full edges, and `close` wakes a waiting reader so that it fails instead of blocking
 * forever.
 */
package os.tools.manager;

import java.io.IOException;

class ByteQueue {

    public ByteQueue(int initialCapacity) {
        mBuffer = new byte[initialCapacity];
        initialSize = initialCapacity;
    }

    public int read(byte[] buffer) throws IOException, InterruptedException {
        return read(buffer, 0, buffer.length);
    }

    /**
     * Only a read that finds the queue empty sees the flag: bytes already stored can still be read
     * after `close`, and the next read after they are drained throws `IOException`.
     */
    void close() {
        synchronized (this) {
            isClosed = true;
            notify();
        }
    }

    /**
     * May return fewer bytes than requested, never zero for a positive length. Example: with
     * capacity 8, head 6, 4 stored and length 10, the first pass copies min(8-6, 4) = 2 bytes and
     * head wraps to 0; the second pass copies the remaining 2, so 4 is returned.
     */
    private int read(byte[] buffer, int offset, int length)
            throws IOException, InterruptedException {
        if (length + offset > buffer.length) {
            throw new IllegalArgumentException(
                    "length + offset > buffer.length");
        }
        if (length < 0) {
            throw new IllegalArgumentException("length < 0");
        }
        if (length == 0) {
            return 0;
        }
        int totalRead = 0;
        synchronized (this) {
            while (mStoredBytes == 0) {
                if (isClosed) {
                    throw new IOException("Queue closed");
                }
                wait();
            }
            int ototalCapacity = mBuffer.length;
            // A writer waits only when the array is full, so a wake-up is needed only when this
            // read started from full.
            boolean wasFull = ototalCapacity == mStoredBytes;
            while (length > 0 && mStoredBytes > 0) {
                int oDataAvail = mStoredBytes;
                int oBytesFromThisBuffer = Math
                        .min(ototalCapacity - mHead, oDataAvail);
                int bytesToUseInThisBuffer = Math.min(length,
                        oBytesFromThisBuffer);
                System.arraycopy(mBuffer, mHead, buffer, offset,
                        bytesToUseInThisBuffer);
                mHead += bytesToUseInThisBuffer;
                if (mHead >= ototalCapacity) {
                    mHead = 0;
                }
                mStoredBytes -= bytesToUseInThisBuffer;
                length -= bytesToUseInThisBuffer;
                offset += bytesToUseInThisBuffer;
                totalRead += bytesToUseInThisBuffer;
            }
            if (mStoredBytes == 0 && ototalCapacity > initialSize) {
                mHead = 0;
                mBuffer = new byte[initialSize];
            }
            if (wasFull) {
                notify();
            }
        }
        return totalRead;
    }

    /**
     * Blocks until all `length` bytes are stored, filling the free space in chunks that stop at
     * the array end.
     */
    protected void write(byte[] buffer, int offset, int length)
            throws InterruptedException {
        if (length + offset > buffer.length) {
            throw new IllegalArgumentException(
                    "length + offset > buffer.length");
        }
        if (length < 0) {
            throw new IllegalArgumentException("length < 0");
        }
        if (length == 0) {
            return;
        }
        synchronized (this) {
            int ototalCapacity = mBuffer.length;
            boolean wasEmpty = mStoredBytes == 0;
            while (length > 0) {
                while (ototalCapacity == mStoredBytes) {
                    // A reader may be waiting for the bytes stored so far; it must be woken
                    // before this waits for room.
                    notify();
                    wait();
                    // The reader may have drained the queue while this was waiting, so whether the
                    // reader needs waking is judged afresh.
                    wasEmpty = mStoredBytes == 0;
                }
                // The tail is the first free slot. Example: capacity 8, head 5, 4 stored gives
                // tail 9, which wraps to 1, and 5 - 1 = 4 bytes are free before reaching the head.
                // Without wrapping, free space runs to the array end.
                int oTail = mHead + mStoredBytes;
                int oBytesFree;
                if (oTail >= ototalCapacity) {
                    oTail -= ototalCapacity;
                    oBytesFree = mHead - oTail;
                } else {
                    oBytesFree = ototalCapacity - oTail;
                }
                int bytesToThisBuffer = Math.min(oBytesFree, length);
                System.arraycopy(buffer, offset, mBuffer, oTail,
                        bytesToThisBuffer);
                offset += bytesToThisBuffer;
                mStoredBytes += bytesToThisBuffer;
                length -= bytesToThisBuffer;
            }
            // A reader waits only on an empty queue, so it is woken when this write filled a queue
            // that was empty.
            if (wasEmpty) {
                notify();
            }
        }
    }

    /**
     * Index of the oldest stored byte; together with `mStoredBytes` (kept between 0 and the array
     * length) it defines the filled region, which may wrap past the array end.
     */
    private int mHead;
    private int mStoredBytes;
    private byte[] mBuffer;
    private final int initialSize;

    boolean isClosed = false;

}
