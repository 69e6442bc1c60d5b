/*
 * Base activity for a file browser that keeps the list of files the user selects, caps it at a
 * count passed in the launch intent, and shows a bottom bar with the selection's count and total
 * size. The selection survives activity recreation through the saved-instance bundle. Toolbar and
 * bottom bar visibility go through one lazily built ToolbarVisibilityController. The bottom bar
 * slides through BottomBarSlideAction, whose animators report each frame back to this activity,
 * which passes them on to its registered listeners. Scroll rules keep the bars shown while files
 * are selected, and subclasses supply the container id and selection size and must call
 * initBottomBar first.
 */
package ru.pelraro.filemanager;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.os.Bundle;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.filemanager.R;
import ru.pelraro.filemanager.camera.FileUtils2;
import ru.pelraro.uikit.animation.ToolbarAnimationController;
import ru.pelraro.uikit.animation.ToolbarVisibilityController;
import ru.pelraro.uikit.animation.ToolbarVisibilityController.HideRule;
import ru.pelraro.uikit.animation.ToolbarVisibilityController.ScrollListenerDelegate;
import ru.pelraro.uikit.animation.ToolbarVisibilityController.ScrollRuleSet;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.V, logTag = "BaseBrowser<T,")
public abstract class BaseBrowser<T, T1> extends AppCompatActivity implements
        ValueAnimator.AnimatorUpdateListener, SubFolderListener<T>, FileSelectionCallback<T1> {
    private static final Log LOG = Log.getLog(BaseBrowser.class);

    public static final String EXT_FOLDER_FOR_SAVE = "EXT_FOLDER_FOR_SAVE";
    public static final String EXT_FILE_SET = "EXT_FILE_SET";
    public static final String EXT_SELECTION_COUNT = "EXT_SELECTION_COUNT";
    /**
     * Bundle key for the selection list; the list is stored with putSerializable, so its elements
     * must be Serializable for the state to be saved.
     */
    private static final String STATE_SELECTED_FILES = "selected_files";

    //bottom bar
    private View mBottomBar;
    private TextView mSelectedFilesCount, mSelectedFilesSize;
    private ImageButton mSelectAllBtn;

    //selectable files
    protected ArrayList<T1> selectedFiles = new ArrayList<>();

    // animate listeners
    private List<ValueAnimator.AnimatorUpdateListener> mUpdateListeners = new ArrayList<>();

    private ToolbarVisibilityController mToolBarAnimator;
    private ScrollListenerDelegate mInnerScrollListenerDelegate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the saved list replaces the empty default, restoring the selection; the
        // cast is unchecked.
        if (savedInstanceState != null) {
            selectedFiles = (ArrayList<T1>)savedInstanceState.getSerializable(STATE_SELECTED_FILES);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(STATE_SELECTED_FILES, selectedFiles);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.file_browser, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Up navigation pops one fragment back-stack entry instead of finishing the
                // activity.
                getSupportFragmentManager().popBackStack();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public List<T1> getSelectedFiles() {
        return selectedFiles;
    }

    @Override
    public void fileSelectionChanged(T1 file, boolean select) {
        // At the limit, the oldest selection is dropped before the new one is added, so the list
        // stays at the limit. Example: with a limit of 1 and A selected, selecting B leaves [B].
        // Deselecting removes the first element that is equal by equals.
        if (select) {
            if (!canSelectMoreFile()) {
                selectedFiles.remove(0);
            }
            selectedFiles.add(file);
        } else {
            selectedFiles.remove(file);
        }
    }

    private boolean canSelectMoreFile() {
        int maxCount = getMaxSelectionCount();
        // A limit of zero or below means unlimited; otherwise the size must stay under it, so a
        // limit of 3 with 3 files selected returns false.
        return (maxCount <= 0) || (selectedFiles.size() < maxCount);
    }

    public boolean hasMultiSelect() {
        // True only for -1, which is also the value used when the extra or the whole extras bundle
        // is absent.
        return getMaxSelectionCount() == -1;
    }

    private int getMaxSelectionCount() {
        return getIntent().getExtras() != null ?
                getIntent().getExtras().getInt(EXT_SELECTION_COUNT, -1) : -1;
    }

    @Override
    public boolean isFileSelected(T1 file) {
        return selectedFiles.contains(file);
    }

    /**
     * Must run after the layout containing bottom_bar is set, because it caches the views that
     * setSelectAllListener, setSelectAllBtnEnable and updateBottomBar use. The select-all button
     * may be missing from the layout, so its icon is set only when the button is found.
     */
    protected void initBottomBar() {
        mBottomBar = findViewById(R.id.bottom_bar);
        mBottomBar.setVisibility(View.VISIBLE);
        mBottomBar.findViewById(R.id.selection_info).setVisibility(View.VISIBLE);
        mSelectedFilesCount = (TextView) mBottomBar.findViewById(R.id.selected_files_count);
        mSelectedFilesSize = (TextView) mBottomBar.findViewById(R.id.selected_files_size);
        mSelectAllBtn = (ImageButton) mBottomBar.findViewById(R.id.select_all_btn);
        if(mSelectAllBtn != null) {
            mSelectAllBtn.setImageDrawable(VectorDrawableCompat.create(getResources(), R.drawable.ic_select_all, null));
        }
    }

    @Override
    public void setSelectAllListener(View.OnClickListener listener) {
        mSelectAllBtn.setOnClickListener(listener);
    }

    @Override
    public void setSelectAllBtnEnable(boolean enable) {
        mSelectAllBtn.setEnabled(enable);
    }

    @Override
    public void updateBottomBar() {
        // The bar shows only when something is selected. The count text comes from the
        // selected_files plural rendered as HTML, and the size from the subclass's
        // getSelectedFilesSize, formatted by FileUtils2.
        boolean showBottomBar = !selectedFiles.isEmpty();
        setBottomBarVisibility(showBottomBar);
        if (showBottomBar) {
            int selectedCount = selectedFiles.size();
            mSelectedFilesCount.setText(Html.fromHtml(getFilePlural(selectedCount)));
            long summarySize = getSelectedFilesSize();
            mSelectedFilesSize.setText(FileUtils2.getFormattedFileSize(summarySize));
        }
    }

    protected void setBottomBarVisibility(boolean show) {
        // The first argument is true when the toolbar is already shown or when show is true, so
        // showing the bottom bar never passes false for it; the second argument is show itself.
        getToolBarAnimator().showTopAndBottomBar(getToolBarAnimator().isToolBarShow() || show, show);
    }

    private String getFilePlural(int count) {
        return getResources().getQuantityString(R.plurals.selected_files, count, count);
    }

    protected boolean hasSelectedFiles() {
        return selectedFiles != null && !selectedFiles.isEmpty();
    }

    public int getToolbarHeight() {
        return findViewById(R.id.toolbar).getHeight();
    }

    public int getBottomBarHeight() {
        View fragmentContainer = findViewById(getFragmentContainerId());
        View bottombar = findViewById(R.id.bottom_bar);
        // Space between the bottom of the bar content and the bottom of the container, clamped at
        // zero. Example: a 1000 px container with the bar at y 900 and 80 px of content gives 20;
        // a bar slid down to y 1000 gives -80, clamped to 0.
        return (int) Math.max(fragmentContainer.getHeight() - bottombar.getY() - findViewById(R.id.bottom_bar_content).getHeight(), 0f);
    }

    protected abstract int getFragmentContainerId();

    protected abstract long getSelectedFilesSize();

    public ToolbarVisibilityController getToolBarAnimator() {
        // Built on first use because it needs views from the content layout; the bottom bar is
        // attached as a slide action that runs alongside the toolbar.
        if (mToolBarAnimator == null) {
            View targetView = findViewById(getFragmentContainerId());
            mToolBarAnimator = ToolbarAnimationController
                    .getInstance(targetView, findViewById(R.id.toolbar_container), 300);
            mToolBarAnimator.addBottomBarViewAction(new BottomBarSlideAction(findViewById(R.id.bottom_bar), targetView));
        }
        return mToolBarAnimator;
    }

    public ScrollListenerDelegate getInnerScrollListenerDelegate() {
        // Created once; its rule forbids hiding the bars on scroll while any file is selected.
        if (mInnerScrollListenerDelegate == null) {
            mInnerScrollListenerDelegate = new InnerScrollDelegate();
            mInnerScrollListenerDelegate.addRule(new HideRule() {
                @Override
                public boolean canHide() {
                    return !hasSelectedFiles();
                }
            });
        }
        return mInnerScrollListenerDelegate;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        // Passes each frame of the bottom-bar animators, which register this activity, to every
        // listener added through addUpdateListener.
        for (ValueAnimator.AnimatorUpdateListener listener : mUpdateListeners) {
            listener.onAnimationUpdate(animation);
        }
    }

    public void addUpdateListener(ValueAnimator.AnimatorUpdateListener listener) {
        mUpdateListeners.add(listener);
    }

    public void removeUpdateListener(ValueAnimator.AnimatorUpdateListener listener) {
        mUpdateListeners.remove(listener);
    }

    /**
     * A scroll-driven show brings back the bottom bar only when there is a selection; with animate
     * false, both arguments are false.
     */
    public class InnerScrollDelegate extends ScrollRuleSet {
        @Override
        public void showTopAndBottomBar(boolean animate) {
            getToolBarAnimator().showTopAndBottomBar(
                animate,
                animate && hasSelectedFiles()
            );
        }
    }

    /**
     * Allows hiding only when the list is scrolled away from both ends. Example: with 10 items and
     * positions 3 to 7 visible it can hide, but if item 0 or item 9 is visible the bars stay. A
     * list that fits on one screen never hides the bars.
     */
    public static class ListEdgeHideRule implements ToolbarVisibilityController.HideRule {
        private final LinearLayoutManager mLayoutManager;
        private final RecyclerView.Adapter adapter;

        public ListEdgeHideRule(LinearLayoutManager layoutManager, RecyclerView.Adapter adapter) {
            mLayoutManager = layoutManager;
            this.adapter = adapter;
        }
        @Override
        public boolean canHide() {
            boolean firstVisible = mLayoutManager.findFirstVisibleItemPosition() == 0;
            boolean lastVisible = mLayoutManager.findLastVisibleItemPosition() == adapter.getItemCount() -1;


            return !firstVisible && !lastVisible;
        }
    }

    /**
     * Slides the bottom bar vertically inside the fragment container, between resting on its
     * bottom edge and sitting just below it; each animator also feeds frames to the activity's
     * update listeners.
     */
    private class BottomBarSlideAction implements ToolbarVisibilityController.ViewAnimationAction {

        private final View mBottomBar;
        private final View mFragmentContainer;

        private BottomBarSlideAction(View bottomBar, View fragmentContainer) {
            mBottomBar = bottomBar;
            mFragmentContainer = fragmentContainer;
        }

        @Override
        public Animator show(int duration) {
            ObjectAnimator yAnimation = ToolbarVisibilityController
                    .getYAnimation(mBottomBar, getShowY(), getFullDistance(), duration);
            yAnimation.addUpdateListener(BaseBrowser.this);
            return yAnimation;
        }

        @Override
        public Animator hide(int duration) {
            ObjectAnimator yAnimation = ToolbarVisibilityController
                    .getYAnimation(mBottomBar, getHideY(), getFullDistance(), duration);
            yAnimation.addUpdateListener(BaseBrowser.this);
            return yAnimation;
        }

        /**
         * Sizes are read each time an animation is built. Example: a 1000 px container and a 120
         * px bar give a shown Y of 880, a hidden Y of 1000 and a full distance of 120.
         */
        private int getShowY() {
            return mFragmentContainer.getHeight() - mBottomBar.getHeight();
        }

        private int getHideY() {
            return mFragmentContainer.getHeight();
        }

        private int getFullDistance() {
            return getHideY() - getShowY();
        }
    }
}
