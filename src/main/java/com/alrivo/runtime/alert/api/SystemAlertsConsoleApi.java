/*
 * Text-oriented facade over SystemAlertsApi: each public method checks the token first, then calls
 * the API and returns strings, either a rule's description or a list of names. Any failure,
 * including a rejected token, is logged and rethrown as SystemAlertsException.
 */
package com.alrivo.runtime.alert.api;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.alrivo.event.ObjectMapperFactory;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.security.WASecurityManager;
import com.alrivo.uuid.AuthToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SystemAlertsConsoleApi {

	private static final Logger logger = LogManager.getLogger (SystemAlertsConsoleApi.class);

	private final SystemAlertsApi api = new SystemAlertsApi();
	private final ObjectMapper jsonMapper = ObjectMapperFactory.getInstance();

	/**
	 * Every public method calls this first; the SecurityException it throws is caught and wrapped
	 * like any other failure.
	 */
	private void verifyAuthorization(final AuthToken token) {
		if (!WASecurityManager.get ().isAuthenticated (token)) {
			throw new SecurityException ("Unauthorized Token.");
		}
	}

	public String getAlert(final String alertName, final AuthToken token) {
		try {
			verifyAuthorization(token);
			final MetaInfo.SysAlertRule alert = api.getAlert(alertName, token);
			// Turns a missing alert into an error instead of a null result.
			if (alert == null) {
				throw new IllegalArgumentException("Alert not found.");
			}
			final String result = alert.describe(token);
			return result;
		}
		catch (Exception e) {
			logger.error(e);
			throw new SystemAlertsException(e);
		}
	}

	public List<String> getAlerts(final AuthToken token) {
		try {
			verifyAuthorization(token);
			// The second argument is fixed at false here, unlike the web facade where the caller
			// chooses it.
			final List<MetaInfo.SysAlertRule> alerts = api.getAlerts(token, false);
			final List<String> result = new ArrayList<String>();
			for (MetaInfo.SysAlertRule alert : alerts) {
				result.add(alert.name);
			}
			// Natural String order puts uppercase first, so [b, A, a] becomes [A, a, b].
			Collections.sort(result);
			return result;
		}
		catch (Exception e) {
			logger.error(e);
			throw new SystemAlertsException(e);
		}
	}

	public String modifyAlert(final String alertName, final String payload, final AuthToken token) {
		try {
			verifyAuthorization(token);
			// Malformed JSON throws here and is wrapped like any other failure.
			final DtoAlert dtoAlert = jsonMapper.readValue(payload, DtoAlert.class);
			final MetaInfo.SysAlertRule alert = api.alterAlert (alertName, dtoAlert, token);
			final String result = alert.describe(token);
			return result;
		}
		catch (Exception e) {
			logger.error(e);
			throw new SystemAlertsException(e);
		}
	}
}
