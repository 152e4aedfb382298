/*
 * Checks how SDPathGetter.getSDPath picks an SD card path from the volumes that StorageManager
 * reports. Each test registers fake volumes with the Robolectric StorageManager shadow, then
 * compares the returned string. A path is only returned when its volume is removable and also
 * appears as a mount point on the machine running the test.
 */
package jp.co.zenvanex.sdpathgetter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.UserHandle;
import android.os.storage.StorageManager;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.StorageVolumeBuilder;

@RunWith(RobolectricTestRunner.class)
public class SDPathGetterTest {
  private final Context context = RuntimeEnvironment.getApplication();

  /**
   * Adds one volume whose path, directory and description are all the given path, always in the
   * mounted state, so removable and the host mount list are the only things that vary.
   */
  private void volume(String path, boolean removable) {
    StorageManager storage = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
    shadowOf(storage).addStorageVolume(new StorageVolumeBuilder(path, new File(path), path,
        UserHandle.CURRENT, Environment.MEDIA_MOUNTED).setIsRemovable(removable).build());
  }

  @Test
  public void givesTheLastRemovableMountedVolume() {
    // /proc and /sys are mount points on every Linux host, so /proc/mounts lists them.
    volume("/proc", true);
    volume("/sys", true);
    // Removable but not a mount point on the host, so it is passed over even though it comes after
    // /sys.
    volume("/storage/0000-0000", true);
    // Mounted on the host but not removable, so it cannot be the answer either.
    volume("/dev", false);
    assertEquals("/sys", SDPathGetter.getSDPath(context));
  }

  @Test
  public void givesEmptyWithoutARemovableMountedVolume() {
    volume("/storage/emulated/0", false);
    // Removable but not in the host's mount list; with no other removable volume the result is the
    // empty string, not null.
    volume("/storage/0000-0000", true);
    assertEquals("", SDPathGetter.getSDPath(context));
  }
}
