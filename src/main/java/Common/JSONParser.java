/*
 * Sends an HTTP GET to AppConstants.DBMasterURL plus a relative path and reads the whole body as
 * UTF-8 text. getJSONFromUrl parses that text as a JSON array and turns any network or parse
 * failure into null.
 */
package Common;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;

public class JSONParser
{
	/** GET DBMasterURL + relative url, returns the body */
	public String getData(String strUrl) throws IOException
	{
		HttpURLConnection connection = (HttpURLConnection) new URL(AppConstants.DBMasterURL + strUrl).openConnection();
		try
		{
			BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
			StringBuilder body = new StringBuilder();
			String line;
			while ((line = reader.readLine()) != null)
			{
				// Lines are joined with '\n', with none added at the end, so a body "a\nb\n" comes
				// back as "a\nb".
				if (body.length() > 0)
					body.append('\n');
				body.append(line);
			}
			return body.toString();
		}
		finally
		{
			connection.disconnect();
		}
	}

	/** null when the answer can't be had or read */
	public JSONArray getJSONFromUrl(String strUrl)
	{
		try
		{
			return new JSONArray(getData(strUrl));
		}
		catch (Exception e)
		{
			return null;
		}
	}
}
