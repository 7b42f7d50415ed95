/*
 * Asks the server for the current payment APK version on a background thread and hands it to the
 * host activity's SDKListener. The endpoint depends on the intent extras: "Other" equal to "Beta"
 * selects beta; otherwise "isTest" (default true) selects test or production. A numeric reply goes
 * to DoSyncResult, and a null reply goes to DownLoadFailure.
 */
package tw.com.beltetia.paymentsdk.baseLib;

import android.app.Activity;
import android.os.AsyncTask;

import org.apache.http.NameValuePair;

import tw.com.beltetia.paymentsdk.baseLib.SdkManager.SDKListener;
import tw.com.beltetia.paymentsdk.https.HttpUtils;

public class CheckVersionAsync extends AsyncTask<NameValuePair, Integer, String>
{
	private Activity act;
	private String strUrl, strResult;
	private SDKListener listener;

	public CheckVersionAsync(Activity c)
	{
		act = c;
		listener = (SDKListener) c;
	}

	@Override
	protected void onPreExecute()
	{
	}

	@Override
	protected String doInBackground(NameValuePair... Param)
	{
		if (act.getIntent().getStringExtra("Other").equalsIgnoreCase("Beta"))
		{
			strUrl = "https://api.payment.example/MyBillingPaySDKAuthApibeta/Ver";
		}
		else
		{
			if (act.getIntent().getBooleanExtra("isTest", true))
			{
				strUrl = "http://test.api.payment.example/MyBillingPaySDKAuthApi/Ver";
			}
			else
			{
				strUrl = "https://api.payment.example/MyBillingPaySDKAuthApi/Ver";
			}
		}

		try
		{
			// If an exception is thrown, strResult keeps its earlier value, which is null on a
			// first run, so onPostExecute reports failure.
			strResult = HttpUtils.getByHttpClient(act, strUrl, Param);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return strResult;
	}

	@Override
	protected void onCancelled()
	{
		super.onCancelled();
	}

	@Override
	protected void onPostExecute(String result)
	{
		if (result != null)
		{
			// The body must be a plain integer string; Integer.parseInt throws
			// NumberFormatException otherwise, and it is not caught here.
			listener.DoSyncResult(Integer.parseInt(result));
		}
		else
		{
			listener.DownLoadFailure();
		}
	}
}
