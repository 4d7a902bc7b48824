/*
 * Routes decoded packets to per-msg_id ReassemblyBuffers and returns a message when its last chunk
 * arrives and the CRC matches. Each call first drops buffers older than timeoutMs. It then handles
 * a single-chunk packet directly, or inserts the chunk into the buffer for its msg_id. Resources
 * are bounded three ways: at most 64 buffers (oldest evicted), 16 MiB per buffer, and
 * maxReassemblyBytes across all buffers. That total is tracked in reassemblyBytes, which every
 * removal path decrements. All public methods synchronize on the registry, so the private helpers
 * run under that lock.
 */
package com.lorroto.internal;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * 重组注册表：维护多条进行中消息的 ReassemblyBuffer。
 */
public final class ReassemblyRegistry {

    public static final int MAX_CONCURRENT_BUFFERS = 64;
    public static final long DEFAULT_MAX_REASSEMBLY_BYTES = 32L * 1024 * 1024;

    public enum Status {
        INCOMPLETE,
        COMPLETE,
        CRC_MISMATCH,
        OVERFLOW,
        INVALID_PACKET
    }

    public static final class AcceptResult {
        public final Status status;
        public final byte[] data;

        private AcceptResult(Status status, byte[] data) {
            this.status = status;
            this.data = data;
        }
    }

    private final long timeoutMs;
    private final long maxReassemblyBytes;
    private final Map<Integer, ReassemblyBuffer> map;
    private long reassemblyBytes;

    public ReassemblyRegistry(long timeoutMs) {
        this(timeoutMs, DEFAULT_MAX_REASSEMBLY_BYTES);
    }

    public ReassemblyRegistry(long timeoutMs, long maxReassemblyBytes) {
        if (timeoutMs <= 0) {
            throw new IllegalArgumentException("timeoutMs 必须大于 0");
        }
        if (maxReassemblyBytes <= 0) {
            throw new IllegalArgumentException("maxReassemblyBytes 必须大于 0");
        }
        this.timeoutMs = timeoutMs;
        this.maxReassemblyBytes = maxReassemblyBytes;
        this.map = new HashMap<>();
        this.reassemblyBytes = 0;
    }

    /**
     * 接收一个已解码的 Packet。
     *
     * @return null 表示消息尚未完整或已被丢弃；byte[] 即完整原始消息（CRC 已校验）。
     */
    public synchronized byte[] accept(ChunkProtocol.Packet pkt) {
        AcceptResult result = acceptDetailed(pkt);
        // Turns every non-COMPLETE status into null, so callers cannot tell a message still in
        // progress from a dropped one.
        return result.status == Status.COMPLETE ? result.data : null;
    }

    public synchronized AcceptResult acceptDetailed(ChunkProtocol.Packet pkt) {
        purgeExpired();
        if (pkt == null || pkt.totalChunks < 1 || pkt.totalChunks > ChunkProtocol.MAX_CHUNKS
                || pkt.chunkIdx < 0 || pkt.chunkIdx >= pkt.totalChunks) {
            return result(Status.INVALID_PACKET, null);
        }

        // A single chunk needs no buffer: its payload is the whole message and is checked against
        // the CRC directly, whatever its msg_id.
        if (pkt.totalChunks == 1) {
            if (ChunkProtocol.crc32(pkt.payload) != pkt.msgCrc32) {
                return result(Status.CRC_MISMATCH, null);
            }
            return result(Status.COMPLETE, pkt.payload);
        }

        ReassemblyBuffer buf = map.get(pkt.msgId);
        // A reused msg_id with a different chunk count or CRC is treated as a new message, so the
        // stale partial buffer is discarded.
        if (buf != null && !buf.matches(pkt.totalChunks, pkt.msgCrc32)) {
            remove(pkt.msgId);
            buf = null;
        }

        if (buf == null) {
            // With 64 buffers open, the one with the earliest createdAt is dropped to make room.
            if (map.size() >= MAX_CONCURRENT_BUFFERS) {
                evictOldest();
            }
            buf = new ReassemblyBuffer(pkt.totalChunks, pkt.msgCrc32);
            map.put(pkt.msgId, buf);
        }

        long oldBytes = buf.accumulatedBytes();
        boolean accepted = buf.insert(pkt.chunkIdx, pkt.payload);
        if (!accepted) {
            remove(pkt.msgId);
            return result(Status.OVERFLOW, null);
        }

        long delta = buf.accumulatedBytes() - oldBytes;
        // The global cap is checked against the bytes this chunk actually added; a duplicate chunk
        // gives delta 0. With a 32 MiB limit and 10 bytes of headroom, a 64988-byte chunk
        // overflows and the whole message is dropped. Adding delta first keeps the count right,
        // because remove subtracts the buffer's full total including it.
        if (delta > maxReassemblyBytes - reassemblyBytes) {
            reassemblyBytes += delta;
            remove(pkt.msgId);
            return result(Status.OVERFLOW, null);
        }
        reassemblyBytes += delta;

        if (buf.isComplete()) {
            // assemble returns null on a CRC mismatch; the buffer is removed either way.
            byte[] data = buf.assemble();
            remove(pkt.msgId);
            return data == null ? result(Status.CRC_MISMATCH, null) : result(Status.COMPLETE, data);
        }
        return result(Status.INCOMPLETE, null);
    }

    /**
     * 当前进行中的消息数。
     */
    public synchronized int activeBuffers() {
        return map.size();
    }

    public synchronized long activeBytes() {
        return reassemblyBytes;
    }

    public synchronized void clear() {
        map.clear();
        reassemblyBytes = 0;
    }

    private void purgeExpired() {
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<Integer, ReassemblyBuffer>> it = map.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, ReassemblyBuffer> entry = it.next();
            // Expiry counts from the first chunk, not the latest, so a message must fully arrive
            // within timeoutMs.
            if (now - entry.getValue().createdAt() > timeoutMs) {
                reassemblyBytes -= entry.getValue().accumulatedBytes();
                it.remove();
            }
        }
    }

    private void evictOldest() {
        Integer oldestKey = null;
        long oldestTime = Long.MAX_VALUE;
        for (Map.Entry<Integer, ReassemblyBuffer> entry : map.entrySet()) {
            long t = entry.getValue().createdAt();
            if (t < oldestTime) {
                oldestTime = t;
                oldestKey = entry.getKey();
            }
        }
        if (oldestKey != null) {
            remove(oldestKey);
        }
    }

    private void remove(Integer key) {
        ReassemblyBuffer removed = map.remove(key);
        if (removed != null) {
            reassemblyBytes -= removed.accumulatedBytes();
        }
    }

    private static AcceptResult result(Status status, byte[] data) {
        return new AcceptResult(status, data);
    }
}
