/*
 * Sends HTTP requests through a freshly configured Apache client and turns each reply into a
 * string, a saved file or a failure message. The three client-based methods reuse the static
 * cookie store when it is set. sendRequest and sendRequestGet replace it with the client's store
 * after a 200 reply, and clearCookie empties and drops it. Failures come back as text, null, an
 * empty string or false rather than as exceptions, so callers check the return value.
 */
package com.galvivo.supervpn.network;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.net.URL;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.CookieStore;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class HttpApi {

	/**
	 * Connect timeout in seconds, multiplied by 1000 when it is set, so 20 gives 20000 ms.
	 */
	private static final int CONNECTION_TIMEOUT = 20;
	/**
	 * Null until the first 200 reply to sendRequest or sendRequestGet, and null again after
	 * clearCookie.
	 */
	private static CookieStore cookieStore = null;
	private static final String LOG = "HttpApi";
	
	/**
	 * A new client is built per call and shut down once its reply is read, so only the cookie
	 * store carries state between requests.
	 */
	public static DefaultHttpClient defaultHttpClient() {
		BasicHttpParams httpParams = new BasicHttpParams();
		httpParams.setParameter(CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
		httpParams.setParameter(CoreProtocolPNames.HTTP_CONTENT_CHARSET, "UTF-8");
		httpParams.setParameter(CoreProtocolPNames.USER_AGENT, "Android");
		httpParams.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, CONNECTION_TIMEOUT * 1000);

		HttpConnectionParams.setSocketBufferSize(httpParams, 8192);
		// Read timeout of 12 s, shorter than the 20 s connect timeout.
		HttpConnectionParams.setSoTimeout(httpParams, 12000);
		// With stale checking off, the client does not probe a pooled connection before reusing
		// it; each client here serves a single request anyway.
		HttpConnectionParams.setStaleCheckingEnabled(httpParams, false);
		HttpConnectionParams.setTcpNoDelay(httpParams, true);
		return new DefaultHttpClient(httpParams);
	}

	/**
	 * Posts param as a UTF-8 form body. It returns the trimmed body on 200, a fixed text for 400,
	 * 401, 403, 404, 405 and 500, null for any other status, and the exception's message when the
	 * call throws.
	 */
	public static String sendRequest(String url, HttpParams param) {
		String result = "";
		HttpPost httpPost = new HttpPost(url);

		try
		{
			if(param != null) {
				httpPost.setEntity(new UrlEncodedFormEntity(param.getParams(), HTTP.UTF_8));
			}

			DefaultHttpClient httpClient = defaultHttpClient();
			if(cookieStore != null)
				httpClient.setCookieStore(cookieStore);
			HttpResponse httpResponse = httpClient.execute(httpPost);
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			// The body is read before shutdown, because shutting down the connection manager
			// closes the response stream.
			result = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
			httpClient.getConnectionManager().shutdown();
			Log.v(LOG, "" + statusCode);
			if (statusCode == 200) {
				Log.v(LOG,result);
				// Keeping this client's store lets the next client send the same session cookies.
				cookieStore = httpClient.getCookieStore();
				return result.trim();
			} else {
				switch (statusCode) {
					case 400:
						result = "Bad Request.";
						break;
					case 401:
						result = "Access denied.";
						break;
					case 403:
						result = "Request is forbidden.";
						break;
					case 404:
						result = "Url not found.";
						break;
					case 405:
						result = "Method Not Allowed.";
						break;
					case 500:
						result = "Internal Server Error.";
						break;
					default:
						result = null;
						break;
				}
			}
		} catch (Exception e) {
			result = e.getMessage();
			// A SocketTimeoutException with no message gets a fixed text; other exceptions without
			// a message still yield null.
			if (result == null && (e instanceof SocketTimeoutException)) {
				result = "It has occured SoketTimeoutException.";
			}
			Log.v(LOG, "send request error");
		}
		return result;
	}

	/**
	 * GET counterpart of sendRequest: it returns the trimmed body on 200 and an empty string for
	 * any other status or exception, so an empty result covers both failure and an empty body.
	 */
	public static String sendRequestGet(String url) {
		String result = "";
		HttpGet httpGet = new HttpGet(url);

		try
		{
			DefaultHttpClient httpClient = defaultHttpClient();
			if(cookieStore != null)
				httpClient.setCookieStore(cookieStore);
			HttpResponse httpResponse = httpClient.execute(httpGet);
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			result = EntityUtils.toString(httpResponse.getEntity(), "UTF-8");
			httpClient.getConnectionManager().shutdown();
			Log.v(LOG, "" + statusCode);
			if (statusCode == 200) {
				Log.v(LOG,result);
				cookieStore = httpClient.getCookieStore();
				return result.trim();
			} else {
				return "";
			}

		} catch (Exception e) {
			Log.v(LOG, "" + e.getMessage());
			return "";
		}
	}

	/**
	 * Returns the page, one char a byte, or null when it could not be read whole.
	 */
	public static String downloadHtmlFileByUrl(Context context, String fileUrl) {
		StringBuffer buffer=new StringBuffer();
		InputStream in = null;
		try {
			// Only spaces are escaped, e.g. "a b.html" becomes "a%20b.html"; other characters pass
			// unchanged.
			URL url=new URL(fileUrl.replace(" ", "%20"));
			in = url.openStream();
			int c;
			while((c=in.read())!=-1) {
				// Each byte becomes one char, so multibyte text is not decoded: a two-byte UTF-8
				// character yields two chars.
				buffer.append((char)c);
			}
		} catch (Exception e) {
			Log.e("DownloadPdf->write", e.getMessage(), e);
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		return buffer.toString();
	}

	/**
	 * Posts params and, on a 200 reply, streams the body to savePath, returning true only when the
	 * whole copy finished. Any failure text is appended to retErrorMessage when it is given.
	 * Statuses not listed below, such as 401, append an empty string.
	 */
	public static boolean downloadFileByPost(String url, HttpParams params,String savePath, StringBuffer retErrorMessage) {
		String retMessage = "";

		boolean bResult = false;
		HttpPost httpPost = new HttpPost(url);
		// Per-request settings: no Expect: 100-continue handshake, and 20 s connect and read
		// timeouts, which take precedence over the client's 12 s read timeout.
		httpPost.getParams().setParameter("http.protocol.expect-continue", false);
		httpPost.getParams().setParameter("http.connection.timeout", 20000);
		httpPost.getParams().setParameter("http.socket.timeout", 20000);
		InputStream in = null;
		OutputStream out = null;
		try {
			if(params != null) {
				httpPost.setEntity(new UrlEncodedFormEntity(params.getParams(), HTTP.UTF_8));
			}
			DefaultHttpClient httpClient = defaultHttpClient();
			if(cookieStore != null)
				httpClient.setCookieStore(cookieStore);
			HttpResponse httpResponse = httpClient.execute(httpPost);
			int statusCode = httpResponse.getStatusLine().getStatusCode();
			Log.v(LOG, "" + statusCode);
			
			if (statusCode == 200) {
				in = httpResponse.getEntity().getContent();
				
				try {
					// savePath needs a '/', or substring(0, -1) throws and the inner catch reports
					// it; e.g. "/a/b.ovpn" gives the directory "/a".
					File dir = new File(savePath.substring(0,savePath.lastIndexOf("/")));
					if (!dir.exists())
						dir.mkdirs();
					out = new FileOutputStream(savePath);
					byte[] buffer = new byte[1024];
					int bytesRead = 0;
					String content = "";
				    while((bytesRead = in.read(buffer, 0, buffer.length)) >= 0) {
				    	out.write(buffer, 0, bytesRead);
				    	// The bytes are also decoded with the platform charset into content, which
				    	// is only logged once the copy is done.
				    	content += new String(buffer, 0, bytesRead);
				    }
				    out.flush();
				    Log.i("openvpn",content);
					bResult = true;
					retMessage = "";
				} catch (Exception e1) {
					retMessage = e1.getMessage();
					if (retMessage == null && (e1 instanceof SocketTimeoutException)) {
						retMessage = "It has occured SoketTimeoutException.";
					}
				} finally {
					if (out != null) {
						try {
							out.close();
						} catch (IOException e) {
						}
					}
					if (in != null) {
						try {
							in.close();
						} catch (IOException e) {
						}
					}
				}

			} else {
				switch (statusCode) {
					case 400:
						retMessage = "Bad Request.";
						break;
					case 403:
						retMessage = "Request is forbidden.";
						break;
					case 404:
						retMessage = "Url not found.";
						break;
					case 405:
						retMessage = "Method Not Allowed.";
						break;
					case 500:
						retMessage = "Internal Server Error.";
						break;
				}
			}
			// Shutdown runs after the inner finally has closed both streams.
			httpClient.getConnectionManager().shutdown();
		} catch (Exception e) {
			retMessage = e.getMessage();
			if (retMessage == null && (e instanceof SocketTimeoutException)) {
				retMessage = "It has occured SoketTimeoutException.";
			}
		}
		if(retErrorMessage != null)
			retErrorMessage.append(retMessage);
		return bResult;
	}

	/**
	 * Clears the shared store object itself, so a client still holding it loses its cookies as
	 * well.
	 */
	public static void clearCookie() {
		if(cookieStore != null)
			cookieStore.clear();
		cookieStore = null;
	}

}
