/*
 * Runs the external gateway executable as a child process and tracks it through a per-run
 * RunState. start spawns the process and hands its merged output to a daemon thread, which echoes
 * each line and trips readyLatch or connectedLatch when READY_SIGNAL or CONNECTED_SIGNAL appears;
 * start then blocks until ready. awaitConnected later waits on the connected latch. The pump
 * thread and stopRun both count the latches down when the stream ends or the process is stopped.
 * Waiters therefore always wake, and must re-check readySeen, connectedSeen and liveness to tell
 * success from exit.
 */
package com.lorroto.internal;

import com.lorroto.LorroToException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * 启动与持有 {@code usb-link-gateway.exe} 子进程，并通过 stdout 标记判定就绪与链路状态。
 *
 * <p>就绪判定：进程 stdout 包含 {@code "网关服务已启动"} 表示网关已就绪，
 * {@link #start(long)} 在看到该标记后返回。</p>
 *
 * <p>链路就绪判定：进程 stdout 包含 {@code "Gateway running"} 表示链路已建立。
 * 需要确认链路交换消息前调用 {@link #awaitConnected(long)}。</p>
 */
public class GatewayProcess {

    private static final String READY_SIGNAL = "网关服务已启动";
    private static final String CONNECTED_SIGNAL = "Gateway running";

    private final File exePath;
    private final String role;
    private final int localPort;
    private final int remotePort;
    private final boolean noPersist;
    private final Integer busId;
    private final Integer deviceAddress;

    /**
     * Replaced with a fresh RunState on each start, so latches and flags from an earlier, exited
     * run never affect a new one; null before the first start.
     */
    private volatile RunState current;

    /**
     * State of one process run, written by the pump thread and read by callers, hence the volatile
     * fields; each latch opens only once.
     */
    private static final class RunState {
        private final CountDownLatch readyLatch = new CountDownLatch(1);
        private final CountDownLatch connectedLatch = new CountDownLatch(1);
        private volatile Process process;
        private volatile Thread stdoutThread;
        private volatile boolean readySeen;
        private volatile boolean connectedSeen;
        private volatile boolean stopRequested;
        private volatile String exitReason;
    }

    public GatewayProcess(File exePath, String role, int localPort, int remotePort,
                          boolean noPersist, Integer busId, Integer deviceAddress) {
        this.exePath = exePath;
        this.role = role;
        this.localPort = localPort;
        this.remotePort = remotePort;
        this.noPersist = noPersist;
        this.busId = busId;
        this.deviceAddress = deviceAddress;
    }

    /**
     * 启动子进程并等待就绪。
     *
     * @throws LorroToException 进程启动失败 / 超时 / 被中断
     */
    public void start(long startupTimeoutMs) throws LorroToException {
        if (startupTimeoutMs <= 0) {
            throw new LorroToException(LorroToException.Code.INVALID_ARGUMENT,
                    "startupTimeoutMs 必须大于 0");
        }
        if (exePath == null || !exePath.isFile()) {
            throw new LorroToException(LorroToException.Code.PROCESS_NOT_FOUND,
                    "usb-link-gateway.exe 不存在: " + (exePath == null ? "null" : exePath.getAbsolutePath()));
        }

        RunState runState = new RunState();
        // The lock keeps two concurrent start calls from both passing the liveness check and
        // spawning two processes.
        synchronized (this) {
            if (isAlive()) {
                throw new LorroToException(LorroToException.Code.INVALID_ARGUMENT,
                        "usb-link-gateway 进程已经启动");
            }

            ProcessBuilder pb = new ProcessBuilder(buildCommand());
            pb.directory(exePath.getParentFile());
            // Merging stderr into stdout lets the single reader thread see markers printed on
            // either stream.
            pb.redirectErrorStream(true);

            try {
                runState.process = pb.start();
            } catch (IOException e) {
                throw new LorroToException(LorroToException.Code.IO_ERROR,
                        "启动 usb-link-gateway 失败: " + e.getMessage(), e);
            }

            // current is published before the reader thread starts, so isAlive and stop see this
            // run while start is still waiting for readiness.
            current = runState;
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(runState.process.getInputStream(), StandardCharsets.UTF_8));
            Thread thread = new Thread(() -> pumpStdout(runState, reader), "usb-link-gateway-stdout");
            thread.setDaemon(true);
            runState.stdoutThread = thread;
            thread.start();
        }

        try {
            // The timeout message uses whole seconds, so 1500 ms reads as 1s and 500 ms as 0s.
            if (!runState.readyLatch.await(startupTimeoutMs, TimeUnit.MILLISECONDS)) {
                stopRun(runState);
                throw new LorroToException(LorroToException.Code.STARTUP_TIMEOUT,
                        "usb-link-gateway 启动超时（" + (startupTimeoutMs / 1000) + "s），"
                                + "请检查 USB 网卡是否已连接");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            stopRun(runState);
            throw new LorroToException(LorroToException.Code.INTERRUPTED,
                    "等待 gateway 启动时被中断", e);
        }

        // The latch also opens when the stream ends, so readySeen separates a real ready marker
        // from an early exit. The exitReason recorded by the pump thread explains the exit when it
        // is available.
        if (!runState.readySeen || !isAlive(runState)) {
            stopRun(runState);
            throw new LorroToException(LorroToException.Code.PROCESS_DIED,
                    runState.exitReason != null ? runState.exitReason : "usb-link-gateway 在启动阶段退出");
        }
    }

    /**
     * Argument order is the executable, role, local port and remote port, followed by the optional
     * --bus, --address and --no-persist. For example, ports 5000 and 5001 with busId 2 give exe
     * role 5000 5001 --bus 2.
     */
    private List<String> buildCommand() {
        List<String> args = new ArrayList<>();
        args.add(exePath.getAbsolutePath());
        args.add(role);
        args.add(String.valueOf(localPort));
        args.add(String.valueOf(remotePort));
        if (busId != null) {
            args.add("--bus");
            args.add(String.valueOf(busId));
        }
        if (deviceAddress != null) {
            args.add("--address");
            args.add(String.valueOf(deviceAddress));
        }
        if (noPersist) {
            args.add("--no-persist");
        }
        return args;
    }

    /**
     * Runs until EOF, which comes when the process exits or its stream is closed. Markers are
     * matched by substring on each line, and counting an already-open latch down again has no
     * effect.
     */
    private void pumpStdout(RunState runState, BufferedReader reader) {
        String line;
        try (reader) {
            while ((line = reader.readLine()) != null) {
                System.out.println("[usb-link-gateway] " + line);
                if (line.contains(READY_SIGNAL)) {
                    runState.readySeen = true;
                    runState.readyLatch.countDown();
                }
                if (line.contains(CONNECTED_SIGNAL)) {
                    runState.connectedSeen = true;
                    runState.connectedLatch.countDown();
                }
            }
        } catch (IOException e) {
            // Errors are printed only if stopRun has not marked the run, so a stream broken by
            // destroying the process stays quiet.
            if (!runState.stopRequested) {
                System.err.println("[usb-link-gateway] stdout 读取异常: " + e.getMessage());
            }
        } finally {
            // The finally block runs on EOF and on errors alike. It records why the run ended and
            // releases anyone still blocked in start or awaitConnected.
            runState.exitReason = buildExitReason(runState);
            runState.readyLatch.countDown();
            runState.connectedLatch.countDown();
        }
    }

    /**
     * 等待 gateway 建立链路连接（stdout 出现 {@code 'Gateway running'}）。
     * 已经连接时立即返回；超时抛 {@link LorroToException.Code#CONNECT_TIMEOUT}。
     *
     * <p>该方法不会发送探测消息，只依据 gateway 的 stdout 判断。</p>
     */
    public void awaitConnected(long connectTimeoutMs) throws LorroToException {
        if (connectTimeoutMs <= 0) {
            throw new LorroToException(LorroToException.Code.INVALID_ARGUMENT,
                    "connectTimeoutMs 必须大于 0");
        }
        RunState runState = current;
        if (runState == null || !isAlive(runState)) {
            throw new LorroToException(LorroToException.Code.PROCESS_DIED,
                    exitReason(runState, "usb-link-gateway 进程未运行"));
        }
        // Fast path for an already-established link; liveness was checked just above.
        if (runState.connectedSeen) {
            return;
        }

        try {
            if (!runState.connectedLatch.await(connectTimeoutMs, TimeUnit.MILLISECONDS)) {
                // On timeout, a dead process is reported as PROCESS_DIED rather than
                // CONNECT_TIMEOUT.
                if (!isAlive(runState)) {
                    throw new LorroToException(LorroToException.Code.PROCESS_DIED,
                            exitReason(runState, "usb-link-gateway 进程已退出（等待 USB Link 连接时）"));
                }
                throw new LorroToException(LorroToException.Code.CONNECT_TIMEOUT,
                        "等待 USB Link 连接超时（" + (connectTimeoutMs / 1000) + "s）");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new LorroToException(LorroToException.Code.INTERRUPTED,
                    "等待 USB Link 连接时被中断", e);
        }

        // The latch may have been opened by process exit or stopRun rather than by the marker, so
        // both the flag and liveness are checked.
        if (!(runState.connectedSeen && isAlive(runState))) {
            throw new LorroToException(LorroToException.Code.PROCESS_DIED,
                    exitReason(runState, "usb-link-gateway 进程已退出（等待 USB Link 连接时）"));
        }
    }

    /** 子进程是否存活。 */
    public boolean isAlive() {
        return isAlive(current);
    }

    /** 链路是否已建立且子进程仍存活。 */
    public boolean isConnected() {
        RunState runState = current;
        return runState != null && runState.connectedSeen && isAlive(runState);
    }

    /** 关闭 gateway 进程，必要时强制结束。 */
    public void stop() {
        stopRun(current);
    }

    /**
     * Asks the process to end and waits up to 3 s, then kills it forcibly and waits up to 1 s
     * more. An interrupt during either wait only restores the interrupt flag, so shutdown carries
     * on. Opening the latches releases any waiters. The join gives the pump thread up to 1 s to
     * record exitReason, and is skipped when stopRun runs on that thread itself.
     */
    private void stopRun(RunState runState) {
        if (runState == null) return;
        runState.stopRequested = true;
        Process p = runState.process;
        if (p != null && p.isAlive()) {
            p.destroy();
            try {
                p.waitFor(3, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            if (p.isAlive()) {
                p.destroyForcibly();
                try {
                    p.waitFor(1, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        }
        runState.readyLatch.countDown();
        runState.connectedLatch.countDown();
        Thread stdoutThread = runState.stdoutThread;
        if (stdoutThread != null && stdoutThread != Thread.currentThread()) {
            try {
                stdoutThread.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private static boolean isAlive(RunState runState) {
        return runState != null && runState.process != null && runState.process.isAlive();
    }

    /**
     * Uses the exit code only if the process has already ended; otherwise the message depends on
     * whether a stop was requested.
     */
    private static String buildExitReason(RunState runState) {
        Process p = runState.process;
        if (p != null && !p.isAlive()) {
            try {
                return "usb-link-gateway 进程退出，exit=" + p.exitValue();
            } catch (IllegalThreadStateException ignored) {
                // fall through
            }
        }
        return runState.stopRequested
                ? "usb-link-gateway 进程已停止"
                : "usb-link-gateway 进程意外退出";
    }

    /**
     * Prefers the reason recorded by the pump thread; when runState is null, the fallback is used.
     */
    private static String exitReason(RunState runState, String fallback) {
        if (runState != null && runState.exitReason != null) {
            return runState.exitReason;
        }
        return fallback;
    }
}
