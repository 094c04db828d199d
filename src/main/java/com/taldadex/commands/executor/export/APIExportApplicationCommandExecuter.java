/*
 * Runs an export-applications statement for API callers and packages the result as a file
 * download. The compiler returns a property map holding the stream, the file name and the content
 * type. These become the response's attachment and its Content-Disposition and Content-type
 * headers. An IOException from compiling becomes a response with code 500 and the exception's
 * message.
 */
package com.taldadex.commands.executor.export;

import com.taldadex.commands.CommandResponse;
import com.taldadex.commands.executor.CommandExecutor;
import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.runtime.compiler.stmts.ExportApplications;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class APIExportApplicationCommandExecuter implements CommandExecutor {

	private final ExportApplications stmt;
	private final com.alrivo.runtime.compiler.Compiler compiler;

	public APIExportApplicationCommandExecuter(ExportApplications stmt, com.alrivo.runtime.compiler.Compiler c) {
		this.stmt = stmt;
		this.compiler = c;
	}

	@Override
	public Object execute() throws MetaDataRepositoryException {
		CommandResponse commandResponse = new CommandResponse();
		Map<String, Object> exportPropertyMap = null;
		try {
			exportPropertyMap = compiler.compileAPIExportApplications(stmt);
		} catch (IOException e) {
			commandResponse.setResposneCode(500);
			commandResponse.setFailureMessage(e.getMessage());
			return commandResponse;
		}
		// The stream is read under the key "InoutStream", so the compiler's map must use exactly
		// that key or the attachment will be null.
		commandResponse.setAttachment((InputStream) exportPropertyMap.get("InoutStream"));
		Map<String, String> headerProperties = new HashMap<>();
		// A missing file name shows up as the text null inside the quoted filename.
		headerProperties.put("Content-Disposition", "attachment; filename=\""+exportPropertyMap.get("FileName")+"\"");
		headerProperties.put("Content-type", (String) exportPropertyMap.get("ContentType"));
		commandResponse.setHeaders(headerProperties);
		return commandResponse;
	}

}
