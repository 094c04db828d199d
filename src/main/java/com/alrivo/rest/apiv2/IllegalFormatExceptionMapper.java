/*
 * Turns any Jackson JsonProcessingException that escapes a JAX-RS resource into a 400 Bad Request
 * with a fixed JSON error body, and logs the cause first.
 */
package com.alrivo.rest.apiv2;

import com.fasterxml.jackson.core.JsonProcessingException;

import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.Status;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Provider
public class IllegalFormatExceptionMapper implements ExceptionMapper<JsonProcessingException> {

  private static final Logger logger = LogManager.getLogger(IllegalFormatExceptionMapper.class);

  @Override
  public Response toResponse(JsonProcessingException ex) {
    logger.warn(ex.getMessage());
    logger.info("JSON parse trace", ex);
    // The client always gets the same fixed text, whatever the parse failure was; the specific
    // cause appears only in the logs.
    return Response.status(Status.BAD_REQUEST)
      .entity(new ResponseMessage().message("Error parsing JSON."))
      .type(MediaType.APPLICATION_JSON)
      .build();
  }
}
