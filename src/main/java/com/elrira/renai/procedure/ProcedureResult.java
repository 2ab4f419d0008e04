/*
 * Reads fields from a stored-procedure output map: counts under Constants.RESULT and UPDATED, and
 * a result set under RESULT_SET that is parsed into typed objects.
 */
package com.elrira.renai.procedure;

import com.elrira.renai.common.Constants;
import com.elrira.renai.common.RenaiUtil;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.CollectionUtils;

public class ProcedureResult
{
	private final Map<String, Object> result;

	public ProcedureResult(Map<String, Object> result)
	{
		this.result = result;
	}

	public int result()
	{
		Object rs = result.get(Constants.RESULT);
		// A missing entry reads as 0; a present value must be an Integer or the cast fails.
		if (rs == null)
		{
			return 0;
		}
		return ((Integer) rs);
	}

	public int updated()
	{
		Object up = result.get(Constants.UPDATED);
		if (up == null)
		{
			return 0;
		}
		return ((Integer) up);
	}

	public <T> T get(Class<T> clazz)
	{
		List<T> list = list(clazz);
		// Only the first parsed row is returned; no rows gives null.
		return CollectionUtils.isEmpty(list) ? null : list.get(0);
	}

	public <T> List<T> list(Class<T> clazz)
	{
		Object resultSet = result.get(Constants.RESULT_SET);
		if (resultSet == null)
		{
			return Collections.emptyList();
		}
		return RenaiUtil.parseList(RenaiUtil.string(resultSet), clazz);
	}
}
