/*
 * Maps each file category from FileTypeDetector to a drawable resource id wrapped in an
 * IconResource, so getFileType(name, context).getRes() yields the icon to show. Every call builds
 * a new IconResource, and IconResource does not override equals, so compare getRes() values rather
 * than the objects.
 */
package ru.pelraro.filemanager.cursor;

import ru.pelraro.filemanager.R;

public class IconTypeResolver extends FileTypeDetector<IconResource> {

    @Override
    protected IconResource getAudio() {
        return new IconResource(R.drawable.ic_bucket_mp3);
    }

    @Override
    protected IconResource getExcel() {
        return new IconResource(R.drawable.ic_bucket_xls);
    }

    @Override
    protected IconResource getVideo() {
        return new IconResource(R.drawable.ic_bucket_mpg);
    }

    @Override
    protected IconResource getImage() {
        return new IconResource(R.drawable.ic_bucket_jpg);
    }

    @Override
    protected IconResource getPpt() {
        return new IconResource(R.drawable.ic_bucket_ppt);
    }

    @Override
    protected IconResource getDoc() {
        return new IconResource(R.drawable.ic_bucket_doc);
    }

    @Override
    protected IconResource getPdf() {
        return new IconResource(R.drawable.ic_bucket_pdf);
    }

    /**
     * getPowerPoint and getPpt return different drawables, and getFileType checks getPowerPoint
     * first.
     */
    @Override
    protected IconResource getPowerPoint() {
        return new IconResource(R.drawable.ic_bucket_pps);
    }

    @Override
    protected IconResource getText() {
        return new IconResource(R.drawable.ic_bucket_txt);
    }

    @Override
    protected IconResource getHtml() {
        return new IconResource(R.drawable.ic_bucket_html);
    }

    @Override
    protected IconResource getZip() {
        return new IconResource(R.drawable.ic_bucket_zip);
    }

    @Override
    protected IconResource getBook() {
        return new IconResource(R.drawable.ic_bucket_djvu);
    }

    @Override
    protected IconResource getApk() {
        return new IconResource(R.drawable.ic_bucket_apk);
    }

    @Override
    protected IconResource getPassbook() {
        return new IconResource(R.drawable.ic_bucket_passbook);
    }

    /**
     * Used for any name that none of the checks in getFileType matches.
     */
    @Override
    protected IconResource getDefault() {
        return new IconResource(R.drawable.ic_bucket_unknown);
    }
}
