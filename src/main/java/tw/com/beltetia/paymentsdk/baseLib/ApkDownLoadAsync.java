/*
 * Downloads the payment APK on a background thread into the app's own files folder, showing a
 * horizontal progress dialog, and reports the outcome through the host activity's SDKListener
 * callbacks. The constructor casts the activity to SDKListener and fixes the target file, so the
 * activity must implement that interface. The URL comes from the launching intent's "Other" and
 * "isTest" extras. The same instance also serves as a handle on the stored file: it checks whether
 * the file exists, deletes it, and reads the archive's version through PackageManager.
 */
package tw.com.beltetia.paymentsdk.baseLib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.http.NameValuePair;

import tw.com.beltetia.paymentsdk.baseLib.SdkManager.SDKListener;

public class ApkDownLoadAsync extends AsyncTask<NameValuePair, Integer, Boolean>
{
	private String downloadurl;// 下载的url
	private SDKListener listener;
	private File saveFilePath = null;
	private ProgressDialog Pd;
	private Activity act;

	public ApkDownLoadAsync(Activity c)
	{
		act = c;
		// The cast throws ClassCastException unless the activity implements SDKListener;
		// onPostExecute reports through this reference.
		listener = (SDKListener) c;
		this.Pd = new ProgressDialog(act);
		Pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		Pd.setMessage("加載中...");
		Pd.setMax(100);
		Pd.setIndeterminate(false);
		// With cancel turned off, the back key cannot close the dialog, so it stays up until
		// onPostExecute dismisses it.
		Pd.setCancelable(false);

		// External app-specific storage is preferred and internal storage is the fallback; if both
		// are null, saveFilePath stays null.
		if (c.getExternalFilesDir(null) != null)
			saveFilePath = new File(c.getExternalFilesDir(null), "PaymentApp.apk");
		else if (c.getFilesDir() != null)
			saveFilePath = new File(c.getFilesDir(), "PaymentApp.apk");
	}

	@Override
	protected Boolean doInBackground(NameValuePair... params)
	{
		// The beta URL is the default. RealSvr is used only when "Other" is not "Beta" (in any
		// case) and "isTest" is false; a missing isTest counts as true.
		downloadurl = "https://api.payment.example/ApkBeta/PaymentApp.apk";
		if (!act.getIntent().getStringExtra("Other").equalsIgnoreCase("Beta") && !act.getIntent().getBooleanExtra("isTest", true))
		{
			downloadurl = Constants.download.RealSvr;
		}
		Log.e("ApkDownLoadAsync", "downloadurl:" + downloadurl);
		HttpURLConnection conn = null;
		InputStream is = null;
		FileOutputStream fos = null;
		try
		{
			URL url = new URL(downloadurl);
			conn = (HttpURLConnection) url.openConnection();
			if (conn == null)
			{return false;}
			conn.setReadTimeout(10000);
			conn.setRequestMethod("GET");
			conn.setDoInput(true);
			conn.connect();

			// Only status 200 creates and writes the file; any other status returns false without
			// touching it.
			if (conn.getResponseCode() == 200)
			{
				int fileSize = conn.getContentLength();
				is = conn.getInputStream();
				fos = new FileOutputStream(saveFilePath);// 保存地址
				int count = 0;
				int tempProgress = -1;
				byte[] buffer = new byte[1024];
				while (true)
				{
					int i = is.read(buffer);
					if (i == -1)
					{
						break;
					}
					count += i;
					// Multiplying by 100.0 keeps the math in double, so large byte counts cannot
					// overflow int; for example, 51200 of 204800 bytes gives 25.
					int progress = (int) ((count * 100.0) / fileSize);
					fos.write(buffer, 0, i);
					synchronized (this)
					{
						// A value is published only when the percentage changes, which caps UI
						// updates near 100. The chunk that reaches exactly fileSize is not
						// published.
						if (count != fileSize && tempProgress != progress)
						{
							tempProgress = progress;
							publishProgress(progress);
						}
					}
				}
				// The finally block closes these streams again, and a second close has no effect.
				fos.flush();
				fos.close();
				is.close();
				return true;
			}
			else
			{return false;}
		}
		catch (Exception e)
		{
			// Any exception ends as false, including a bad URL, an I/O error, or a null
			// saveFilePath passed to FileOutputStream.
			Log.e("FileDownUtils", "downloadFile catch Exception:", e);
			return false;
		}
		finally
		{
			// Errors from closing are swallowed so that disconnect still runs.
			try
			{
				if (fos != null)
					fos.close();
				if (is != null)
					is.close();
			}
			catch (IOException e)
			{}
			if (conn != null)
				conn.disconnect();
		}
	}

	@Override
	protected void onProgressUpdate(Integer... values)
	{
		// Runs on the UI thread with the value passed to publishProgress.
		Pd.setProgress(values[0]);
	}

	@Override
	protected void onCancelled()
	{
		super.onCancelled();
	}

	@Override
	protected void onPostExecute(Boolean result)
	{
		// The dialog is dismissed before the callback, because the listener may start another
		// activity or finish.
		Pd.dismiss();
		if (result)
		{
			Log.e("downSuc", "MSG_FINISH");
			listener.DownLoadFinish();
		}
		else
		{
			Log.e("downSuc", "MSG_FAILURE");
			listener.DownLoadFailure();
		}
	}

	@Override
	protected void onPreExecute()
	{
		Pd.show();
	}

	/**
	 * Only checks that the file is present, not that it is complete. PSDKActivity uses the answer
	 * to choose between a version check and a fresh download.
	 */
	public boolean fileIsExists()
	{
		if (!saveFilePath.exists())
		{
			Log.e("AppFileDownUtils", "File not exists");
			return false;
		}
		Log.e("AppFileDownUtils", "File exists");
		return true;
	}

	/**
	 * The return value of delete is ignored.
	 */
	public void deleteExternalStoragePrivateFile()
	{
		if (saveFilePath != null)
			saveFilePath.delete();
	}

	/**
	 * Returns true when a new download is needed: the archive cannot be parsed (info is null), or
	 * its versionCode is below ver. A stored 5 against a server 6 gives true; a stored 6 gives
	 * false.
	 */
	public boolean CheckApkVersion(int ver)
	{
		PackageManager pm = act.getPackageManager();
		Log.e("saveFilePath.getAbsolutePath()", saveFilePath.getAbsolutePath());
		PackageInfo info = pm.getPackageArchiveInfo(saveFilePath.getAbsolutePath(), PackageManager.GET_ACTIVITIES);

		if (info == null || info.versionCode < ver)
			return true;
		else
			return false;
	}

	/**
	 * Returns versionName, or "" when the archive cannot be parsed; PSDKActivity forwards it as
	 * the "Ver" extra.
	 */
	public String getApkVersion()
	{
		PackageManager pm = act.getPackageManager();
		Log.e("saveFilePath.getAbsolutePath()", saveFilePath.getAbsolutePath());
		PackageInfo info = pm.getPackageArchiveInfo(saveFilePath.getAbsolutePath(), PackageManager.GET_ACTIVITIES);

		if (info != null)
			return info.versionName;
		else
			return "";
	}
}
