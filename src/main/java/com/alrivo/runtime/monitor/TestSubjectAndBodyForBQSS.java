/*
 * Fixed test implementation that ignores its arguments: it always returns the same subject and
 * body strings and always allows the alert to be sent.
 */
package com.alrivo.runtime.monitor;

import com.alrivo.uuid.AuthToken;

public class TestSubjectAndBodyForBQSS implements SubjectAndBodyForEmailAlert {

    @Override
    public EmailAlertSubjectAndBody getSubjectAndBodyForSolutionAlerts(AuthToken token, String alertName, String applicationName, String serviceName, String serviceURL) {
        return new EmailAlertSubjectAndBody("testSub","testBody");
    }

    @Override
    public boolean shouldAlertBeSent(AuthToken token, String applicationName) {
        return true;
    }
}
