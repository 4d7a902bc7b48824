/*
 * Collects the chunks of one multi-chunk message by index, counting the distinct chunks received
 * and their total bytes. Once all have arrived, it joins them in index order and checks the result
 * against the CRC from the header. Going past 16 MiB marks the buffer as overflowed for good,
 * after which it never reports complete or assembles.
 */
package com.lorroto.internal;

/**
 * 单个进行中消息的重组缓冲区。
 */
public final class ReassemblyBuffer {
    public static final int MAX_MESSAGE_BYTES = 16 * 1024 * 1024;

    private final int totalChunks;
    private final int expectedCrc32;
    private final byte[][] chunks;
    /**
     * Wall-clock creation time, used by ReassemblyRegistry to expire or evict stalled buffers.
     */
    private final long createdAt;
    private int received;
    private long accumulatedBytes;
    private boolean overflow;

    public ReassemblyBuffer(int totalChunks, int expectedCrc32) {
        this.totalChunks = totalChunks;
        this.expectedCrc32 = expectedCrc32;
        this.chunks = new byte[totalChunks][];
        this.createdAt = System.currentTimeMillis();
        this.received = 0;
        this.accumulatedBytes = 0;
    }

    public long createdAt() {
        return createdAt;
    }

    public long accumulatedBytes() {
        return accumulatedBytes;
    }

    public boolean matches(int totalChunks, int expectedCrc32) {
        return this.totalChunks == totalChunks
                && this.expectedCrc32 == expectedCrc32;
    }

    public boolean isOverflowed() {
        return overflow;
    }

    /**
     * 插入一块分片。
     *
     * @return true 表示未超限；false 表示当前缓冲溢出并已失效。
     */
    public boolean insert(int chunkIdx, byte[] payload) {
        // Out-of-range or repeated indexes are ignored and do not count toward received: with 3
        // chunks, inserting index 1 twice leaves received at 1. The return is false only once the
        // buffer has overflowed.
        if (overflow || chunkIdx < 0 || chunkIdx >= totalChunks || chunks[chunkIdx] != null) {
            return !overflow;
        }
        if (accumulatedBytes + payload.length > MAX_MESSAGE_BYTES) {
            overflow = true;
            return false;
        }
        chunks[chunkIdx] = payload;
        received++;
        accumulatedBytes += payload.length;
        return true;
    }

    /**
     * @return true 表示所有分片已到齐且尚未被判为溢出。
     */
    public boolean isComplete() {
        return !overflow && received == totalChunks;
    }

    /**
     * 拼装所有分片并校验 CRC32。溢出、缺块或校验失败时返回 null。
     */
    public byte[] assemble() {
        if (overflow) {
            return null;
        }
        // The size is the exact sum of the stored chunk lengths, so the copy fills result
        // completely.
        byte[] result = new byte[(int) accumulatedBytes];
        int pos = 0;
        for (byte[] chunk : chunks) {
            if (chunk == null) {
                // 不应该发生，但兜底
                return null;
            }
            System.arraycopy(chunk, 0, result, pos, chunk.length);
            pos += chunk.length;
        }
        int actualCrc = ChunkProtocol.crc32(result);
        if (actualCrc != expectedCrc32) {
            return null;
        }
        return result;
    }
}
