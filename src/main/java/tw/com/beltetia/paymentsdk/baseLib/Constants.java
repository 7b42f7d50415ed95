/*
 * Holds the address from which the real server's payment app APK is downloaded.
 */
package tw.com.beltetia.paymentsdk.baseLib;

public class Constants
{
	public static class download
	{
		public static final String RealSvr = "https://api.payment.example/Apk/PaymentApp.apk";
	}
}
