/*
 * Unbounded first-in, first-out list of AudioFrame objects guarded by one ReentrantLock. This lets
 * a producer thread and the playback thread share it. Each method takes and releases the lock in a
 * finally block. offer never rejects a frame.
 */
package com.zenvonia.p2pComm;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class FrameQueue {
    private List<AudioFrame> frames;
    private Lock lock;
    public FrameQueue() {
        this.frames = new LinkedList<>();
        this.lock = new ReentrantLock();
    }

    public void clear() {
        this.lock.lock();

        try {
            this.frames.clear();
        } finally {
            this.lock.unlock();
        }

    }

    public int size() {
        this.lock.lock();

        int count;
        try {
            count = this.frames.size();
        } finally {
            this.lock.unlock();
        }

        return count;
    }

    /**
     * Returns null when empty instead of blocking; the early return still runs the finally block,
     * so the lock is released.
     */
    public AudioFrame poll() {
        this.lock.lock();

        AudioFrame frame;
        try {
            if (this.frames.isEmpty()) {
                frame = null;
                return frame;
            }

            frame = this.frames.remove(0);
        } finally {
            this.lock.unlock();
        }

        return frame;
    }

    public boolean offer(AudioFrame frame) {
        this.lock.lock();

        try {
            this.frames.add(frame);
        } finally {
            this.lock.unlock();
        }

        return true;
    }

    /**
     * Wraps the caller's array and length without copying and appends it through offer.
     */
    public boolean enqueue(byte[] data, int len, int type) {
        AudioFrame frame = new AudioFrame();
        frame.data = data;
        frame.length = len;
        frame.type = type;
        return this.offer(frame);
    }
}
