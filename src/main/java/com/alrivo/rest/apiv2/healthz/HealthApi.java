package com.alrivo.rest.apiv2.healthz;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Response;

/**
 * Simple rest API to say something like a "ping"
 */
@Path("/healthz")
@Produces({ "text/plain" })
public class HealthApi {
	// Takes no input and touches no server state, so it answers whenever the REST layer is up.
	@GET
	public Response checkHealth() {
		String message = "[+]ping ok";
		return Response.ok(message,"text/plain").build();
	}
}
