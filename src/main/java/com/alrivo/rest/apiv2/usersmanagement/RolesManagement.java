/*
 * REST resource that creates, deletes, fetches and lists roles for the user bound to the request's
 * Authorization token. Each handler reads the token, checks authentication through
 * WASecurityManager, and works on roles through a runtime Context opened for that user with the
 * SAASAPI caller. Exceptions become HTTP statuses in each handler's catch block: token and
 * security errors give 401, NotFoundException gives 404 where it is handled,
 * MismatchedInputException gives 400 where it is handled, and anything else gives 500 with the
 * message as body. getRole and getRoles both render roles through getRoleJson, so they share one
 * JSON shape.
 */
package com.alrivo.rest.apiv2.usersmanagement;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.exc.MismatchedInputException;
import com.alrivo.drop.DropMetaObject;
import com.alrivo.exception.InvalidTokenException;
import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.metaRepository.MetadataRepository;
import com.alrivo.rest.apiv2.Utility;
import com.alrivo.runtime.components.EntityType;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.security.ObjectPermission;
import com.alrivo.security.WASecurityManager;
import com.alrivo.uuid.AuthToken;
import com.alrivo.uuid.UUID;

import java.io.PushbackInputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javassist.NotFoundException;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Every handler path is relative to /role; getRoles answers on the bare /role path and the others
 * on /role/{name}.
 */
@Path("/role")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
public class RolesManagement {

	/**
	 * Used only by getRoleJson to warn when a role has no origin type.
	 */
	private static final Logger logger = LogManager.getLogger(RolesManagement.class);

	@POST
	@Path("/{name}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response createRole(@Context HttpServletRequest request, @PathParam("name") String name) {
		try {
			AuthToken token = Utility.getAuthTokenFromAuthorizationHeader(request);
			String originType = null;

			// Peeks one byte so that an empty request body is allowed; without the peek, Jackson
			// would throw MismatchedInputException on empty input and the request would get 400
			// instead of creating an INTERNAL role.
			PushbackInputStream body = new PushbackInputStream(request.getInputStream());
			int first = body.read();
			if (first != -1) {
				body.unread(first);
				ObjectMapper mapper = new ObjectMapper();
				Map<String, Object> propertiesMap = mapper.readValue(body, Map.class);
				// The cast means a non-string origin_type, such as a number, raises
				// ClassCastException and ends in 500.
				originType = (String) propertiesMap.get("origin_type");
			}

			if (name == null)
				return Response.status(400).build();
			// Only names with exactly one dot or exactly one colon pass; "ns.admin" splits into 2
			// parts and passes, while "a.b.c" splits into 3 and has no colon, so it gets 400.
			if (!(name.split("\\.").length == 2 || name.split(":").length == 2))
				return Response.status(400).build();

			// Later steps split on ':' and read parts [0] and [1], so the converted name must be
			// in namespace:role form.
			String roleName = com.alrivo.utility.Utility.convertStringToRoleFormat(name);

			// The namespace check is case-insensitive, so "SaasAdmin.x" is refused too; the
			// SecurityException is turned into 401 by the catch block.
			if (roleName.split(":")[0].equalsIgnoreCase("saasadmin")) {
				throw new com.alrivo.exception.SecurityException("No permission to create role in saasadmin namespace");
			}

			WASecurityManager waSecurityManager = WASecurityManager.get();
			MetaInfo.User user = waSecurityManager.getAuthenticatedUser(token);
			// A failed authentication throws a plain Exception, which the catch block maps to 500,
			// not 401.
			if (!waSecurityManager.isAuthenticated(token) || user == null) {
				throw new Exception("Cannot create role " + name);
			}

			com.alrivo.runtime.Context context = new com.alrivo.runtime.Context(user.name,
					com.alrivo.runtime.Context.Caller.SAASAPI, token);
			MetaInfo.Role role = (MetaInfo.Role) context.getMetaObject(EntityType.ROLE, roleName.split(":")[0],
					roleName.split(":")[1]);

			// A role that already exists under this namespace and name gives 409 Conflict, and the
			// existing role is left unchanged.
			if (role != null) {
				return Response.status(409).build();
			} else {
				role = context.putRole(roleName);
				// A missing or empty origin type defaults to INTERNAL, and other values are
				// upper-cased first, so "internal" becomes INTERNAL; a value that matches no
				// AUTHORIZATION_TYPE makes valueOf throw IllegalArgumentException, which gives
				// 500.
				originType = (originType == null || originType.isEmpty()) ? "INTERNAL" : originType.toUpperCase();
				role.setOriginType(MetaInfo.User.AUTHORIZATION_TYPE.valueOf(originType));
				// The origin type is set after putRole returns the role, so the changed role is
				// passed back to the context here.
				context.put(role);
				return Response.status(200).build();
			}

		} catch (Exception e) {

			// Token and security failures map to 401 with the exception message as body; empty or
			// malformed JSON that Jackson cannot map gives 400.
			if (e instanceof InvalidTokenException || e instanceof com.alrivo.exception.SecurityException) {
				return Response.status(401).entity(e.getMessage()).build();
			} else if (e instanceof MismatchedInputException) {
				return Response.status(400).build();
			}

			else {
				return Response.status(500).entity(e.getMessage()).build();
			}
		}
	}

	@DELETE
	@Path("/{name}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response deleteRole(@Context HttpServletRequest request, @PathParam("name") String name) {
		try {
			AuthToken token = Utility.getAuthTokenFromAuthorizationHeader(request);

			if (name == null)
				return Response.status(400).build();
			if (!(name.split("\\.").length == 2 || name.split(":").length == 2))
				return Response.status(400).build();

			WASecurityManager waSecurityManager = WASecurityManager.get();
			MetaInfo.User user = waSecurityManager.getAuthenticatedUser(token);
			if (!waSecurityManager.isAuthenticated(token) || user == null) {
				throw new Exception("Cannot drop role " + name);
			}

			com.alrivo.runtime.Context context = new com.alrivo.runtime.Context(user.name,
					com.alrivo.runtime.Context.Caller.SAASAPI, token);
			// Converted to namespace:role form for the existence check and the drop, the same as
			// in createRole.
			String roleName = com.alrivo.utility.Utility.convertStringToRoleFormat(name);
			MetaInfo.Role role = (MetaInfo.Role) context.getMetaObject(EntityType.ROLE, roleName.split(":")[0],
					roleName.split(":")[1]);

			if (role == null) {
				// A javassist NotFoundException is used so that the catch block below can return
				// 404 for an unknown role.
				throw new javassist.NotFoundException("Role " + name + ", doesn't exist.");
			} else {
				// Drops the role with DropRule.NONE.
				context.dropObject(roleName, EntityType.ROLE, DropMetaObject.DropRule.NONE);
			}

		} catch (Exception e) {

			if (e instanceof InvalidTokenException || e instanceof com.alrivo.exception.SecurityException) {
				return Response.status(401).entity(e.getMessage()).build();
			}

			if (e instanceof NotFoundException) {
				return Response.status(404).entity(e.getMessage()).build();
			} else {
				return Response.status(500).entity(e.getMessage()).build();
			}
		}
		
		// Reached only when the drop completed without an exception.
		return Response.status(200).build();
	}

	/**
	 * Gets the role.
	 *
	 * @param name
	 *            the name
	 * @return the role JSON for the role
	 */
	@GET
	@Path("/{name}")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response getRole(@Context HttpServletRequest request, @PathParam("name") String name) {
		try {
			AuthToken token = Utility.getAuthTokenFromAuthorizationHeader(request);

			WASecurityManager waSecurityManager = WASecurityManager.get();
			MetaInfo.User user = waSecurityManager.getAuthenticatedUser(token);
			if (!waSecurityManager.isAuthenticated(token) || user == null) {
				throw new Exception("Cannot get role, " + name);
			}

			// Here the name format is checked only after authentication, so an unauthenticated
			// caller gets 500 rather than 400 for a badly formed name.
			if (!(name.split("\\.").length == 2 || name.split(":").length == 2))
				return Response.status(400).build();

			com.alrivo.runtime.Context context = new com.alrivo.runtime.Context(user.name,
					com.alrivo.runtime.Context.Caller.SAASAPI, token);

			// Looks the role up by the name exactly as given in the path, without the
			// namespace:role conversion used by createRole and deleteRole.
			MetaInfo.Role requestedRole = (MetaInfo.Role) context.get(name, EntityType.ROLE);
			if (requestedRole == null) {
				throw new javassist.NotFoundException("Role " + name + ", doesn't exist.");
			}
			JSONObject requestedRoleJsonObject = getRoleJson(requestedRole, token);
			JSONArray responseArray = new JSONArray();
			// Even a single role is returned as a one-element JSON array, so the body has the same
			// shape as the getRoles list.
			responseArray.put(requestedRoleJsonObject);

			return Response.ok().entity(responseArray.toString()).build();
		} catch (Exception e) {

			if (e instanceof InvalidTokenException || e instanceof com.alrivo.exception.SecurityException) {
				return Response.status(401).entity(e.getMessage()).build();
			}

			if (e instanceof NotFoundException) {
				return Response.status(404).entity(e.getMessage()).build();
			} else {
				return Response.status(500).entity(e.getMessage()).build();
			}
		}
	}

	@GET
	@Path("")
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response getRoles(@Context HttpServletRequest request, @PathParam("name") String name) {
		try {
			AuthToken token = Utility.getAuthTokenFromAuthorizationHeader(request);

			WASecurityManager waSecurityManager = WASecurityManager.get();
			MetaInfo.User user = waSecurityManager.getAuthenticatedUser(token);
			if (!waSecurityManager.isAuthenticated(token) || user == null) {
				throw new Exception("Cannot get roles.");
			}

			com.alrivo.runtime.Context context = new com.alrivo.runtime.Context(user.name,
					com.alrivo.runtime.Context.Caller.SAASAPI, token);
			// The cast assumes the context returns a Set of Role objects for EntityType.ROLE.
			Set<MetaInfo.Role> roles = (Set<MetaInfo.Role>) context.getByEntityType(EntityType.ROLE);
			for (Iterator<MetaInfo.Role> iter = roles.iterator(); iter.hasNext();) {
				MetaInfo.Role role = iter.next();
				String roleName = role.roleName;
				String namespace = role.domain;
				// The saasadmin role in the Global namespace is removed through the iterator,
				// which allows removal during iteration without ConcurrentModificationException.
				if (roleName.equals("saasadmin") && namespace.equals("Global"))
					iter.remove();
			}

			String originType = request.getParameter("origin_type");
			MetaInfo.User.AUTHORIZATION_TYPE filterAuthType = null;

			if (originType != null && !originType.isEmpty()) {
				// The query value is upper-cased before matching, so "internal" matches INTERNAL;
				// an unknown value makes valueOf throw IllegalArgumentException, which gives 500.
				filterAuthType = MetaInfo.User.AUTHORIZATION_TYPE.valueOf(originType.toUpperCase());
			}

			JSONArray responseArray = new JSONArray();
			for (MetaInfo.Role role : roles) {
				// when an origin type is requested, keep only roles of that origin type
				if (filterAuthType != null && !(filterAuthType != null && filterAuthType.equals(role.getOriginType())))
					continue;

				JSONObject requestedRoleJsonObject = getRoleJson(role, token);
				responseArray.put(requestedRoleJsonObject);
			}
			return Response.ok().entity(responseArray.toString()).build();

		} catch (Exception e) {
			if (e instanceof InvalidTokenException || e instanceof com.alrivo.exception.SecurityException) {
				return Response.status(401).entity(e.getMessage()).build();
			} else if (e instanceof MismatchedInputException) {
				return Response.status(400).build();
			}

			else
				return Response.status(500).entity(e.getMessage()).build();
		}

	}

	/**
	 * Builds the JSON for one role with four keys: "name" holds the full name, "roles" holds the
	 * names of the roles it references, "permissions" holds each permission's REST JSON, and
	 * "originType" holds the origin type.
	 */
	private JSONObject getRoleJson(MetaInfo.Role role, AuthToken token)
			throws MetaDataRepositoryException, JSONException {
		JSONObject jsonObject = new JSONObject();
		JSONArray rolesJSON = new JSONArray();
		jsonObject.put("name", role.getFullName());
		if (role.roleUUIDs != null) {
			for (UUID roleUUID : role.roleUUIDs) {
				// Each referenced role is resolved by UUID through the metadata repository with
				// the caller's token; UUIDs that resolve to null are skipped instead of failing
				// the response.
				MetaInfo.Role r = (MetaInfo.Role) MetadataRepository.getINSTANCE().getMetaObjectByUUID(roleUUID, token);
				if (r != null) {
					JSONObject roleJSON = new JSONObject();
					roleJSON.put("name", r.toString());
					rolesJSON.put(roleJSON);
				}
			}
		}
		jsonObject.put("roles", rolesJSON);

		JSONArray permissionsJson = new JSONArray();
		if (role.getPermissions() != null && !role.getPermissions().isEmpty()) {
			for (ObjectPermission permission : role.getPermissions()) {
				if (permission != null) {
					// Null permission entries are skipped, so the array holds only non-null
					// permissions.
					permissionsJson.put(permission.restJsonObj());
				}
			}
		}
		jsonObject.put("permissions", permissionsJson);
		if (role.originType != null)
			jsonObject.put("originType", role.originType.toString());
		else {
			// this should not happen, just putting a warn
			logger.warn("originType is not set for this role!");
			// An empty string keeps the originType key present, so clients always find it.
			jsonObject.put("originType", "");
		}
		return jsonObject;
	}
}
