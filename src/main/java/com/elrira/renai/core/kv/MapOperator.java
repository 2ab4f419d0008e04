package com.elrira.renai.core.kv;

import com.elrira.renai.RenaiClient;

import java.util.Collection;
import java.util.Map;

/**
 * map操作抽象
 */
public abstract class MapOperator extends KvOperator {
    /**
     * Map stored under one key, from field name to value. The pop methods return the values and
     * remove those fields. removeKeys returns how many fields were removed. incr returns the value
     * after adding delta, so a field at 5 with delta 3 returns 8.
     */
    public MapOperator(RenaiClient renaiClient) {
        super(renaiClient);
    }

    /**
     * 获取key下所有成员
     *
     * @param key key
     */
    public abstract <T> Map<String, T> members(String key, Class<T> type);

    /**
     * 存入一对数据
     *
     * @param key   key
     * @param field 字段名
     * @param value content
     * @param <T>   content类型
     */
    public abstract <T> void put(String key, String field, T value);

    /**
     * 存入多对数据
     *
     * @param key    key
     * @param fields 字段集合
     */
    public abstract <T> void put(String key, Map<String, T> fields);

    /**
     * 获取一对键值的content
     *
     * @param key   key
     * @param field 字段名称
     * @param cls   目标类型
     * @return content
     */
    public abstract <T> T get(String key, String field, Class<T> cls);

    /**
     * 获取多个键值对
     *
     * @param key    key
     * @param fields 字段名集合
     * @param cls    目标类型
     * @param <T>    返回类型
     * @return map
     */
    public abstract <T> Map<String, T> get(String key, Collection<String> fields, Class<T> cls);

    /**
     * 获取一对键值的content并删除
     *
     * @param key   key
     * @param field 字段名称
     * @param cls   目标类型
     * @return content
     */
    public abstract <T> T pop(String key, String field, Class<T> cls);

    /**
     * 获取多个键值对并删除
     *
     * @param key    key
     * @param fields 字段名列表
     * @param cls    目标类型
     * @return map
     */
    public abstract <T> Map<String, T> pop(String key, Collection<String> fields, Class<T> cls);

    /**
     * 删除一对数据
     *
     * @param key   key
     * @param field 字段名
     * @return 成功true 不成功false
     */
    public abstract boolean removeKey(String key, String field);

    /**
     * 删除多对数据
     *
     * @param key    key
     * @param fields 字段名集合
     * @return 成功的个数
     */
    public abstract int removeKeys(String key, Collection<String> fields);

    /**
     * 是否存在一对键
     *
     * @param key   key
     * @param field 字段名
     * @return 存在true 否则false
     */
    public abstract boolean containsKey(String key, String field);

    /**
     * 对指定的键值+delta
     *
     * @param key   key
     * @param field 字段名
     * @param delta 增量
     * @return 增量之后的值
     */
    public abstract long incr(String key, String field, long delta);
}
