package com.elrira.renai.enums;

/**
 * Only two states: Live is working, Dead is temporarily offline.
 */
public enum InstanceStatus
{
	Live, // 在线上在工作
	Dead; // 临时宕机下线了
}
