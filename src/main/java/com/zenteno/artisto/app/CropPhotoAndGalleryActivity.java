/*
 * Photo crop screen. It shows the image passed under "file" in an ImageFragment, and when
 * onFiltersSelected is called it runs the UPLOAD_PHOTO loader on the current crop. onCreateLoader
 * reads the bitmap, crop matrix and smaller side from the fragment's crop view. The result comes
 * through onLoadFinished into onUploadLoaded. A successful upload stores the server id on the
 * image fragment and swaps in MediaUploadFragment on the back stack; a failed one shows a toast.
 * openResult starts the photo result screen with the processed file of whatever fragment fills the
 * container.
 */
package com.zenteno.artisto.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.widget.Toast;

import com.smaper.artisto.R;
import com.zenteno.artisto.cmd.ArtistoCommand;
import com.zenteno.artisto.cmd.BitmapResizeCommand;
import com.zenteno.artisto.cmd.net.UploadMediaCommand;
import com.zenteno.artisto.content.Loaders;
import com.zenteno.artisto.content.UploadMediaLoader;
import com.zenteno.artisto.content.entity.Filter;
import com.zenteno.artisto.fragment.HorizontalRecyclerFragment;
import com.zenteno.artisto.fragment.ImageFragment;
import com.zenteno.artisto.fragment.MediaUploadFragment;
import com.zenteno.artisto.fragment.widget.CropTransformerView;

import java.util.List;

import ru.pelraro.mailbox.cmd.server.CommandStatus;

public class CropPhotoAndGalleryActivity extends AbstractArtistoActivity implements LoaderManager.LoaderCallbacks, ProcessingStarter {
    /**
     * The fragment added in onCreate. onCreateLoader and onUploadResult keep using this reference
     * even after showFragment has replaced it in the container.
     */
    private ImageFragment galleryFragment;

    @Override
    public void onLoadFinished(Loader loader, Object cmdStatus) {
        onUploadLoaded(loader, (CommandStatus<?>) cmdStatus);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery_activity);
        Intent intent = getIntent();
        Uri uri = (Uri) intent.getParcelableExtra("file");
        galleryFragment = ImageFragment.newInstance(uri);
        // commit posts the transaction, so the fragment is not yet attached when onCreate returns.
        getSupportFragmentManager().beginTransaction().replace(R.id.origin_img_container, galleryFragment).commit();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void onFiltersSelected(List<Filter> filters) {
        // Unlike initLoader, restartLoader always builds a new loader, so each call uploads the
        // crop as it stands at that moment.
        getSupportLoaderManager().restartLoader(Loaders.UPLOAD_PHOTO.getId(),
                null, this);
    }

    @Override
    public void openResult() {
        // The file comes from the fragment now in the container. That fragment must be a
        // HorizontalRecyclerFragment, or the cast throws ClassCastException.
        startActivity(new Intent(this, BaseProcessingAndShareActivity.Photo.class).putExtra("bundle_uploaded_file_id", "")
                .putExtra("bundle_file_and_uri", ((HorizontalRecyclerFragment) getSupportFragmentManager()
                        .findFragmentById(R.id.origin_img_container)).getProcessedFile()));
        overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
    }

    public void showFragment(Fragment fr) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        // Enter and exit animations for this transaction, followed by the pair played when it is
        // popped from the back stack.
        transaction.setCustomAnimations(R.anim.slide_in, R.anim.slide_out, R.anim.pop_slide_out, R.anim.pop_slide_in);

        // addToBackStack lets Back return to the previous fragment in the container.
        transaction.replace(R.id.origin_img_container, fr).addToBackStack(null).commit();


    }

    @Override
    public Loader<CommandStatus<?>> onCreateLoader(int id, Bundle args) {
        final CropTransformerView cropView = galleryFragment.getCropView();
        final Bitmap bitmap = cropView.getBitmap();
        // The smaller side, truncated to an int, becomes the target size; a 1080.7 px side gives
        // 1080.
        int targetSize = (int) cropView.getMinSide();
        Matrix matrix = cropView.getCropMatrix();

        BitmapResizeCommand.BitmapResizeParams params = new BitmapResizeCommand.BitmapResizeParams(bitmap, matrix, targetSize);
        return new UploadMediaLoader(getApplicationContext(), params);
    }

    public void onUploadLoaded(Loader<CommandStatus<?>> loader, CommandStatus<?> commandStatus) {
        // Both branches require the UPLOAD_PHOTO id, so a result under any other loader id is
        // ignored.
        if (loader.getId() == Loaders.UPLOAD_PHOTO.getId() && ArtistoCommand.statusOK(commandStatus)) {
            onUploadResult((CommandStatus) commandStatus);
        } else if (loader.getId() == Loaders.UPLOAD_PHOTO.getId() && !ArtistoCommand.statusOK(commandStatus)) {
            Toast.makeText(getApplicationContext(), R.string.unable_upload_photo, Toast.LENGTH_SHORT).show();
        }
    }

    private void onUploadResult(CommandStatus<UploadMediaCommand.Result> status) {
        UploadMediaCommand.Result r = status.getData();
        // The server id is set before the repeat check, so it is stored even when the same result
        // arrives again.
        galleryFragment.setServerId(r.getUploadedFileId());
        // The photo filter fragment filters the crop just made, which it reads under
        // "video_file". A result delivered again (on restart) is the crop already shown.
        if (!r.getFile().getPath().equals(getIntent().getStringExtra("video_file"))) {
            // Stored on this activity's intent, where the check above reads it on the next
            // delivery.
            getIntent().putExtra("video_file", r.getFile().getPath());
            showFragment(new MediaUploadFragment());
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    @Override
    public void finish() {
        super.finish();
        // The pop animations play on leaving, in reverse of the slide used to enter.
        overridePendingTransition(R.anim.pop_slide_out, R.anim.pop_slide_in);
    }
}
