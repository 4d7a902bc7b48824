/*
 * Frames messages for UDP datagrams. encode sends a message of up to 65000 bytes unchanged when
 * decode would not take it for a frame; otherwise it splits the message into frames with a 12-byte
 * header carrying a shared msg_id and the CRC32 of the whole message. decode is the receive-side
 * check that rejects anything breaking the header rules, and the little-endian helpers read and
 * write the header fields in both directions. Because encode calls decode on the raw data, the two
 * must keep the same acceptance rules.
 */
package com.lorroto.internal;

import java.util.zip.CRC32;

/**
 * 消息分片协议。
 *
 * <p>每个 UDP datagram 的头部为 12 字节 little-endian：
 * <pre>
 *   [0:2]   magic          = 0x5502
 *   [2:4]   msg_id         (uint16, 0xFFFF = 透传原始字节，保留语义)
 *   [4:6]   chunk_idx      (uint16)
 *   [6:8]   total_chunks   (uint16, 1..=512)
 *   [8:12]  msg_crc32      (uint32, 整个原始消息的 CRC32)
 *   [12:]   payload        (最多 64988 字节)
 * </pre>
 */
public final class ChunkProtocol {

    public static final int MAGIC = 0x5502;
    public static final int RAW_ESCAPE_MSG_ID = 0xFFFF;
    public static final int HEADER_SIZE = 12;
    public static final int MAX_UDP_PAYLOAD = 65000;
    /**
     * 64988 bytes: the largest datagram minus the header, so every frame fits in MAX_UDP_PAYLOAD.
     */
    public static final int MAX_CHUNK_PAYLOAD = MAX_UDP_PAYLOAD - HEADER_SIZE;
    public static final int MAX_CHUNKS = 512;
    /**
     * At 64988 bytes per chunk, a 16 MiB message needs 259 chunks, well under MAX_CHUNKS.
     */
    public static final int MAX_MESSAGE_SIZE = 16 * 1024 * 1024;

    private ChunkProtocol() {
    }

    /**
     * 解码后的分片。
     */
    public static final class Packet {
        public final int msgId;
        public final int chunkIdx;
        public final int totalChunks;
        public final int msgCrc32;
        public final byte[] payload;

        Packet(int msgId, int chunkIdx, int totalChunks, int msgCrc32, byte[] payload) {
            this.msgId = msgId;
            this.chunkIdx = chunkIdx;
            this.totalChunks = totalChunks;
            this.msgCrc32 = msgCrc32;
            this.payload = payload;
        }
    }

    /**
     * 解码入站 datagram。返回 null 表示不是分片格式 (magic 不匹配 / 长度过短或过长 / 头部字段非法)，
     * 调用方应当丢弃该帧。
     */
    public static Packet decode(byte[] pkt, int length) {
        if (pkt == null || length < HEADER_SIZE || length > MAX_UDP_PAYLOAD) return null;
        if (length > pkt.length) return null;
        int magic = readU16LE(pkt, 0);
        if (magic != MAGIC) return null;

        int msgId = readU16LE(pkt, 2);
        int chunkIdx = readU16LE(pkt, 4);
        int totalChunks = readU16LE(pkt, 6);

        // Only two header shapes pass. One is the single-chunk escape: index 0 of 1 with msg_id
        // 0xFFFF. The other is a normal chunk of a 2..512-chunk message with an in-range index. A
        // single chunk with any other msg_id is rejected.
        if (totalChunks == 1 && chunkIdx == 0 && msgId == RAW_ESCAPE_MSG_ID) {
            // raw 透传模式：合法
        } else if (totalChunks > 1 && totalChunks <= MAX_CHUNKS && chunkIdx < totalChunks) {
            // normal chunk
        } else {
            return null;
        }

        int msgCrc32 = readU32LE(pkt, 8);
        // The payload is copied into a new array, so the Packet does not share the caller's
        // receive buffer.
        byte[] payload = new byte[length - HEADER_SIZE];
        System.arraycopy(pkt, HEADER_SIZE, payload, 0, payload.length);
        return new Packet(msgId, chunkIdx, totalChunks, msgCrc32, payload);
    }

    /**
     * 编码一条消息为若干分片。
     *
     * @param data  原始消息字节
     * @param msgId 多块分片时写入头部的消息 ID（取低 16 位），由调用方传入。
     * @return 分片数组，每个元素都是可直接发送的 datagram；data&lt;=65000 字节且不会被误解码为分片时
     *         返回原始字节（无 chunk 头）。
     */
    public static byte[][] encode(byte[] data, int msgId) {
        if (data == null) {
            throw new IllegalArgumentException("data 不能为空");
        }
        if (data.length > MAX_MESSAGE_SIZE) {
            throw new IllegalArgumentException("消息超过 16 MiB 上限: " + data.length);
        }

        // Raw data whose first bytes happen to form a valid header would be read as a frame on
        // receipt, so such data is framed even though it fits in one datagram.
        boolean needsEscape = data.length <= MAX_UDP_PAYLOAD && decode(data, data.length) != null;
        if (data.length <= MAX_UDP_PAYLOAD && !needsEscape) {
            return new byte[][]{data.clone()};
        }

        int crc = crc32(data);
        // Ceiling division: 65000 bytes gives (65000 + 64987) / 64988 = 2 chunks, while 64988
        // bytes gives 1.
        int totalChunks = (data.length + MAX_CHUNK_PAYLOAD - 1) / MAX_CHUNK_PAYLOAD;
        if (totalChunks == 0) {
            // 兜底，至少一块
            totalChunks = 1;
        }
        // Escaped data up to 64988 bytes goes out as one frame with msg_id 0xFFFF. Escaped data of
        // 64989..65000 bytes needs two chunks and uses the caller's msgId like any multi-chunk
        // message.
        boolean rawEscape = needsEscape && totalChunks == 1;

        byte[][] out = new byte[totalChunks][];
        for (int i = 0; i < totalChunks; i++) {
            int start = i * MAX_CHUNK_PAYLOAD;
            int end = Math.min(start + MAX_CHUNK_PAYLOAD, data.length);
            int segLen = end - start;
            if (segLen < 0) segLen = 0;
            byte[] frame = new byte[HEADER_SIZE + segLen];

            writeU16LE(frame, 0, MAGIC);
            int wireMsgId = rawEscape ? RAW_ESCAPE_MSG_ID : (msgId & 0xFFFF);
            writeU16LE(frame, 2, wireMsgId);
            writeU16LE(frame, 4, i);
            writeU16LE(frame, 6, totalChunks);
            // Every chunk carries the CRC of the full message, not of its own segment.
            writeU32LE(frame, 8, crc);
            if (segLen > 0) {
                System.arraycopy(data, start, frame, HEADER_SIZE, segLen);
            }
            out[i] = frame;
        }
        return out;
    }

    /**
     * 计算 CRC32（IEEE 802.3）。
     */
    public static int crc32(byte[] data) {
        CRC32 crc = new CRC32();
        crc.update(data);
        // The unsigned 32-bit CRC is narrowed to int; readU32LE yields the same signed bits, so
        // the two compare equal.
        return (int) crc.getValue();
    }

    public static int readU16LE(byte[] b, int off) {
        return (b[off] & 0xFF) | ((b[off + 1] & 0xFF) << 8);
    }

    public static int readU32LE(byte[] b, int off) {
        return (b[off] & 0xFF)
                | ((b[off + 1] & 0xFF) << 8)
                | ((b[off + 2] & 0xFF) << 16)
                | ((b[off + 3] & 0xFF) << 24);
    }

    public static void writeU16LE(byte[] b, int off, int v) {
        b[off] = (byte) (v & 0xFF);
        b[off + 1] = (byte) ((v >>> 8) & 0xFF);
    }

    public static void writeU32LE(byte[] b, int off, int v) {
        b[off] = (byte) (v & 0xFF);
        b[off + 1] = (byte) ((v >>> 8) & 0xFF);
        b[off + 2] = (byte) ((v >>> 16) & 0xFF);
        b[off + 3] = (byte) ((v >>> 24) & 0xFF);
    }
}
