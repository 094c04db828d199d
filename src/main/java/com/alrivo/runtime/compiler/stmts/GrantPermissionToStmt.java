package com.alrivo.runtime.compiler.stmts;

import java.util.List;

import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.runtime.Context;
import com.alrivo.runtime.compiler.Compiler;
import com.alrivo.runtime.components.EntityType;
import com.alrivo.security.ObjectPermission;

/**
 * GRANT actions ON object types and a name TO USER or ROLE: the permissions are made as the REST
 * grant makes them and granted through the context.
 */
public class GrantPermissionToStmt extends Stmt {

	public final List<ObjectPermission.Action> actions;
	public final GrantCompositeStmt object;
	public final String name;
	public final EntityType towhat;

	public GrantPermissionToStmt(List<ObjectPermission.Action> actions, GrantCompositeStmt object, String name,
			EntityType towhat) {
		this.actions = actions;
		this.object = object;
		this.name = name;
		this.towhat = towhat;
	}

	@Override
	public Object execute(Compiler c) throws MetaDataRepositoryException {
		Context context = c.getContext();
		// The permissions are built with the object name as the context makes it, not the name as
		// written.
		List<String> permissions = ObjectPermission.generatePermissions(actions, object.objectType,
				context.makeObjectName(object.name));
		// Any towhat other than USER, null included, grants to a role.
		if (towhat == EntityType.USER) {
			context.grantPermissionsToUser(permissions, name);
		} else {
			context.grantPermissionsToRole(permissions, name);
		}
		// Returns the permission strings that were granted.
		return permissions;
	}
}
