/*
 * Sends form posts to REST endpoints through Apache HttpClient and parses the JSON answers.
 * doHttpPost and doHttpsPost each open a short-lived client and go through post, which encodes the
 * non-null parameters, maps the status to exceptions and copies the body into memory before the
 * response and client close. httpEntityToJSONObj then reads that copy. SSLClient does the same
 * buffering for arbitrary requests, trusting either the JVM's defaults or a given key store file.
 */
package com.alrivo.utility;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.ssl.SSLContexts;
import org.apache.http.util.EntityUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

/**
 * Form posts to another node's REST endpoints, over HTTP or HTTPS, and the JSON of their answers.
 */
public class HttpClientUtility {
	private static final Logger logger = LogManager.getLogger(HttpClientUtility.class);

	/**
	 * An HTTPS client that trusts the JVM's trust store, or the certificates of the given key
	 * store.
	 */
	public static class SSLClient {
		/**
		 * Built once in a constructor; each execute call wraps a fresh client around it.
		 */
		private final SSLContext sslContext;

		public SSLClient() throws NoSuchAlgorithmException, KeyManagementException {
			this.sslContext = SSLContexts.createDefault();
		}

		public SSLClient(String certPath, String password) throws NoSuchAlgorithmException, KeyManagementException {
			try (InputStream in = new FileInputStream(new File(certPath))) {
				// A path ending in .jks, in any case, is read as JKS; any other file uses the
				// JVM's default key store type.
				KeyStore trustStore = KeyStore.getInstance(certPath.toLowerCase().endsWith(".jks") ? "JKS" : KeyStore.getDefaultType());
				// A null password loads the store without checking its integrity.
				trustStore.load(in, password == null ? null : password.toCharArray());
				this.sslContext = SSLContexts.custom().loadTrustMaterial(trustStore, null).build();
			} catch (NoSuchAlgorithmException | KeyManagementException e) {
				// Rethrown unchanged, because as subclasses of GeneralSecurityException they would
				// otherwise be wrapped by the branch below.
				throw e;
			} catch (IOException | GeneralSecurityException e) {
				// A missing file, wrong password or bad store format all surface as the declared
				// KeyManagementException, with the original as its cause.
				KeyManagementException k = new KeyManagementException("Cannot load the certificates of " + certPath + ": " + e.getMessage());
				k.initCause(e);
				throw k;
			}
		}

		public HttpResponse execute(HttpUriRequest request) throws IOException {
			try (CloseableHttpClient client = HttpClients.custom()
					.setSSLSocketFactory(new SSLConnectionSocketFactory(sslContext)).build();
					CloseableHttpResponse response = client.execute(request)) {
				if (response.getEntity() != null) {
					// The body is copied into memory before try-with-resources closes the
					// response, so the caller can still read it from the closed response.
					response.setEntity(buffered(response.getEntity()));
				}
				return response;
			}
		}
	}

	public static HttpEntity doHttpPost(String url, Map<String, String> params)
			throws KeyManagementException, NoSuchAlgorithmException, IOException, AuthenticationException {
		// The client closes on return, so the entity given back is the in-memory copy that post
		// made.
		try (CloseableHttpClient client = HttpClients.createDefault()) {
			return post(client, url, params);
		}
	}

	public static HttpEntity doHttpsPost(String url, Map<String, String> params)
			throws KeyManagementException, NoSuchAlgorithmException, IOException, AuthenticationException {
		// Same as doHttpPost, but over TLS that trusts the JVM's default trust store.
		try (CloseableHttpClient client = HttpClients.custom()
				.setSSLSocketFactory(new SSLConnectionSocketFactory(SSLContexts.createDefault())).build()) {
			return post(client, url, params);
		}
	}

	public static JSONObject httpEntityToJSONObj(HttpEntity entity) throws IOException, JSONException {
		if (entity == null) {
			// A response without a body, such as a 204, is reported as a JSONException rather than
			// parsed.
			throw new JSONException("The response has no body");
		}
		// UTF-8 applies only when the entity declares no charset of its own.
		return new JSONObject(EntityUtils.toString(entity, StandardCharsets.UTF_8));
	}

	private static HttpEntity post(CloseableHttpClient client, String url, Map<String, String> params)
			throws IOException, AuthenticationException {
		HttpPost post = new HttpPost(url);
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		if (params != null) {
			for (Map.Entry<String, String> param : params.entrySet()) {
				// Null-valued parameters are left out of the form instead of being sent empty.
				if (param.getValue() != null) {
					form.add(new BasicNameValuePair(param.getKey(), param.getValue()));
				}
			}
		}
		post.setEntity(new UrlEncodedFormEntity(form, StandardCharsets.UTF_8));
		try (CloseableHttpResponse response = client.execute(post)) {
			int status = response.getStatusLine().getStatusCode();
			// Buffered before the status checks so the body outlives the response's close on every
			// path.
			HttpEntity entity = response.getEntity() == null ? null : buffered(response.getEntity());
			// Checked before the general range test, which would otherwise turn refused
			// credentials into a plain IOException.
			if (status == 401 || status == 403) {
				throw new AuthenticationException("Request to " + url + " was refused: " + response.getStatusLine());
			}
			// Any other status outside 200–299, such as 404 or 500, is logged and thrown.
			if (status < 200 || status >= 300) {
				logger.warn("POST " + url + " answered " + response.getStatusLine());
				throw new IOException("POST " + url + " answered " + response.getStatusLine());
			}
			return entity;
		}
	}

	private static HttpEntity buffered(HttpEntity entity) throws IOException {
		// Keeps the original media type and charset, or null when the answer had no Content-Type,
		// so a later read decodes the copy as declared.
		ContentType type = ContentType.get(entity);
		// The whole body is held on the heap, so a large answer costs its full size in memory.
		ByteArrayEntity copy = new ByteArrayEntity(EntityUtils.toByteArray(entity), type);
		return copy;
	}
}
