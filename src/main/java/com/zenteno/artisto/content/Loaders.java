/*
 * Gives each loader a numeric id through getId. All sixteen values are distinct and follow no
 * declaration order, e.g. APPLY_FILTER is 102 though it is listed last.
 */
package com.zenteno.artisto.content;

public enum Loaders
{
    UPLOAD_PHOTO(100),
    GET_STYLES_FROM_SERVER(101),
    FILTER_STATUS(103),
    SAVE_PHOTO_TO_GALLERY(104),
    GET_FILES_FROM_MEDIA_STORE(105),
    UPLOAD_FILE_TO_VK(106),
    HOT_STREAM(107),
    GET_MASKS_STREAM(108),
    CACHE_MASKS_CONTENT(109),
    COPY_FILE(110),
    CROP_MEDIA_LOADER(111),
    UPLOAD_FILE_TO_OK(115),

    TAKE_PHOTO(112),
    UPLOAD_VIDEO(113),
    FETCH_VIDEO(114),
    APPLY_FILTER(102),
    ;

    private int mId;

    Loaders(int id) {
        mId = id;
    }

    public int getId() {
        return mId;
    }
}
