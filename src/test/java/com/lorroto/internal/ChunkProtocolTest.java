/*
 * ChunkProtocol: raw or framed at the size bounds, escaping of header-like data, and the header
 * rules that decode enforces.
 */
package com.lorroto.internal;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

class ChunkProtocolTest {

    private static byte[] header(int msgId, int chunkIdx, int totalChunks, int length) {
        byte[] frame = new byte[length];
        ChunkProtocol.writeU16LE(frame, 0, ChunkProtocol.MAGIC);
        ChunkProtocol.writeU16LE(frame, 2, msgId);
        ChunkProtocol.writeU16LE(frame, 4, chunkIdx);
        ChunkProtocol.writeU16LE(frame, 6, totalChunks);
        return frame;
    }

    @Test
    void rawUpTo65000BytesFramedAbove() {
        byte[] fits = new byte[ChunkProtocol.MAX_UDP_PAYLOAD];
        byte[][] raw = ChunkProtocol.encode(fits, 5);
        assertEquals(1, raw.length);
        assertArrayEquals(fits, raw[0]);

        byte[] data = new byte[ChunkProtocol.MAX_UDP_PAYLOAD + 1];
        Arrays.fill(data, (byte) 7);
        byte[][] frames = ChunkProtocol.encode(data, 0x1_0005);
        assertEquals(2, frames.length);
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        for (int i = 0; i < frames.length; i++) {
            ChunkProtocol.Packet packet = ChunkProtocol.decode(frames[i], frames[i].length);
            assertEquals(5, packet.msgId);
            assertEquals(i, packet.chunkIdx);
            assertEquals(2, packet.totalChunks);
            assertEquals(ChunkProtocol.crc32(data), packet.msgCrc32);
            joined.writeBytes(packet.payload);
        }
        assertArrayEquals(data, joined.toByteArray());

        assertThrows(IllegalArgumentException.class,
            () -> ChunkProtocol.encode(new byte[ChunkProtocol.MAX_MESSAGE_SIZE + 1], 0));
    }

    @Test
    void headerLikeDataIsEscaped() {
        byte[] data = header(3, 0, 2, 40);
        byte[][] frames = ChunkProtocol.encode(data, 9);
        assertEquals(1, frames.length);
        ChunkProtocol.Packet packet = ChunkProtocol.decode(frames[0], frames[0].length);
        assertEquals(ChunkProtocol.RAW_ESCAPE_MSG_ID, packet.msgId);
        assertEquals(1, packet.totalChunks);
        assertArrayEquals(data, packet.payload);
        assertEquals(ChunkProtocol.crc32(data), packet.msgCrc32);
    }

    @Test
    void decodeRefusesBadHeaders() {
        assertNotNull(ChunkProtocol.decode(header(0xFFFF, 0, 1, 12), 12));
        assertNotNull(ChunkProtocol.decode(header(1, 511, 512, 12), 12));

        assertNull(ChunkProtocol.decode(header(1, 0, 2, 11), 11));
        assertNull(ChunkProtocol.decode(header(1, 0, 2, 65001), 65001));
        assertNull(ChunkProtocol.decode(header(1, 0, 2, 12), 13));
        byte[] badMagic = header(1, 0, 2, 12);
        badMagic[0] ^= 1;
        assertNull(ChunkProtocol.decode(badMagic, 12));
        assertNull(ChunkProtocol.decode(header(1, 0, 1, 12), 12));
        assertNull(ChunkProtocol.decode(header(1, 0, 513, 12), 12));
        assertNull(ChunkProtocol.decode(header(1, 2, 2, 12), 12));
        assertNull(ChunkProtocol.decode(header(0xFFFF, 0, 0, 12), 12));
    }
}
