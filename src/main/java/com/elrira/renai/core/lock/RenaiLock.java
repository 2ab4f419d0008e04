/*
 * Wraps one lock on a single key, owned by a random UUID drawn at construction. lock() uses the
 * timed operator call only when timeout is non-null, and unlock() releases with the same UUID. The
 * locked flag only mirrors the last lock() result, and unlock() clears it even when nothing was
 * deleted.
 */
package com.elrira.renai.core.lock;

import com.elrira.renai.RenaiClient;

import java.util.UUID;

public class RenaiLock {
    private final LockOperator lockOperator;
    public final String key;
    public final String value;
    public final int expireSeconds;
    public final Integer timeout;
    private boolean locked;

    public RenaiLock(RenaiClient renaiClient, String key, int expireSeconds, Integer timeout) {
        this.lockOperator = renaiClient.lock();
        this.key = key;
        this.value = UUID.randomUUID().toString();
        this.expireSeconds = expireSeconds;
        this.timeout = timeout;
    }

    public void lock() {
        if (timeout == null) {
            locked = lockOperator.lock(key, value, expireSeconds);
        } else {
            locked = lockOperator.lock(key, value, expireSeconds, timeout);
        }
    }

    public boolean unlock() {
        boolean result = lockOperator.unlock(key, value);
        locked = false;
        return result;
    }

    public boolean isLocked() {
        return locked;
    }

}
