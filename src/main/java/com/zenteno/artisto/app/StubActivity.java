/*
 * Starts a photo upload loader on the first file in the app's picture directory as soon as the
 * activity is created, showing the image layout meanwhile. The loader's result arrives as a
 * CommandStatus and is handed to onCommandFinished, which does nothing with it.
 */
package com.zenteno.artisto.app;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;

import com.smaper.artisto.R;
import com.zenteno.artisto.content.UploadPhotoLoader;
import com.zenteno.artisto.util.CameraUtils;

import java.io.File;

import ru.pelraro.mailbox.cmd.server.CommandStatus;

public class StubActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks {

    @Override
    public void onLoadFinished(final Loader loader, final Object result) {
        onCommandFinished(loader, (CommandStatus) result);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.image_fragment);
        // restartLoader discards any earlier loader with id 1, so each creation starts a new
        // upload.
        getSupportLoaderManager().restartLoader(1, null, this);
    }

    @Override
    public Loader<CommandStatus<?>> onCreateLoader(final int id, final Bundle args) {
        final Context context = getApplicationContext();
        // Takes the first entry the directory listing returns; listFiles gives no defined order.
        final File file = CameraUtils.getPictureDirectory(context).listFiles()[0];
        return new UploadPhotoLoader(context, file);
    }

    public void onCommandFinished(Loader<CommandStatus<?>> loader, CommandStatus<?> status) {
    }

    @Override
    public void onLoaderReset(final Loader loader) {
        // do nothing
    }

}
