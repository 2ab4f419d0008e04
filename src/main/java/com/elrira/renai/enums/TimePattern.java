/*
 * Gives the current time as text; date constants format a new Date through RenaiUtil.timeFormat
 * using their pattern.
 */
package com.elrira.renai.enums;

import com.elrira.renai.common.RenaiUtil;

import java.util.Date;

public enum TimePattern
{
	Y("yy"),
	YY("yyyy"),
	YM("yyMM"),
	YYM("yyyyMM"),
	YMD("yyMMdd"),
	YYMD("yyyyMMdd"),
	YMDH("yyMMddHH"),
	YYMDH("yyyyMMddHH"),
	YMDHM("yyMMddHHmm"),
	YYMDHM("yyyyMMddHHmm"),
	YMDHMS("yyMMddHHmmss"),
	YYMDHMS("yyyyMMddHHmmss"),
	EPOCHS("EPOCH_S"),
	EPOCHM("EPOCH_M");

	public final String pattern;

	public String format()
	{
		// The two epoch markers are not date patterns, so they are caught here; EPOCHS divides
		// milliseconds by 1000, e.g. 1500 ms gives 1.
		if (EPOCHS.pattern.equals(this.pattern))
		{
			return String.valueOf(System.currentTimeMillis() / 1000);
		} else if (EPOCHM.pattern.equals(this.pattern))
		{
			return String.valueOf(System.currentTimeMillis());
		}

		return RenaiUtil.timeFormat(this.pattern, new Date());
	}

	TimePattern(String pattern)
	{
		this.pattern = pattern;
	}
}
