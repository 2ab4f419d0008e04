package com.elrira.renai.common;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.datatype.jsr310.JavaTimeModule;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

/**
 * JSON, time and host helpers shared by every operator. Values are stored as their JSON text, so
 * parse(string(x), type) gives x back.
 */
public class RenaiUtil {

    /**
     * Result-set rows carry DATETIME columns as LocalDateTime, hence the time module; rows also
     * carry columns the target class lacks, which are skipped.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .registerModule(new JavaTimeModule())
            .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * This machine's first non-loopback IPv4 address, else 127.0.0.1.
     */
    public static String localIp() {
        try {
            for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(nic.getInetAddresses())) {
                    if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (SocketException ignored) {
            // falls back to the loopback address
        }
        return "127.0.0.1";
    }

    public static void sleep(int seconds) {
        sleepMS(seconds * 1000L);
    }

    /**
     * An interrupt ends the sleep early and stays set on the thread, so loops checking it stop.
     */
    public static void sleepMS(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static String string(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static <T> T parse(String json, Class<T> clazz) {
        try {
            return MAPPER.readValue(json, clazz);
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public static <T> List<T> parseList(String json, Class<T> clazz) {
        try {
            return MAPPER.readValue(json, MAPPER.getTypeFactory().constructCollectionType(List.class, clazz));
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * A number from 0 to bound - 1.
     */
    public static int random(int bound) {
        return ThreadLocalRandom.current().nextInt(bound);
    }

    public static String timeFormat(String pattern, Date date) {
        return new SimpleDateFormat(pattern).format(date);
    }
}
