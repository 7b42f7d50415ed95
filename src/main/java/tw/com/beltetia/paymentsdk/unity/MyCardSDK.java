/*
 * Unity player activity that exposes static methods the game calls to pick a server, show a
 * message and start a payment. Static fields hold the activity set in onCreate, the target
 * GameObject and the settings. So onCreate must run before any static call, and SetIsTestServer
 * and SetOtherSetting must be called before StartPayment to take effect. runPayment packs the
 * settings and optional JSON parameters into an intent for PSDKActivity under request code 9999.
 * onActivityResult then sends PayCompleted or PayCancel back to the saved GameObject.
 */
package tw.com.beltetia.paymentsdk.unity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.json.JSONArray;

public class MyCardSDK extends UnityPlayerActivity
{
	static Activity act;
	private static String GameObject;
	/**
	 * The defaults are test server on and "NULL" for the other setting; both are copied into every
	 * payment intent.
	 */
	private static boolean isTestSvr = true;
	private static String otherSetting = "NULL";

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		act = this;
		Log.e("Unity", "java- onCreate Call");
	}

	public static void SetIsTestServer(final String isTest)
	{
		Log.e("Unity", "java- SetIsTestServer Call");
		// Boolean.valueOf is true only for "true" in any case: "TRUE" selects the test server,
		// while "yes" or null selects production.
		isTestSvr = Boolean.valueOf(isTest);
	}

	public static void SetOtherSetting(String OtherSetting)
	{
		Log.e("Unity", "java- SetOtherSetting Call");
		otherSetting = OtherSetting;
	}

	public static void ShowDialog(final String ApiName, final String message)
	{
		Log.e("Unity", "java- ShowDialog Call");
		// The dialog is built on the UI thread because these static calls may arrive from another
		// thread.
		act.runOnUiThread(new Runnable() {

			@Override
			public void run()
			{
				AlertDialog.Builder builder = new AlertDialog.Builder(act);
				builder.setMessage(message);
				builder.setTitle("Server API:" + ApiName);
				// The empty listener relies on the button click to close the dialog.
				builder.setNegativeButton("確定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
					}
				});
				AlertDialog dialog = builder.create();
				dialog.show();
			}
		});
	}

	public static void StartPayment(String gameobj, String AuthCode)
	{
		Log.e("Unity", "java- StartPayment Call (String, String)");
		runPayment(gameobj, AuthCode);
	}

	public static void StartPayment(String gameobj, String AuthCode, String otherparam)
	{
		runPayment(gameobj, AuthCode, otherparam);
	}

	private static void runPayment(String... Param)
	{
		Log.e("Unity", "java- StartPayment Call (String[])");
		// Stored statically so that onActivityResult knows where to send the result; a later
		// payment overwrites it.
		GameObject = Param[0];
		Intent intent = new Intent();
		intent.setClass(act, PSDKActivity.class);
		if (Param.length == 0)
		{
			Log.e("Unity", "MyCardSDK StartPayActivityForResult: Please input parameters");
		}
		else
		{
			intent.putExtra("AuthCode", Param[1]);
			intent.putExtra("isTest", isTestSvr);
			intent.putExtra("Other", otherSetting);

			// The third argument is a JSON array of objects, and each object's "Param" field
			// becomes an extra. For example, [{"Param":"a"},{"Param":"b"}] gives Count 2, Param0
			// "a" and Param1 "b"; a missing field gives "".
			if (Param.length > 2)
			{
				Log.e("Unity", "StartPayment: Param.length > 2");
				try
				{
					JSONArray jsonAry = new JSONArray(Param[2]);
					intent.putExtra("Count", jsonAry.length());
					for (int x = 0; x < jsonAry.length(); x++)
						intent.putExtra("Param" + x, jsonAry.getJSONObject(x).optString("Param"));
				}
				catch (Exception e)
				{
					// A parse error is logged and the payment still starts. If the error happens
					// mid-loop, Count is already set but the later Param extras are absent.
					Log.e("Unity", "StartPayment: " + e.getMessage().toString());
				}
			}
			act.startActivityForResult(intent, 9999);
		}
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		Log.e("Unity", "java- onActivityResult Call");
		// 9999 matches the request code used in runPayment.
		if (requestCode == 9999)
		{
			if (resultCode == RESULT_OK)
			{
				UnityPlayer.UnitySendMessage(GameObject, "PayCompleted", data.getStringExtra("PaySdkResult"));
			}
			else
			{
				// Any result other than RESULT_OK, including a back press in PSDKActivity, is
				// reported as PayCancel.
				UnityPlayer.UnitySendMessage(GameObject, "PayCancel", "Pay Cancel");
			}
		}
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}
}
