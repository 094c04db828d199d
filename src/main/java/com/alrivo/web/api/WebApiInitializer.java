/*
 * Found by WebServer through ServiceLoader, and registers one instance of each handler class. The
 * registry keys each instance by its simple class name, so a client calls, for example,
 * "VaultAPI:" followed by a method name. If a class shares a simple name with one already
 * registered, register throws and the classes after it are not registered.
 */
package com.alrivo.web.api;

import com.alrivo.metaRepository.MetadataRepository;
import com.alrivo.metering.api.MeteringWebApi;
import com.alrivo.runtime.QueryValidator;
import com.alrivo.runtime.RMIModuleInitializer;
import com.alrivo.runtime.RMIWebSocketClassInitializer;
import com.alrivo.runtime.Server;
import com.alrivo.runtime.alert.api.SystemAlertsWebApi;
import com.alrivo.web.RMIWebSocketException;

/**
 * Registers the web-API classes of this package, the metering web API and the system alerts web API
 * with the RMI websocket.
 */
public class WebApiInitializer implements RMIModuleInitializer {

	@Override
	public void initialize(RMIWebSocketClassInitializer handle, QueryValidator validator) throws RMIWebSocketException {
		handle.register(new WebSecurityHelper());
		handle.register(new LicenseHelper());
		handle.register(new UserDefinedJarAPIHelper());
		handle.register(new OracleLineageMetadataAPIHelper());
		handle.register(new DemoApplicationsHelper());
		handle.register(new DatatypeValidationAPI());
		handle.register(new VaultAPI());
		// MonitoringAPI, AlertAppHelper and PartialDashboardApi get the same validator that
		// WebServer hands to the websocket servlet, which creates a context in it for each
		// connection's token.
		handle.register(new MonitoringAPI(validator));
		handle.register(new ADSAlertHelper());
		handle.register(new FullyQualifiedNameHelper());
		handle.register(new MeteringWebApi());
		handle.register(new AlertAppHelper(validator));
		handle.register(new NotificationStoreQueryAPI());
		handle.register(new RollupMonMetricsAPI());
		handle.register(new SystemAlertsWebApi());
		handle.register(new PartialDashboardApi(Server.getServer(), MetadataRepository.getINSTANCE(), validator,
				new ApplicationHelper()));
	}
}
