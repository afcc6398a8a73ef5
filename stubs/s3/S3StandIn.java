/*
 * Stand-in for the S3 server that the app's signed links point at (S3 itself can't be had here).
 * It serves the files of a folder, by the link's path below it, to a GET whose query-string
 * signature (version 2: HMAC-SHA1 of "GET\n\n\n<Expires>\n<path>", base64) and expiry check out
 * against its one key pair; 403 when they don't, 404 for a missing object.
 * Run: java stubs/s3/S3StandIn.java FOLDER PORT ACCESS_KEY_ID SECRET
 */
package s3;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class S3StandIn
{
	public static HttpServer start(final File folder, int port, final String accessKeyId, final String secret) throws Exception
	{
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			try
			{
				answer(exchange, folder, accessKeyId, secret);
			}
			catch (Exception e)
			{
				exchange.sendResponseHeaders(500, -1);
			}
			exchange.close();
		});
		server.start();
		return server;
	}

	static void answer(HttpExchange exchange, File folder, String accessKeyId, String secret) throws Exception
	{
		String path = exchange.getRequestURI().getRawPath();
		Map<String, String> query = new HashMap<String, String>();
		String rawQuery = exchange.getRequestURI().getRawQuery();
		for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&"))
		{
			String[] keyValue = pair.split("=", 2);
			query.put(keyValue[0], keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
		}
		String expires = query.getOrDefault("Expires", "0");
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec(secret.getBytes("UTF-8"), "HmacSHA1"));
		byte[] expected = Base64.getEncoder().encode(mac.doFinal(("GET\n\n\n" + expires + "\n" + path).getBytes("UTF-8")));
		boolean signed = accessKeyId.equals(query.get("AWSAccessKeyId")) && expires.matches("\\d+")
				&& Long.parseLong(expires) >= System.currentTimeMillis() / 1000
				&& MessageDigest.isEqual(expected, query.getOrDefault("Signature", "").getBytes("UTF-8"));
		File file = new File(folder, URLDecoder.decode(path, "UTF-8"));
		if (!exchange.getRequestMethod().equals("GET") || !signed)
		{
			exchange.sendResponseHeaders(403, -1);
		}
		else if (!file.isFile())
		{
			exchange.sendResponseHeaders(404, -1);
		}
		else
		{
			exchange.sendResponseHeaders(200, file.length());
			OutputStream body = exchange.getResponseBody();
			Files.copy(file.toPath(), body);
			body.close();
		}
	}

	public static void main(String[] args) throws Exception
	{
		start(new File(args[0]), Integer.parseInt(args[1]), args[2], args[3]);
		System.out.println("S3 stand-in serving " + args[0] + " on 127.0.0.1:" + args[1]);
	}
}
