/*
 * Finds the path of a mounted removable storage volume. It calls StorageManager's getVolumeList,
 * getPathFile and isRemovable by reflection, then checks each removable path against /proc/mounts
 * through isMountedPath. getSDPath returns the last matching path, or an empty string when none
 * matches or a reflection call fails. The two Dbg methods report the SDK level and a fixed number.
 */
package jp.co.zenvanex.sdpathgetter;

import android.content.Context;
import android.os.Build;
import android.os.storage.StorageManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

public class SDPathGetter {

	public static int Dbg_getBuildVersion() {
		return Build.VERSION.SDK_INT;
	}

	public static int Dbg_CheckNumber() {
		return 1001;
	}

	public static String getSDPath(Context context) {
		String sdPath = "";

		boolean exception = false;
		List<String> paths = new ArrayList<String>();

		StorageManager storageManager = (StorageManager)context.getSystemService(Context.STORAGE_SERVICE);
		try {
			// getDeclaredMethod searches only the runtime class itself, not its superclasses, so a
			// method declared elsewhere raises NoSuchMethodException and the result is "".
			Method getVolumeList = storageManager.getClass().getDeclaredMethod("getVolumeList");
			Object result = getVolumeList.invoke(storageManager);
			for (int i = 0; i < Array.getLength(result); ++i) {
				Object volume = Array.get(result, i);

				String path = null;

				Method getPath = volume.getClass().getDeclaredMethod("getPathFile");
				File pathFile = (File)getPath.invoke(volume);
				path = pathFile.getAbsolutePath();

				Method isRemovable = volume.getClass().getDeclaredMethod("isRemovable");
				Boolean removable = (Boolean)isRemovable.invoke(volume);

				// A path must be removable and appear in /proc/mounts, and a path already
				// collected is skipped, so a volume listed twice is added once.
				if (removable
				&&	isMountedPath(path)
				&&	!paths.contains(path)) {
					paths.add(path);
				}
			}

		} catch (NoSuchMethodException e) {
			exception = true;
		} catch (InvocationTargetException ex) {
			exception = true;
		} catch (IllegalAccessException e) {
			exception = true;
		}

		int callback = 0;

		// Any of the three caught exceptions discards paths gathered before it, so a partial scan
		// still yields "".
		if ( exception ) {
			callback = 0;
		} else {
			callback = 1;
		}

		if ( callback == 0 ) {
			sdPath = "";
		} else {

			File[] extFs = context.getExternalFilesDirs(null);

			// Each pass overwrites sdPath, so the last entry wins: for paths [/storage/A,
			// /storage/B] the result is /storage/B.
			for (String s : paths) {
				sdPath = s;
			}
		}

		return sdPath;
	}


	private static boolean isMountedPath(String path){
		File mounts = new File("/proc/mounts");
		if(!mounts.exists())
			return false;

		boolean mounted = false;
		BufferedReader reader = null;
		try
		{
			reader = new BufferedReader(new FileReader(mounts));
			String line;
			while((line = reader.readLine()) != null)
			{
				// This is a substring test on the whole line, so a mount line for /storage/AB also
				// matches the path /storage/A.
				if(line.contains(path))
				{
					mounted = true;
					break;
				}
			}
		}
		catch(IOException e1) { /* IGNORE */ }
		finally
		{
			try
			{
				if (reader != null)
					reader.close();
			}
			catch(IOException e) { /* IGNORE */ }
		}
		return mounted;
	}
}
