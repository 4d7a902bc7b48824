/*
 * Holds byte[] messages in a FIFO bounded two ways: the LinkedBlockingQueue caps the message
 * count, and an AtomicLong caps the summed array lengths. offer reserves bytes before it enqueues
 * and gives them back if the queue refuses. take, poll and clear give bytes back for every message
 * they remove, so queuedBytes counts only what is queued. Producers never block; consumers may.
 */
package com.lorroto.internal;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 有界消息队列：同时限制消息数和字节数，避免大消息堆内存。
 */
public final class ByteBoundedMessageQueue {

    private final BlockingQueue<byte[]> queue;
    private final long maxBytes;
    private final AtomicLong queuedBytes = new AtomicLong(0);

    public ByteBoundedMessageQueue(int maxMessages, long maxBytes) {
        if (maxMessages <= 0) {
            throw new IllegalArgumentException("maxMessages 必须大于 0");
        }
        if (maxBytes <= 0) {
            throw new IllegalArgumentException("maxBytes 必须大于 0");
        }
        this.queue = new LinkedBlockingQueue<>(maxMessages);
        this.maxBytes = maxBytes;
    }

    /**
     * 非阻塞入队。队列满或字节数预算不足时返回 false。
     */
    public boolean offer(byte[] msg) {
        // A null message is refused outright; otherwise its length must fit the remaining byte
        // budget before it is enqueued.
        if (msg == null || !reserve(msg.length)) {
            return false;
        }
        if (queue.offer(msg)) {
            return true;
        }
        // The count limit was hit after the bytes were reserved, so the reservation is undone to
        // keep queuedBytes equal to the queued total.
        release(msg.length);
        return false;
    }

    /**
     * 阻塞取队头。
     */
    public byte[] take() throws InterruptedException {
        byte[] msg = queue.take();
        release(msg.length);
        return msg;
    }

    /**
     * 带超时取队头。
     */
    public byte[] poll(long timeout, TimeUnit unit) throws InterruptedException {
        byte[] msg = queue.poll(timeout, unit);
        if (msg != null) {
            release(msg.length);
        }
        return msg;
    }

    public boolean isEmpty() {
        return queue.isEmpty();
    }

    public int size() {
        return queue.size();
    }

    public long queuedBytes() {
        return queuedBytes.get();
    }

    public void clear() {
        byte[] msg;
        while ((msg = queue.poll()) != null) {
            release(msg.length);
        }
    }

    /**
     * CAS loop, so concurrent offers cannot together overshoot maxBytes. The test is written as
     * bytes > maxBytes - current so that current + bytes never overflows. With maxBytes 100 and 70
     * queued, a 40-byte message fails and a 30-byte one succeeds.
     */
    private boolean reserve(long bytes) {
        while (true) {
            long current = queuedBytes.get();
            if (bytes > maxBytes - current) {
                return false;
            }
            if (queuedBytes.compareAndSet(current, current + bytes)) {
                return true;
            }
        }
    }

    private void release(long bytes) {
        queuedBytes.addAndGet(-bytes);
    }
}
