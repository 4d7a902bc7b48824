/*
 * FileTransferExample: each side against a stand-in peer, an MD5 mismatch, and the sender's
 * refusals.
 */
package com.lorroto.examples;

import com.lorroto.LorroToMain;
import com.lorroto.LorroToService;
import com.lorroto.Role;
import com.lorroto.StandInPeer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class FileTransferExampleTest {

    @TempDir
    Path dir;

    /** Three chunks on the wire. */
    private static byte[] content() {
        byte[] bytes = new byte[150_000];
        new Random(7).nextBytes(bytes);
        return bytes;
    }

    @Test
    void sendFileGetsTheReceiversOk() throws Exception {
        byte[] bytes = content();
        File file = dir.resolve("data.bin").toFile();
        Files.write(file.toPath(), bytes);
        String md5 = FileTransferExample.md5Hex(bytes);
        LorroToService peer = StandInPeer.start(Role.RESPONDER);
        try {
            LorroToMain main = LorroToMain.fromJar();
            CompletableFuture<String> printed =
                StandInPeer.printedBy(() -> FileTransferExample.sendFile(main, file));
            assertEquals("data.bin|150000|" + md5, peer.receiveText(30_000));
            assertArrayEquals(bytes, peer.receive(30_000));
            peer.sendText("OK:" + md5);
            assertTrue(printed.get(30, TimeUnit.SECONDS).contains("[send] 接收方回复: OK:" + md5));
        } finally {
            peer.stop();
        }
    }

    @Test
    void receiveFileSavesTheFileAndAnswersOk() throws Exception {
        byte[] bytes = content();
        String md5 = FileTransferExample.md5Hex(bytes);
        assertEquals("OK:" + md5, receiveWithHeader("../data.bin|150000|" + md5, bytes));
        assertArrayEquals(bytes, Files.readAllBytes(dir.resolve("out/data.bin")));
    }

    @Test
    void receiveFileAnswersMd5Mismatch() throws Exception {
        byte[] bytes = content();
        assertEquals("FAIL:md5_mismatch",
            receiveWithHeader("data.bin|150000|" + FileTransferExample.md5Hex(new byte[0]), bytes));
        assertFalse(dir.resolve("out/data.bin").toFile().exists());
    }

    /** Runs receiveFile against an initiator peer that sends the header and bytes; the reply. */
    private String receiveWithHeader(String header, byte[] bytes) throws Exception {
        LorroToService peer = StandInPeer.start(Role.INITIATOR);
        LorroToMain main = LorroToMain.fromJar();
        CompletableFuture<String> printed = StandInPeer.printedBy(
            () -> FileTransferExample.receiveFile(main, dir.resolve("out").toFile()));
        try {
            peer.sendText(header);
            peer.send(bytes);
            return peer.receiveText(30_000);
        } finally {
            printed.get(30, TimeUnit.SECONDS);
            peer.stop();
        }
    }

    @Test
    void sendFileRefusesAMissingOrOversizedFileBeforeOpeningAGateway() throws Exception {
        File big = dir.resolve("big.bin").toFile();
        try (RandomAccessFile raf = new RandomAccessFile(big, "rw")) {
            raf.setLength(16 * 1024 * 1024 + 1);
        }
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        PrintStream original = System.err;
        System.setErr(new PrintStream(err, true, StandardCharsets.UTF_8));
        try {
            // A null LorroToMain fails the test if either call reaches openGateway.
            FileTransferExample.sendFile(null, dir.resolve("missing.bin").toFile());
            FileTransferExample.sendFile(null, big);
        } finally {
            System.setErr(original);
        }
        String printed = err.toString(StandardCharsets.UTF_8);
        assertTrue(printed.contains("文件不存在"));
        assertTrue(printed.contains("文件超过 16 MiB 限制"));
    }
}
