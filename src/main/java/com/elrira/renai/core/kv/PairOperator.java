package com.elrira.renai.core.kv;

import com.elrira.renai.RenaiClient;

/**
 * Pair操作抽象
 */
public abstract class PairOperator extends KvOperator {

    /**
     * One value per key. set overwrites any existing value, and its ttl is in seconds. incr
     * returns the new value, so 10 with increment -3 gives 7.
     */
    public PairOperator(RenaiClient renaiClient) {
        super(renaiClient);
    }

    /**
     * 设置一个值，如果存在则会覆盖
     *
     * @param key   key
     * @param value value
     * @param <T>   类型
     */
    public abstract <T> void set(String key, T value);

    /**
     * 设置一个值，如果存在则会覆盖
     *
     * @param key   key
     * @param value value
     * @param ttl   过期时间(s)
     * @param <T>   类型
     */
    public abstract <T> void set(String key, T value, int ttl);

    /**
     * 获取一个值
     *
     * @param key key
     * @param tag 返回推断 不是返回内容
     * @param <T> 返回内容类型
     * @return 值
     */
    public abstract <T> T get(String key, Class<T> tag);

    /**
     * 对key的值+increment
     *
     * @param key       key
     * @param increment 增量
     * @return 最新的值
     */
    public abstract long incr(String key, long increment);
}
