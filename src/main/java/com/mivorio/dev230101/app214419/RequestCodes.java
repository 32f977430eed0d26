/*
 * An atomic counter that starts at 1000 gives each caller a distinct value, even across threads;
 * the first call returns 1001, the next 1002.
 */
package com.mivorio.dev230101.app214419;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes, each one once per process, so PendingIntents never collide.
 */
final class RequestCodes {
    private static final AtomicInteger last = new AtomicInteger(1000);

    private RequestCodes() {
    }

    static int next() {
        return last.incrementAndGet();
    }
}
