package com.elrira.renai.enums;

public enum KvType
{
	/**
	 * Pair keeps key and value together, so its value table and view are null.
	 */
	Pair("renai_kv_pair", "renai_kv_pair_valid", null, null), // KV成对

	List("renai_kv_list_key", "renai_kv_list_key_valid", "renai_kv_list_value", "renai_kv_list_value_valid"), // K 有 N 个子键，V 都是相同子键的有序值

	PriorityQ("renai_kv_queue_key", "renai_kv_queue_key_valid", "renai_kv_queue_value", "renai_kv_queue_value_valid"), // K 有 N 个子键，V 都是相同子键的优先级队列

	Map("renai_kv_map_key", "renai_kv_map_key_valid", "renai_kv_map_value", "renai_kv_map_value_valid"); // 支持 N 个 key 映射到 M 个 value 的稀疏表

	/**
	 * Each type gives a key table and view, then a value table and view.
	 */
	KvType(String kTable, String kView, String vTable, String vView)
	{
		this.kTable = kTable;
		this.kView = kView;
		this.vTable = vTable;
		this.vView = vView;
	}

	private final String kTable;
	private final String kView;
	private final String vTable;
	private final String vView;

	public String getKTable()
	{
		return kTable;
	}

	public String getKView()
	{
		return kView;
	}

	public String getVTable()
	{
		return vTable;
	}

	public String getVView()
	{
		return vView;
	}
}
