/*
 * Tests instance registration. A client built with a spec becomes Live, lists itself and is found
 * by lookup; shutdown writes Dead. A pool supplied by the caller also works, and with registering
 * turned off no status is ever written. A heartbeat that fails once does not stop later ones. Each
 * spec gets a unique service name, so a lookup sees only this test's instance.
 */
package com.elrira.renai.core.instance;

import com.elrira.renai.TestDb;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.util.UUID;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class InstanceTest {

    private static InstanceSpec spec() {
        InstanceSpec spec = new InstanceSpec();
        spec.setG("test");
        spec.setService("svc-" + UUID.randomUUID());
        spec.setPort(8080);
        return spec;
    }

    /**
     * A Hikari pool built from the test database settings, handed to the client in place of a
     * RenaiDataSource.
     */
    private static HikariDataSource callerPool() {
        HikariDataSource pool = new HikariDataSource();
        RenaiDataSource settings = TestDb.dataSource();
        pool.setJdbcUrl(settings.getDbURL());
        pool.setUsername(settings.getDbUser());
        pool.setPassword(settings.getDbPassword());
        return pool;
    }

    @Test
    void clientRegistersItselfAndShutdownRecordsDead() throws InterruptedException {
        InstanceSpec spec = spec();
        DefaultRenaiClient client = new DefaultRenaiClient(TestDb.dataSource(), spec);
        String id = client.instance.getInstanceId();

        // Registration runs in the background, so the status is polled for up to 10 s until it
        // reads Live.
        assertTrue(TestDb.await(10, () -> "Live".equals(client.realStatus().getStatus())));
        assertEquals(8080, client.realStatus().getPort());
        assertTrue(client.instances().stream().anyMatch(i -> i.getInstanceId().equals(id)));
        assertEquals(1, client.lookup("test", spec.getService()).size());

        client.shutdown();
        // The row is kept after shutdown, with status Dead, and is read straight from the table;
        // lookup leaves Dead instances out.
        assertEquals("Dead", TestDb.client().getJdbcTemplate().queryForObject(
                "SELECT status FROM renai_instance WHERE instance_id = ?", String.class, id));
        assertTrue(TestDb.client().lookup("test", spec.getService()).isEmpty());
    }

    @Test
    void poolGivenByTheCallerServesAndDisabledRegisterWritesNothing() throws InterruptedException {
        InstanceSpec spec = spec();
        DefaultRenaiClient client = new DefaultRenaiClient(callerPool(), spec);
        // Registering is turned off right after construction; the 3 s sleep passes the first
        // heartbeat, and a status still null shows nothing was written.
        client.setEnableRegister(false);

        Thread.sleep(3000);
        assertNull(client.realStatus().getStatus());
        client.shutdown();
        assertNull(client.realStatus().getStatus());
        assertTrue(client.lookup("test", spec.getService()).isEmpty());
    }

    @Test
    void heartbeatGoesOnAfterAFailedWrite() throws Exception {
        HikariDataSource pool = callerPool();
        // One connection and a 250 ms timeout make a heartbeat fail while the test holds that
        // connection.
        pool.setMaximumPoolSize(1);
        pool.setConnectionTimeout(250);
        DefaultRenaiClient client = new DefaultRenaiClient(pool, spec());
        // The first heartbeat, at 2 s, finds the pool's only connection taken and fails.
        try (Connection held = pool.getConnection()) {
            Thread.sleep(3000);
        }
        // Once the connection is back in the pool, a later heartbeat must still reach Live, so the
        // failure did not end the schedule.
        assertTrue(TestDb.await(10, () -> "Live".equals(client.realStatus().getStatus())));
        client.shutdown();
    }
}
