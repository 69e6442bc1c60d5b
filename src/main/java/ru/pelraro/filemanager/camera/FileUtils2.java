/*
 * Finds candidate storage roots on the device, builds camera folder paths from them, and adds two
 * string helpers for joining paths and formatting sizes. getAllStorageLocations puts the primary
 * external storage directory under SD_CARD. It then adds secondary roots, either from the
 * SECONDARY_STORAGE environment variable or, when that variable is unset, by scanning /storage on
 * API 23 and later. getLocalCameraFoldersPaths calls it, appends the DCIM directory to each root
 * with genFullObjName, adds the primary DCIM path and removes duplicates.
 */
package ru.pelraro.filemanager.camera;

import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "FileUtils")
public class FileUtils2 {
	private static final String ENV_SECONDARY_STORAGE = "SECONDARY_STORAGE";
	public static final String DEFAULT_EXTERNAL_STORAGE_PATH = "/storage/emulated/0";
	public static final String SD_CARD = "sdCard";
	public static final String EXTERNAL_SD_CARD = "externalSdCard";
    /**
     * Size units for getFormattedFileSize: sizes above BARRIER_SIZE (5 MB = 5,242,880 bytes) are
     * shown in MB, and all others in KB.
     */
    private static final int KB = 1024;
    private static final int MB = KB * KB;
    private static final int BARRIER_SIZE = 5 * MB;
    private static final Log LOG = Log.getLog(FileUtils2.class);

	public static Map<String, File> getAllStorageLocations() {
		Map<String, File> storageLocations = new HashMap<String, File>(10);

		File sdCard = Environment.getExternalStorageDirectory();
		storageLocations.put(SD_CARD, sdCard);

		final String rawSecondaryStorage = System.getenv(ENV_SECONDARY_STORAGE);
		if (!TextUtils.isEmpty(rawSecondaryStorage)) {
			// All Secondary SD-CARDs split into array
			final String[] rawSecondaryStorageArr = rawSecondaryStorage.split(":");

			for (int i = 0; i < rawSecondaryStorageArr.length; i++) {
				String rawSecondaryStorageItem = rawSecondaryStorageArr[i];
				// The first entry gets no suffix and later ones get their index, so "a:b:c" gives
				// the keys externalSdCard, externalSdCard_1 and externalSdCard_2.
				final String externalSdCard = String.format(i == 0 ? "" : "_%d", i);
				storageLocations.put(EXTERNAL_SD_CARD + externalSdCard, new File(rawSecondaryStorageItem));
			}
		} else if (rawSecondaryStorage == null) {
			if (Build.VERSION.SDK_INT >= 23) {
				File f = new File("/storage");
				if (f.isDirectory() && f.listFiles().length > 0) {
					File[] children = f.listFiles();
					for (int i = 0; i < children.length; i++) {
						String dirName = children[i].getPath();
						// Only non-empty directories count. The key suffix uses the child's
						// position in the listing, so skipped children leave gaps, and a match at
						// position 0 takes the bare externalSdCard key.
						if (children[i].isDirectory() && children[i].listFiles() != null && children[i].listFiles().length > 0) {
							final String externalSdCard = String.format(i == 0 ? "" : "_%d", i);
							storageLocations.put(EXTERNAL_SD_CARD + externalSdCard,
									new File(dirName));
						}
					}
				}
			}
			File f = new File(DEFAULT_EXTERNAL_STORAGE_PATH);
			// File.equals compares paths, so the default is added only when no entry holds that
			// exact path. The put replaces any entry already stored under EXTERNAL_SD_CARD.
			if (f.exists() && !storageLocations.containsValue(f)) {
				storageLocations.put(EXTERNAL_SD_CARD, f);
			}
		}
		return storageLocations;
	}

    public static String[] getLocalCameraFoldersPaths() {
        int cellQuantity = 0;
        Map<String, File> externalLocations = getAllStorageLocations();
        File internalLocation = Environment.getExternalStorageDirectory();
        if (externalLocations.size() > 0) {
            cellQuantity += externalLocations.size();
        }
        if (internalLocation != null) {
            cellQuantity++;
            internalLocation = new File(internalLocation, Environment.DIRECTORY_DCIM);
        }

        // There is one slot per storage location plus one for the primary DCIM directory. The
        // location paths fill indices 0 to n-1, and the primary DCIM path always goes into the
        // last slot.
        String[] folders = null;
        if (cellQuantity > 0) {
            folders = new String[cellQuantity];
        }
        if (externalLocations.size() > 0) {
            int i = 0;
            for (File f : externalLocations.values()) {

                folders[i] = genFullObjName(f.getAbsolutePath(), Environment.DIRECTORY_DCIM);
                i = i + 1;
            }
        }
        if (internalLocation != null) {
            folders[folders.length - 1] = internalLocation.getAbsolutePath();
        }

        if (folders != null) {
            // Duplicates collapse here; for example, the SD_CARD entry's DCIM path equals the
            // primary DCIM path. HashSet keeps no order, so the order of the returned paths is
            // unspecified.
            return new HashSet<String>(Arrays.asList(folders)).toArray(new String[0]);
        }

        return new String[]{};
    }

    /**
     * Joins parent and child with exactly one slash between them, and returns null if either is
     * null; parentPath must be non-empty. Example: ("/storage/x", "/DCIM") and ("/storage/x/",
     * "DCIM") both give "/storage/x/DCIM". Only one leading slash of subpath is dropped.
     */
    public static String genFullObjName(String parentPath, String subpath) {
        StringBuilder builder = new StringBuilder();

        if (parentPath != null && subpath != null) {
            builder.append(parentPath);
            if (!parentPath.substring(parentPath.length() - 1).equals("/")) {
                builder.append("/");
            }

            if (subpath.startsWith("/")) {
                subpath = subpath.substring(1);
            }


            builder.append(subpath);
        } else {
            return null;
        }

        return builder.toString();
    }

    /**
     * Rounds to two decimals through Math.round(x * 100) / 100.0. For example, 7,000,000 bytes is
     * 6.6757 MB and gives "6.68 MB", and 1,536 bytes gives "1.5 KB". Exactly 5 MB is not above the
     * barrier, so it shows as "5120.0 KB".
     */
    public static String getFormattedFileSize(long fileSize) {
        String fileSizeString;
        if (fileSize > BARRIER_SIZE) {
            fileSizeString = String.valueOf(Math.round(fileSize / (double) MB * 100.0) / 100.0) + " " + "MB";
        } else {
            fileSizeString = String.valueOf(Math.round(fileSize / (double) KB * 100.0) / 100.0) + " " + "KB";
        }
        return fileSizeString;
    }

}
