/*
 * Callback that receives a request to open a subfolder, identified by a value of type T.
 */
package ru.pelraro.filemanager;

public interface SubFolderListener<T> {
    void openSubFolder(T dir);
}
