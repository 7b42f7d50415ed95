/*
 * Runs one whole payment, from Unity's call to the message Unity receives, and prints those
 * messages and the server requests; its static helpers also drive PaymentSdkTest. Under
 * Robolectric no started activity runs by itself, so the code builds each one from its recorded
 * intent and hands each result back by hand, in the order Android would.
 */
package tw.com.beltetia.paymentsdk.unity;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import soft_world.mycard.paymentapp.ui.MainActivity;
import stubserver.PaymentServer;

/**
 * The start: plays Unity's C# side and Android's part of a payment against the stub payment server.
 * mvn test -Dtest=UnityExample -DauthCode=AUTH1 -Dparams='[{"Param":"a"}]' [-DisTest=false] [-Dother=Beta]
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample
{
	/**
	 * Built APK that the stub server serves and that the tests copy to act as an installed one.
	 */
	static final File APK = new File("target/PaymentApp.apk");

	@Test
	public void run() throws Exception
	{
		PaymentServer server = new PaymentServer(APK, 2);
		try
		{
			// Unity's part: MyCardSDK is its main activity, and C# calls the static methods.
			MyCardSDK unity = Robolectric.buildActivity(MyCardSDK.class).setup().get();
			// Without system properties, the payment uses the test server and "NULL".
			MyCardSDK.SetIsTestServer(System.getProperty("isTest", "true"));
			MyCardSDK.SetOtherSetting(System.getProperty("other", "NULL"));
			// Without params, the two-argument StartPayment is called.
			if (System.getProperty("params") == null)
				MyCardSDK.StartPayment("Shop", System.getProperty("authCode", "AUTH1"));
			else
				MyCardSDK.StartPayment("Shop", System.getProperty("authCode", "AUTH1"), System.getProperty("params"));

			// Android's part: the activities started for result, and their results handed back.
			Intent start = shadowOf(unity).peekNextStartedActivityForResult().intent;
			ActivityController<PSDKActivity> psdk = launchPayment(unity);
			// The intent PSDKActivity used to open the payment app, which MainActivity is then
			// built from.
			Intent open = shadowOf(psdk.get()).getNextStartedActivityForResult().intent;
			handBack(Robolectric.buildActivity(MainActivity.class, open).setup().get(), psdk.get(), open);
			// Ends PSDKActivity as Android would after it finishes, which also puts the app's
			// class loader back, before its result goes to Unity.
			psdk.pause().stop().destroy();
			handBack(psdk.get(), unity, start);

			for (String message : unityMessages())
				System.out.println(message);
			System.out.println("Server asked: " + server.asked);
		}
		finally
		{
			// Runs even when a step throws, so ports 80 and 443 are free for later tests.
			server.stop();
		}
	}

	/** Launches the PSDKActivity that Unity's activity started, and idles until it opens the payment app, its download fails or it ends. */
	static ActivityController<PSDKActivity> launchPayment(Activity unity) throws InterruptedException
	{
		// Remembers the last dialog so that a new one can be told apart from it.
		Dialog before = ShadowDialog.getLatestDialog();
		// Takes the queued intent, so it is not handed out a second time.
		ActivityController<PSDKActivity> psdk = Robolectric.buildActivity(PSDKActivity.class, shadowOf(unity).getNextStartedActivityForResult().intent).setup();
		// Waits at most 200 rounds of 50 ms, about 10 s, while PSDKActivity has started nothing,
		// is not finishing, and either shows no new dialog or still shows one; a new dialog that
		// has closed ends the wait.
		for (int i = 0; i < 200 && shadowOf(psdk.get()).peekNextStartedActivityForResult() == null && !psdk.get().isFinishing()
				&& (ShadowDialog.getLatestDialog() == before || ShadowDialog.getLatestDialog().isShowing()); i++)
		{
			// The sleep gives other threads time to work, and idle then runs what they posted to
			// the main looper.
			Thread.sleep(50);
			shadowOf(getMainLooper()).idle();
		}
		return psdk;
	}

	/** Hands the result of an activity back to the one that started it with the request. */
	static void handBack(Activity from, Activity to, Intent request)
	{
		// Passes on the code and data the activity set with setResult; request must be the intent
		// that `to` started, so its request code matches.
		shadowOf(to).receiveResult(request, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
	}

	/** What Unity's game objects received. */
	static List<String> unityMessages()
	{
		List<String> messages = new ArrayList<>();
		// Reads the log tag that the UnityPlayer stub writes and keeps only its UnitySendMessage
		// lines, in the order they were sent.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
			if (item.msg.startsWith("UnitySendMessage"))
				messages.add(item.msg);
		return messages;
	}
}
