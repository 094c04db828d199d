/*
 * JSON counterpart of the console facade: after the same token check, each method converts alert
 * rules to DtoAlert objects and then to Jackson trees. modifyAlert first binds its payload tree to
 * a DtoAlert. Any failure is logged and rethrown as SystemAlertsException.
 */
package com.alrivo.runtime.alert.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.alrivo.event.ObjectMapperFactory;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.security.WASecurityManager;
import com.alrivo.uuid.AuthToken;

import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class SystemAlertsWebApi {

    private static final Logger logger = LogManager.getLogger (SystemAlertsWebApi.class);

    private final SystemAlertsApi api = new SystemAlertsApi();
    private final ObjectMapper jsonMapper = ObjectMapperFactory.getInstance();

    /**
     * Same check as the console facade; its SecurityException is wrapped by the calling method's
     * catch block.
     */
    private void verifyAuthorization(final AuthToken token) {
        if (!WASecurityManager.get ().isAuthenticated (token)) {
            throw new SecurityException ("Unauthorized Token.");
        }
    }

    public JsonNode getAlert(final String alertName, final AuthToken token) {
        try {
            verifyAuthorization(token);
            final MetaInfo.SysAlertRule alert = api.getAlert(alertName, token);
            // The rule is copied to a DtoAlert before serialisation, so the JSON has DtoAlert's
            // shape rather than the rule's.
            final DtoAlert dtoAlert = new DtoAlert(alert);
            final JsonNode result = jsonMapper.valueToTree(dtoAlert);
            return result;
        }
        catch (Exception e) {
            logger.error(e);
            throw new SystemAlertsException(e);
        }
    }

    public JsonNode getAlerts(final AuthToken token, final Boolean includeInternal) {
        try {
                verifyAuthorization(token);
                final List<MetaInfo.SysAlertRule> alerts = api.getAlerts (token, includeInternal);
                final List<DtoAlert> dtoAlerts = new ArrayList<DtoAlert>();
                for (MetaInfo.SysAlertRule alert : alerts) {
                        dtoAlerts.add (new DtoAlert (alert));
                }
                // A list becomes a JSON array with one object per rule in API order; an empty list
                // gives an empty array.
                final JsonNode result = jsonMapper.valueToTree (dtoAlerts);
                return result;
        }
        catch (Exception e) {
                logger.error(e);
                throw new SystemAlertsException(e);
        }
    }

    public JsonNode modifyAlert(final String alertName, final JsonNode payload, final AuthToken token) {
        try {
            verifyAuthorization(token);
            // Binding follows the shared mapper's settings, so fields it cannot map fail here.
            final DtoAlert dtoAlert = jsonMapper.treeToValue(payload, DtoAlert.class);
            final MetaInfo.SysAlertRule alert = api.alterAlert (alertName, dtoAlert, token);
            // Built from the rule that alterAlert returns, not by echoing the request payload.
            final DtoAlert updatedDtoAlert = new DtoAlert(alert);
            final JsonNode result = jsonMapper.valueToTree(updatedDtoAlert);
            return result;
        }
        catch (Exception e) {
            logger.error(e);
            throw new SystemAlertsException(e);
        }
    }
}
