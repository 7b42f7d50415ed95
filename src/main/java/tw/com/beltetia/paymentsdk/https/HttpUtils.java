/*
 * Sends a GET request carrying URL-encoded parameters and returns the whole response body decoded
 * as UTF-8, and any failure reaches the caller as an exception.
 */
package tw.com.beltetia.paymentsdk.https;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.apache.http.NameValuePair;

public class HttpUtils
{
	public static String getByHttpClient(Context context, String strUrl, NameValuePair... params) throws Exception
	{
		StringBuilder query = new StringBuilder();
		// The first pair opens the query with "?" and later pairs join with "&", so pairs (a,1)
		// and (b,2) give "?a=1&b=2"; with no pairs the URL is used unchanged.
		for (NameValuePair param : params)
			query.append(query.length() == 0 ? "?" : "&").append(URLEncoder.encode(param.getName(), "UTF-8")).append("=").append(URLEncoder.encode(param.getValue(), "UTF-8"));

		// The query is appended as it is, so strUrl must not already carry one.
		HttpURLConnection conn = (HttpURLConnection) new URL(strUrl + query).openConnection();
		conn.setReadTimeout(10000);
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try (InputStream is = conn.getInputStream())
		{
			byte[] buffer = new byte[1024];
			for (int i; (i = is.read(buffer)) != -1;)
				bos.write(buffer, 0, i);
		}
		finally
		{
			// Runs even when reading fails, so the connection is released before the exception
			// leaves.
			conn.disconnect();
		}
		return bos.toString("UTF-8");
	}
}
