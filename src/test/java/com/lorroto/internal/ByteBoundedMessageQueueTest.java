/*
 * ByteBoundedMessageQueue: bounded by bytes and by count.
 */
package com.lorroto.internal;

import org.junit.jupiter.api.Test;

import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ByteBoundedMessageQueueTest {

    @Test
    void byteBudget() throws Exception {
        ByteBoundedMessageQueue queue = new ByteBoundedMessageQueue(10, 100);
        assertTrue(queue.offer(new byte[70]));
        assertFalse(queue.offer(new byte[40]));
        assertTrue(queue.offer(new byte[30]));
        assertEquals(100, queue.queuedBytes());
        assertEquals(70, queue.poll(1, TimeUnit.SECONDS).length);
        assertTrue(queue.offer(new byte[40]));
    }

    @Test
    void countLimitGivesTheBytesBack() {
        ByteBoundedMessageQueue queue = new ByteBoundedMessageQueue(2, 1000);
        assertTrue(queue.offer(new byte[10]));
        assertTrue(queue.offer(new byte[10]));
        assertFalse(queue.offer(new byte[10]));
        assertEquals(2, queue.size());
        assertEquals(20, queue.queuedBytes());
    }
}
