/*
 * Starts a media query through the activity's LoaderManager, using the picker mode as the loader
 * id to choose the picture, video or audio loader. MediaLoaderCallbacks creates that loader on
 * request. When the cursor is ready, it casts the loader back to CursorLoadListener, so the loader
 * itself builds the folder list and reports it to the caller's listener.
 */
package com.dravelor.livestreaming.videoeditor.picker.loader;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.dravelor.livestreaming.videoeditor.activities.MediaPickerActivity;
import com.dravelor.livestreaming.videoeditor.picker.model.MediaFolder;
import com.dravelor.livestreaming.videoeditor.util.DeviceUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class MediaLoaders {

    public static void loadMedia(final AppCompatActivity appCompatActivity, int loaderId, Bundle bundle, @NonNull MediaLoaders.OnMediaLoadedListener onMediaLoadedListener) {
        // Without storage permission no query runs and the listener receives null rather than an
        // empty list, so callers must handle both.
        if (DeviceUtils.hasStoragePermissions(appCompatActivity)) {
            // restartLoader drops any existing loader with this id and builds a fresh one, so each
            // call queries the store again.
            appCompatActivity.getSupportLoaderManager().restartLoader(loaderId, bundle, new MediaLoaderCallbacks(appCompatActivity, onMediaLoadedListener));
        } else {
            onMediaLoadedListener.onMediaLoaded(null);
        }
    }

    /**
     * Maps a picker mode to its loader; any other id throws, so loadMedia must only be called with
     * one of the three mode constants.
     */
    private static Loader<Cursor> createLoader(Context ctx, int loaderId) {

        switch (loaderId) {
            case MediaPickerActivity.IMAGE_PICKER_MODE:
                return new PictureLoader(ctx);
            case MediaPickerActivity.VIDEO_PICKER_MODE:
                return new VideoLoader(ctx);
            case MediaPickerActivity.AUDIO_PICKER_MODE:
                return new AudioLoader(ctx);
            default:
                throw new IllegalArgumentException("The id of Loader is invalid!");
        }
    }


    static class MediaLoaderCallbacks implements LoaderManager.LoaderCallbacks<Cursor> {

        /**
         * Held weakly so the pending callbacks do not keep the activity alive; get() yields null
         * once it has been collected.
         */
        WeakReference<Context> contextRef;
        OnMediaLoadedListener callback;

        public MediaLoaderCallbacks(Context cxt, OnMediaLoadedListener callback) {
            contextRef = new WeakReference<>(cxt);
            this.callback = callback;
        }

        /**
         * The cast holds because createLoader only returns BaseCursorLoader subclasses, which
         * implement CursorLoadListener.
         */
        @Override
        public void onLoadFinished(@NonNull Loader<Cursor> loader, Cursor cursor) {
            ((CursorLoadListener) loader).onLoadFinished(cursor, callback);
        }

        @NonNull
        @Override
        public Loader<Cursor> onCreateLoader(int loaderId, @Nullable Bundle args) {
            return MediaLoaders.createLoader(contextRef.get(), loaderId);
        }

        /**
         * Nothing to release: the folders hold values copied out of the cursor, not the cursor
         * itself.
         */
        @Override
        public void onLoaderReset(@NonNull Loader<Cursor> loader) {

        }

    }


    public interface OnMediaLoadedListener {
        void onMediaLoaded(ArrayList<MediaFolder> albums);
    }
}
