/*
 * Tests a named lock that records an owner token and expires after a number of seconds. Callers
 * can also wait a given number of seconds for the lock to become free. The lock is used through
 * the operator, through a lock handle, and through execute helpers that run a supplier while
 * holding the key.
 */
package com.elrira.renai.core.lock;

import com.elrira.renai.RenaiClient;
import com.elrira.renai.TestDb;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LockTest {

    private final RenaiClient client = TestDb.client();
    private final LockOperator lock = client.lock();

    private static String key(String name) {
        return "lock-" + name + "-" + UUID.randomUUID();
    }

    @Test
    void lockThroughOperatorHandleAndExecute() {
        String k = key("main");
        assertTrue(lock.lock(k, "me", 60));
        assertFalse(lock.lock(k, "you", 60));
        // Only the owner can unlock. A failed unlock by another owner leaves the lock held, as the
        // next lock attempt shows.
        assertFalse(lock.unlock(k, "you"));
        assertFalse(lock.lock(k, "you", 60));
        assertTrue(lock.unlock(k, "me"));
        // The fourth argument is a wait in seconds. The key is free here, so the lock is taken at
        // once.
        assertTrue(lock.lock(k, "you", 60, 2));
        // delete removes locks no matter who owns them and counts only keys that existed.
        assertEquals(1, lock.delete(List.of(k, "lock-missing")));

        RenaiLock handle = client.lock(k, 60);
        assertTrue(handle.isLocked());
        // A second handle on the same key waits 1 second and then reports that it does not hold
        // the lock.
        assertFalse(client.lock(k, 60, 1).isLocked());
        assertTrue(handle.unlock());
        assertFalse(handle.isLocked());

        // execute releases the key after the supplier returns, which is why "after" can take the
        // lock at the end.
        assertEquals("done", client.execute(k, 60, () -> "done"));
        assertEquals(1, client.execute(k, 60, 1, () -> 1));
        assertTrue(lock.lock(k, "after", 60));
    }

    @Test
    void expiredLockCanBeTakenAndATimeoutWaitsForIt() throws InterruptedException {
        String k = key("expired");
        assertTrue(lock.lock(k, "a", 1));
        // b waits up to 5 seconds, which covers a's 1-second expiry. c waits only 1 second against
        // b's 60-second lock and fails.
        assertTrue(lock.lock(k, "b", 60, 5));
        assertFalse(lock.lock(k, "c", 60, 1));
        String other = key("other");
        assertTrue(lock.lock(other, "a", 1));
        // Sleeping 2.1 seconds lets the 1-second lock expire, so b takes it without waiting.
        Thread.sleep(2100);
        assertTrue(lock.lock(other, "b", 60));
    }

    @Test
    void executeSkipsTheSupplierWhileAnotherHoldsTheKeyAndNoReleaseKeepsIt() {
        String k = key("execute");
        AtomicBoolean ran = new AtomicBoolean();
        assertTrue(lock.lock(k, "other", 60));
        // When the key is already held, execute returns null and never calls the supplier.
        assertNull(client.execute(k, 60, () -> ran.getAndSet(true)));
        assertFalse(ran.get());

        String kept = key("kept");
        // executeNoRelease keeps the key after the supplier runs, so a later call with a 1-second
        // wait returns null and other owners are still locked out.
        assertEquals("x", client.executeNoRelease(kept, 60, () -> "x"));
        assertNull(client.executeNoRelease(kept, 60, 1, () -> "y"));
        assertFalse(lock.lock(kept, "other", 60));
    }
}
