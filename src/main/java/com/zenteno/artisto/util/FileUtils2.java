/*
 * Helpers for files and media on Android. They register a finished file with the system download
 * list, guess MIME types, and page through image rows from a content provider into file Uris. They
 * also hash a file with a salt, copy a file, and build timestamped names in the cache directory.
 * Each method is static and stands alone, sharing only the logger.
 */
package com.zenteno.artisto.util;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.zenteno.artisto.cmd.LoadImagesCommand;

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

import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "FileUtils", logLevel = Level.D)
public class FileUtils2 {
    private static final Log log = Log.getLog(FileUtils2.class);

    /**
     * Returns the Uri the download service gives for the new entry. If that service throws
     * IllegalArgumentException, it returns a plain file Uri instead, so callers always get a
     * usable Uri.
     */
    public static Uri addToDownloads(Context context, File path) {
        DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

        String mimeType = getMimeType(path);

        long id;
        try {
            id = manager.addCompletedDownload(
                    path.getName(),
                    path.getName(),
                    true,
                    mimeType,
                    path.getAbsolutePath(),
                    path.length(),
                    true);
        } catch (IllegalArgumentException e) {
            log.d("error", e);
            // Using -1 as the failure marker sends the exception case and a -1 result down the
            // same file Uri branch.
            id = -1;
        }

        if (id == -1) {
            return Uri.fromFile(path);
        } else {
            return manager.getUriForDownloadedFile(id);
        }
    }

    /**
     * Looks up the type from the lowercased extension and falls back to the generic binary type.
     * For example, "photo.JPG" becomes "jpg" and then "image/jpeg", while an unknown extension
     * gives "application/octet-stream".
     */
    @NonNull
    public static String getMimeType(File path) {
        MimeTypeMap mimeTypeMap = MimeTypeMap.getSingleton();
        String extension = FilenameUtils.getExtension(path.getAbsolutePath());
        // Strips a leading dot, if any, before the map lookup.
        extension = extension.startsWith(".") ? extension.substring(1) : extension;
        String mimeType = mimeTypeMap.getMimeTypeFromExtension(extension.toLowerCase());
        if (mimeType == null) {
            mimeType = "application/octet-stream";
        }
        return mimeType;
    }

    /**
     * Collects file Uris for image rows, newest modification first. It keeps only rows whose path
     * is non-null, exists on disk and has a non-empty extension. Any exception is logged, and
     * whatever was gathered so far is returned, so the result can be empty but is never null.
     */
    @NonNull
    public static ArrayList<Uri> queryImageUris(@NonNull Context context, @NonNull LoadImagesCommand.LoadImagesParams params) {
        ArrayList<Uri> selectedImages = new ArrayList<>();

        Cursor cursor = null;
        try {
            final String COL_DATE_MODIFIED = "date_modified";
            // The paging is appended to the sort order. SQLite reads "LIMIT a , b" as skip a rows,
            // then take b rows.
            cursor = context.getContentResolver().query(params.getUri(), new String[]{MediaStore.Images.ImageColumns.DATA, MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME, COL_DATE_MODIFIED},
                    null, null, COL_DATE_MODIFIED + " DESC LIMIT " + params.getFilter().getOffset() + " , " + params.getFilter().getLimit());
            if (cursor != null) {
                int indexData = cursor.getColumnIndexOrThrow(MediaStore.Images.ImageColumns.DATA);
                while (cursor.moveToNext()) {
                    String imagePath = cursor.getString(indexData);
                    if (imagePath != null) {
                        File imageFile = new File(imagePath);
                        if (imageFile.exists()
                                && !TextUtils.isEmpty(FilenameUtils.getExtension(imagePath))) {
                            Uri imageUri = Uri.fromFile(imageFile);
                            selectedImages.add(imageUri);
                        }
                    }
                }
            }
        } catch (Exception e) {
            log.d("error", e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return selectedImages;
    }

    /**
     * Computes a SHA-1 over the file bytes followed by the salt's bytes in the platform default
     * charset. It returns 40 lowercase hex characters. A null salt throws once the file has been
     * read.
     */
    public static String computeChecksum(File file, String salt) throws IOException, NoSuchAlgorithmException {

        final MessageDigest digest = MessageDigest.getInstance("SHA-1");
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            int bytesRead;
            final byte[] buffer = new byte[8192];
            while ((bytesRead = in.read(buffer)) != -1) {
                digest.update(buffer, 0, bytesRead);
            }

            // The loop only exits when read returns -1, so the salt is always mixed in after the
            // last file chunk.
            if (bytesRead == -1) {
                byte[] bytes = salt.getBytes();
                digest.update(bytes, 0, bytes.length);
            }
        } finally {
            if (in != null) {
                in.close();
            }
        }

        byte[] sha1 = digest.digest();
        final String checksum = toHex(sha1);

        return checksum;
    }

    /**
     * Adding 0x100 forces three hex digits, and dropping the first keeps two with a leading zero.
     * For example, 0x0A gives 10 + 256 = 266, which is "10a", then "0a".
     */
    private static String toHex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            sb.append(Integer.toString((data[i] & 0xff) + 0x100, 16).substring(1));
        }
        return sb.toString();
    }

    /**
     * Inserts "(index)" before the last dot. For example, "a.b.jpg" with 2 gives "a.b(2).jpg", and
     * with no dot "a" gives "a(2)".
     */
    public static String appendIndexToName(String imageFileName, int index) {
        final int dot = imageFileName.lastIndexOf(".");
        if (dot != -1) {
            imageFileName = imageFileName.substring(0, dot) + "("
                    + index + ")"
                    + imageFileName.substring(dot, imageFileName.length());
        } else {
            imageFileName += "(" + index + ")";
        }
        return imageFileName;
    }

    /**
     * Streams src into dst in 512 KB chunks and returns false on any IOException. The output
     * stream is closed before the input stream.
     */
    public static boolean copyFile(File src, File dst) {
        FileInputStream inputStream;
        try {
            inputStream = new FileInputStream(src);
            try {
                FileOutputStream outputStream = null;
                try {
                    outputStream = new FileOutputStream(dst);
                    byte[] buffer = new byte[1024 * 512];
                    int chunkLength;
                    while ((chunkLength = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, chunkLength);
                    }
                } finally {
                    if (outputStream != null) {
                        outputStream.close();
                    }
                }
            } finally {
                inputStream.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    public static File createFileInCache(@NonNull Context context, String fileName, String fileExtension) {
        File cacheDirectory = CameraUtils.getCacheDirectory(context);
        return createTimestampedFile(fileName, fileExtension, cacheDirectory);
    }

    @NonNull
    private static File createTimestampedFile(String fileName, String fileExtension, File cacheDirectory) {
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        // Makes sure the directory exists. The result is ignored, so an existing directory is
        // fine.
        cacheDirectory.mkdirs();
        return new File(cacheDirectory, fileName + timestamp + fileExtension);
    }

    public static File createImageFile(@NonNull Context context) {
        return createFileInCache(context, "IMG_", ".jpg");
    }

    public static File createVideoFile(@NonNull Context context) {
        return createFileInCache(context, "VID_", ".mp4");
    }

    /**
     * Unit labels ordered from bytes up to terabytes.
     */
    public static final String[] SIZE_UNITS = new String[] {"B", "KB", "MB", "GB", "TB"};

    /**
     * Resolves "Download" under the external storage root and creates it when missing.
     */
    public static File getDownloadDirectory() {
        File directory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Download/");
        if(!directory .exists()) {
            directory.mkdirs();
        }
        return directory;
    }
}
