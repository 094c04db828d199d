/*
 * Thin wrapper around one KeyStoreImpl, built from the keystore path and the password-file path.
 * Each method forwards a single call and passes exceptions through unchanged.
 */
package com.alrivo.runtime;

import com.alrivo.security.KeyStoreImpl;

import java.io.IOException;

public class JKSOperations {
	
	private KeyStoreImpl impl;
	
	public JKSOperations(String pathToJKSFile, String pathToPasswordFile) {
		impl = new KeyStoreImpl(pathToJKSFile, pathToPasswordFile);	
	}
	
	public void create(String password) throws Exception
	{
		impl.createKeyStore(password);
	}
	
	public void put (String entry, String entryPassword) throws Exception
	{
		impl.put(entry, entryPassword);
	}
	
	public String get (String entry) throws Exception
	{
		return impl.get(entry);
	}
	
	public boolean keyStoreExists()
	{
		return impl.keyStoreExists();
	}

	public String getPassword() throws IOException 
	{
		return impl.getPasswordForJKS();
	}
}
