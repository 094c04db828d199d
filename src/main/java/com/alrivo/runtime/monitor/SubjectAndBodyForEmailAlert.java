/*
 * Contract for building an alert email's subject and body from alert, application and service
 * details, and for deciding per application whether to send it.
 */
package com.alrivo.runtime.monitor;

import com.alrivo.uuid.AuthToken;

public interface SubjectAndBodyForEmailAlert {

    /**
     * Implementations may throw any exception, so callers must handle failure while building the
     * message.
     */
    EmailAlertSubjectAndBody getSubjectAndBodyForSolutionAlerts(

            AuthToken token,
            String alertName,
            String applicationName,
            String serviceName,
            String serviceURL
    ) throws Exception;

    boolean shouldAlertBeSent(AuthToken token, String applicationName);
}
