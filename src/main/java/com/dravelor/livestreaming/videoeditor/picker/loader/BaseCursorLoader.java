/*
 * Configures a CursorLoader from five abstract getters that each subclass supplies, and ties it to
 * CursorLoadListener so the callbacks can hand the finished cursor back to the same object for
 * parsing.
 */
package com.dravelor.livestreaming.videoeditor.picker.loader;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.loader.content.CursorLoader;

public abstract class BaseCursorLoader extends CursorLoader implements CursorLoadListener {

    public BaseCursorLoader(@NonNull Context context) {
        super(context);

        // These getters run inside the base constructor, before any subclass instance field is
        // initialized, so overrides must return static or literal values, as the three loaders
        // here do.
        setUri(getLoaderUri());
        setProjection(getLoaderProjection());
        setSelection(getLoaderSelection());
        setSelectionArgs(getLoaderSelectionArgs());
        setSortOrder(getLoaderSortOrder());
    }

    public abstract Uri getLoaderUri();

    public abstract String[] getLoaderProjection();

    public abstract String getLoaderSelection();

    public abstract String[] getLoaderSelectionArgs();

    public abstract String getLoaderSortOrder();

}
