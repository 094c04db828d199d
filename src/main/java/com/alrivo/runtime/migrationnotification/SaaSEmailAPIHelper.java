/*
 * Sends notification emails by POSTing hand-built JSON to an email service whose base URL is read
 * from a system property. Each public method escapes its subject and body through
 * replaceLineSeparator and builds a JSON object with subject and body keys. The methods differ
 * only in the path suffix and, for a single user, an added username key. emailPostHelper makes the
 * request only on nodes marked as SaaS and returns true only when the service answers 204.
 */
package com.alrivo.runtime.migrationnotification;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * A Helper class to call the SaaS Email API.
 */
public class SaaSEmailAPIHelper {

    private static Logger logger = LogManager.getLogger(SaaSEmailAPIHelper.class);


    /**
     * Read once when the class loads, so setting the property later has no effect; the default is
     * used when the property is absent.
     */
    private static final String EMAIL_API_URL_BASE = System.getProperty("taldadex.cluster.emailAPIAddress", "http://email-api.example/v1");
    /**
     * Only this status counts as success; any other status, including 200, makes emailPostHelper
     * return false.
     */
    private static final int SUCCESS_RETURN_CODE = 204;

    public static boolean saasEmailAllAccountUsers(String subject, String body) {
        String subjectWithExplicitLineSeparator = replaceLineSeparator(subject);
        String bodyWithExplicitLineSeparator = replaceLineSeparator(body);
        // Values are placed between quotes as they are, so the JSON relies on replaceLineSeparator
        // having already escaped backslashes, quotes and line separators.
        String jsonBody = "{\"subject\": \"" + subjectWithExplicitLineSeparator + "\", \"body\": \"" + bodyWithExplicitLineSeparator + "\"}";
        return emailPostHelper("/notif/email/acc", jsonBody);
    }

    public static boolean saasEmailAllAccountAdminUsers(String subject, String body) {
        String subjectWithExplicitLineSeparator = replaceLineSeparator(subject);
        String bodyWithExplicitLineSeparator = replaceLineSeparator(body);
        String jsonBody = "{\"subject\": \"" + subjectWithExplicitLineSeparator + "\", \"body\": \"" + bodyWithExplicitLineSeparator + "\"}";
        return emailPostHelper("/notif/email/acc-admin", jsonBody);
    }

    public static boolean saasEmailFederatedServiceUsers(String subject, String body) {
        String subjectWithExplicitLineSeparator = replaceLineSeparator(subject);
        String bodyWithExplicitLineSeparator = replaceLineSeparator(body);
        String jsonBody = "{\"subject\": \"" + subjectWithExplicitLineSeparator + "\", \"body\": \"" + bodyWithExplicitLineSeparator + "\"}";
        return emailPostHelper("/notif/email/service-usrs", jsonBody);
    }

    public static boolean saasEmailSpecificUser(String username, String subject, String body) {
        String subjectWithExplicitLineSeparator = replaceLineSeparator(subject);
        String bodyWithExplicitLineSeparator = replaceLineSeparator(body);
        // The username is escaped for backslashes and quotes only; line separators in it are left
        // as they are.
        String jsonBody = "{\"username\": \"" + escapeJson(username) + "\", \"subject\": \"" + subjectWithExplicitLineSeparator + "\", \"body\": \"" + bodyWithExplicitLineSeparator + "\"}";
        return emailPostHelper("/notif/email/usr", jsonBody);
    }

    /**
     * Returns false without making any request unless taldadex.node.isSaaS is "true" in any letter
     * case, so non-SaaS nodes never call the service.
     */
    private static boolean emailPostHelper(String urlSuffix, String jsonBody) {
        String isSaaS = System.getProperty("taldadex.node.isSaaS");
        if (isSaaS != null && isSaaS.equalsIgnoreCase("true")) {
            // A new default client is built for every call.
            CloseableHttpClient httpClient = HttpClients.createDefault();
            HttpPost httpPost = new HttpPost(EMAIL_API_URL_BASE + urlSuffix);
            try {
                // The StringEntity constructor declares UnsupportedEncodingException, which is why
                // that exception gets its own catch. Both catches log and return false, so a
                // failed send is reported as false rather than thrown.
                StringEntity entity = new StringEntity(jsonBody);
                httpPost.setEntity(entity);
                HttpResponse response = httpClient.execute(httpPost);
                if (response.getStatusLine().getStatusCode() != SUCCESS_RETURN_CODE) {
                    return false;
                }
                return true;
            }
            catch (UnsupportedEncodingException e) {
                logger.error(e, e);
                return false;
            }
	    catch (IOException e) {
                logger.error(e, e);
                return false;
            }
        }
        return false;
    }

    private static String replaceLineSeparator(String str) {
        // Escaping runs first so the backslash added for each line break is not doubled again. The
        // replacement yields the two characters backslash and n, so with a separator of \n the
        // text a, newline, b becomes a\nb as a JSON escape.
        return escapeJson(str).replaceAll(System.getProperty("line.separator"), "\\\\n");
    }

    // Escapes backslashes and double quotes so the value can be embedded in a JSON string literal
    private static String escapeJson(String str) {
        if (str == null) {
            return null;
        }
        // Backslashes are doubled before quotes are escaped, otherwise the backslash put in front
        // of each quote would be doubled too; for example a"b becomes a\"b.
        return str.replace("\\", "\\\\").replace("\"", "\\\"");
    }
}
