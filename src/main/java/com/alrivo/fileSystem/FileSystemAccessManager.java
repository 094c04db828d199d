/*
 * Decides where an authenticated user's uploaded files live under the platform home, and whether a
 * requested path falls inside that area. getHomeDirectory resolves the token to a user through
 * WASecurityManager and creates that user's folder under UploadedFiles. It returns the whole
 * UploadedFiles root for a Global admin and the user's own folder for anyone else.
 * checkIfUserHasAccess takes that result as its base and compares canonical paths against it. A
 * single lazily created instance is shared by callers.
 */
package com.alrivo.fileSystem;

import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.runtime.NodeStartUp;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.security.WASecurityManager;
import com.alrivo.uuid.AuthToken;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FileSystemAccessManager {

	private static FileSystemAccessManager INSTANCE = null;
	private static final String DOCUMENT_ROOT = "UploadedFiles";

	public static FileSystemAccessManager getInstance() {
		if(INSTANCE== null) {
			INSTANCE = new FileSystemAccessManager();
		}
		return INSTANCE;
	}

	private static final Logger logger = LogManager.getLogger(FileSystemAccessManager.class);

	public boolean checkIfUserHasAccess(AuthToken token, String URI) {
		File askingFile = new File(URI);

		String basePath = getHomeDirectory(token);

		File basePathFile;

		try {
			// Canonical forms resolve ".." segments and symbolic links, so a URI such as
			// base/../other is judged by where it really points.
			basePathFile = new File(basePath);
			// Compare whole path components so a sibling directory sharing a name prefix is not accepted
			if (!askingFile.getCanonicalFile().toPath().startsWith(basePathFile.getCanonicalFile().toPath())) {
				return false;
			}
		} catch (IOException e) {
			// getCanonicalFile can throw IOException; access is then denied rather than assumed.
			logger.error("FileSystemAccessManager: User does not exist(2)", e);
			return false;
		}
		return true;
	}

	private void createHomeDirectoryIfDoesNotExist(String userID) {
		File homedir = new File(NodeStartUp.getPlatformHome() +File.separator+DOCUMENT_ROOT+File.separator+userID);
		if(!homedir.exists()) {
			homedir.mkdir();
		}
	}

	public String getHomeDirectory(AuthToken token) {
		try {
			MetaInfo.User loggedInUser = WASecurityManager.get().getAuthenticatedUser(token);
			List<MetaInfo.Role> roles = loggedInUser.getRoles();
			for (MetaInfo.Role role : roles) {
				//Check if the user is ADMIN
				if(role.getRoleName().equalsIgnoreCase("admin") && role.getDomain().equalsIgnoreCase("Global")) {
					createHomeDirectoryIfDoesNotExist(loggedInUser.getUserId());
					// Admins get the whole document root, with a trailing separator, but their own
					// folder is still created first.
					return NodeStartUp.getPlatformHome() +File.separator+DOCUMENT_ROOT+File.separator;
				}
			}
			//Normal user
			createHomeDirectoryIfDoesNotExist(loggedInUser.getUserId());
			return NodeStartUp.getPlatformHome() +File.separator+DOCUMENT_ROOT+File.separator+loggedInUser.getUserId();

		} catch (MetaDataRepositoryException e) {
			logger.error("FileSystemAccessManager: User does not exist(1)", e);
			throw new SecurityException("User does not exist.");
		}
	}
}
