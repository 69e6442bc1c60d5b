/*
 * Hosts a filter-picking fragment for a media file whose path comes in the intent, and decides
 * what happens to that file when the screen closes. Back presses go through handleBackPress, which
 * either cancels a running filter job, asks once whether to keep the original, or deletes the
 * input and leaves. Saving runs a loader that moves the file into the download directory under a
 * progress dialog. The loader starts once storage permission is granted, and its result removes
 * the dialog, deletes the input and finishes. Subclasses supply the concrete filter fragment.
 */
package com.zenteno.artisto.app;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.content.Loader;
import android.widget.Toast;

import com.smaper.artisto.R;
import com.zenteno.artisto.cmd.BaseCmd;
import com.zenteno.artisto.cmd.MoveFileCommand;
import com.zenteno.artisto.content.Loaders;
import com.zenteno.artisto.content.MoveFileLoader;
import com.zenteno.artisto.content.Permission;
import com.zenteno.artisto.content.entity.Filter;
import com.zenteno.artisto.fragment.BackFromFiltersDialog;
import com.zenteno.artisto.fragment.HorizontalRecyclerFragment;
import com.zenteno.artisto.fragment.SavingProgressDialogFragment;
import com.zenteno.artisto.util.FileUtils2;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.EventLoggers;
import ru.pelraro.analytics.NullContext;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logTag = "FiltersActivity", logLevel = Level.D)
public abstract class FiltersActivity extends AbstractArtistoActivity implements VoidCallback, EditorLoaderCallbacks,
		ProcessingStarter {

	private static final Log log = Log.getLog(FiltersActivity.class);

	/**
	 * Path from the "video_file" extra; the back, save-result and permission-refusal exits below
	 * delete this file.
	 */
	private File inputFile;
	/**
	 * Stays null until the keep-original dialog is first shown; once it is set, the next back
	 * press exits instead of asking again.
	 */
	private BackFromFiltersDialog saveConfirmationFragment;

	@Override
	public void onLoadFinished(Loader<CommandStatus<?>> loader, CommandStatus<?> data) {
		// Loader results go straight to onSaveFinished.
		onSaveFinished(loader, data);
	}

	@NonNull
	private static MoveFileCommand.MoveFileParams buildMoveParams(File mediumFile) {
		File destDir = FileUtils2.getDownloadDirectory();
		return new MoveFileCommand.MoveFileParams("artisto." + FilenameUtils.getExtension(mediumFile.getAbsolutePath()), destDir.getAbsolutePath(), mediumFile);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_filters_activity);

		String inputFilePath = getIntent().getStringExtra("video_file");

		// Without a path there is nothing to filter, so the activity closes at once.
		if (inputFilePath != null) {
			inputFile = new File(inputFilePath);
			// On recreation the fragment manager restores the fragment under its tag, so it is
			// added only on a fresh start.
			if (savedInstanceState == null) {
				attachFilterFragment();
			}
		} else {
			finish();
		}
	}

	@Override
	protected void navigateBack() {
		if (handleBackPress()) {
			super.navigateBack();
		}
	}

	protected abstract HorizontalRecyclerFragment createFilterFragment();

	private void attachFilterFragment() {
		HorizontalRecyclerFragment filtersFragment = createFilterFragment();
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.container, filtersFragment, "filters_fragment_tag").commitAllowingStateLoss();

		// Runs the commit now, so findFilterFragment can see the fragment right after this call.
		getSupportFragmentManager().executePendingTransactions();
	}

	private HorizontalRecyclerFragment findFilterFragment() {
		return (HorizontalRecyclerFragment) getSupportFragmentManager().findFragmentByTag("filters_fragment_tag");
	}

	@Override
	public Intent openEditedMedia() {
		Filter currentFilter = findFilterFragment().getSelectedFilter();

		// Copies the incoming extras, adds the processed file and the chosen filter, and limits
		// the intent to this app's package; RESULT_OK is then set for the caller.
		Intent intent = new Intent("com.smaper.artisto.OPEN_MEDIA")
				.putExtras(getIntent().getExtras())
				.putExtra("bundle_file_and_uri", findFilterFragment().getProcessedFile())
				.putExtra("bundle_current_filter", currentFilter)
				.setType(getIntent().getType())
				.setPackage("com.smaper.artisto");
		startActivity(intent);
		setResult(RESULT_OK);
		return intent;
	}

	/**
	 * The filter fragment is done: the processed media opens on the result screen.
	 */
	@Override
	public void openResult() {
		openEditedMedia();
	}

	@Override
	public void onBackPressed() {
		// The return value is ignored here; navigateBack uses it to decide whether to call the
		// superclass.
		handleBackPress();
	}

	@Analytics(name = "Back_From_Filters", type = Analytics.Type.ACTION)
	private boolean handleBackPress() {
		final HorizontalRecyclerFragment filterFragment = findFilterFragment();
		boolean shouldBack;
		if (filterFragment != null && filterFragment.isProgressShowing()) {
			shouldBack = false;
			// A running filter job is cancelled and the filter list is shown again, instead of
			// leaving.
			stopFilterFragment(filterFragment);
		} else {
			setResult(RESULT_CANCELED);
			if (shouldCleanupInput() || saveConfirmationFragment != null) {
				finishWithAnalytics();
				shouldBack = true;
			} else {
				showSaveConfirmation();
				shouldBack = false;
			}
		}
		// The event is logged with no params on every call, whichever branch ran.
		Map<String, String> trackedParams = new LinkedHashMap<>();
		if (!((Object) this instanceof NullContext)) {
			EventLoggers.getEventLogger(FiltersActivity.this).logEvent("Back_From_Filters_Action", trackedParams);
		}

		return shouldBack;
	}

	@Analytics(name = "Back_From_Filters",
			params = @Analytics.Param2(name = "save_original", getter = "isCleanupAllowed", evaluatorClass = "com.zenteno.artisto.app.FiltersActivity.Evaluator"), type = Analytics.Type.ACTION)
	private void finishWithAnalytics() {
		// The input is deleted before leaving, whatever the cleanup flag holds.
		deleteInputFile();
		super.onBackPressed();
		Map<String, String> trackedParams = new LinkedHashMap<>();
		Evaluator evaluator = new Evaluator();
		// evaluate stores the flag and returns a fixed label, so save_original is always
		// "double_cancel"; the event is then logged only when the flag is false.
		trackedParams.put("save_original", String.valueOf(evaluator.evaluate(shouldCleanupInput())));
		boolean isCleanUpAllowed = evaluator.isCleanupAllowed();
		if (!((Object) this instanceof NullContext) && isCleanUpAllowed == false) {
			EventLoggers.getEventLogger(FiltersActivity.this).logEvent("Back_From_Filters_Action", trackedParams);
		}
	}

	private void showSaveConfirmation() {
		saveConfirmationFragment = new BackFromFiltersDialog();
		getSupportFragmentManager().beginTransaction().add(saveConfirmationFragment,
				"save_origin_video_confirmation_tag").commitAllowingStateLoss();
	}

	@Override
	public void deleteInputFile() {
		inputFile.delete();
	}

	private Boolean shouldCleanupInput() {
		// A missing extra counts as true, so back deletes the input without asking.
		return getIntent().getBooleanExtra("bundle_cleanup_input_file", true);
	}

	/**
	 * Records the cleanup flag so it can be read back after the label is produced.
	 */
	static class Evaluator {

		private Boolean cleanupAllowed;

		public String evaluate(Object cleanupAllowed) {
			// Casts and delegates; a non-Boolean argument throws ClassCastException.
			return evaluate((Boolean) cleanupAllowed);
		}

		public String evaluate(Boolean cleanupAllowed) {
			this.cleanupAllowed = cleanupAllowed;
			return "double_cancel";
		}

		/**
		 * Must follow evaluate; before that call the field is null and unboxing throws
		 * NullPointerException.
		 */
		public boolean isCleanupAllowed() {
			return cleanupAllowed;
		}
	}

	private void stopFilterFragment(HorizontalRecyclerFragment filterFragment) {
		filterFragment.cancelApplyFilter();
		filterFragment.showFilters();
	}

	@Override
	public Loader<CommandStatus<?>> onCreateLoader(int id, Bundle args) {
		// The progress dialog is added when the loader is created and removed in onSaveFinished;
		// id and args are not used.
		SavingProgressDialogFragment savingDialogFragment = new SavingProgressDialogFragment();
		getSupportFragmentManager().beginTransaction().add(savingDialogFragment, "save_file_progress_tag").commitAllowingStateLoss();
		return new MoveFileLoader(getApplicationContext(), buildMoveParams(inputFile));
	}

	@Override
	public void onLoaderReset(Loader<CommandStatus<?>> loader) {

	}

	public void onSaveFinished(Loader<CommandStatus<?>> loader, CommandStatus<?> result) {
		if (BaseCmd.statusOK(result)) {
			Toast.makeText(getApplicationContext(), R.string.copy_file_ok, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(getApplicationContext(), R.string.copy_file_failed, Toast.LENGTH_SHORT).show();
		}
		// The input is deleted whether the move succeeded or failed.
		deleteInputFile();
		removeSaveProgress();
		finish();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Any request code reaches this check; with the permission granted, the save loader is
		// restarted, which calls onCreateLoader again.
		if (Permission.WRITE_EXTERNAL_STORAGE.isGranted(getApplicationContext())) {
			getSupportLoaderManager().restartLoader(Loaders.SAVE_PHOTO_TO_GALLERY.getId(), null, this);
		} else {
			deleteInputFile();
			Toast.makeText(getApplicationContext(), R.string.storage_permission_required, Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	private void removeSaveProgress() {
		Fragment savingProgressFragment = getSupportFragmentManager().findFragmentByTag("save_file_progress_tag");
		if (savingProgressFragment != null) {
			getSupportFragmentManager().beginTransaction().remove(savingProgressFragment)
					.commitAllowingStateLoss();
		}
	}
}
