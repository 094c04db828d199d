/*
 * Reads secrets from a Vault server's key/value version 2 engine over HTTPS and exposes them
 * through the VaultHelper operations, while refusing every write, remove or alter request. The
 * constructor reads connection settings and credentials from the vault's metadata properties. It
 * resolves the access token and keystore password to plain text with the salt from the
 * repository's SecurityInfo for the same UUID. Each request builds a URL from those fields, sends
 * the token in a header, and passes the response to processHTTPResponse, which either returns the
 * parsed JSON body or throws a status-specific error. renewToken chains a token lookup with a
 * renew-self POST, and getTimeInSeconds is a static duration converter that uses no instance
 * state.
 */
package com.alrivo.runtime.vault;

import com.alrivo.anno.AdapterType;
import com.alrivo.anno.PropertyTemplate;
import com.alrivo.anno.PropertyTemplateProperty;
import com.alrivo.errorhandling.ExternalRuntimeException;
import com.alrivo.exception.CompilationException;
import com.alrivo.metaRepository.MetaDataRepositoryException;
import com.alrivo.metaRepository.MetadataRepository;
import com.alrivo.metaRepository.SecurityInfo;
import com.alrivo.runtime.components.EntityType;
import com.alrivo.runtime.meta.MetaInfo;
import com.alrivo.security.Password;
import com.alrivo.security.PasswordHelper;
import com.alrivo.security.PasswordPlatform;
import com.alrivo.security.WASecurityManager;
import com.alrivo.utility.HttpClientUtility;
import com.alrivo.uuid.AuthToken;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Vault for HashiCorp.
 */
@PropertyTemplate(
        name = "HashiCorpVault",
        type = AdapterType.vault,
        properties = {
                @PropertyTemplateProperty(
                        name = "ConnectionURL",
                        type = String.class,
                        required = true,
                        defaultValue = ""),
                @PropertyTemplateProperty(
                        name = "Port",
                        type = String.class,
                        required = true,
                        defaultValue = ""),
                @PropertyTemplateProperty(
                        name = "EngineName",
                        type = String.class,
                        required = true,
                        defaultValue = ""),
                @PropertyTemplateProperty(
                        name = "PathToSecret",
                        type = String.class,
                        required = true,
                        defaultValue = ""),
                @PropertyTemplateProperty(
                        name = "AccessToken",
                        type = Password.class,
                        required = true,
                        defaultValue = ""),
                @PropertyTemplateProperty(
                        name = "AutoRenew",
                        type = Boolean.class,
                        required = false,
                        defaultValue = "false"),
                @PropertyTemplateProperty(
                        name = "AutoRenewIncrement",
                        type = String.class,
                        required = false,
                        defaultValue = ""),
                @PropertyTemplateProperty(
                        name = "AutoRenewCheckPeriod",
                        type = String.class,
                        required = false,
                        defaultValue = ""),
                @PropertyTemplateProperty(
                        name = "SSLCertificatePath",
                        type = String.class,
                        required = false,
                        defaultValue = ""),
                @PropertyTemplateProperty(
                        name = "SSLKeystorePassword",
                        type = Password.class,
                        required = false,
                        defaultValue = "")
        })
public class HashiCorpVault extends VaultHelper {
    // Used only by renewToken, to record the threshold and TTL just before a renewal is attempted.
    private static Logger logger = LogManager.getLogger(HashiCorpVault.class);
    
    //Endpoint Constants
    private static final String HASHICORP_API_VERSION = "/v1/";
    // Inserted between engine name and secret path, so with connectionURL U, port P, engine "kv"
    // and path "app" the read goes to U:P/v1/kv/data/app.
    private static final String HASHICORP_API_DATA_SUFFIX = "/data/";
    // Carries the plain token on every request; hashiCorpHTTPSGetCall writes the same header name
    // as a literal instead of using this constant.
    private static final String HASHICORP_API_TOKEN_HEADER = "X-Vault-Token";
    // Appended after "/v1/" for the POST that extends the lease of the token sent in the header.
    private static final String HASHICORP_API_RENEW_TOKEN_SUFFIX = "auth/token/renew-self";
    // Appended after HASHICORP_API_VERSION for the GET whose response reports whether the token is
    // renewable and its remaining ttl.
    private static final String HASHICORP_API_LOOKUP_TOKEN_SUFFIX = "auth/token/lookup-self";

    //Response Status Code Constants
    private static final int SUCCESS_WITH_DATA = 200;
    // Treated as a failure by processHTTPResponse, because a response with no body leaves nothing
    // to parse or return.
    private static final int SUCCESS_WITHOUT_DATA = 204;
    // Each code from here to 503 gets its own message in processHTTPResponse; any status not
    // listed, such as 401 or 429, falls to the default branch, which quotes the full status line.
    private static final int FAILURE_INVALID_REQUEST = 400;
    private static final int FAILURE_FORBIDDEN = 403;
    private static final int FAILURE_INVALID_PATH = 404;
    private static final int FAILURE_INTERNAL_SERVER_ERROR = 500;
    private static final int FAILURE_VAULT_DOWN_OR_SEALED = 503;

    //Hashicorp connection data
    MetaInfo.Vault metaInfoVault;
    // Must hold the scheme and host with no port or trailing slash, because every URL builder
    // appends ":" and the port directly after it.
    String connectionURL;
    String port;
    String engineName;
    String pathToSecret;
    // Set once in the constructor and sent unchanged on every call, so a successful renewal
    // extends this same token rather than replacing it.
    String hashiCorpTokenPlain;
    // Never null after construction, because a missing AutoRenew property is replaced with false;
    // renewToken unboxes it directly.
    Boolean isAutoRenewEnabled;
    String autoRenewIncrement;
    // Only the renew-self call builds its SSL client from this path and SSLKeystorePasswordPlain,
    // and only when both are non-null.
    String SSLCertificatePath;
    String SSLKeystorePasswordPlain;

    // Every property is resolved once here, so later metadata changes need a new instance. Steps
    // run in order: certificate file check, SecurityInfo lookup, password resolution, then the
    // checks on required values. A missing URL is therefore reported only after the salt lookup
    // and decryption have succeeded. Each property is cast directly, so a value of another type
    // fails with ClassCastException.
    public HashiCorpVault(MetaInfo.Vault metaInfoVault) throws MetaDataRepositoryException {
        this.metaInfoVault = metaInfoVault;
        //Convert necessary values to Strings
        connectionURL = (String) metaInfoVault.getProperties().get("ConnectionURL");
        port = (String) metaInfoVault.getProperties().get("Port");
        engineName = (String) metaInfoVault.getProperties().get("EngineName");
        pathToSecret = (String) metaInfoVault.getProperties().get("PathToSecret");
        SSLCertificatePath = (String) metaInfoVault.getProperties().get("SSLCertificatePath");
        // The stream is opened only to prove the file can be opened; if it cannot, construction
        // fails with ExternalRuntimeException at once instead of at the first renewal.
        if (SSLCertificatePath != null) {
            try{
                new FileInputStream(SSLCertificatePath);
            } catch(FileNotFoundException e) {
                throw new ExternalRuntimeException("File not found at path: " + SSLCertificatePath, null, null, null, new String[]{"Ensure that the SSL Certificate exists on the given path!"});
            }
        }
        // The salt from this SecurityInfo, looked up by the vault's UUID under the current
        // security token, is used below both to decrypt stored passwords and to encrypt plain
        // ones.
        SecurityInfo s = MetadataRepository.getINSTANCE().getSecurityInfoByUUID(metaInfoVault.getUuid(), WASecurityManager.get().getTOKEN());
        if (s == null) {
            throw new MetaDataRepositoryException("SecurityInfo not found for UUID: " + metaInfoVault.getUuid());
        }
        //Convert Passwords to Strings
        // SSLKeystorePassword
        Password sslKeystorePassword = new PasswordPlatform();
        // A PasswordPlatform value is decrypted with the salt to recover its plain text; any other
        // value is cast to String, taken as plain, and encrypted so the Password object holds both
        // forms.
        if (metaInfoVault.getProperties().get("SSLKeystorePassword") instanceof PasswordPlatform) {
            String decrypted = "";
            try {
                decrypted = PasswordHelper.getDecrypted(((PasswordPlatform)metaInfoVault.getProperties().get("SSLKeystorePassword")).getEncrypted(), s.getSalt());
            } catch (Exception e) {
                throw new RuntimeException("Failed to decrypt SSLKeystorePassword for HashiCorpVault! ", e);
            }
            sslKeystorePassword.setPlain(decrypted);
            sslKeystorePassword.setSalt(s.getSalt());
            sslKeystorePassword.setEncrypted(((PasswordPlatform)metaInfoVault.getProperties().get("SSLKeystorePassword")).getEncrypted());
        } else {
            sslKeystorePassword.setPlain((String) metaInfoVault.getProperties().get("SSLKeystorePassword"));
            sslKeystorePassword.setSalt(s.getSalt());
            try {
                sslKeystorePassword.setEncrypted(PasswordHelper.getEncrypted(sslKeystorePassword.getPlain(), s.getSalt()));
            } catch (Exception e) {
                throw new RuntimeException("Failed to decrypt SSLKeystorePassword for HashiCorpVault! ", e);
            }
        }
        // Only the plain form is kept; it is used together with SSLCertificatePath in
        // hashiCorpRenewTokenCall.
        SSLKeystorePasswordPlain = sslKeystorePassword.getPlain();
        // HashiCorp Token
        Password hashiCorpToken = new PasswordPlatform();
        // The access token goes through the same two branches as the keystore password, with
        // decryption or encryption failures wrapped in RuntimeException.
        if (metaInfoVault.getProperties().get("AccessToken") instanceof PasswordPlatform) {
            String decrypted = "";
            try {
                decrypted = PasswordHelper.getDecrypted(((PasswordPlatform)metaInfoVault.getProperties().get("AccessToken")).getEncrypted(), s.getSalt());
            } catch (Exception e) {
                throw new RuntimeException("Failed to decrypt Password for HashiCorpVault! ", e);
            }
            hashiCorpToken.setPlain(decrypted);
            hashiCorpToken.setSalt(s.getSalt());
            hashiCorpToken.setEncrypted(((PasswordPlatform)metaInfoVault.getProperties().get("AccessToken")).getEncrypted());
        } else {
            hashiCorpToken.setPlain((String) metaInfoVault.getProperties().get("AccessToken"));
            hashiCorpToken.setSalt(s.getSalt());
            try {
                hashiCorpToken.setEncrypted(PasswordHelper.getEncrypted(hashiCorpToken.getPlain(), s.getSalt()));
            } catch (Exception e) {
                throw new RuntimeException("Failed to decrypt Password for HashiCorpVault! ", e);
            }
        }
        //Convert autoRenew Values to a Boolean and then to usable data
        isAutoRenewEnabled = (Boolean) metaInfoVault.getProperties().get("AutoRenew");
        autoRenewIncrement = (String) metaInfoVault.getProperties().get("AutoRenewIncrement");
        //Ensure connectionURL, port, engineName, pathToSecret, and token are not null
        if (connectionURL == null || port == null || engineName == null || pathToSecret == null || hashiCorpToken == null) {
            throw new MetaDataRepositoryException("Vault does not contain necessary information");
        }
        //Ensure that autoRenew is configured if it has not been
        if (isAutoRenewEnabled == null) {
            isAutoRenewEnabled = false;
        }
        hashiCorpTokenPlain = hashiCorpToken.getPlain();
        // A token that resolved to no plain text rejects the vault, since every request sends it.
        if (hashiCorpTokenPlain == null) {
            throw new MetaDataRepositoryException("Vault token is invalid.");
        }
    }

    @Override
    public VaultValue getVaultValue(String key, AuthToken token) {
        // Fetches the whole secret and extracts one key; the AuthToken argument is not used and
        // the value type is always UNKNOWN.
        String value = hashiCorpGetVaultValue(key);
        return new VaultValue(value, VaultContents.VaultValueType.UNKNOWN);
    }

    /**
     * Retrieves the value of a key located in the vault
     *
     * @param key key to retrieve value of
     * @return the value of the key
     */
    private String hashiCorpGetVaultValue(String key) {
        // Each lookup makes a fresh network request; nothing is cached between calls.
        JSONObject hashiCorpReturnJSON = hashiCorpHTTPSGetCall();
        try {
            // The version 2 read response nests the secret's fields under data.data, so key "user"
            // is read from {"data":{"data":{"user":"a"}}} as "a". A missing key becomes an
            // ExternalRuntimeException naming the vault.
            return hashiCorpReturnJSON.getJSONObject("data").getJSONObject("data").getString(key);
        } catch(JSONException e) {
            throw new ExternalRuntimeException("Key: " + key + " not found.", null, metaInfoVault.name, EntityType.VAULT.name(), new String[]{"Ensure that the key you are accessing is present in the vault"});
        }
    }

    @Override
    public Map<String, VaultValue> getAllVaultValues(AuthToken token) {
        // One GET supplies every key; each value is wrapped with type UNKNOWN into a new map, so
        // callers can change the result without affecting the vault.
        Map<String, String> allVaultContents = hashiCorpGetAllVaultValues();
        Map<String, VaultValue> allVaultValues = new HashMap<>();
        for (Map.Entry<String, String> entry : allVaultContents.entrySet()) {
            String key = entry.getKey();
            allVaultValues.put(key, new VaultValue(entry.getValue(), VaultContents.VaultValueType.UNKNOWN));
        }
        return allVaultValues;
    }

    /**
     * Retrieves all values and all key names in a vault.
     *
     * @return allKeyValues - a map containing all keys and values located in the vault.
     */
    private Map<String, String> hashiCorpGetAllVaultValues() {
        JSONObject hashicorpReturnJSON = hashiCorpHTTPSGetCall();
        Map<String, String> allKeyValues = new HashMap<>();
        JSONObject allJSONKeyValues = null;
        try {
            // A response without the nested data object fails with a plain RuntimeException that
            // does not name the vault.
            allJSONKeyValues = hashicorpReturnJSON.getJSONObject("data").getJSONObject("data");
        } catch(JSONException e) {
            throw new RuntimeException("JSON 'data' key not found.");
        }
        // Entries whose value reads as null are left out, and a secret with no fields gives an
        // empty map.
        Iterator<String> keys = allJSONKeyValues.keys();
        while(keys.hasNext()) {
            String key = keys.next();
            String value = null;
            try {
                value = allJSONKeyValues.getString(key);
            } catch(JSONException e) {
                throw new ExternalRuntimeException("Key: " + key + " not found.", null, metaInfoVault.name, EntityType.VAULT.name(), new String[]{"Ensure that the key you are accessing is present in the vault"});
            }
            if (value != null) {
                allKeyValues.put(key, value);
            }
        }
        return allKeyValues;
    }

    @Override
    public void putVaultValue(String key, String value, VaultContents.VaultValueType vaultValueType, AuthToken token) {
        // The server's contents are read-only through this class; all three mutators throw
        // CompilationException unconditionally, whatever the arguments.
        throw new CompilationException("You cannot add a value to a Hashicorp Vault using Nimbusflow. " +
                "Please add the value by interacting directly with your Hashicorp Vault environment.");
    }

    @Override
    public void removeVaultValue(String key, AuthToken token) {
        throw new CompilationException("You cannot remove a value from a Hashicorp Vault using Nimbusflow. " +
                "Please remove the value by interacting directly with your Hashicorp Vault environment.");
    }

    @Override
    public void alterVaultValue(String currKey, String newValue, VaultContents.VaultValueType vaultValueType, AuthToken token) throws MetaDataRepositoryException {
        throw new CompilationException("You cannot alter a value from a Hashicorp Vault using Nimbusflow. " +
                "Please alter the value by interacting directly with your Hashicorp Vault environment.");
    }

    /**
     * This method uses the Hashicorp Vault's Token Lookup Self API to obtain data about the existing token.
     * It then checks if the token is renewable and its TTL is below the threshold, and if so it renews itself
     * using Hashicorp's Token Renewal API.
     *
     * @param renewThreshold TTL below which the token is renewed
     * @return isRenewed - Whether or not the token was renewed.
     */
    @Override
    public boolean renewToken(long renewThreshold) {
        // With auto-renew off, no request is made and false is returned.
        if (isAutoRenewEnabled) {
            // The lookup must come first, to learn whether renewal is allowed and how long the
            // token has left; a response missing either field throws instead of returning false.
            JSONObject hashicorpTokenInfo = hashiCorpLookupTokenCall();
            Boolean isTokenRenewable = false;
            Long tokenTTL = Long.MAX_VALUE;
            try {
                isTokenRenewable = hashicorpTokenInfo.getJSONObject("data").getBoolean("renewable");
            } catch (JSONException e) {
                throw new RuntimeException("JSON 'renewable' key not found.");
            }
            try {
                tokenTTL = hashicorpTokenInfo.getJSONObject("data").getLong("ttl");
            } catch (JSONException e) {
                throw new RuntimeException("JSON 'ttl' key not found.");
            }
            // ttl is compared directly with renewThreshold, so the threshold must use the server's
            // ttl unit, seconds. With threshold 600, ttl 300 triggers renewal and ttl 900 does
            // not; a non-renewable token never does.
            if (isTokenRenewable && (tokenTTL < renewThreshold)) {
                logger.warn("Renew threshold {} and tokenTTL {}", renewThreshold, tokenTTL);
                JSONObject hashicorpReturnJSON = hashiCorpRenewTokenCall();
                // processHTTPResponse either returns a parsed object or throws, so this returns
                // true for any 200 reply and a failed renewal surfaces as an exception rather than
                // false.
                if (hashicorpReturnJSON != null) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Calls the HashiCorp GET endpoint, returning the data from that call in a JSONObject.
     *
     * @return hashiCorpReturnJSON - a JSONObject with all data retrieved from the call.
     */
    private JSONObject hashiCorpHTTPSGetCall() {
        try {
            // Built with the no-argument constructor, so the certificate settings are not applied
            // to secret reads.
            HttpClientUtility.SSLClient sslClient = new HttpClientUtility.SSLClient();
            // The secret path is appended as given, so a path "app/db" reads U:P/v1/kv/data/app/db
            // for engine "kv".
            String getURL = connectionURL + ":" + port + HASHICORP_API_VERSION + engineName + HASHICORP_API_DATA_SUFFIX + pathToSecret;
            HttpGet httpGet = new HttpGet(getURL);
            httpGet.setHeader("X-Vault-Token", hashiCorpTokenPlain);
            HttpResponse httpResponse = sslClient.execute(httpGet);
            return processHTTPResponse(httpResponse);
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            throw new RuntimeException("SSLClient connection could not be created.");
        } catch(IOException e) {
            throw new RuntimeException("HttpResponse execute failed with error: " + e.getMessage());
        }
    }

    /**
     * Calls the HashiCorp renew-self endpoint, returning the data from that call in a JSONObject.
     *
     * @return hashiCorpReturnJSON - a JSONObject with all data retrieved from the call.
     */
    private JSONObject hashiCorpRenewTokenCall() {
        try {
            HttpClientUtility.SSLClient sslClient;
            // Both certificate path and keystore password must be set for the configured client;
            // otherwise the default client is used.
            if ((SSLCertificatePath) != null && (SSLKeystorePasswordPlain) != null) {
                sslClient = new HttpClientUtility.SSLClient(SSLCertificatePath, SSLKeystorePasswordPlain);
            } else {
                sslClient = new HttpClientUtility.SSLClient();
            }
            // Token endpoints sit directly under "/v1/" with no engine name in the path.
            String postURL = connectionURL + ":" + port + "/v1/" + HASHICORP_API_RENEW_TOKEN_SUFFIX;
            HttpPost httpPost = new HttpPost(postURL);
            httpPost.setHeader(HASHICORP_API_TOKEN_HEADER, hashiCorpTokenPlain);
            HttpResponse httpResponse = sslClient.execute(httpPost);
            return processHTTPResponse(httpResponse);
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            throw new RuntimeException("SSLClient connection could not be created.");
        } catch(IOException e) {
            throw new RuntimeException("HttpResponse execute failed with error: " + e.getMessage());
        }
    }

    /**
     * Calls the HashiCorp lookup endpoint, returning the data from that call in a JSONObject.
     *
     * @return hashicorpReturnJSON - a JSONObject with all data retrieved from the call.
     */
    private JSONObject hashiCorpLookupTokenCall() {
        try {
            // Uses the default client, like the secret read, not the certificate-configured one.
            HttpClientUtility.SSLClient sslClient = new HttpClientUtility.SSLClient();
            String postURL = connectionURL + ":" + port + HASHICORP_API_VERSION + HASHICORP_API_LOOKUP_TOKEN_SUFFIX;
            HttpGet httpGet = new HttpGet(postURL);
            httpGet.setHeader(HASHICORP_API_TOKEN_HEADER, hashiCorpTokenPlain);
            HttpResponse httpResponse = sslClient.execute(httpGet);
            return processHTTPResponse(httpResponse);
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            throw new RuntimeException("SSLClient connection could not be created.");
        } catch (IOException e) {
            throw new RuntimeException("HttpResponse execute failed with error: " + e.getMessage());
        }
    }

    /**
     * This method converts an HTTP response into a JSONObject and ensures that it didn't throw any errors.
     *
     * @param httpResponse HTTPResponse to be converted
     * @return object - a JSONObject representation of the HttpResponse's Entity.
     */
    private JSONObject processHTTPResponse(HttpResponse httpResponse) {
        JSONObject object;
        String json;
        try {
            // This RuntimeException is not caught below, because the catch handles only JSON and
            // IO errors.
            if (httpResponse == null) {
                throw new RuntimeException("HttpResponse is invalid.");
            }
            int statusCode = httpResponse.getStatusLine().getStatusCode();
            // Only 200 returns a value; every other status throws, so callers never receive null
            // from this method.
            switch (statusCode) {
                case SUCCESS_WITH_DATA:
                    // The body is decoded as UTF-8 and must be a JSON object; any other body fails
                    // in the catch below as a parse error.
                    json = EntityUtils.toString(httpResponse.getEntity(), StandardCharsets.UTF_8);
                    object = new org.codehaus.jettison.json.JSONObject(json);
                    break;
                case SUCCESS_WITHOUT_DATA:
                    throw new ExternalRuntimeException("There was no data retrieved from the HashiCorp Vault API call.", null, metaInfoVault.name, EntityType.VAULT.name(), null);
                case FAILURE_INVALID_REQUEST:
                    // Unlike the other branches, this error carries no vault name.
                    throw new ExternalRuntimeException("The request is invalid. This could mean it has either missing or invalid request data.", null, null, EntityType.VAULT.name(), new String[]{"Fix missing or invalid data"});
                case FAILURE_FORBIDDEN:
                    throw new ExternalRuntimeException("Authentication failed. The authentication details are either incorrect or you do not have permission to access the contents.", null, metaInfoVault.name, EntityType.VAULT.name(), new String[]{"Fix authentication details or correct permissions"});
                case FAILURE_INVALID_PATH:
                    throw new ExternalRuntimeException("The path specified is invalid. This could mean the path doesn't exist or that you don't have permission to view the specified path.", null, metaInfoVault.name, EntityType.VAULT.name(), new String[]{"Check path and verify permissions"});
                case FAILURE_INTERNAL_SERVER_ERROR:
                    throw new ExternalRuntimeException("The HashiCorp Vault connection failed with an internal server error.", null, metaInfoVault.name, EntityType.VAULT.name(), null);
                case FAILURE_VAULT_DOWN_OR_SEALED:
                    throw new ExternalRuntimeException("The HashiCorp Vault is down or sealed.", null, metaInfoVault.name, EntityType.VAULT.name(), null);
                default:
                    throw new ExternalRuntimeException("HashiCorp Vault connection failed with status: " + httpResponse.getStatusLine(), null, metaInfoVault.name, EntityType.VAULT.name(), null);
            }
        } catch(JSONException|IOException e) {
            throw new RuntimeException("Failed parsing JSON String");
        }
        return object;
    }

    /**
     * Converts a time with an optional unit suffix (ms, s, m, h, d) into whole seconds.
     */
    public static String getTimeInSeconds(String timeWithUnitsAppended) {
        // The lookaround pattern splits, without consuming characters, wherever a digit is
        // followed by a non-digit, so "30m" gives ["30","m"] and "45" gives ["45"].
        String[] timeAndUnits = timeWithUnitsAppended.split("(?<=\\d)(?=\\D)");
        // The leading part must be a valid long; "s30" cannot be split, so the whole string
        // reaches parseLong and throws NumberFormatException.
        long time = Long.parseLong(timeAndUnits[0]);
        String units;
        // A bare number has no suffix part and is taken as seconds unchanged.
        if (timeAndUnits.length > 1) {
            units = timeAndUnits[1];
            switch (units) {
                case "s":
                case "":
                    break;
                case "ms":
                    // Integer division truncates, so "1500ms" gives "1" and "999ms" gives "0".
                    time = time / 1000;
                    break;
                case "m":
                    // Minutes, hours and days are multiplied out: "2h" gives 7200 and "1d" gives
                    // 86400.
                    time = time * 60;
                    break;
                case "h":
                    time = time * 60 * 60;
                    break;
                case "d":
                    time = time * 60 * 60 * 24;
                    break;
                default:
                    // Only one unit is supported: "1h30m" splits into ["1","h30","m"], so units is
                    // "h30" and is rejected here.
                    throw new IllegalArgumentException("The " + units + " suffix is not a valid suffix. " +
                            "Use 'ms' for milliseconds, 's' for seconds, 'm' for minutes, 'h' for hours, or 'd' for days.");
            }
        }
        // Returned as a decimal string of whole seconds.
        return String.valueOf(time);
    }
}
