/*
 * Exchanges complete application messages with a gateway over loopback UDP. send validates a
 * message, waits for a self-launched gateway to connect when one was configured, encodes the
 * message into chunks with ChunkProtocol and writes them to the gateway port with a pause between
 * chunks. A daemon receive thread decodes each datagram, feeds protocol chunks to
 * ReassemblyRegistry, and passes finished messages or non-protocol payloads to deliverMessage.
 * deliverMessage puts them in a byte-bounded queue for receive(), hands them to a single-thread
 * callback executor, or both. Errors travel through the same executor to the error handler or fall
 * back to standard error, and drop counters record each loss. start() must precede send and
 * receive, and stop() closes the sockets under sendLock, joins the receive thread and shuts the
 * executor so that start() can run again.
 */
package com.lorroto;

import com.lorroto.internal.ByteBoundedMessageQueue;
import com.lorroto.internal.ChunkProtocol;
import com.lorroto.internal.GatewayProcess;
import com.lorroto.internal.ReassemblyRegistry;

import java.io.File;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

/**
 * USB Link 高层服务 API。
 * <p>
 * 对外只传递完整应用消息，大消息和拆包细节由服务内部处理。
 *
 * <p>Builder 模式配置：
 * <pre>{@code
 * LorroToService service = new LorroToService.Builder()
 *     .gatewayPort(7800)
 *     .receivePort(7801)
 *     .onMessage(data -> System.out.println(new String(data, StandardCharsets.UTF_8)))
 *     .onError(e -> System.err.println(e.getMessage()))
 *     .build();
 * service.start();
 * service.sendText("HELLO");
 * }</pre>
 *
 * @see com.lorroto.internal.ChunkProtocol
 * @see com.lorroto.LorroToException
 */
public class LorroToService {

    /** 接收缓冲区大小 */
    private static final int RECV_BUF_SIZE = 65512;
    /** 消息重组超时时间（毫秒） */
    private static final long REASSEMBLY_TIMEOUT_MS = 30_000;

    /** 自管 gateway 启动最长等待时间 */
    private static final long STARTUP_TIMEOUT_MS = 10_000;

    /** 发送前等待 gateway 连接的最长时间 */
    private static final long CONNECT_TIMEOUT_MS = 60_000;

    /**
     * UDP 批量发送：每发送 N 个分片后短暂休眠
     */
    private static final int SEND_BATCH_SIZE = 1;

    /**
     * UDP 批量发送休眠时间（毫秒）
     * 配合 SEND_BATCH_SIZE 使用
     */
    private static final long SEND_BATCH_DELAY_MS = 50;

    /**
     * Default limits: the receive queue holds at most 1024 messages and 32 MiB (33,554,432 bytes),
     * and the callback queue at most 256 waiting tasks and the same byte budget. Builder starts
     * from these values.
     */
    private static final int DEFAULT_RECEIVE_QUEUE_CAPACITY = 1024;
    private static final long DEFAULT_RECEIVE_QUEUE_BYTES = 32L * 1024 * 1024;
    private static final int DEFAULT_CALLBACK_QUEUE_CAPACITY = 256;
    private static final long DEFAULT_CALLBACK_QUEUE_BYTES = 32L * 1024 * 1024;

    // ---- 配置 ----
    private final int gatewayPort;
    private final int receivePort;
    private final Consumer<byte[]> messageHandler;
    private final Consumer<Exception> errorHandler;
    private final File exePath;
    private final String role;
    private final boolean noPersist;
    private final Integer busId;
    private final Integer deviceAddress;
    /**
     * When true and a message handler exists, deliverMessage both queues each message for
     * receive() and passes it to the handler; when false the handler alone gets it.
     */
    private final boolean queueMessagesWhenHandlerSet;
    /**
     * The callback limits bound the executor's task queue by count and the bytes reserved in
     * callbackQueuedBytes by size; both are checked before a task is accepted.
     */
    private final int callbackQueueCapacity;
    private final long callbackQueueByteCapacity;

    // ---- 内部状态（延迟初始化）----
    private final Object sendLock = new Object();
    /**
     * These fields are set only while started; closeResources nulls the gateway and both sockets,
     * which is why send re-reads them under sendLock and checks for null or closed.
     */
    private GatewayProcess gateway;
    private DatagramSocket sendSocket;
    private DatagramSocket recvSocket;
    private InetAddress localhost;
    private Thread recvThread;
    private ThreadPoolExecutor callbackExecutor;
    /**
     * running is volatile because the receive thread, receive() and send read it without holding
     * the service monitor; clearing it ends the receive loop within one 500 ms socket timeout.
     */
    private volatile boolean running = false;
    /**
     * This is the port recvSocket actually bound, which differs from receivePort when receivePort
     * is 0 and the OS picks one; it is -1 until the first successful bind and keeps the last value
     * after stop.
     */
    private volatile int boundReceivePort = -1;

    /** 接收队列：收到的完整消息放入此队列 */
    private final ByteBoundedMessageQueue recvQueue;
    /** 消息重组缓存：处理多片消息的重组 */
    private final ReassemblyRegistry reassembly =
        new ReassemblyRegistry(REASSEMBLY_TIMEOUT_MS);
    /** 消息序号生成器 */
    private final AtomicInteger nextMsgId = new AtomicInteger(0);
    /**
     * The drop counters are never reset by start or stop, so they accumulate over the whole life
     * of the instance.
     */
    private final AtomicLong droppedByCrc = new AtomicLong();
    private final AtomicLong droppedByReassemblyOverflow = new AtomicLong();
    private final AtomicLong droppedByQueue = new AtomicLong();
    private final AtomicLong droppedByCallback = new AtomicLong();
    /**
     * Holds the bytes of message callbacks that are reserved but not yet finished; error callbacks
     * reserve 0, so only message sizes count toward callbackQueueByteCapacity.
     */
    private final AtomicLong callbackQueuedBytes = new AtomicLong();

    /**
     * 私有构造器，通过 Builder 创建。
     */
    private LorroToService(Builder builder) {
        // Every setting is copied, so later changes to the Builder do not affect this service.
        this.gatewayPort = builder.gatewayPort;
        this.receivePort = builder.receivePort;
        this.messageHandler = builder.messageHandler;
        this.errorHandler = builder.errorHandler;
        this.exePath = builder.exePath;
        this.role = builder.role;
        this.noPersist = builder.noPersist;
        this.busId = builder.busId;
        this.deviceAddress = builder.deviceAddress;
        this.queueMessagesWhenHandlerSet = builder.queueMessagesWhenHandlerSet;
        this.callbackQueueCapacity = builder.callbackQueueCapacity;
        this.callbackQueueByteCapacity = builder.callbackQueueByteCapacity;
        // The receive queue is built once and reused across restarts; start and stop clear it.
        this.recvQueue = new ByteBoundedMessageQueue(
            builder.receiveQueueCapacity, builder.receiveQueueByteCapacity);
    }

    // ==================== 启动和停止 ====================

    /**
     * 启动服务。
     * 如果配置了 exe()，会自动启动 gateway 进程。
     * 创建接收线程开始监听分片。
     */
    public synchronized void start() throws IOException {
        // These checks reject a restart while the previous run's threads are still alive, for
        // example when stop's 2-second join or executor wait timed out.
        if (running) {
            throw new LorroToException(
                LorroToException.Code.INVALID_ARGUMENT,
                "服务已经启动");
        }
        if (recvThread != null && recvThread.isAlive()) {
            throw new LorroToException(
                LorroToException.Code.INVALID_ARGUMENT,
                "上一次接收线程尚未退出");
        }
        if (callbackExecutor != null && !callbackExecutor.isTerminated()) {
            throw new LorroToException(
                LorroToException.Code.INVALID_ARGUMENT,
                "上一次回调线程尚未退出");
        }
        // Messages and partial reassemblies left from an earlier run are dropped so that a restart
        // begins empty.
        recvQueue.clear();
        reassembly.clear();
        try {
            localhost = InetAddress.getByName("127.0.0.1");
            sendSocket = new DatagramSocket();
            // The socket is created unbound so that SO_REUSEADDR can be set first; the option only
            // takes effect when set before binding. It binds 127.0.0.1 alone, where the gateway
            // sends, so datagrams from other hosts never reach it.
            recvSocket = new DatagramSocket(null);
            recvSocket.setReuseAddress(true);
            recvSocket.bind(new InetSocketAddress(localhost, receivePort));
            // The 500 ms timeout wakes receiveLoop regularly so it can re-check running and
            // whether its socket is still current.
            recvSocket.setSoTimeout(500);
            // Reading back the local port covers receivePort 0; this value, not receivePort, is
            // the one the gateway is told to send to.
            boundReceivePort = recvSocket.getLocalPort();

            // The executor starts before the gateway and the receive thread, so a message or error
            // that arrives right after startup already has somewhere to go.
            startCallbackExecutor();
            if (exePath != null) {
                gateway = new GatewayProcess(
                    exePath, role, gatewayPort, boundReceivePort, noPersist,
                    busId, deviceAddress);
                // This blocks for up to STARTUP_TIMEOUT_MS; a failure unwinds through the catch
                // block, which closes the sockets and the executor.
                gateway.start(STARTUP_TIMEOUT_MS);
            }
            // running must be true before the thread starts, because receiveLoop exits at once if
            // it reads false.
            running = true;
            // The socket is captured in a local so the thread can tell when recvSocket has been
            // nulled or replaced, and can stop using an old socket.
            DatagramSocket socket = recvSocket;
            recvThread = new Thread(() -> receiveLoop(socket),
                "usb-link-service-recv");
            // A daemon thread does not keep the JVM alive if stop() is never called.
            recvThread.setDaemon(true);
            recvThread.start();
        } catch (IOException | RuntimeException e) {
            // Partial setup is undone and the original exception is rethrown; running is cleared
            // first so no other path treats the half-built service as live.
            running = false;
            closeResources();
            shutdownCallbackExecutor();
            throw e;
        }
        System.out.println("[LorroToService] 已启动");
        System.out.printf("  发送端口: %d, 接收端口: %d%n",
            gatewayPort, boundReceivePort);
        System.out.printf("  协议: v2 (0x%04X), 每片载荷: %d 字节%n",
            ChunkProtocol.MAGIC, ChunkProtocol.MAX_CHUNK_PAYLOAD);
    }

    /**
     * 停止服务。
     * 停止 gateway 进程、接收线程，释放所有资源。
     */
    public synchronized void stop() {
        // running is cleared first so that the receive loop, receive() and any new send all see
        // the service as stopped.
        running = false;
        // Closing under sendLock waits for a send in progress to finish all its chunks, so send
        // never finds the socket closed halfway through a message.
        synchronized (sendLock) {
            closeResources();
        }
        if (recvThread != null) {
            try {
                // The wait lasts at most 2 seconds; the receive socket was just closed, and if the
                // thread is still alive afterwards the next start() refuses to run.
                recvThread.join(2_000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // shutdownNow interrupts the running callback and discards queued ones, so messages still
        // waiting for the handler are not delivered.
        shutdownCallbackExecutor();
        recvQueue.clear();
        reassembly.clear();
        System.out.println("[LorroToService] 已停止");
    }

    // ==================== 发送方法 ====================

    /**
     * 发送一段完整业务消息。
     * <p>
     * 多片消息会按分片顺序连续写入 UDP socket。
     *
     * @param data 要发送的完整消息，不能为 null，长度不能超过 16 MiB
     * @throws IOException 发送失败时抛出
     * @throws LorroToException 服务未启动或参数错误时抛出
     */
    public void send(byte[] data) throws IOException {
        // The whole send holds sendLock, including the gateway wait and the pauses, so concurrent
        // sends go out one message at a time and their chunks never interleave.
        synchronized (sendLock) {
            if (!running) {
                throw new LorroToException(
                    LorroToException.Code.INVALID_ARGUMENT,
                    "服务未启动");
            }
            validateMessage(data);
            GatewayProcess currentGateway = gateway;
            DatagramSocket socket = sendSocket;
            InetAddress target = localhost;
            // This guards against fields that closeResources has already cleared or closed.
            if (socket == null || socket.isClosed() || target == null) {
                throw new LorroToException(
                    LorroToException.Code.SEND_FAILED,
                    "UDP 发送 socket 不可用");
            }
            if (currentGateway != null) {
                // Only a self-managed gateway is waited for; with an external gateway the chunks
                // are sent at once.
                currentGateway.awaitConnected(CONNECT_TIMEOUT_MS);
            }

            // 分配消息序号
            int msgId = nextMsgId.getAndIncrement() & 0xFFFF;
            // 编码为分片数组
            byte[][] chunks = ChunkProtocol.encode(data, msgId);

            // 逐片通过 UDP 发送
            try {
                for (int i = 0; i < chunks.length; i++) {
                    byte[] chunk = chunks[i];
                    socket.send(new DatagramPacket(
                        chunk, chunk.length, target, gatewayPort));
                    // With SEND_BATCH_SIZE 1 this sleeps after every chunk except the last, so an
                    // n-chunk message spends (n-1)*50 ms paused; for 3 chunks it sleeps after i=0
                    // and i=1, 100 ms in all, and a single-chunk message never sleeps.
                    if (chunks.length > 1
                            && (i + 1) % SEND_BATCH_SIZE == 0
                            && i + 1 < chunks.length) {
                        Thread.sleep(SEND_BATCH_DELAY_MS);
                    }
                }
            } catch (InterruptedException e) {
                // The interrupt flag is restored before the exception is converted, so callers can
                // still see it.
                Thread.currentThread().interrupt();
                throw new LorroToException(
                    LorroToException.Code.INTERRUPTED, "发送时被中断", e);
            } catch (IOException e) {
                // The cause is kept in the wrapper; chunks written before the failure are not
                // recalled.
                throw new LorroToException(
                    LorroToException.Code.SEND_FAILED,
                    "UDP 发送失败: " + e.getMessage(), e);
            }
        }
    }

    /**
     * 发送字符串（UTF-8 编码）。
     *
     * @param text 要发送的字符串
     * @throws IOException 发送失败时抛出
     */
    public void sendText(String text) throws IOException {
        // A null text throws NullPointerException here, before any of send's checks.
        send(text.getBytes(StandardCharsets.UTF_8));
    }

    // ==================== 接收方法 ====================

    /**
     * 接收一段完整消息（阻塞等待）。
     * 从内部队列取出消息，队列为空时最多等待指定时间。
     *
     * @param timeoutMs 最大等待时间（毫秒）；小于等于 0 表示无限等待直到消息可用或服务停止
     * @return 接收到的完整消息；超时或服务停止时返回 null
     */
    public byte[] receive(long timeoutMs) throws InterruptedException {
        // A non-positive timeout polls in 500 ms slices, so a stop() is noticed within about half
        // a second and null is returned.
        if (timeoutMs <= 0) {
            while (running) {
                byte[] message = recvQueue.poll(500, TimeUnit.MILLISECONDS);
                if (message != null) {
                    return message;
                }
            }
            return null;
        }
        // The deadline is based on nanoTime, so wall-clock changes do not shorten or stretch the
        // wait.
        long deadlineNanos = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs);
        // When the service is not running this returns null without looking at the queue.
        while (running) {
            long remainingNanos = deadlineNanos - System.nanoTime();
            if (remainingNanos <= 0) {
                return null;
            }
            // Each poll waits at most 500 ms and at least 1 ms; with 1,200 ms left it waits 500,
            // then 500, then about 200. The 1 ms floor keeps a sub-millisecond remainder from
            // becoming a zero-length poll.
            long pollMillis = Math.min(500,
                Math.max(1, TimeUnit.NANOSECONDS.toMillis(remainingNanos)));
            byte[] message = recvQueue.poll(pollMillis, TimeUnit.MILLISECONDS);
            if (message != null) {
                return message;
            }
        }
        return null;
    }

    /**
     * 接收文本（UTF-8）。
     *
     * @param timeoutMs 最大等待时间（毫秒）
     * @return 接收到的文本，超时返回 null
     */
    public String receiveText(long timeoutMs) throws InterruptedException {
        byte[] msg = receive(timeoutMs);
        return (msg != null) ? new String(msg, StandardCharsets.UTF_8) : null;
    }

    // ==================== 状态查询 ====================

    /**
     * 是否有待处理的消息。
     */
    public boolean hasData() {
        // Only the receive queue is counted; messages that went only to the callback are not
        // included.
        return !recvQueue.isEmpty();
    }

    /**
     * 获取待处理消息数量。
     */
    public int pendingCount() {
        return recvQueue.size();
    }

    /**
     * 当前待处理消息缓冲估算字节数。
     */
    public long pendingBytes() {
        return recvQueue.queuedBytes();
    }

    /**
     * 因整条消息 CRC32 校验失败而丢弃的消息数。
     */
    public long getDroppedByCrc() {
        return droppedByCrc.get();
    }

    /**
     * 因单条逻辑消息超过当前接收重组上限而丢弃的消息数。
     */
    public long getDroppedByReassemblyOverflow() {
        return droppedByReassemblyOverflow.get();
    }

    /**
     * 因内部接收消息队列已满而丢弃的已重组消息数。
     */
    public long getDroppedByQueue() {
        return droppedByQueue.get();
    }

    /**
     * 因内部回调队列已满而丢弃的已重组消息数。
     */
    public long getDroppedByCallback() {
        return droppedByCallback.get();
    }

    /**
     * 获取实际绑定的接收端口。
     */
    public int getReceivePort() {
        // The value is -1 before the first start and keeps the last bound port after stop.
        return boundReceivePort;
    }

    /**
     * 服务是否正在运行。
     */
    public boolean isRunning() {
        return running;
    }

    /** 自管 gateway 进程是否存活 */
    boolean isGatewayAlive() {
        GatewayProcess g = gateway;
        return g != null && g.isAlive();
    }

    // ==================== 内部实现 ====================

    /**
     * 接收循环（在独立线程中运行）。
     * 持续从 UDP 接收分片，重组后投递。
     */
    private void receiveLoop(DatagramSocket socket) {
        // One buffer is reused for every datagram, which is why raw payloads are copied out before
        // delivery: the next receive overwrites it.
        byte[] buf = new byte[RECV_BUF_SIZE];
        // The loop also exits once recvSocket no longer refers to this thread's socket, so a
        // thread from a previous run cannot keep reading after a restart.
        while (running && recvSocket == socket) {
            try {
                DatagramPacket pkt = new DatagramPacket(buf, buf.length);
                socket.receive(pkt);
                int len = pkt.getLength();

                // 解码分片
                ChunkProtocol.Packet decoded = ChunkProtocol.decode(buf, len);
                // A null decode means the datagram is not a protocol chunk; it is delivered as one
                // whole message instead of being dropped.
                if (decoded == null) {
                    // 非协议分片，按原始数据直接投递
                    byte[] raw = new byte[len];
                    System.arraycopy(buf, 0, raw, 0, len);
                    deliverMessage(raw);
                    continue;
                }

                // 重组匹配的多个分片
                ReassemblyRegistry.AcceptResult result =
                    reassembly.acceptDetailed(decoded);

                // Only COMPLETE delivers data. CRC_MISMATCH and OVERFLOW are counted and reported,
                // INVALID_PACKET is reported but not counted, and any other status is ignored
                // without a count.
                switch (result.status) {
                    case COMPLETE:
                        deliverMessage(result.data);
                        break;
                    case CRC_MISMATCH:
                        droppedByCrc.incrementAndGet();
                        reportError(new LorroToException(
                            LorroToException.Code.CRC_MISMATCH,
                            "接收消息 CRC32 校验失败"));
                        break;
                    case OVERFLOW:
                        droppedByReassemblyOverflow.incrementAndGet();
                        reportError(new LorroToException(
                            LorroToException.Code.REASSEMBLY_OVERFLOW,
                            "接收消息超过 16 MiB 重组上限"));
                        break;
                    case INVALID_PACKET:
                        reportError(new LorroToException(
                            LorroToException.Code.INVALID_PACKET,
                            "收到非法协议分片"));
                        break;
                    default:
                        // 其余状态直接跳过
                        break;
                }
            } catch (SocketTimeoutException e) {
                // 预期：接收超时，继续循环
            } catch (Exception e) {
                // Errors caused by stop() closing the socket are suppressed, because by then
                // running is false or recvSocket has changed.
                if (running && recvSocket == socket) {
                    reportError(e);
                }
            }
        }
    }

    /**
     * 按配置投递一条完整消息。
     */
    private void deliverMessage(byte[] message) {
        // With no handler, or with queueMessagesWhenHandlerSet true, the message goes to the
        // receive queue; a full queue drops it rather than blocking the receive thread.
        if (messageHandler == null || queueMessagesWhenHandlerSet) {
            if (!recvQueue.offer(message)) {
                droppedByQueue.incrementAndGet();
                reportError(new LorroToException(
                    LorroToException.Code.RECEIVE_QUEUE_OVERFLOW,
                    "接收队列已满，消息已丢弃"));
            }
        }
        // The callback is tried regardless of the queue result, so with both paths enabled a
        // message can be queued yet dropped by the callback, or the reverse. The message length is
        // reserved against callbackQueueByteCapacity.
        if (messageHandler != null
                && !submitCallback(message.length,
                    () -> {
                        try {
                            messageHandler.accept(message);
                        } catch (Exception e) {
                            // Handler exceptions are caught so that one failing message does not
                            // end the single callback thread; they go down the error path instead.
                            reportError(e);
                        }
                    })) {
            droppedByCallback.incrementAndGet();
            reportError(new LorroToException(
                LorroToException.Code.CALLBACK_QUEUE_OVERFLOW,
                "回调队列已满，消息已丢弃"));
        }
    }

    /**
     * Report an internal error without blocking network receive processing.
     */
    private void reportError(Exception error) {
        // Without an error handler, the error prints to standard error on the calling thread,
        // which is often the receive thread.
        if (errorHandler == null) {
            System.err.println("[LorroToService] " + error.getMessage());
            return;
        }
        // Errors reserve 0 bytes, so only the task-count limit can reject them; they share the
        // queue with message callbacks, so a backlog of messages can crowd them out.
        if (!submitCallback(0,
                () -> {
                    try {
                        errorHandler.accept(error);
                    } catch (Exception callbackError) {
                        System.err.println("[LorroToService] 错误回调异常: "
                            + callbackError.getMessage());
                    }
                })) {
            System.err.println("[LorroToService] 回调队列已满，错误未投递: "
                + error.getMessage());
        }
    }

    /**
     * Each field is nulled before its socket is closed, so receiveLoop's identity check sees the
     * change; closing recvSocket also ends a blocked receive with an exception.
     */
    private void closeResources() {
        DatagramSocket s = sendSocket;
        sendSocket = null;
        if (s != null) s.close();
        s = recvSocket;
        recvSocket = null;
        if (s != null) s.close();
        if (gateway != null) {
            gateway.stop();
            gateway = null;
        }
    }

    private void startCallbackExecutor() {
        // With no handlers there is no executor; submitCallback would then return false, but
        // neither caller submits in that case, so nothing is counted as dropped.
        if (messageHandler == null && errorHandler == null) {
            callbackExecutor = null;
            return;
        }
        callbackQueuedBytes.set(0);
        // A single thread with a bounded ArrayBlockingQueue runs callbacks one at a time in
        // arrival order; once callbackQueueCapacity tasks are waiting, AbortPolicy makes execute
        // throw RejectedExecutionException.
        callbackExecutor = new ThreadPoolExecutor(
            1, 1, 0L, TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(callbackQueueCapacity),
            runnable -> {
                Thread thread = new Thread(runnable,
                    "usb-link-service-callback");
                thread.setDaemon(true);
                return thread;
            },
            new ThreadPoolExecutor.AbortPolicy());
    }

    /**
     * Bytes are reserved first and the task is submitted after. The wrapper releases the
     * reservation when the task ends, even on exception, and a rejected submit releases it at
     * once. Tasks discarded by shutdownNow never release theirs, so shutdownCallbackExecutor
     * resets the counter.
     */
    private boolean submitCallback(long messageBytes, Runnable task) {
        ThreadPoolExecutor executor = callbackExecutor;
        // A missing or shut-down executor rejects the task before any bytes are reserved.
        if (executor == null || executor.isShutdown() || !reserveCallbackBytes(messageBytes)) {
            return false;
        }
        try {
            executor.execute(() -> {
                try {
                    task.run();
                } finally {
                    callbackQueuedBytes.addAndGet(-messageBytes);
                }
            });
            return true;
        } catch (RejectedExecutionException e) {
            callbackQueuedBytes.addAndGet(-messageBytes);
            return false;
        }
    }

    /**
     * This is a lock-free reservation using a compare-and-set retry loop. Testing messageBytes
     * against the capacity minus current avoids overflow in current plus messageBytes. For
     * example, with a 32 MiB capacity and 30 MiB reserved, a 3 MiB message is rejected because
     * only 2 MiB is left.
     */
    private boolean reserveCallbackBytes(long messageBytes) {
        while (true) {
            long current = callbackQueuedBytes.get();
            if (messageBytes > callbackQueueByteCapacity - current) {
                return false;
            }
            // If another thread changed the counter in between, the compare-and-set fails and the
            // loop retries with the fresh value.
            if (callbackQueuedBytes.compareAndSet(current, current + messageBytes)) {
                return true;
            }
        }
    }

    private void shutdownCallbackExecutor() {
        ThreadPoolExecutor executor = callbackExecutor;
        if (executor == null) {
            return;
        }
        executor.shutdownNow();
        try {
            executor.awaitTermination(2, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // If the callback thread is still running after 2 seconds, the executor is kept, so the
        // next start() sees it unterminated and refuses to run.
        if (executor.isTerminated()) {
            callbackExecutor = null;
            callbackQueuedBytes.set(0);
        }
    }

    private static void validateMessage(byte[] data) throws LorroToException {
        if (data == null) {
            throw new LorroToException(
                LorroToException.Code.INVALID_ARGUMENT, "data 不能为空");
        }
        // The limit is 16,777,216 bytes: exactly that size is accepted and one byte more is
        // rejected. An empty array passes.
        if (data.length > ChunkProtocol.MAX_MESSAGE_SIZE) {
            throw new LorroToException(
                LorroToException.Code.INVALID_ARGUMENT,
                "消息超过 16 MiB 上限: " + data.length);
        }
    }

    // ==================== Builder ====================

    /**
     * Builder 模式构建 LorroToService。
     */
    public static class Builder {
        private int gatewayPort = 7800;
        private int receivePort = 7801;
        private Consumer<byte[]> messageHandler;
        private Consumer<Exception> errorHandler;
        private File exePath;
        private String role = "a";
        private boolean noPersist = false;
        /**
         * Both are null by default and reach GatewayProcess unchanged, and only when exe() was
         * set.
         */
        private Integer busId;
        private Integer deviceAddress;
        private int receiveQueueCapacity = DEFAULT_RECEIVE_QUEUE_CAPACITY;
        private long receiveQueueByteCapacity = DEFAULT_RECEIVE_QUEUE_BYTES;
        private boolean queueMessagesWhenHandlerSet = false;
        private int callbackQueueCapacity = DEFAULT_CALLBACK_QUEUE_CAPACITY;
        private long callbackQueueByteCapacity = DEFAULT_CALLBACK_QUEUE_BYTES;

        /** 设置 gateway 发送端口 */
        public Builder gatewayPort(int port) { this.gatewayPort = port; return this; }
        /** 设置本地接收端口 */
        public Builder receivePort(int port) { this.receivePort = port; return this; }
        /** 设置消息接收回调，回调在独立线程执行 */
        public Builder onMessage(Consumer<byte[]> handler) { this.messageHandler = handler; return this; }
        /** 设置错误/异常回调 */
        public Builder onError(Consumer<Exception> handler) { this.errorHandler = handler; return this; }
        /** 自管 gateway 进程时指定 exe 路径 */
        public Builder exe(File path) { this.exePath = path; return this; }
        /** 自管 gateway 时指定角色，默认 a */
        public Builder role(String role) { this.role = role; return this; }
        /** 自管 gateway 时指定是否不持久化 */
        public Builder noPersist(boolean noPersist) { this.noPersist = noPersist; return this; }
        /** 自管 gateway 时按 USB 总线和物理设备地址选择目标 */
        public Builder device(Integer busId, Integer deviceAddress) {
            this.busId = busId;
            this.deviceAddress = deviceAddress;
            return this;
        }
        /** 设置内部接收队列容量，必须大于 0 */
        public Builder receiveQueueCapacity(int capacity) {
            this.receiveQueueCapacity = capacity;
            return this;
        }
        /** 设置内部接收队列最大估算字节数，默认 32 MiB，必须大于 0 */
        public Builder receiveQueueByteCapacity(long capacity) {
            this.receiveQueueByteCapacity = capacity;
            return this;
        }
        /** 设置存在 messageHandler 时是否同时放入内部接收队列 */
        public Builder queueMessagesWhenHandlerSet(boolean enabled) {
            this.queueMessagesWhenHandlerSet = enabled;
            return this;
        }
        /** 设置内部回调队列容量，必须大于 0 */
        public Builder callbackQueueCapacity(int capacity) {
            this.callbackQueueCapacity = capacity;
            return this;
        }
        /** 设置内部回调队列最大估算字节数，默认 32 MiB，必须大于 0 */
        public Builder callbackQueueByteCapacity(long capacity) {
            this.callbackQueueByteCapacity = capacity;
            return this;
        }

        /** 构建 LorroToService 实例，不自动启动 */
        public LorroToService build() {
            // gatewayPort must be a real destination port, while receivePort may be 0 so that the
            // OS picks one.
            if (gatewayPort <= 0 || gatewayPort > 65535) {
                throw new IllegalArgumentException("gatewayPort 必须在 1..65535");
            }
            if (receivePort < 0 || receivePort > 65535) {
                throw new IllegalArgumentException("receivePort 必须在 0..65535");
            }
            // The role is checked only when a gateway will be launched; without exe() any value,
            // null included, passes, but with exe() a null role is rejected.
            if (exePath != null && !"a".equals(role) && !"initiator".equals(role)
                    && !"b".equals(role) && !"responder".equals(role)) {
                throw new IllegalArgumentException(
                    "自管进程 role 必须为 a/initiator/b/responder");
            }
            if (receiveQueueCapacity <= 0) {
                throw new IllegalArgumentException("receiveQueueCapacity 必须大于 0");
            }
            if (receiveQueueByteCapacity <= 0) {
                throw new IllegalArgumentException("receiveQueueByteCapacity 必须大于 0");
            }
            if (callbackQueueCapacity <= 0) {
                throw new IllegalArgumentException("callbackQueueCapacity 必须大于 0");
            }
            if (callbackQueueByteCapacity <= 0) {
                throw new IllegalArgumentException("callbackQueueByteCapacity 必须大于 0");
            }
            // The builder can be reused; each build() copies its current values into a new service
            // that has not been started.
            return new LorroToService(this);
        }
    }

    // ==================== 使用示例 ====================

    /** 使用示例 */
    public static void main(String[] args) throws Exception {
        // No exe() is set, so an external gateway is assumed and send does not wait for a
        // connection.
        LorroToService service = new Builder()
            .gatewayPort(7800)
            .receivePort(7801)
            .onMessage(data -> {
                System.out.printf("[收到] %d 字节%n", data.length);
            })
            .onError(e -> {
                System.err.println("[错误] " + e.getMessage());
            })
            .build();

        service.start();

        // 发送测试数据（自动分片）
        byte[] testData = new byte[1024 * 1024]; // 1 MiB
        // Masking the index fills the array with the repeating pattern 0 to 255.
        for (int i = 0; i < testData.length; i++) testData[i] = (byte) (i & 0xFF);
        System.out.println("发送 1MB 数据...");
        long start = System.nanoTime();
        // The measured time includes encoding plus every inter-chunk pause of 50 ms.
        service.send(testData);
        long elapsed = (System.nanoTime() - start) / 1_000_000;
        System.out.printf("发送完成: %d ms%n", elapsed);

        // 等待接收
        System.out.println("等待接收...");
        // With onMessage set and queueMessagesWhenHandlerSet left false, delivered messages go
        // only to the handler and never reach the receive queue; this call waits up to 10 seconds.
        byte[] received = service.receive(10_000);
        System.out.println(received != null ? "收到 " + received.length + " 字节" : "接收超时");

        // stop() ends the receive and callback threads and releases both sockets before the
        // program exits.
        service.stop();
    }
}
