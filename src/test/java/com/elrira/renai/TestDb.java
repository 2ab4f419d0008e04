package com.elrira.renai;

import com.elrira.renai.core.instance.DefaultRenaiClient;
import com.elrira.renai.core.instance.RenaiDataSource;

import java.util.function.BooleanSupplier;

/**
 * Database settings of the tests and the example, from RENAI_DB_URL, RENAI_DB_USER and
 * RENAI_DB_PASSWORD, and one client shared by the tests, started on first use.
 */
public final class TestDb {

    private TestDb() {
    }

    public static DefaultRenaiClient client() {
        return Shared.CLIENT;
    }

    private static final class Shared {
        static final DefaultRenaiClient CLIENT = new DefaultRenaiClient(dataSource());
    }

    public static RenaiDataSource dataSource() {
        return new RenaiDataSource(
                setting("RENAI_DB_URL", "jdbc:mysql://127.0.0.1:3306/renai?useInformationSchema=true"),
                setting("RENAI_DB_USER", "renai"),
                setting("RENAI_DB_PASSWORD", "renai"));
    }

    private static String setting(String name, String fallback) {
        String value = System.getenv(name);
        return value == null || value.isBlank() ? fallback : value;
    }

    /**
     * Polls the condition every 200 ms for up to the given seconds.
     */
    public static boolean await(int seconds, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < deadline) {
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(200);
        }
        return condition.getAsBoolean();
    }
}
