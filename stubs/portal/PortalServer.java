/*
 * Stand-in for the portal, an ASP.NET site that can't be had here: a small HTTP server on 127.0.0.1
 * that answers the app's requests from a data file (the app's own is portal.txt beside this file).
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PortalServer
{
	public static final String DATA = "stubs/portal/portal.txt";

	/** Starts a server on a free port; returns its MasterURL. */
	public static String start(String dataFile) throws IOException
	{
		List<String> data = Files.readAllLines(Paths.get(dataFile));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/mobile/", exchange -> answer(exchange, data));
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/mobile/";
	}

	private static void answer(HttpExchange exchange, List<String> data) throws IOException
	{
		String path = exchange.getRequestURI().getPath();
		Map<String, String> query = new HashMap<>();
		if (exchange.getRequestURI().getQuery() != null)
			for (String pair : exchange.getRequestURI().getQuery().split("&"))
				query.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));

		String body = null;
		if (path.equals("/mobile/home.aspx"))
			body = "<html><body>Home</body></html>";
		else if (path.equals("/mobile/notification-mobile.aspx"))
			body = "<html><body>Notification " + query.get("id") + "</body></html>";
		else if (path.equals("/mobile/mobiledb/getdata.ashx") && "getappsetting".equals(query.get("m")))
		{
			for (String line : data)
			{
				String[] field = line.split(" ", 3);
				if (field[0].equals("setting") && field[1].equals(query.get("nm")))
					body = field[2];
			}
		}
		else if (path.equals("/mobile/mobiledb/getdata.ashx") && "getnotification".equals(query.get("m")))
		{
			JSONArray notifications = new JSONArray();
			try
			{
				for (String line : data)
				{
					String[] field = line.split(" ", 5);
					if (field[0].equals("notification") && field[1].equals(query.get("cid")))
						notifications.put(new JSONObject().put("notification_notificationid", field[2])
								.put("notification_notificationtypeid", field[3]).put("notification_title", field[4]));
				}
			}
			catch (JSONException e)
			{
				throw new IOException(e);
			}
			body = notifications.toString();
		}

		byte[] bytes = (body == null ? "Not found" : body).getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}
}
