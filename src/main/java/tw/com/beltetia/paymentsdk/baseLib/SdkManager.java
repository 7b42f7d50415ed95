/*
 * Declares the callbacks that the download and version-check tasks use to report.
 */
package tw.com.beltetia.paymentsdk.baseLib;

public class SdkManager
{
	public static interface SDKListener
	{
		public void DownLoadFinish();

		public void DownLoadFailure();

		public void DoSyncResult(int version);
	}
}
