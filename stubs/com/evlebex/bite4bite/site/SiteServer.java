// Stand-in for the site's service (the site's web pages are not rebuilt): an HTTPS server on
// localhost with the four endpoints that the app posts to. It keeps each post it takes in `taken`,
// prints a line for each, and answers "true", or "false" when the session or a field is missing.
package com.evlebex.bite4bite.site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

public class SiteServer
{
	/** One post: its endpoint, query, body and the answer it got. */
	public static class Post
	{
		public final String path;
		public final Map<String, String> query;
		public final byte[] body;
		public final boolean accepted;

		Post(String path, Map<String, String> query, byte[] body, boolean accepted)
		{
			this.path = path;
			this.query = query;
			this.body = body;
			this.accepted = accepted;
		}

		public JSONObject json() throws JSONException
		{
			return new JSONObject(new String(body, StandardCharsets.UTF_8));
		}
	}

	public final List<Post> taken = new CopyOnWriteArrayList<>();
	private final HttpsServer server;

	/**
	 * Starts on the port (0 for any free one) with a certificate for localhost, which this JVM's
	 * HTTPS connections are made to trust.
	 */
	public SiteServer(int port) throws Exception
	{
		char[] password = "changeit".toCharArray();
		File keystore = new File(System.getProperty("java.io.tmpdir"), "site.p12");
		if (!keystore.exists())
		{
			new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", keystore.getPath(),
					"-storetype", "PKCS12", "-storepass", "changeit", "-alias", "site", "-keyalg", "RSA",
					"-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "3650").inheritIO().start().waitFor();
		}
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystore))
		{
			keys.load(in, password);
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, password);
		TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagers.init(keys);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
		HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());

		server = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/service/", this::handle);
		server.start();
	}

	public int port()
	{
		return server.getAddress().getPort();
	}

	public void stop()
	{
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = new HashMap<>();
		String rawQuery = exchange.getRequestURI().getRawQuery();
		for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&"))
		{
			String[] nameValue = pair.split("=", 2);
			query.put(URLDecoder.decode(nameValue[0], "UTF-8"), nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
		}
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		InputStream in = exchange.getRequestBody();
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0; )
		{
			body.write(buffer, 0, n);
		}

		boolean known = Arrays.asList("/service/PostStepTimeChunk.php", "/service/PostWorkout.php",
				"/service/SetSessionToken.php", "/service/UploadImage.php").contains(path);
		boolean accepted = known && !query.getOrDefault("session_id", "").isEmpty()
				&& !query.getOrDefault("access_code", "").isEmpty() && complete(path, query, body.toByteArray());
		taken.add(new Post(path, query, body.toByteArray(), accepted));
		System.out.println("site: " + path + " " + query + " " + (path.endsWith("UploadImage.php") ? body.size() + " bytes" : body) + " -> " + accepted);

		byte[] answer = ("" + accepted).getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(known ? 200 : 404, answer.length);
		OutputStream out = exchange.getResponseBody();
		out.write(answer);
		out.close();
	}

	private static boolean complete(String path, Map<String, String> query, byte[] body)
	{
		if (path.endsWith("UploadImage.php"))
		{
			// a JPEG starts with FF D8
			return Arrays.asList("PROFILE", "HEADER", "ALBUM").contains(query.get("imgtype"))
					&& body.length > 2 && body[0] == (byte) 0xFF && body[1] == (byte) 0xD8;
		}
		String[] fields = path.endsWith("PostStepTimeChunk.php") ? new String[]{"steps", "timestamp"}
				: path.endsWith("PostWorkout.php") ? new String[]{"start", "end", "data"} : new String[]{"token", "type"};
		try
		{
			JSONObject json = new JSONObject(new String(body, StandardCharsets.UTF_8));
			for (String field : fields)
			{
				if (json.optString(field).isEmpty())
				{
					return false;
				}
			}
			return true;
		}
		catch (JSONException e)
		{
			return false;
		}
	}
}
