/*
 * Robolectric tests of a Unity payment against the stub PaymentServer. Each test starts a payment
 * the way Unity's C# side does, launches PSDKActivity through UnityExample's helpers, and checks
 * the intents, dialogs, server requests and Unity messages that follow. setUp starts a server that
 * publishes version 2 and resets MyCardSDK's static settings to the test server and "NULL".
 * tearDown stops the server so the next setUp can bind its ports again.
 */
package tw.com.beltetia.paymentsdk.unity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Parcel;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import dalvik.system.DexClassLoader;
import soft_world.mycard.paymentapp.ui.MainActivity;
import stubserver.PaymentServer;
import tw.com.beltetia.paymentsdk.baseLib.Constants;
import tw.com.beltetia.paymentsdk.baseLib.PayResult;

@RunWith(RobolectricTestRunner.class)
public class PaymentSdkTest
{
	/**
	 * Two entries, which reach the intents as Count 2, Param0 "a" and Param1 "b".
	 */
	private static final String PARAMS = "[{\"Param\":\"a\"},{\"Param\":\"b\"}]";
	/**
	 * Version address that is asked when the test server is chosen and an APK is already present.
	 */
	private static final String TEST_VER = "http://test.api.payment.example/MyBillingPaySDKAuthApi/Ver";
	/**
	 * APK address that the tests expect whenever the test server or the "Beta" setting is chosen.
	 */
	private static final String BETA_APK = "https://api.payment.example/ApkBeta/PaymentApp.apk";

	private PaymentServer server;
	private MyCardSDK unity;
	private Intent start;
	private ActivityController<PSDKActivity> psdk;

	@Before
	public void setUp() throws Exception
	{
		// Serves the built APK and publishes version 2 until a test changes either field.
		server = new PaymentServer(UnityExample.APK, 2);
		unity = Robolectric.buildActivity(MyCardSDK.class).setup().get();
		// These settings are static, so each test sets them again and begins from the test server
		// with "NULL".
		MyCardSDK.SetIsTestServer("true");
		MyCardSDK.SetOtherSetting("NULL");
	}

	@After
	public void tearDown()
	{
		server.stop();
	}

	/** Unity starts a payment; answers the intent that opened the payment app, or null. */
	private Intent pay() throws InterruptedException
	{
		MyCardSDK.StartPayment("Shop", "AUTH1", PARAMS);
		// Peeks without taking, so the intent stays queued for launchPayment, which takes it.
		start = shadowOf(unity).peekNextStartedActivityForResult().intent;
		psdk = UnityExample.launchPayment(unity);
		// Null when PSDKActivity opened nothing, as after a failed download or version request.
		IntentForResult open = shadowOf(psdk.get()).getNextStartedActivityForResult();
		return open == null ? null : open.intent;
	}

	private void apkIsThere() throws Exception
	{
		// Puts the APK where PSDKApplication.LoadApk looks for it, so the payment only asks the
		// version and skips the first download.
		Files.copy(UnityExample.APK.toPath(), new File(unity.getExternalFilesDir(null), "PaymentApp.apk").toPath());
	}

	@Test
	public void startPaymentStartsPSDKActivityWithTheParams()
	{
		MyCardSDK.StartPayment("Shop", "AUTH1", PARAMS);
		IntentForResult started = shadowOf(unity).getNextStartedActivityForResult();
		// The request code that Unity's activity uses to start PSDKActivity.
		assertEquals(9999, started.requestCode);
		assertEquals(PSDKActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals("AUTH1", started.intent.getStringExtra("AuthCode"));
		assertTrue(started.intent.getBooleanExtra("isTest", false));
		assertEquals("NULL", started.intent.getStringExtra("Other"));
		assertEquals(2, started.intent.getIntExtra("Count", 0));
		assertEquals("a", started.intent.getStringExtra("Param0"));
		assertEquals("b", started.intent.getStringExtra("Param1"));

		// Malformed params JSON still starts the payment with its auth code, but the intent then
		// carries no Count.
		MyCardSDK.StartPayment("Shop", "AUTH2", "[{\"Param\":");
		started = shadowOf(unity).getNextStartedActivityForResult();
		assertEquals("AUTH2", started.intent.getStringExtra("AuthCode"));
		assertFalse(started.intent.hasExtra("Count"));
	}

	@Test
	public void showDialogShowsTheServerApiMessage()
	{
		MyCardSDK.ShowDialog("Pay", "Bad token");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Server API:Pay", shadowOf(dialog).getTitle().toString());
		assertEquals("Bad token", shadowOf(dialog).getMessage().toString());
	}

	@Test
	public void firstPaymentDownloadsTheApkThenOpensTheApp() throws Exception
	{
		Intent open = pay();
		// A progress dialog stands for the download and is closed once the download ends.
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// With no APK present, no version is asked and the APK is fetched at once.
		assertEquals(Arrays.asList(BETA_APK), server.asked);
		assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("AUTH1", open.getStringExtra("AuthCode"));
		assertEquals("NULL", open.getStringExtra("Other"));
		assertTrue(open.getBooleanExtra("isTest", false));
		assertEquals("1.2", open.getStringExtra("Ver"));
		assertEquals(2, open.getIntExtra("Count", 0));
		assertEquals("b", open.getStringExtra("Param1"));
	}

	@Test
	public void laterPaymentDownloadsAgainOnlyForAHigherVersion() throws Exception
	{
		apkIsThere();
		// With an APK present and version 2 published, only the version is asked.
		assertEquals("1.2", pay().getStringExtra("Ver"));
		assertEquals(Arrays.asList(TEST_VER), server.asked);

		// Publishing 3 makes the next payment download again; Ver stays "1.2" because the same
		// file is served.
		server.version = 3;
		server.asked.clear();
		assertEquals("1.2", pay().getStringExtra("Ver"));
		assertEquals(Arrays.asList(TEST_VER, BETA_APK), server.asked);
	}

	@Test
	public void settingsChooseTheServer() throws Exception
	{
		apkIsThere();
		server.version = 3;
		// Production server: the version comes from the production host and the APK from
		// Constants.download.RealSvr.
		MyCardSDK.SetIsTestServer("false");
		pay();
		assertEquals(Arrays.asList("https://api.payment.example/MyBillingPaySDKAuthApi/Ver", Constants.download.RealSvr), server.asked);

		// Cleared so the list holds only the second payment's requests, which still run with
		// isTest false.
		server.asked.clear();
		// "Beta" with isTest false sends the version request to the beta API path and the download
		// to the beta APK.
		MyCardSDK.SetOtherSetting("Beta");
		pay();
		assertEquals(Arrays.asList("https://api.payment.example/MyBillingPaySDKAuthApibeta/Ver", BETA_APK), server.asked);
	}

	@Test
	public void paidAnswerReachesUnityAsPayCompletedAndUnpaidAsPayCancel() throws Exception
	{
		Intent open = pay();
		// The payment app's answer wraps the JSON in asterisks, and these are gone from the
		// PayCompleted message checked at the end.
		shadowOf(psdk.get()).receiveResult(open, Activity.RESULT_OK, new Intent().putExtra("PaySdkResult", "***{\"TokenID\":\"T1\"}***"));
		UnityExample.handBack(psdk.get(), unity, start);

		open = pay();
		// The second payment runs the MainActivity stub, which answers cancelled, and this becomes
		// PayCancel for Unity.
		UnityExample.handBack(Robolectric.buildActivity(MainActivity.class, open).setup().get(), psdk.get(), open);
		UnityExample.handBack(psdk.get(), unity, start);
		assertEquals(Arrays.asList("UnitySendMessage Shop PayCompleted {\"TokenID\":\"T1\"}", "UnitySendMessage Shop PayCancel Pay Cancel"),
				UnityExample.unityMessages());
	}

	@Test
	public void paymentAppLoadsFromTheApkUntilPSDKActivityEnds() throws Exception
	{
		// Reads the same LoadedApk fields that PSDKApplication swaps.
		Object loadedApk = ReflectionHelpers.getField(unity.getApplication().getBaseContext(), "mPackageInfo");
		Object original = ReflectionHelpers.getField(loadedApk, "mClassLoader");
		pay();
		ClassLoader loader = ReflectionHelpers.getField(loadedApk, "mClassLoader");
		assertTrue(loader instanceof DexClassLoader);
		assertTrue(loader.toString().contains("PaymentApp.apk"));

		// Ending PSDKActivity must put back the very loader that was there before.
		psdk.pause().stop().destroy();
		assertSame(original, ReflectionHelpers.getField(loadedApk, "mClassLoader"));
	}

	@Test
	public void failedDownloadOrVersionRequestCancelsThePayment() throws Exception
	{
		// A missing file makes the stub answer 404 for the APK, so the download fails.
		server.apk = new File("missing.apk");
		assertNull(pay());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(Arrays.asList(BETA_APK), server.asked);
		assertTrue(psdk.get().isFinishing());

		// Now the APK is present but the server is down, so the version request fails instead.
		apkIsThere();
		server.stop();
		assertNull(pay());
		assertTrue(psdk.get().isFinishing());
		// Only the second failed payment is handed back, so Unity gets a single PayCancel.
		UnityExample.handBack(psdk.get(), unity, start);
		assertEquals(Arrays.asList("UnitySendMessage Shop PayCancel Pay Cancel"), UnityExample.unityMessages());
	}

	@Test
	public void payResultCrossesAnIntent()
	{
		// Writing and reading the intent through a Parcel makes PayResult cross as Serializable,
		// as it does between processes.
		Parcel parcel = Parcel.obtain();
		new Intent().putExtra("PayResult", new PayResult(200, "0", "T1")).writeToParcel(parcel, 0);
		// Rewinds to the start so reading begins where writing began.
		parcel.setDataPosition(0);
		PayResult result = (PayResult) Intent.CREATOR.createFromParcel(parcel).getSerializableExtra("PayResult");
		assertEquals(200, result.getHttpStatus());
		assertEquals("0", result.getErrorCode());
		assertEquals("T1", result.getTokenID());
	}
}
