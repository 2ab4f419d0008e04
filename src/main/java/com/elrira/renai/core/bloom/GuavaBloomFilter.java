package com.elrira.renai.core.bloom;

import com.elrira.renai.common.RenaiUtil;
import com.google.common.hash.Hashing;

import io.vavr.Tuple2;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Bit positions of a value in a filter of COLUMNS 64-bit columns h0..h(COLUMNS-1), derived the way
 * Guava's BloomFilter does: HASHES indexes from the two halves of the value's murmur3_128 hash.
 */
public class GuavaBloomFilter {

    /**
     * renai_bloom_filter has exactly these columns.
     */
    public static final int COLUMNS = 32;
    public static final int HASHES = 5;
    private static final long BITS = COLUMNS * 64L;

    /**
     * One (column index, bit mask) pair per column hit, the masks of one column OR-ed together.
     */
    public static <T> List<Tuple2<Integer, Long>> calculate(T value) {
        byte[] bytes = Hashing.murmur3_128().hashString(RenaiUtil.string(value), StandardCharsets.UTF_8).asBytes();
        ByteBuffer buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        long hash1 = buffer.getLong(0);
        long hash2 = buffer.getLong(8);
        Map<Integer, Long> masks = new TreeMap<>();
        long combinedHash = hash1;
        for (int i = 0; i < HASHES; i++) {
            long bit = (combinedHash & Long.MAX_VALUE) % BITS;
            masks.merge((int) (bit / 64), 1L << (bit % 64), (a, b) -> a | b);
            combinedHash += hash2;
        }
        return masks.entrySet().stream().map(e -> new Tuple2<>(e.getKey(), e.getValue())).toList();
    }
}
