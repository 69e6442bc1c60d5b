/*
 * Classifies a name by extension and maps the result to a caller-chosen value of type T.
 * getFileType runs a fixed chain of checks and, on the first match, calls the matching abstract
 * factory method that a subclass implements; getDefault covers the case where nothing matches.
 * Most categories are exact, case-insensitive matches against string arrays loaded from the app's
 * resources through checkExt. Video, audio, image and text instead use the MIME type that
 * MimeTypeMap gives for the extension. isDefault repeats the same checks to tell whether
 * getFileType would fall through to the default.
 */
package ru.pelraro.filemanager.cursor;

import android.content.Context;
import android.webkit.MimeTypeMap;

import ru.pelraro.filemanager.R;

public abstract class FileTypeDetector<T extends FileTypeDetector.IconProvider> {

    /**
     * The result type a subclass maps each category to; the one implementation shown returns a
     * drawable resource id.
     */
    public interface IconProvider {
        int getRes();
    }

    protected abstract T getAudio();

    protected abstract T getExcel();

    protected abstract T getVideo();

    protected abstract T getImage();

    protected abstract T getPpt();

    protected abstract T getDoc();

    protected abstract T getPdf();

    protected abstract T getPowerPoint();

    protected abstract T getText();

    protected abstract T getHtml();

    protected abstract T getZip();

    protected abstract T getBook();

    protected abstract T getApk();

    protected abstract T getPassbook();

    protected abstract T getDefault();

    /**
     * Order decides ties: an extension listed in more than one resource array gets the earliest
     * category, so one in both power_point_formats and ppt_formats yields getPowerPoint. Nothing
     * is cached, so each call can load up to ten resource arrays and do four MIME lookups. The
     * argument is compared whole against array entries, so it must have the same form as those
     * entries.
     */
    public T getFileType(final String fileName, Context context){
        if(isPowerPoint(fileName, context)) {
            return getPowerPoint();
        } else if (isPassbook(fileName, context)) {
            return getPassbook();
        } else if (isBook(fileName, context)) {
            return getBook();
        } else if (isDocFile(fileName, context)) {
            return getDoc();
        } else if (isExcelFile(fileName, context)) {
            return getExcel();
        } else if (isPPT(fileName, context)) {
            return getPpt();
        } else if (isPdfFile(fileName, context)) {
            return getPdf();
        } else if (isApkFile(fileName, context)) {
            return getApk();
        } else if (isZipFile(fileName, context)) {
            return getZip();
        } else if (isVideoFile(fileName)) {
            return getVideo();
        } else if (isAudioFile(fileName)) {
            return getAudio();
        } else if (isImageFile(fileName)) {
            return getImage();
        } else if (isHtmlFile(fileName, context)) {
            return getHtml();
        } else if (isTextFile(fileName)) {
            return getText();
        }
        return getDefault();
    }


    /**
     * Only input starting with a dot has its extension passed on: ".mp4" looks up "mp4", but "mp4"
     * or "clip.mp4" look up an empty extension. The result may be null, which the MIME-based
     * checks treat as no match.
     */
    public static String getMimeType(String fileName) {
        String extension = "";
        if (fileName.startsWith(".")) {
            extension = fileName.substring(1);
        }
        String type;
        type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        return type;
    }

    public static boolean isDocFile(String ext, Context context) {
        String[] extArray = context.getResources().getStringArray(R.array.doc_file_formats);
        return checkExt(ext, extArray);
    }

    public static boolean isExcelFile(String ext, Context context) {
        String[] extArray = context.getResources().getStringArray(R.array.excel_formats);
        return checkExt(ext, extArray);
    }

    public static boolean isPPT(String ext, Context context) {
        String[] extArray = context.getResources().getStringArray(R.array.ppt_formats);
        return checkExt(ext, extArray);
    }

    public static boolean isPowerPoint(String ext, Context context) {
        String[] extArray = context.getResources().getStringArray(R.array.power_point_formats);
        return checkExt(ext, extArray);
    }
    public static boolean isBook(String ext, Context context) {
        String[] extArray = context.getResources().getStringArray(R.array.book_formats);
        return checkExt(ext, extArray);
    }

    public static boolean isPassbook(String ext, Context context) {
        String[] extArray = context.getResources().getStringArray(R.array.passbook_formats);
        return checkExt(ext, extArray);
    }


    public static boolean isPdfFile(String ext, Context context) {
        String[] extArray = context.getResources().getStringArray(R.array.pdf_field_formats);
        return checkExt(ext, extArray);
    }

    public static boolean isZipFile(String ext, Context context) {
        String[] extArray = context.getResources().getStringArray(R.array.zip_formats);
        return checkExt(ext, extArray);
    }

    public static boolean isApkFile(String ext, Context context) {
        String[] extArray = context.getResources().getStringArray(R.array.apk_file_formats);
        return checkExt(ext, extArray);
    }

    public static boolean isVideoFile(String ext) {
        String type = getMimeType(ext);
        return (type != null && type.startsWith("video"));
    }

    public static boolean isAudioFile(String ext) {
        String type = getMimeType(ext);
        return (type != null && type.startsWith("audio"));
    }

    public static boolean isImageFile(String ext) {
        String type = getMimeType(ext);
        return (type != null && type.startsWith("image"));
    }

    public static boolean isTextFile(String ext) {
        String type = getMimeType(ext);
        return (type != null && type.startsWith("text"));
    }

    public static boolean isHtmlFile(String ext, Context context) {
        String[] extArray = context.getResources().getStringArray(R.array.html_formats);
        return checkExt(ext, extArray);
    }

    /**
     * Compares the whole string with each entry, ignoring case, and stops at the first match. It
     * returns false for an empty array or a null ext.
     */
    public static boolean checkExt(String ext, String[] extArray) {
        boolean res = false;
        for (String element : extArray) {
            if (element.equalsIgnoreCase(ext)) {
                res = true;
                break;
            }
        }
        return res;
    }

    /**
     * True only when every check that getFileType makes fails, which is exactly when getFileType
     * would return getDefault. It repeats all the resource and MIME lookups to find this out.
     */
    public static boolean isDefault(String ext, Context context) {
        return !isPowerPoint(ext, context) &&
                    !isPassbook(ext, context) &&
                !isBook(ext, context) &&
                !isDocFile(ext, context) &&
                !isExcelFile(ext, context) &&
                !isPPT(ext, context) &&
                !isPdfFile(ext, context) &&
                !isApkFile(ext, context) &&
                !isZipFile(ext, context) &&
                !isVideoFile(ext) &&
                !isAudioFile(ext) &&
                !isImageFile(ext) &&
                !isHtmlFile(ext, context) &&
                !isTextFile(ext);
    }
}
