/*
 * A thread-safe pool of reusable byte buffers, each carrying a write cursor. The constructor fills
 * morePooledBuffersCount + 10 slots with buffers of bufferSize bytes. obtain takes the first
 * pooled buffer whose array is at least minSize long, emptying its slot, or allocates a new one.
 * recycle resets the cursor and puts a buffer back. Both methods synchronize on the pool, so one
 * array is shared safely between callers.
 */
package com.dravelor.livestreaming.videoeditor.codec;

import java.util.Arrays;

public final class BufferPool {
    private PooledBuffer[] buffers;
    private final int bufferSize;
    /**
     * Number of slots in use. After recycle doubles the array this is less than buffers.length,
     * and obtain scans only these slots.
     */
    private volatile int poolSize;

    public class PooledBuffer {
        private byte[] data;
        private int position;

        public PooledBuffer(int bufferSize) {
            this.data = new byte[bufferSize];
            this.position = 0;
        }

        public void advance(int nBytes) {
            this.position += nBytes;
        }

        public byte[] getData() {
            return this.data;
        }

        public void clear() {
            this.position = 0;
        }

        public void write(byte value) {
            this.data[this.position++] = value;
        }

        // Writes at the given index; the position only grows
        public void writeAt(byte value, int position) {
            this.data[position] = value;
            int end = position + 1;
            this.position = end <= this.position ? this.position : end;
        }

        public int getPosition() {
            return this.position;
        }
    }

    public BufferPool(int bufferSize) {
        this(bufferSize, 0);
    }

    public BufferPool(int bufferSize, int morePooledBuffersCount) {
        this.bufferSize = bufferSize;
        // Ten base buffers always exist, so BufferPool(4096) starts with ten 4096-byte buffers.
        this.poolSize = morePooledBuffersCount + 10;
        this.buffers = new PooledBuffer[this.poolSize];
        for (int i = 0; i < this.poolSize; i++) {
            this.buffers[i] = new PooledBuffer(bufferSize);
        }
    }

    public synchronized PooledBuffer obtain(int minSize) {
        PooledBuffer pooledBuffer;
        for (int i = 0; i < this.poolSize; i++) {
            if (this.buffers[i] != null && this.buffers[i].getData().length >= minSize) {
                pooledBuffer = this.buffers[i];
                this.buffers[i] = null;
                return pooledBuffer;
            }
        }
        // A fresh buffer is never smaller than bufferSize. With bufferSize 4096, obtain(100)
        // allocates 4096 bytes and obtain(8192) allocates 8192.
        if (minSize <= this.bufferSize) {
            minSize = this.bufferSize;
        }
        pooledBuffer = new PooledBuffer(minSize);
        return pooledBuffer;
    }

    public synchronized void recycle(PooledBuffer buffer) {
        // The buffer takes the first slot that obtain emptied. Otherwise it is appended, and the
        // array doubles when full.
        buffer.clear();
        for (int i = 0; i < this.poolSize; i++) {
            if (this.buffers[i] == null) {
                this.buffers[i] = buffer;
                return;
            }
        }
        // A recycled buffer that was allocated fresh and finds no empty slot grows poolSize by
        // one.
        if (this.poolSize + 1 > this.buffers.length) {
            this.buffers = Arrays.copyOf(this.buffers, this.buffers.length * 2);
        }
        this.buffers[this.poolSize++] = buffer;
    }
}
