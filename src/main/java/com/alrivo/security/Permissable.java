/*
 * Declares a contract for objects whose ObjectPermission grants can be added and removed, singly
 * or as lists, and read back. Grant and revoke calls may fail with the platform's
 * SecurityException or a MetaDataRepositoryException.
 */
package com.alrivo.security;

import com.alrivo.metaRepository.MetaDataRepositoryException;

import java.util.List;

public interface Permissable {
	public void grantPermission(ObjectPermission permission) throws com.alrivo.exception.SecurityException, MetaDataRepositoryException;
	public void grantPermissions(List<ObjectPermission> permissions) throws com.alrivo.exception.SecurityException, MetaDataRepositoryException;
	public void revokePermission(ObjectPermission permission) throws com.alrivo.exception.SecurityException, MetaDataRepositoryException;
	public void revokePermissions(List<ObjectPermission> permissions) throws com.alrivo.exception.SecurityException, MetaDataRepositoryException;
	public List<ObjectPermission> getPermissions();
}
