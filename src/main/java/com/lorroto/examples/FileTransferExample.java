/*
 * Sends one file over a USB link gateway and has the peer confirm it. main picks a side from the
 * first argument. sendFile reads the whole file, hashes it, and sends a text header followed by
 * the raw bytes. receiveFile reads the header, waits for the bytes with a size-scaled timeout,
 * checks the hash and writes the file. Both sides open the gateway in try-with-resources, so it is
 * closed on every return path. md5Hex gives both sides the same hex form, so the two strings
 * compare directly.
 */
package com.lorroto.examples;

import com.lorroto.GatewayConfig;
import com.lorroto.Role;
import com.lorroto.LorroToGateway;
import com.lorroto.LorroToMain;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;

/**
 * USB Link 文件传输示例（application 层实现）
 *
 * <p>协议（简单约定）：</p>
 * <ol>
 *   <li>发送方：读文件 → 计算 MD5 → 发送 "filename|size|md5" 文本帧</li>
 *   <li>发送方：发送文件内容（gateway.send(bytes)）</li>
 *   <li>接收方：收到文件头文本 → 接收文件内容 → 校验 MD5 → 写入磁盘 → 回复 OK/FAIL</li>
 * </ol>
 *
 * <h3>使用方式</h3>
 * <pre>
 * # 接收方先启动
 * java ... FileTransferExample recv /tmp/lorroto
 *
 * # 发送方后启动
 * java ... FileTransferExample send /path/to/myfile.bin
 * </pre>
 */
public class FileTransferExample {

    /**
     * Only the sender checks this, before reading, so the whole file fits in one byte array and
     * one send call; 16 * 1024 * 1024 is 16,777,216 bytes.
     */
    private static final int MAX_FILE_SIZE = 16 * 1024 * 1024; // 16 MiB 上限

    public static void main(String[] argv) throws Exception {
        if (argv.length < 2) {
            System.out.println("用法:");
            System.out.println("  接收方: java ... FileTransferExample recv <输出目录>");
            System.out.println("  发送方: java ... FileTransferExample send <文件路径>");
            return;
        }

        LorroToMain main = LorroToMain.fromJar();
        String mode  = argv[0];
        String param = argv[1];

        if ("send".equals(mode))  sendFile(main, new File(param));
        else if ("recv".equals(mode)) receiveFile(main, new File(param));
        else System.out.println("未知模式: " + mode);
    }

    // ================================================================
    // 发送方：读取文件，发送 header + 内容
    // ================================================================
    static void sendFile(LorroToMain main, File file) throws Exception {
        if (!file.exists()) { System.err.println("文件不存在: " + file); return; }
        if (file.length() > MAX_FILE_SIZE) {
            System.err.println("文件超过 16 MiB 限制: " + file.length() + " 字节");
            return;
        }

        System.out.printf("[send] 读取文件: %s  (%.1f MB)%n",
                          file.getName(), file.length() / 1_048_576.0);

        // The whole file is held in memory, which the size check above bounds.
        byte[] bytes = Files.readAllBytes(file.toPath());
        String md5   = md5Hex(bytes);
        System.out.println("[send] MD5: " + md5);

        try (LorroToGateway gw = main.openGateway(
                GatewayConfig.of(Role.INITIATOR).highThroughput())) {

            System.out.println("[send] USB Link 已连接，发送文件头...");

            // 1. 发送文件头（文本帧）
            String header = file.getName() + "|" + bytes.length + "|" + md5;
            gw.sendText(header);

            // 2. 发送文件内容（二进制）
            System.out.println("[send] 发送文件内容...");
            long t0 = System.currentTimeMillis();
            gw.send(bytes);
            long ms = System.currentTimeMillis() - t0;

            // Bits divided by milliseconds times 1000 gives megabits per second, e.g. 1,000,000
            // bytes in 800 ms is 8,000,000 / 800,000 = 10 Mbps.
            double mbps = bytes.length * 8.0 / (ms * 1_000.0);
            System.out.printf("[send] 完成: %.1f MB  耗时 %.1f s  速度 %.2f Mbps%n",
                              bytes.length / 1_048_576.0, ms / 1000.0, mbps);

            // 3. 等待接收方确认
            String ack = gw.receiveText(120_000);
            System.out.println("[send] 接收方回复: " + (ack != null ? ack : "超时"));
        }
    }

    // ================================================================
    // 接收方：收文件头 → 收内容 → 校验 MD5 → 保存
    // ================================================================
    static void receiveFile(LorroToMain main, File outDir) throws Exception {
        if (!outDir.exists()) outDir.mkdirs();
        System.out.println("[recv] 等待文件传输... 输出目录: " + outDir.getAbsolutePath());

        try (LorroToGateway gw = main.openGateway(
                GatewayConfig.of(Role.RESPONDER).highThroughput())) {

            System.out.println("[recv] USB Link 已连接，等待文件头...");

            // 1. 收文件头
            String header = gw.receiveText(60_000);
            if (header == null) { System.err.println("[recv] 超时，未收到文件头"); return; }

            // split takes a regex, so the bar is escaped; only the last two bars split, so a bar
            // in the file name stays inside the first part.
            String[] parts = header.split("\\|(?=[^|]*(\\|[^|]*)?$)", 3);
            String filename = parts[0];
            long   size     = Long.parseLong(parts[1]);
            String expectedMd5 = parts[2];

            System.out.printf("[recv] 文件名: %s  大小: %.1f MB%n",
                              filename, size / 1_048_576.0);

            // 2. 收文件内容（超时 = 60s + size/10240 s，按约 10 KB/s 计）
            long timeoutMs = 60_000 + size / 10_240 * 1000L;
            System.out.println("[recv] 接收文件内容 (超时 " + timeoutMs/1000 + "s)...");
            long t0 = System.currentTimeMillis();
            byte[] data = gw.receive(timeoutMs);
            long ms = System.currentTimeMillis() - t0;

            if (data == null) {
                System.err.println("[recv] 超时，文件内容未到达");
                // Each failure path still answers the sender, so it does not wait out its own 120
                // s timeout for a reply.
                gw.sendText("FAIL:timeout");
                return;
            }

            // 3. MD5 校验
            String  actualMd5 = md5Hex(data);
            if (!actualMd5.equals(expectedMd5)) {
                System.err.println("[recv] MD5 校验失败! 期望=" + expectedMd5 + " 实际=" + actualMd5);
                gw.sendText("FAIL:md5_mismatch");
                return;
            }

            // 4. 写磁盘（只取文件名部分，防止写到输出目录之外）
            File outFile = new File(outDir, new File(filename).getName());
            Files.write(outFile.toPath(), data);

            double mbps = data.length * 8.0 / (ms * 1_000.0);
            System.out.printf("[recv] ✓ 已保存: %s  耗时 %.1f s  速度 %.2f Mbps%n",
                              outFile.getAbsolutePath(), ms / 1000.0, mbps);

            // 5. 回复成功
            gw.sendText("OK:" + actualMd5);
        }
    }

    // ================================================================
    // 工具
    // ================================================================
    static String md5Hex(byte[] data) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(data);
            StringBuilder sb = new StringBuilder();
            // Masking with 0xFF stops negative bytes from sign-extending, so each byte gives
            // exactly two lowercase digits and the 16-byte digest gives 32 characters.
            for (byte b : digest) sb.append(String.format("%02x", b & 0xFF));
            return sb.toString();
        } catch (Exception e) { return ""; }
    }
}
