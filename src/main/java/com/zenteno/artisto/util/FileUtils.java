/*
 * File helpers for the app's media: registering finished files in the system download list, MIME
 * lookup, paging through the MediaStore image index, content hashing, copying, and naming new
 * capture files. queryImageUris reads one page of image paths and keeps only those still on disk.
 * computeDigest and hashString give identifiers, and the naming helpers build paths without
 * creating the files.
 */
package com.zenteno.artisto.util;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.webkit.MimeTypeMap;

import com.zenteno.artisto.cmd.LoadImagesCommand.LoadImagesParams;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.io.FilenameUtils;

public class FileUtils {

    public static final String[] sizeUnits = {"B", "KB", "MB", "GB", "TB" };
    public static final String cameraPath = Environment.getExternalStorageDirectory().toString() +
            File.separator + "DCIM" + File.separator + "Camera";
    /**
     * Computed once at class load from the lowercased path, so it equals hashString of the same
     * path in any casing.
     */
    public static final String cameraPathHash = FileUtils.hashString(cameraPath);

    /**
     * Registers an existing file as a completed download, titled and described by its name. The
     * entry can be scanned by the media scanner and shows no notification. Returns the download
     * ID.
     */
    public static long addToDownloads(Context context, File file) {
        long downloadId;
        DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        String mimeType = getMimeType(file);
        downloadId = downloadManager.addCompletedDownload(file.getName(), file.getName(),
                true, mimeType,
                file.getAbsolutePath(), file.length(), false);
        return downloadId;
    }

    @NonNull
    public static String getMimeType(File file) {
        MimeTypeMap myMime = MimeTypeMap.getSingleton();
        String extension = FilenameUtils.getExtension(file.getAbsolutePath());
        // Drops a leading dot in case the extension comes with one, then lowercases so IMG.JPG
        // maps like img.jpg. Unknown extensions give application/octet-stream.
        if (extension.startsWith(".")) {
            extension = extension.substring(1);
        }
        extension = extension.toLowerCase();
        String mimeType = myMime.getMimeTypeFromExtension(extension);
        if (mimeType == null) {
            return "application/octet-stream";
        }
        return mimeType;
    }

    public static ArrayList<Uri> queryImageUris(Context context, LoadImagesParams params) {

        ArrayList<Uri> result = new ArrayList<>();

        Cursor cursor = null;

        final Uri uri = params.getUri();
        final String[] projection = new String[]{
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
                MediaStore.Images.Media.DATE_ADDED
        };

        try {

            // Appending LIMIT offset , limit to the sort order pages the query, newest modified
            // first. A page can hold fewer URIs than the limit, because null paths and files gone
            // from disk are skipped.
            final String sortOrder = MediaStore.Images.Media.DATE_MODIFIED + " DESC" +
                    " LIMIT " + params.getFilter().getOffset() + " , " + params.getFilter().getLimit();

            cursor = context.getContentResolver().query(uri,
                    projection,
                    null,
                    null,
                    sortOrder);

            final int dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            // Throws if the bucket name column is missing from the cursor.
            cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);

            String path;
            File file;
            while (cursor.moveToNext()) {
                path = cursor.getString(dataColumn);
                if (path == null) {
                    continue;
                }
                file = new File(path);
                if (file.exists()) {
                    result.add(Uri.fromFile(file));
                }
            }

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }

    public static String hashString(String data) {
        return String.valueOf(data.toLowerCase().hashCode());
    }

    /**
     * Computes SHA-1 over the file's bytes followed by the postfix's bytes in the platform default
     * charset, returned as 40 lowercase hex digits. The same file with another postfix gives
     * another digest.
     */
    public static String computeDigest(File file, String postfix) throws IOException, NoSuchAlgorithmException {

        final MessageDigest digest = MessageDigest.getInstance("SHA-1");

        InputStream is = null;

        try {
            is = new FileInputStream(file);
            byte[] buf = new byte[8192];

            int count = is.read(buf);
            while (count != -1) {
                digest.update(buf, 0, count);
                count = is.read(buf);
            }

            if (count == -1) {
                final byte[] bytes = postfix.getBytes();
                digest.update(bytes, 0, bytes.length);
            }
        } finally {
            if (is != null) {
                is.close();
            }
        }

        return FileUtils.toHex(digest.digest());
    }

    private static String toHex(byte[] bytes) {

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            // Adding 0x100 forces three hex digits, so substring(1) keeps two with any leading
            // zero: 0x0a gives 10a, then 0a.
            sb.append(Integer.toString((bytes[i] & 0xff) + 0x100, 16).substring(1));
        }
        return sb.toString();
    }

    /**
     * The index goes before the last dot: photo.jpg with 2 gives photo(2).jpg, a.tar.gz gives
     * a.tar(2).gz, and a name without a dot gets the index at the end.
     */
    public static String appendIndexToName(String name, int index) {
        int dotIndex = name.lastIndexOf(".");
        if (dotIndex != -1) {
            return name.substring(0, dotIndex) + "(" + index + ")" + name.substring(dotIndex, name.length());
        }
        return name + "(" + index + ")";
    }

    /**
     * Overwrites dst with src in 512 KiB chunks. Returns false when opening, copying or closing
     * fails, after printing the stack trace, and closes each stream that was opened.
     */
    public static boolean copyFile(File src, File dst) {
        FileInputStream fis;
        try {
            fis = new FileInputStream(src);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        boolean result = true;
        try {
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(dst);
                byte[] buffer = new byte[1024 * 512];
                int read;
                while ((read = fis.read(buffer)) != -1) {
                    fos.write(buffer, 0, read);
                }
            } finally {
                if (fos != null) {
                    fos.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            result = false;
        } finally {
            try {
                fis.close();
            } catch (IOException e) {
                e.printStackTrace();
                result = false;
            }
        }
        return result;
    }

    /**
     * The name is prefix, a local timestamp to the second, then suffix, in the app's folder under
     * public Pictures. mkdirs is attempted for the folder, but the file itself is not created.
     */
    public static File createTimestampedFile(@NonNull Context context, String prefix, String suffix) {
        File dir = CameraUtils.getPictureDirectory(context);
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss",
                Locale.getDefault()).format(new Date());
        dir.mkdirs();
        return new File(dir, prefix + timeStamp + suffix);
    }

    public static File createVideoFile(@NonNull Context context) {
        return FileUtils.createTimestampedFile(context, "VID_", ".mp4");
    }
}
