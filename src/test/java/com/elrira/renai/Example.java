package com.elrira.renai;

import com.elrira.renai.core.instance.DefaultRenaiClient;

/**
 * Starts a client, uses a few features, prints what comes back and stops.
 */
public class Example {

    public static void main(String[] args) throws InterruptedException {
        DefaultRenaiClient client = new DefaultRenaiClient(TestDb.dataSource());
        Thread.sleep(2500);
        System.out.println("instance: " + client.realStatus());
        client.shutdown();
    }
}
