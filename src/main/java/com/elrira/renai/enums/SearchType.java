package com.elrira.renai.enums;

public enum SearchType
{
	natural, bool_match, bool_must, bool_mustNot, bool_startWith, bool_lower, expansion;

	/**
	 * Gives the MySQL full-text modifier for MATCH AGAINST; every bool_ type shares boolean mode.
	 */
	public static String mode(SearchType type)
	{
		return switch (type)
		{
			case natural -> "IN NATURAL LANGUAGE MODE";
			case bool_match, bool_must, bool_mustNot, bool_startWith, bool_lower -> "IN BOOLEAN MODE";
			case expansion -> "WITH QUERY EXPANSION";
		};
	}

	/**
	 * Operator of a term in boolean mode, put before it, except bool_startWith's, which follows the
	 * word; natural and expansion take none.
	 */
	public static String symbol(SearchType type)
	{
		return switch (type)
		{
			case natural, bool_match, expansion -> "";
			case bool_must -> "+";
			case bool_mustNot -> "-";
			case bool_startWith -> "*";
			case bool_lower -> "~";
		};
	}
}
