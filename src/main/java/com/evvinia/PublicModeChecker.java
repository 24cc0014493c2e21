package com.evvinia;

import com.evvinia.domain.CheckMode;
import com.evvinia.domain.Configuration;
import com.wowza.wms.application.IApplicationInstance;
import com.wowza.wms.logging.WMSLogger;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.MDC;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;

/**
 * Decides whether the module is in public mode (wrench.switchable.public.*): checks at once when
 * started and then every check period. In mode file the module is public while the file exists,
 * in mode sql while the query returns rows, in mode constant always. A check that fails keeps the
 * previous mode.
 */
public class PublicModeChecker extends Thread {

	/**
	 * The length of one sleep, so quit() ends the thread within this time.
	 */
	private static final long STEP_MILLIS = 50;

	private final IApplicationInstance appInstance;
	private final WMSLogger logger;
	private final NamedParameterJdbcTemplate jdbcTemplate;
	private final Configuration config;
	/**
	 * Volatile because other threads read it through isPublicMode while this thread writes it.
	 */
	private volatile boolean publicMode;
	private volatile boolean quit;
	/**
	 * Read and written only on this thread.
	 */
	private boolean checked;

	public PublicModeChecker(IApplicationInstance appInstance, WMSLogger logger, NamedParameterJdbcTemplate jdbcTemplate, Configuration config) {
		super("Wrench-PublicModeChecker-" + appInstance.getApplication().getName() + "/" + appInstance.getName());
		this.appInstance = appInstance;
		this.logger = logger;
		this.jdbcTemplate = jdbcTemplate;
		this.config = config;
	}

	public void quit() {
		this.quit = true;
	}

	public boolean isPublicMode() {
		return publicMode;
	}

	@Override
	public void run() {
		MDC.put("applicationName", appInstance.getApplication().getName());
		MDC.put("applicationInstanceName", appInstance.getName());
		logger.info("Public mode checker started with check mode '" + config.getCheckModeStr() + "' and period " + config.getPublicModeCheckPeriod() + "s");

		while (!quit) {
			// The first check comes before any wait, so the mode is known at once.
			check();
			// the period is read again each time, so a change made in the UI takes effect
			long next = System.currentTimeMillis() + Math.max(1, config.getPublicModeCheckPeriod()) * 1000L;
			// Sleeps in short steps so that quit() is seen within STEP_MILLIS.
			while (!quit && System.currentTimeMillis() < next) {
				try {
					sleep(STEP_MILLIS);
				} catch (InterruptedException e) {
					// only quit() ends the loop
				}
			}
		}
		logger.info("Public mode checker stopped");
	}

	private void check() {
		boolean current;
		try {
			CheckMode mode = config.getPublicCheckMode();
			switch (mode) {
			case file:
				current = new File(config.getPublicModeCheckFile()).exists();
				break;
			case sql:
				// In sql mode without a database, the check fails and the previous mode stays.
				if (jdbcTemplate == null) {
					throw new IllegalStateException("no database is configured for the public mode check query");
				}
				// The query can use the named parameters :vhost, :application and :appinstance.
				Map params = new HashMap();
				params.put("vhost", appInstance.getVHost().getName());
				params.put("application", appInstance.getApplication().getName());
				params.put("appinstance", appInstance.getName());
				List<Map<String, Object>> rows = jdbcTemplate.queryForList(config.getPublicModeCheckSql(), params);
				current = !rows.isEmpty();
				break;
			default:
				current = true;
				break;
			}
		} catch (Exception e) {
			// Before any check has succeeded, the mode is the initial false, reported as secured.
			logger.error("Public mode check failed, staying in " + (publicMode ? "public" : "secured") + " mode: " + e.getMessage());
			return;
		}

		// The first successful check always logs the mode; after that, only a change is logged.
		if (!checked) {
			checked = true;
			publicMode = current;
			logger.info("Wrench is in " + (current ? "public" : "secured") + " mode");
		}
		else if (current != publicMode) {
			publicMode = current;
			logger.info("Wrench switched to " + (current ? "public" : "secured") + " mode");
		}
	}
}
