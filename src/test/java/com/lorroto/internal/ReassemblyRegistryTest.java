/*
 * ReassemblyRegistry and ReassemblyBuffer: order, duplicates, CRC, the per-message and total byte
 * caps, eviction at 64 messages, expiry and a reused msg_id.
 */
package com.lorroto.internal;

import org.junit.jupiter.api.Test;

import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

class ReassemblyRegistryTest {

    /**
     * Nine bytes that the chunk helper splits into three 3-byte chunks.
     */
    private static final byte[] MESSAGE = "abcdefghi".getBytes();

    /** Chunk i of MESSAGE split into three. */
    private static ChunkProtocol.Packet chunk(int msgId, int i) {
        // Chunk i covers bytes 3i to 3i+3, so chunk 1 is "def". Every chunk carries a total of 3
        // and the CRC of the whole message, so the check runs against the assembled result.
        return new ChunkProtocol.Packet(msgId, i, 3, ChunkProtocol.crc32(MESSAGE),
            Arrays.copyOfRange(MESSAGE, 3 * i, 3 * i + 3));
    }

    private static ReassemblyRegistry.Status status(ReassemblyRegistry registry,
                                                    ChunkProtocol.Packet packet) {
        return registry.acceptDetailed(packet).status;
    }

    @Test
    void chunksInAnyOrderWithDuplicatesIgnored() {
        ReassemblyRegistry registry = new ReassemblyRegistry(30_000);
        assertEquals(ReassemblyRegistry.Status.INCOMPLETE, status(registry, chunk(1, 2)));
        assertEquals(ReassemblyRegistry.Status.INCOMPLETE, status(registry, chunk(1, 0)));
        // The repeated chunk 0 is not counted again: 6 bytes means two distinct 3-byte chunks are
        // held.
        assertEquals(ReassemblyRegistry.Status.INCOMPLETE, status(registry, chunk(1, 0)));
        assertEquals(6, registry.activeBytes());
        // The last missing chunk completes the message, and accept returns the bytes in index
        // order.
        assertArrayEquals(MESSAGE, registry.accept(chunk(1, 1)));
        // Completion removes the buffer and releases its bytes.
        assertEquals(0, registry.activeBuffers());
        assertEquals(0, registry.activeBytes());
    }

    @Test
    void crcMismatchDropsTheMessage() {
        ReassemblyRegistry registry = new ReassemblyRegistry(30_000);
        byte[] wrong = "xyz".getBytes();
        // A total of 1 makes this single chunk complete at once, and the CRC of "xyz" is checked
        // against the CRC of MESSAGE.
        ChunkProtocol.Packet single =
            new ChunkProtocol.Packet(0xFFFF, 0, 1, ChunkProtocol.crc32(MESSAGE), wrong);
        assertEquals(ReassemblyRegistry.Status.CRC_MISMATCH, status(registry, single));

        status(registry, chunk(1, 0));
        status(registry, chunk(1, 1));
        ChunkProtocol.Packet last =
            new ChunkProtocol.Packet(1, 2, 3, ChunkProtocol.crc32(MESSAGE), wrong);
        // A mismatch on the final chunk discards the whole message, so the two earlier chunks are
        // dropped too.
        assertEquals(ReassemblyRegistry.Status.CRC_MISMATCH, status(registry, last));
        assertEquals(0, registry.activeBuffers());
    }

    @Test
    void overflowOfOneMessageAndOfTheTotal() {
        // With a 64 MiB total cap, only the per-message limit can trip here: the second 9 MiB
        // chunk would bring message 1 to 18 MiB.
        ReassemblyRegistry large = new ReassemblyRegistry(30_000, 64L * 1024 * 1024);
        byte[] nineMiB = new byte[9 * 1024 * 1024];
        assertEquals(ReassemblyRegistry.Status.INCOMPLETE,
            status(large, new ChunkProtocol.Packet(1, 0, 2, 0, nineMiB)));
        assertEquals(ReassemblyRegistry.Status.OVERFLOW,
            status(large, new ChunkProtocol.Packet(1, 1, 2, 0, nineMiB)));
        // The overflowing message is dropped along with its first 9 MiB.
        assertEquals(0, large.activeBytes());

        // Here the total cap trips: 60 held plus 60 new is 120, above 100. Message 2 is refused
        // while message 1 is kept.
        ReassemblyRegistry small = new ReassemblyRegistry(30_000, 100);
        assertEquals(ReassemblyRegistry.Status.INCOMPLETE,
            status(small, new ChunkProtocol.Packet(1, 0, 2, 0, new byte[60])));
        assertEquals(ReassemblyRegistry.Status.OVERFLOW,
            status(small, new ChunkProtocol.Packet(2, 0, 2, 0, new byte[60])));
        assertEquals(60, small.activeBytes());
        assertEquals(1, small.activeBuffers());
    }

    @Test
    void the65thMessageEvictsTheOldest() throws Exception {
        ReassemblyRegistry registry = new ReassemblyRegistry(30_000);
        status(registry, chunk(100, 0));
        // The pause makes message 100 strictly older than the 64 buffers that follow, so it is the
        // one evicted.
        Thread.sleep(5);
        for (int id = 0; id < ReassemblyRegistry.MAX_CONCURRENT_BUFFERS; id++) {
            status(registry, chunk(id, 0));
        }
        assertEquals(ReassemblyRegistry.MAX_CONCURRENT_BUFFERS, registry.activeBuffers());
        status(registry, chunk(63, 1));
        assertArrayEquals(MESSAGE, registry.accept(chunk(63, 2)));
        status(registry, chunk(100, 1));
        // INCOMPLETE shows chunk 0 of message 100 was lost to eviction, so its later chunks start
        // a new buffer.
        assertEquals(ReassemblyRegistry.Status.INCOMPLETE, status(registry, chunk(100, 2)));
    }

    @Test
    void expiredMessageStartsAfresh() throws Exception {
        ReassemblyRegistry registry = new ReassemblyRegistry(50);
        status(registry, chunk(1, 0));
        status(registry, chunk(1, 1));
        // 120 ms exceeds the 50 ms expiry, so the held chunks are discarded on the next arrival.
        Thread.sleep(120);
        assertEquals(ReassemblyRegistry.Status.INCOMPLETE, status(registry, chunk(1, 2)));
        // Only the newly arrived 3-byte chunk is held.
        assertEquals(3, registry.activeBytes());
    }

    @Test
    void reusedMsgIdWithOtherTotalsStartsAfresh() {
        ReassemblyRegistry registry = new ReassemblyRegistry(30_000);
        status(registry, new ChunkProtocol.Packet(1, 0, 2, 42, new byte[5]));
        // This chunk declares a total of 3 and a different CRC, so the 2-chunk buffer is replaced,
        // not merged.
        status(registry, chunk(1, 0));
        status(registry, chunk(1, 1));
        assertArrayEquals(MESSAGE, registry.accept(chunk(1, 2)));
        // Zero bytes confirms the replaced 5-byte chunk was not left behind.
        assertEquals(0, registry.activeBytes());
    }
}
