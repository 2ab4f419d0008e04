/*
 * Drives one client through a short sequence against the test database: it waits for registration,
 * writes and reads a pair, fills, reads and deletes a list, draws an id, runs a supplier under a
 * named lock, then shuts down.
 */
package com.elrira.renai;

import com.elrira.renai.core.instance.DefaultRenaiClient;
import com.elrira.renai.core.kv.model.RenaiList;

import java.util.List;

/**
 * Starts a client, uses a few features, prints what comes back and stops.
 */
public class Example {

    public static void main(String[] args) throws InterruptedException {
        DefaultRenaiClient client = new DefaultRenaiClient(TestDb.dataSource());
        // Registration happens in the background, so the status is read only after this pause;
        // read at once it may not be Live yet.
        Thread.sleep(2500);
        System.out.println("instance: " + client.realStatus().getStatus());
        // The last argument is the expiry in seconds, so the pair and the list lapse on their own
        // if a run stops early.
        client.pair().set("example-greeting", "hello", 60);
        System.out.println("pair: " + client.pair().get("example-greeting", String.class));
        RenaiList<String> list = client.list("example-list", String.class, 60);
        list.add(List.of("a", "b", "c"));
        System.out.println("list: " + list.members());
        list.delete();
        System.out.println("id: " + client.id().generate());
        System.out.println("under lock: " + client.execute("example-lock", 10, () -> "done"));
        // shutdown marks this instance Dead in renai_instance, as InstanceTest checks.
        client.shutdown();
    }
}
