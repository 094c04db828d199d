package com.alrivo.runtime.monitor;

/**
 * The subject and the body of an alert e-mail.
 */
public class EmailAlertSubjectAndBody {

    private final String subject;
    private final String body;

    /**
     * Holds both parts as given; neither is checked.
     */
    public EmailAlertSubjectAndBody(String subject, String body) {
        this.subject = subject;
        this.body = body;
    }

    public String getSubject() {
        return subject;
    }

    public String getBody() {
        return body;
    }
}
