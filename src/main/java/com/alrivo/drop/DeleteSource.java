/*
 * Remote call that drops a source: it loads the source's adapter class through the system class
 * loader, creates it as a BaseProcess, and runs its onDrop hook with the replace flag, returning a
 * success message.
 */
package com.alrivo.drop;

import com.alrivo.metaRepository.RemoteCall;
import com.alrivo.proc.BaseProcess;
import com.alrivo.runtime.meta.MetaInfo;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class DeleteSource implements RemoteCall {

	private static final long serialVersionUID = -5529822347005672810L;
	private static final Logger logger = LogManager.getLogger(DeleteSource.class);
	public MetaInfo.Source  sourceMetaObject = null;
	private boolean replace = false;

	public DeleteSource(MetaInfo.Source sourceMetaObject, boolean replace) {
		this.sourceMetaObject = sourceMetaObject;
		this.replace = replace;
	}
	
	@Override
	public Object call() throws Exception {
		
		String response = "";
		try {
			Class<?> c = ClassLoader.getSystemClassLoader().loadClass(sourceMetaObject.adapterClassName);
			// newInstance needs the adapter class to have an accessible no-argument constructor.
			BaseProcess proc = (BaseProcess)c.newInstance();
			proc.onDrop(sourceMetaObject, replace);
			response = sourceMetaObject.getFullName() + " onDrop() was successful";
		} catch (Exception ex) {
			logger.error("failed to create an instance of adapter : " + sourceMetaObject.adapterClassName, ex);
			throw new RuntimeException("failed to create an instance of adapter : " + sourceMetaObject.adapterClassName, ex);
		}
		return response;
	}
}
