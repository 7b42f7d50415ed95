/*
 * Lets the app run classes from a downloaded PaymentApp.apk by replacing the class loader held in
 * its package info with a DexClassLoader over that file, and puts the first loader back
 * afterwards. LoadApk may run more than once, but originalLoader keeps the loader from before the
 * first swap, so RemoveApk returns to it and not to an earlier APK loader.
 */
package tw.com.beltetia.sdk.libs;

import android.app.Application;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Field;

import dalvik.system.DexClassLoader;

public class PSDKApplication extends Application
{
	private ClassLoader originalLoader, apkLoader;

	public void LoadApk()
	{
		// Uses external app storage when it is available and internal files otherwise; the APK
		// must already be in that folder.
		File dir = getExternalFilesDir(null) != null ? getExternalFilesDir(null) : getFilesDir();
		// The app's own loader is the parent, so the app's classes still resolve, and the
		// optimized code goes to the private "dex" folder.
		ClassLoader loader = new DexClassLoader(new File(dir, "PaymentApp.apk").getAbsolutePath(), getDir("dex", MODE_PRIVATE).getAbsolutePath(), null, getClass().getClassLoader());
		ClassLoader old = swapClassLoader(loader);
		// Only the first swap records the loader it replaced, because a later one would capture a
		// previous APK loader.
		if (apkLoader == null)
			originalLoader = old;
		apkLoader = loader;
	}

	public void RemoveApk()
	{
		if (apkLoader != null)
			swapClassLoader(originalLoader);
		// Cleared so that the next LoadApk records the loader it replaces again.
		apkLoader = null;
	}

	// The app's class loader is its LoadedApk's mClassLoader: swap it and answer the one it held.
	private ClassLoader swapClassLoader(ClassLoader loader)
	{
		try
		{
			Field info = getBaseContext().getClass().getDeclaredField("mPackageInfo");
			info.setAccessible(true);
			Object packageInfo = info.get(getBaseContext());
			Field field = packageInfo.getClass().getDeclaredField("mClassLoader");
			field.setAccessible(true);
			ClassLoader old = (ClassLoader) field.get(packageInfo);
			field.set(packageInfo, loader);
			return old;
		}
		catch (Exception e)
		{
			Log.e("PSDKApplication", "swapClassLoader: " + e);
			return null;
		}
	}
}
