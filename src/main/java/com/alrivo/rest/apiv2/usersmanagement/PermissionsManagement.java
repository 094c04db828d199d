/*
 * Exposes eight POST endpoints that grant or revoke roles and object permissions, for either a
 * user or a role. Each handler follows the same path. It reads the JSON body through readBody,
 * checks that the required lists are present and that role names have two parts, and resolves the
 * caller from the Authorization header token through WASecurityManager. It then builds a runtime
 * Context as that caller, confirms the target user or role exists, and hands the change to that
 * Context. The permission handlers first turn the privileges and object_types lists into actions
 * and object types, and combine them with the object name into permission strings. No state is
 * shared between requests: each call builds its own ObjectMapper and Context, and every handler
 * maps exceptions to status codes with the same catch chain.
 */
package com.alrivo.rest.apiv2.usersmanagement;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.exc.MismatchedInputException;
import com.alrivo.exception.InvalidTokenException;
import com.alrivo.exception.SecurityException;
import com.alrivo.rest.apiv2.Utility;
import com.alrivo.runtime.compiler.ObjectName;
import com.alrivo.runtime.components.EntityType;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.security.ObjectPermission;
import com.alrivo.security.WASecurityManager;
import com.alrivo.uuid.AuthToken;

import java.io.IOException;
import java.io.PushbackInputStream;
import java.util.List;
import java.util.Map;

import javassist.NotFoundException;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/user/permission")
@Consumes({ MediaType.APPLICATION_JSON })
@Produces({ MediaType.APPLICATION_JSON })
public class PermissionsManagement {
	// Grants roles to an existing user, with a body such as {"roles": ["ns.reader", "ns:writer"]}.
	// In this handler the target user is looked up before isAuthenticated is checked.
	@POST
	@Path("/grant/roles/user/{username}")
	@Consumes({ MediaType.APPLICATION_JSON })
	@Produces(MediaType.APPLICATION_JSON)
	public Response grantRolesToUser(@Context HttpServletRequest request,
			@PathParam("username") String username) {
		try {
			// Both values start as null, so the checks below treat an empty body and a missing
			// "roles" key the same way.
			Map<String, Object> propertiesMap = null;
			List<String> roles = null;

			// When the body is empty, nothing is parsed and roles stays null, so the request ends
			// in the 400 below. A body that is not a JSON object raises MismatchedInputException,
			// which the catch block maps to 400. Other parse errors fall through to 500.
			propertiesMap = readBody(request);
			if (propertiesMap != null) {
				// This cast is checked only as far as List. Jackson maps a JSON array to a List,
				// but a string value such as "roles": "ns.reader" throws ClassCastException here,
				// which ends in 500.
				roles = (List<String>) propertiesMap.get("roles");
			}

			// An empty array counts the same as a missing key, and both return 400 with no body.
			if (roles == null || roles.size() == 0) {
				return Response.status(400).build();
			}

			// Every role must be given as namespace.name or namespace:name
			for (String role : roles) {
				// String.split drops trailing empty strings. So "ns.reader" gives two parts and
				// passes, and "a.b.c" gives three parts on '.' and one on ':' and is rejected.
				// "a." gives one part and is rejected, while ".b" gives ["", "b"] and passes.
				// Either separator yielding exactly two parts is enough, so "a.b:c" passes through
				// its '.' split. A non-string element fails the String cast in the loop and ends
				// in 500.
				if (role.split("\\.").length != 2
						&& role.split(":").length != 2) {
					return Response.status(400).build();
				}
			}

			// The token is read only after the body checks, so a malformed body gets 400 even when
			// the token is bad or absent.
			AuthToken token = Utility.getAuthTokenFromAuthorizationHeader(request);
			// Any InvalidTokenException or SecurityException thrown while resolving the caller
			// from the token becomes a 401 carrying its message.
			WASecurityManager waSecurityManager = WASecurityManager.get();
			MetaInfo.User user = waSecurityManager.getAuthenticatedUser(token);
			// The Context carries the caller's name and token, not the target's, and is tagged as
			// a SAASAPI call. The lookup and the grant below both go through it.
			com.alrivo.runtime.Context context = new com.alrivo.runtime.Context(user.name,
					com.alrivo.runtime.Context.Caller.SAASAPI, token);

			// If context.get returns null for this USER lookup, that is turned into a
			// NotFoundException, so the catch answers 404 with this message.
			MetaInfo.User requestedUser = (MetaInfo.User) context.get(username, EntityType.USER);
			if (requestedUser == null) {
				throw new NotFoundException("User " + username
						+ ", doesn't exist.");
			}

			// A false result throws a plain Exception, which matches none of the specific branches
			// in the catch and so returns 500 with this text.
			if (!waSecurityManager.isAuthenticated(token)) {
				throw new Exception("Cannot grant roles to user, " + username);
			}

			// Roles are converted only after the format check, so that check sees each name
			// exactly as the client sent it.
			roles = com.alrivo.utility.Utility
					.convertStringToRoleFormat(roles);
			context.grantRolesToUser(username, roles);

			return Response.status(200).build();
		} catch (Exception e) {
			// The branches are tested in order. Token and security errors give 401 with the
			// message. javassist's NotFoundException, thrown above for a missing target, gives
			// 404. Jackson's MismatchedInputException gives 400 with no body. Anything else gives
			// 500 with the message.
			if (e instanceof InvalidTokenException
					|| e instanceof SecurityException) {
				return Response.status(401).entity(e.getMessage()).build();
			} else if (e instanceof NotFoundException) {
				return Response.status(404).entity(e.getMessage()).build();
			} else if (e instanceof MismatchedInputException) {
				return Response.status(400).build();
			} else {
				return Response.status(500).entity(e.getMessage()).build();
			}
		}
	}

	// Grant specific privileges on an object to user
	@POST
	@Path("/grant/permissions/user/{username}/object/{object_name}")
	@Consumes({ MediaType.APPLICATION_JSON })
	@Produces(MediaType.APPLICATION_JSON)
	public Response grantPermissionsToUser(@Context HttpServletRequest request,
			@PathParam("username") String username, @PathParam("object_name") String objectName) {
		// The body needs two non-empty arrays, for example {"privileges": [...], "object_types":
		// [...]}. Any other keys are ignored.
		try {
			Map<String, Object> propertiesMap = null;
			List<String> privileges = null;
			List<String> objectTypes = null;
			propertiesMap = readBody(request);
			if (propertiesMap != null) {
				privileges = (List<String>) propertiesMap.get("privileges");
				objectTypes = (List<String>) propertiesMap.get("object_types");
			}

			// Only presence and size are checked here. The element values are first interpreted by
			// ObjectPermission.getActions and getObjectTypes below.
			if (privileges == null || objectTypes == null
					|| privileges.size() == 0 || objectTypes.size() == 0) {
				return Response.status(400).build();
			}

			AuthToken token = Utility
					.getAuthTokenFromAuthorizationHeader(request);
			WASecurityManager waSecurityManager = WASecurityManager.get();
			MetaInfo.User user = waSecurityManager.getAuthenticatedUser(token);

			// Authentication and a non-null caller are both checked before user.name is read and
			// before the target lookup.
			if (!waSecurityManager.isAuthenticated(token) || user == null) {
				throw new Exception("Cannot grant permissions to user, " + username);
			}
			com.alrivo.runtime.Context context = new com.alrivo.runtime.Context(user.name,
					com.alrivo.runtime.Context.Caller.SAASAPI, token);
			MetaInfo.User requestedUser = (MetaInfo.User) context.get(username, EntityType.USER);
			if (requestedUser == null) {
				throw new NotFoundException("User " + username
						+ ", doesn't exist.");
			}
			// The privilege names become actions and the type names become object types. These are
			// combined with the ObjectName that context.makeObjectName builds from the path
			// segment.
			List<ObjectPermission.Action> listOfPrivilege = ObjectPermission
					.getActions(privileges);
			List<ObjectPermission.ObjectType> listOfObjectType = ObjectPermission
					.getObjectTypes(objectTypes);
			// objectName is the raw path value. makeObjectName resolves it through the caller's
			// Context, not the target user's.
			ObjectName fullObjectName = context.makeObjectName(objectName);
			List<String> permissions = ObjectPermission.generatePermissions(
					listOfPrivilege, listOfObjectType, fullObjectName);
			// The argument order is permissions then username, the reverse of the (username,
			// roles) order in grantRolesToUser.
			context.grantPermissionsToUser(permissions, username);
			return Response.status(200).build();
		} catch (Exception e) {
			if (e instanceof InvalidTokenException
					|| e instanceof SecurityException) {
				return Response.status(401).entity(e.getMessage()).build();
			} else if (e instanceof NotFoundException) {
				return Response.status(404).entity(e.getMessage()).build();
			} else if (e instanceof MismatchedInputException) {
				return Response.status(400).build();
			} else {
				return Response.status(500).entity(e.getMessage()).build();
			}
		}
	}

	// Revoke roles, each given as namespace.name or namespace:name, from user
	@POST
	@Path("/revoke/roles/user/{username}")
	@Consumes({ MediaType.APPLICATION_JSON })
	@Produces(MediaType.APPLICATION_JSON)
	public Response revokeRolesFromUser(@Context HttpServletRequest request,
			@PathParam("username") String username) {
		// This handler validates roles with the same two-part rule as grantRolesToUser.
		// Authentication is checked before the target lookup, as in grantPermissionsToUser.
		try {
			Map<String, Object> propertiesMap = null;
			List<String> roles = null;

			propertiesMap = readBody(request);
			if (propertiesMap != null) {
				roles = (List<String>) propertiesMap.get("roles");
			}

			if (roles == null || roles.size() == 0) {
				return Response.status(400).build();
			}

			for (String role : roles) {
				if (role.split("\\.").length != 2
						&& role.split(":").length != 2) {
					return Response.status(400).build();
				}
			}

			AuthToken token = Utility.getAuthTokenFromAuthorizationHeader(request);
			WASecurityManager waSecurityManager = WASecurityManager.get();
			MetaInfo.User user = waSecurityManager.getAuthenticatedUser(token);
			if (!waSecurityManager.isAuthenticated(token) || user == null) {
				throw new Exception("Cannot grant roles to user, " + username);
			}

			com.alrivo.runtime.Context context = new com.alrivo.runtime.Context(user.name,
					com.alrivo.runtime.Context.Caller.SAASAPI, token);
			MetaInfo.User requestedUser = (MetaInfo.User) context.get(username, EntityType.USER);
			if (requestedUser == null) {
				throw new NotFoundException("User " + username
						+ ", doesn't exist.");
			}

			roles = com.alrivo.utility.Utility
					.convertStringToRoleFormat(roles);
			// Removal goes through the caller's Context, and the converted role names are passed
			// on just as in the grant.
			context.revokeRolesFromUser(username, roles);

			return Response.status(200).build();
		} catch (Exception e) {
			if (e instanceof InvalidTokenException
					|| e instanceof SecurityException) {
				return Response.status(401).entity(e.getMessage()).build();
			} else if (e instanceof NotFoundException) {
				return Response.status(404).entity(e.getMessage()).build();
			} else if (e instanceof MismatchedInputException) {
				return Response.status(400).build();
			} else {
				return Response.status(500).entity(e.getMessage()).build();
			}
		}
	}

	// Revoke specific privileges on an object from user
	@POST
	@Path("/revoke/permissions/user/{username}/object/{object_name}")
	@Consumes({ MediaType.APPLICATION_JSON })
	@Produces(MediaType.APPLICATION_JSON)
	public Response revokePermissionsFromUser(@Context HttpServletRequest request,
			@PathParam("username") String username, @PathParam("object_name") String objectName) {
		// This handler follows grantPermissionsToUser step for step. The only difference is that
		// the permission strings, generated the same way, go to context.revokePermissionsFromUser.
		try {
			Map<String, Object> propertiesMap = null;
			List<String> privileges = null;
			List<String> objectTypes = null;
			propertiesMap = readBody(request);
			if (propertiesMap != null) {
				privileges = (List<String>) propertiesMap.get("privileges");
				objectTypes = (List<String>) propertiesMap.get("object_types");
			}

			if (privileges == null || objectTypes == null
					|| privileges.size() == 0 || objectTypes.size() == 0) {
				return Response.status(400).build();
			}

			AuthToken token = Utility
					.getAuthTokenFromAuthorizationHeader(request);
			WASecurityManager waSecurityManager = WASecurityManager.get();
			MetaInfo.User user = waSecurityManager.getAuthenticatedUser(token);

			if (!waSecurityManager.isAuthenticated(token) || user == null) {
				throw new Exception("Cannot grant roles to user, " + username);
			}
			com.alrivo.runtime.Context context = new com.alrivo.runtime.Context(user.name,
					com.alrivo.runtime.Context.Caller.SAASAPI, token);
			MetaInfo.User requestedUser = (MetaInfo.User) context.get(username, EntityType.USER);
			if (requestedUser == null) {
				throw new NotFoundException("User " + username
						+ ", doesn't exist.");
			}
			List<ObjectPermission.Action> listOfPrivilege = ObjectPermission
					.getActions(privileges);
			List<ObjectPermission.ObjectType> listOfObjectType = ObjectPermission
					.getObjectTypes(objectTypes);
			// As in the grant, the object name is resolved through the caller's Context before the
			// permission strings are generated.
			ObjectName fullObjectName = context.makeObjectName(objectName);
			List<String> permissions = ObjectPermission.generatePermissions(
					listOfPrivilege, listOfObjectType, fullObjectName);
			context.revokePermissionsFromUser(permissions, username);
			return Response.status(200).build();
		} catch (Exception e) {
			if (e instanceof InvalidTokenException
					|| e instanceof SecurityException) {
				return Response.status(401).entity(e.getMessage()).build();
			} else if (e instanceof NotFoundException) {
				return Response.status(404).entity(e.getMessage()).build();
			} else if (e instanceof MismatchedInputException) {
				return Response.status(400).build();
			} else {
				return Response.status(500).entity(e.getMessage()).build();
			}
		}
	}

	// Grant roles, each given as namespace.name or namespace:name, to role
	@POST
	@Path("/grant/roles/role/{name}")
	@Consumes({ MediaType.APPLICATION_JSON })
	@Produces(MediaType.APPLICATION_JSON)
	public Response grantRolesToRole(@Context HttpServletRequest request,
			@PathParam("name") String name) {
		// The target role name from the path is checked before the body is read, so a malformed
		// name gets 400 without the body being consumed.
		try {
			Map<String, Object> propertiesMap = null;
			List<String> roles = null;

			// This is the same two-part rule as for the body roles. For example, "ns.reader"
			// passes and "reader" fails.
			if (name.split("\\.").length != 2 && name.split(":").length != 2) {
				return Response.status(400).build();
			}

			propertiesMap = readBody(request);
			if (propertiesMap != null) {
				roles = (List<String>) propertiesMap.get("roles");
			}

			if (roles == null || roles.size() == 0) {
				return Response.status(400).build();
			}

			for (String role : roles) {
				if (role.split("\\.").length != 2
						&& role.split(":").length != 2) {
					return Response.status(400).build();
				}
			}

			AuthToken token = Utility.getAuthTokenFromAuthorizationHeader(request);
			WASecurityManager waSecurityManager = WASecurityManager.get();
			MetaInfo.User user = waSecurityManager.getAuthenticatedUser(token);

			if (!waSecurityManager.isAuthenticated(token) || user == null) {
				throw new Exception("Cannot grant roles to role, " + name);
			}

			com.alrivo.runtime.Context context = new com.alrivo.runtime.Context(user.name,
					com.alrivo.runtime.Context.Caller.SAASAPI, token);
			// From here on, the converted name is used for both the lookup and the grant, rather
			// than the path value.
			String roleName = com.alrivo.utility.Utility.convertStringToRoleFormat(name);
			// getMetaObject receives index 0 and index 1 of the converted name split on ':'. If
			// the converted name held no ':', index 1 would throw ArrayIndexOutOfBoundsException,
			// which lands in the 500 branch.
			MetaInfo.Role requestedRole = (MetaInfo.Role) context.getMetaObject(
					EntityType.ROLE, roleName.split(":")[0], roleName.split(":")[1]);
			if (requestedRole == null) {
				// The 404 message quotes the name as it appeared in the path, for example "Role
				// ns.reader, doesn't exist.".
				throw new NotFoundException("Role " + name + ", doesn't exist.");
			}

			roles = com.alrivo.utility.Utility
					.convertStringToRoleFormat(roles);
			context.grantRolesToRole(roleName, roles);

			return Response.status(200).build();
		} catch (Exception e) {
			if (e instanceof InvalidTokenException
					|| e instanceof SecurityException) {
				return Response.status(401).entity(e.getMessage()).build();
			} else if (e instanceof NotFoundException) {
				return Response.status(404).entity(e.getMessage()).build();
			} else if (e instanceof MismatchedInputException) {
				return Response.status(400).build();
			} else {
				return Response.status(500).entity(e.getMessage()).build();
			}
		}
	}

	// Grant specific privileges on an object to role
	@POST
	@Path("/grant/permissions/role/{name}/object/{object_name}")
	@Consumes({ MediaType.APPLICATION_JSON })
	@Produces(MediaType.APPLICATION_JSON)
	public Response grantPermissionsToRole(@Context HttpServletRequest request,
			@PathParam("name") String name, @PathParam("object_name") String objectName) {
		// Here the body lists are checked before the role name format. Both failures give the same
		// bare 400.
		try {
			Map<String, Object> propertiesMap = null;
			List<String> privileges = null;
			List<String> objectTypes = null;
			propertiesMap = readBody(request);
			if (propertiesMap != null) {
				privileges = (List<String>) propertiesMap.get("privileges");
				objectTypes = (List<String>) propertiesMap.get("object_types");
			}

			if (privileges == null || objectTypes == null
					|| privileges.size() == 0 || objectTypes.size() == 0) {
				return Response.status(400).build();
			}

			if (name.split("\\.").length != 2 && name.split(":").length != 2) {
				return Response.status(400).build();
			}

			AuthToken token = Utility
					.getAuthTokenFromAuthorizationHeader(request);
			WASecurityManager waSecurityManager = WASecurityManager.get();
			MetaInfo.User user = waSecurityManager.getAuthenticatedUser(token);

			if (!waSecurityManager.isAuthenticated(token) || user == null) {
				throw new Exception("Cannot grant roles to role, " + name);
			}
			com.alrivo.runtime.Context context = new com.alrivo.runtime.Context(user.name,
					com.alrivo.runtime.Context.Caller.SAASAPI, token);
			String roleName = com.alrivo.utility.Utility
					.convertStringToRoleFormat(name);
			MetaInfo.Role requestedRole = (MetaInfo.Role) context.getMetaObject(
					EntityType.ROLE, roleName.split(":")[0], roleName.split(":")[1]);
			if (requestedRole == null) {
				throw new NotFoundException("Role " + name
						+ ", doesn't exist.");
			}
			List<ObjectPermission.Action> listOfPrivilege = ObjectPermission
					.getActions(privileges);
			List<ObjectPermission.ObjectType> listOfObjectType = ObjectPermission
					.getObjectTypes(objectTypes);
			// The object name is resolved in the caller's Context. The role name is used only for
			// the lookup and the grant.
			ObjectName fullObjectName = context.makeObjectName(objectName);
			List<String> permissions = ObjectPermission.generatePermissions(
					listOfPrivilege, listOfObjectType, fullObjectName);
			// This call receives the converted roleName, with the permissions passed first as in
			// the user variant.
			context.grantPermissionsToRole(permissions, roleName);
			return Response.status(200).build();
		} catch (Exception e) {
			if (e instanceof InvalidTokenException
					|| e instanceof SecurityException) {
				return Response.status(401).entity(e.getMessage()).build();
			} else if (e instanceof NotFoundException) {
				return Response.status(404).entity(e.getMessage()).build();
			} else if (e instanceof MismatchedInputException) {
				return Response.status(400).build();
			} else {
				return Response.status(500).entity(e.getMessage()).build();
			}
		}
	}

	// Revoke roles from role
	@POST
	@Path("/revoke/roles/role/{name}")
	@Consumes({ MediaType.APPLICATION_JSON })
	@Produces(MediaType.APPLICATION_JSON)
	public Response revokeRolesFromRole(@Context HttpServletRequest request,
			@PathParam("name") String name) {
		// The role name is checked before the body is read, as in grantRolesToRole.
		try {
			Map<String, Object> propertiesMap = null;
			List<String> roles = null;

			if (name.split("\\.").length != 2 && name.split(":").length != 2) {
				return Response.status(400).build();
			}

			propertiesMap = readBody(request);
			if (propertiesMap != null) {
				roles = (List<String>) propertiesMap.get("roles");
			}

			// A missing key, an empty array and an empty body all return 400.
			if (roles == null || roles.size() == 0) {
				return Response.status(400).build();
			}

			AuthToken token = Utility.getAuthTokenFromAuthorizationHeader(request);
			WASecurityManager waSecurityManager = WASecurityManager.get();
			MetaInfo.User user = waSecurityManager.getAuthenticatedUser(token);

			if (!waSecurityManager.isAuthenticated(token) || user == null) {
				throw new Exception("Cannot grant roles to role, " + name);
			}

			com.alrivo.runtime.Context context = new com.alrivo.runtime.Context(user.name,
					com.alrivo.runtime.Context.Caller.SAASAPI, token);
			// The target name is converted before the lookup so that it can be split on ':' into
			// its two parts.
			String roleName = com.alrivo.utility.Utility.convertStringToRoleFormat(name);
			MetaInfo.Role requestedRole = (MetaInfo.Role) context.getMetaObject(
					EntityType.ROLE, roleName.split(":")[0], roleName.split(":")[1]);
			if (requestedRole == null) {
				throw new NotFoundException("Role " + name + ", doesn't exist.");
			}

			roles = com.alrivo.utility.Utility
					.convertStringToRoleFormat(roles);
			// The lookup above has already confirmed the target role exists, so an unknown role is
			// reported as 404 before this call is made.
			context.revokeRolesFromRole(roleName, roles);

			return Response.status(200).build();
		} catch (Exception e) {
			if (e instanceof InvalidTokenException
					|| e instanceof SecurityException) {
				return Response.status(401).entity(e.getMessage()).build();
			} else if (e instanceof NotFoundException) {
				return Response.status(404).entity(e.getMessage()).build();
			} else if (e instanceof MismatchedInputException) {
				return Response.status(400).build();
			} else {
				return Response.status(500).entity(e.getMessage()).build();
			}
		}
	}

	// Revoke specific privileges on an object from role
	@POST
	@Path("/revoke/permissions/role/{name}/object/{object_name}")
	@Consumes({ MediaType.APPLICATION_JSON })
	@Produces(MediaType.APPLICATION_JSON)
	public Response revokePermissionsFromRole(@Context HttpServletRequest request,
			@PathParam("name") String name, @PathParam("object_name") String objectName) {
		// This handler follows grantPermissionsToRole step for step and ends in
		// context.revokePermissionsFromRole with the converted role name.
		try {
			Map<String, Object> propertiesMap = null;
			List<String> privileges = null;
			List<String> objectTypes = null;
			propertiesMap = readBody(request);
			if (propertiesMap != null) {
				privileges = (List<String>) propertiesMap.get("privileges");
				objectTypes = (List<String>) propertiesMap.get("object_types");
			}

			if (privileges == null || objectTypes == null
					|| privileges.size() == 0 || objectTypes.size() == 0) {
				return Response.status(400).build();
			}

			if (name.split("\\.").length != 2 && name.split(":").length != 2) {
				return Response.status(400).build();
			}

			AuthToken token = Utility
					.getAuthTokenFromAuthorizationHeader(request);
			WASecurityManager waSecurityManager = WASecurityManager.get();
			MetaInfo.User user = waSecurityManager.getAuthenticatedUser(token);

			if (!waSecurityManager.isAuthenticated(token) || user == null) {
				throw new Exception("Cannot grant roles to role, " + name);
			}
			com.alrivo.runtime.Context context = new com.alrivo.runtime.Context(user.name,
					com.alrivo.runtime.Context.Caller.SAASAPI, token);
			// The role name is converted after the authentication check. Only the converted form
			// is used for the lookup and the revoke.
			String roleName = com.alrivo.utility.Utility
					.convertStringToRoleFormat(name);
			MetaInfo.Role requestedRole = (MetaInfo.Role) context.getMetaObject(
					EntityType.ROLE, roleName.split(":")[0], roleName.split(":")[1]);
			if (requestedRole == null) {
				throw new NotFoundException("Role " + name + ", doesn't exist.");
			}
			List<ObjectPermission.Action> listOfPrivilege = ObjectPermission
					.getActions(privileges);
			List<ObjectPermission.ObjectType> listOfObjectType = ObjectPermission
					.getObjectTypes(objectTypes);
			ObjectName fullObjectName = context.makeObjectName(objectName);
			List<String> permissions = ObjectPermission.generatePermissions(
					listOfPrivilege, listOfObjectType, fullObjectName);
			context.revokePermissionsFromRole(permissions, roleName);
			return Response.status(200).build();
		} catch (Exception e) {
			if (e instanceof InvalidTokenException
					|| e instanceof SecurityException) {
				return Response.status(401).entity(e.getMessage()).build();
			} else if (e instanceof NotFoundException) {
				return Response.status(404).entity(e.getMessage()).build();
			} else if (e instanceof MismatchedInputException) {
				return Response.status(400).build();
			} else {
				return Response.status(500).entity(e.getMessage()).build();
			}
		}
	}

	/**
	 * The body as a JSON object, or null when it is empty. available() may be 0 before a body that
	 * is still on its way, so the first byte is read instead.
	 */
	private static Map<String, Object> readBody(HttpServletRequest request) throws IOException {
		// A PushbackInputStream built without a size has a one-byte buffer, which is enough to
		// push back the single byte read below.
		PushbackInputStream body = new PushbackInputStream(request.getInputStream());
		// read() blocks until a byte arrives or the stream ends, so -1 here means the body is
		// empty.
		int first = body.read();
		if (first == -1) {
			// Returning null leaves each caller's list null, so each caller then answers 400.
			return null;
		}
		// Pushing the byte back lets Jackson parse the body from its first character.
		body.unread(first);
		// A new ObjectMapper is built for each call. A JSON array or scalar body raises
		// MismatchedInputException. The literal null yields null, which callers treat like an
		// empty body.
		return new ObjectMapper().readValue(body, Map.class);
	}
}
