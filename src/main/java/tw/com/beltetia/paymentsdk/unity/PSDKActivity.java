/*
 * Intermediate activity that makes sure a current payment APK is stored, then loads it and
 * launches its main activity, passing the result back to its caller. onCreate either checks the
 * server version (when the file exists) or downloads the file. The tasks call back DoSyncResult,
 * DownLoadFinish or DownLoadFailure, and all of these end in openPaymentSDK or finish. onDestroy
 * asks PSDKApplication to remove the loaded APK.
 */
package tw.com.beltetia.paymentsdk.unity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.widget.LinearLayout;

import org.apache.http.NameValuePair;

import tw.com.beltetia.paymentsdk.baseLib.ApkDownLoadAsync;
import tw.com.beltetia.paymentsdk.baseLib.CheckVersionAsync;
import tw.com.beltetia.paymentsdk.baseLib.SdkManager;
import tw.com.beltetia.sdk.libs.PSDKApplication;

public class PSDKActivity extends Activity implements SdkManager.SDKListener
{
	private ProgressDialog Pd;
	private CheckVersionAsync CheckVersiontask = null;
	/**
	 * Serves as a handle on the stored file. It is replaced by a new instance before each re-run,
	 * because an AsyncTask executes only once.
	 */
	private ApkDownLoadAsync DownLoadtask;
	private boolean isTestSvr = true;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(Color.WHITE);
		setContentView(layout);

		initProgressDialog();

		isTestSvr = getIntent().getBooleanExtra("isTest", true);

		DownLoadtask = new ApkDownLoadAsync(this);
		// An existing file is version-checked first; a missing file is downloaded at once.
		if (DownLoadtask.fileIsExists())
		{
			CheckVersiontask = new CheckVersionAsync(PSDKActivity.this);
			CheckVersiontask.execute(new NameValuePair[0]);
		}
		else
		{DownLoadtask.execute(new NameValuePair[0]);}
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 9999)
		{
			if (resultCode == RESULT_OK)
			{
				// Removes every "***" from the payment result, so "ab***c" becomes "abc". A non-OK
				// result sets nothing, so the caller receives the default RESULT_CANCELED.
				setResult(RESULT_OK, new Intent().putExtra("PaySdkResult", data.getStringExtra("PaySdkResult").replace("***", "")));
			}
			finish();
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		Log.e("PSDKActivity", "onDestroy");
		((PSDKApplication) getApplication()).RemoveApk();
	}

	private void initProgressDialog()
	{
		Pd = new ProgressDialog(PSDKActivity.this);
		Pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		Pd.setMessage("加載中...");
		Pd.setMax(100);
		Pd.setIndeterminate(false);
		Pd.setCancelable(true);
	}

	public void openPaymentSDK()
	{
		((PSDKApplication) getApplication()).LoadApk();

		try
		{
			// The main activity is looked up by name after LoadApk; if it is not found, the catch
			// decides between one re-download and giving up.
			Class<?> activityClass = getClassLoader().loadClass("soft_world.mycard.paymentapp.ui.MainActivity");
			Intent intent = new Intent(this, activityClass);
			intent.putExtra("AuthCode", getIntent().getStringExtra("AuthCode"));
			intent.putExtra("Other", getIntent().getStringExtra("Other"));
			intent.putExtra("isTest", isTestSvr);
			intent.putExtra("Ver", DownLoadtask.getApkVersion());
			// A Count of 0, or no Count at all, means no extra Param values are forwarded.
			int ParamCount = getIntent().getIntExtra("Count", 0);
			if (ParamCount == 0)
			{Log.e("MyCardSDK", "openPaymentSDK: No other Bubdle parameters.");}
			else
			{
				intent.putExtra("Count", ParamCount);
				for (int x = 0; x < ParamCount; x++)
					intent.putExtra("Param" + x, getIntent().getStringExtra("Param" + x));
			}
			startActivityForResult(intent, 9999);
		}
		catch (ClassNotFoundException e)
		{
			Log.e("MyCardSDK", "openPaymentSDK: ClassNotFoundException" + e.getMessage().toString());
			e.printStackTrace();
			if (DownLoadtask.getStatus() != AsyncTask.Status.PENDING)
			{
				// The APK was just downloaded: downloading it again won't bring the class.
				DownLoadFailure();
				return;
			}
			// Reached only from the version-check path, whose task never ran. The file is replaced
			// once, and a second miss takes the branch above, so this cannot loop.
			DownLoadtask = new ApkDownLoadAsync(PSDKActivity.this);
			DownLoadtask.deleteExternalStoragePrivateFile();
			DownLoadtask.execute(new NameValuePair[0]);
		}
	}

	@Override
	public void DownLoadFinish()
	{
		openPaymentSDK();
	}

	@Override
	public void DownLoadFailure()
	{
		// Finishes without setting a result, so the caller sees a cancel.
		finish();
	}

	@Override
	public void DoSyncResult(int version)
	{
		// A re-download happens when the stored archive cannot be parsed or is older than the
		// server's version; otherwise the stored APK is opened.
		if (DownLoadtask.CheckApkVersion(version))
		{
			DownLoadtask = new ApkDownLoadAsync(PSDKActivity.this);
			DownLoadtask.deleteExternalStoragePrivateFile();
			DownLoadtask.execute(new NameValuePair[0]);
		}
		else
		{
			openPaymentSDK();
		}
	}
}
