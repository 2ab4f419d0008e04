/*
 * Shared string constants: operation names with the renai_ prefix, result keys, parameter names,
 * and the DELIMITER used to join key parts. Each is a compile-time constant, so javac copies its
 * value into every class that uses it, and changing one needs those classes recompiled.
 */
package com.elrira.renai.common;

public class Constants {

    /**
     * One name per kv, msg and lock operation, each being renai_ followed by the constant's words
     * in lowercase joined by underscores.
     */
    public static final String KV_PAIR_INCR = "renai_kv_pair_incr";
    public static final String KV_LIST_INSERT = "renai_kv_list_insert";
    public static final String KV_LIST_RANGE = "renai_kv_list_range";
    public static final String KV_QUEUE_ADD = "renai_kv_queue_add";
    public static final String KV_QUEUE_RANGE = "renai_kv_queue_range";
    public static final String KV_QUEUE_RANGE_SCORE = "renai_kv_queue_range_score";
    public static final String KV_QUEUE_RANK = "renai_kv_queue_rank";
    public static final String KV_QUEUE_INCR = "renai_kv_queue_incr";
    public static final String KV_MAP_SET = "renai_kv_map_set";
    public static final String KV_MAP_GET = "renai_kv_map_get";
    public static final String KV_MAP_INCR = "renai_kv_map_incr";
    public static final String MSG_CONSUME = "renai_msg_consume";
    public static final String LOCK_LOCK = "renai_lock_lock";

    /**
     * Names for the text save, delete, drop and search operations and for id generation, in the
     * same renai_ form.
     */
    public static final String TEXT_SAVE = "renai_text_save";
    public static final String TEXT_DELETE = "renai_text_delete";
    public static final String TEXT_DROP = "renai_text_drop";
    public static final String TEXT_SEARCH = "renai_text_search";
    public static final String ID_GENERATE = "renai_id_generate";
    public static final String RESULT = "result";
    public static final String UPDATED = "updated";
    public static final String RESULT_SET = "#result-set-1";
    public static final String DEFAULT = "default";

    /**
     * Parameter names. Eleven of these twenty carry an i prefix before a capitalized word, as iKey
     * and iValue; instanceId, subKey, expireSeconds, flag, rev, size, businessId, script and step
     * do not.
     */
    public static final String INSTANCE = "instanceId";
    public static final String KEY = "iKey";
    public static final String SUB_KEY = "subKey";
    public static final String VALUE = "iValue";
    public static final String EXPIRE_SECONDS = "expireSeconds";
    public static final String SCORE = "iScore";
    public static final String FLAG = "flag";
    public static final String REV = "rev";
    public static final String START = "iStart";
    public static final String END = "iEnd";
    public static final String SIZE = "size";
    public static final String IDX = "iIdx";
    public static final String TOPIC = "iTopic";
    public static final String GROUP = "iGroup";
    public static final String MODULE = "iModule";
    public static final String BUSINESS_ID = "businessId";
    public static final String SCRIPT = "script";
    public static final String PREFIX = "iPrefix";
    public static final String PATTERN = "iPattern";
    public static final String STEP = "step";
    /**
     * Joins an instance's group and service, as in a topic's default group, and the prefix and
     * time of an id cache key.
     */
    public static final String DELIMITER = "::";

}
