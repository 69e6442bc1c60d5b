/*
 * Contract between a file list and its host: it tracks which items are selected, refreshes the
 * bottom bar, and controls the select-all button.
 */
package ru.pelraro.filemanager;

import android.view.View;

import java.util.List;

public interface FileSelectionCallback<T> {
    void fileSelectionChanged(T file, boolean selected);

    boolean isFileSelected(T file);

    List<T> getSelectedFiles();

    void updateBottomBar();

    void setSelectAllListener(View.OnClickListener listener);

    void setSelectAllBtnEnable(boolean b);
}
