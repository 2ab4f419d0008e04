/*
 * Runs a named stored procedure through a new SimpleJdbcCall on the shared JdbcTemplate and wraps
 * its output map in a ProcedureResult.
 */
package com.elrira.renai.procedure;

import com.elrira.renai.common.RenaiUtil;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.dao.CannotAcquireLockException;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.core.simple.SimpleJdbcCall;

public class ProcedureHelper
{
	private static final Logger log = LoggerFactory.getLogger(ProcedureHelper.class);

	private final JdbcTemplate jdbcTemplate;

	public ProcedureHelper(JdbcTemplate jdbcTemplate)
	{
		this.jdbcTemplate = jdbcTemplate;
	}

	public ProcedureResult call(String name, Map<String, Object> params)
	{
		try
		{
			SimpleJdbcCall call = new SimpleJdbcCall(jdbcTemplate);
			Map<String, Object> result = call.withProcedureName(name).execute(params);
			return new ProcedureResult(result);
		}
		catch (CannotAcquireLockException le)
		{
			// A lock conflict is retried after 100 ms by calling again with the same arguments,
			// with no limit on attempts.
			log.debug("Lock conflict, try again: {}", name);
			RenaiUtil.sleepMS(100);
			return call(name, params);
		}
		catch (Exception e)
		{
			// Other failures are logged with their parameters and then rethrown unchanged.
			log.error(String.format("Procedure error: %s %s", name, RenaiUtil.string(params)), e);
			throw e;
		}
	}
}
