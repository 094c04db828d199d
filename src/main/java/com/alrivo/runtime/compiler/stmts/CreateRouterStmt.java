/*
 * Describes a router that reads one input stream under an optional alias and sends events along
 * forwarding rules, with an optional else stream kept as the final rule. The alias is merged into
 * the JSON UI configuration when the statement is built. A UICONFIG option given at execution
 * replaces that configuration before the compiler's compileCreateRouterStmt runs.
 */
package com.alrivo.runtime.compiler.stmts;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.runtime.components.EntityType;

import java.util.List;

public class CreateRouterStmt extends CreateStmt {
	public final String inStream;
    public final String inAlias;
	public final List<RouterForwardingRule> forwardingRules;
	public String uiConfig;


    public CreateRouterStmt(Boolean doReplace, String routerName, String inStream, String alias, List<RouterForwardingRule> forwardingRules, String elseStream) {
        this(doReplace, routerName, inStream, alias, forwardingRules, elseStream, null);
    }

	public CreateRouterStmt(Boolean doReplace, String routerName, String inStream, String alias, List<RouterForwardingRule> forwardingRules, String elseStream, String uiConfig) {
		super(EntityType.ROUTER, routerName, doReplace);
        this.inStream = inStream;
        this.inAlias = alias;
        this.forwardingRules = forwardingRules;
		if (elseStream != null) {
			// The else stream becomes a rule with a null first argument, appended to the caller's
			// own list, so that list must accept additions.
			forwardingRules.add(new RouterForwardingRule(null, elseStream));
		}
		this.uiConfig = uiConfig;
        // Runs last because it reads both inAlias and uiConfig.
        saveAliasInUIConfig();
    }

    private void saveAliasInUIConfig() {
        if (inAlias == null || inAlias.isEmpty())  {
            return;
        }
        try {
            ObjectMapper objectMapper = new ObjectMapper();
            ObjectNode jsonNode = new ObjectNode(JsonNodeFactory.instance);

            if(uiConfig != null){
                JsonNode currentConfig = objectMapper.readTree(uiConfig);
                // Starts from a copy of the existing configuration so its other keys are kept; for
                // example {"x":1} with alias r becomes {"x":1,"alias":"r"}.
                jsonNode = (ObjectNode)currentConfig.deepCopy();
            }

            jsonNode.set("alias",new TextNode(inAlias));
            uiConfig = jsonNode.toString();

        } catch (Exception e) {
            // Malformed JSON, or JSON that is not an object and so fails the cast, discards the
            // whole configuration.
            uiConfig = null;
        }
    }
	
	@Override
	public String toString() {
		return stmtToString() + " INPUT FROM " + inStream + (inAlias == null ? "" : ("AS"+inAlias)) + forwardingRules;
	}
	
	@Override
	public Object execute(com.alrivo.runtime.compiler.Compiler compiler) throws MetaDataRepositoryException {
		if (haveOption("UICONFIG")) {
			// This replaces uiConfig outright, so the alias merged in the constructor is not added
			// to it.
			this.uiConfig = (String)getOption("UICONFIG");
		}
		return compiler.compileCreateRouterStmt(this);
	}
}
