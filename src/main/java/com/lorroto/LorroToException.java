/*
 * The SDK's checked exception. It extends IOException, so start and send can declare IOException
 * and still rethrow it unchanged, and its Code lets a caller tell one failure from another.
 */
package com.lorroto;

import java.io.IOException;

/**
 * USB Link SDK 异常，{@link #getCode()} 给出错误类别。
 */
public class LorroToException extends IOException {

    /** 错误类别 */
    public enum Code {
        INVALID_ARGUMENT,
        SEND_FAILED,
        INTERRUPTED,
        CRC_MISMATCH,
        REASSEMBLY_OVERFLOW,
        INVALID_PACKET,
        RECEIVE_QUEUE_OVERFLOW,
        CALLBACK_QUEUE_OVERFLOW,
        PROCESS_NOT_FOUND,
        IO_ERROR,
        STARTUP_TIMEOUT,
        PROCESS_DIED,
        CONNECT_TIMEOUT
    }

    private final Code code;

    public LorroToException(Code code, String message) {
        super(message);
        this.code = code;
    }

    public LorroToException(Code code, String message, Throwable cause) {
        super(message, cause);
        this.code = code;
    }

    public Code getCode() {
        return code;
    }
}
