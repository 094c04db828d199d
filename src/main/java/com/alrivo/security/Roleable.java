/*
 * Declares a contract for objects holding MetaInfo.Role entries, letting callers grant, revoke or
 * replace them and read back the roles and a permission list. Both reads may fail with
 * MetaDataRepositoryException.
 */
package com.alrivo.security;

import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.runtime.meta.MetaInfo;

import java.util.List;

public interface Roleable {
	public void grantRole(MetaInfo.Role role);
	public void grantRoles(List<MetaInfo.Role> roles);
	public void revokeRole(MetaInfo.Role role);
	public void revokeRoles(List<MetaInfo.Role> roles);
	public List<MetaInfo.Role> getRoles() throws MetaDataRepositoryException;
	public void setRoles(List<MetaInfo.Role> roles);
	public List<ObjectPermission> getAllPermissions() throws MetaDataRepositoryException;
}
