package com.dravelor.livestreaming.videoeditor.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

/**
 * The casts in asDrawable, asBitmap and loadString succeed only if the superclass builds its
 * builders through as() below.
 */
public class AppRequestManager extends RequestManager {
    public AppRequestManager(
            @NonNull Glide glide,
            @NonNull Lifecycle lifecycle,
            @NonNull RequestManagerTreeNode treeNode,
            @NonNull Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @NonNull
    @Override
    @CheckResult
    public AppRequestBuilder<Drawable> asDrawable() {
        return (AppRequestBuilder<Drawable>) super.asDrawable();
    }

    @CheckResult
    @NonNull
    public AppRequestBuilder<Drawable> loadString(@Nullable String string) {
        return (AppRequestBuilder<Drawable>) super.load(string);
    }

    /**
     * Options not already of this subclass are replaced by a new AppRequestOptions combined with
     * them via apply(). The superclass therefore only receives AppRequestOptions from here.
     */
    @Override
    protected void setRequestOptions(@NonNull RequestOptions toSet) {
        if (!(toSet instanceof AppRequestOptions)) {
            toSet = new AppRequestOptions().apply(toSet);
        }
        super.setRequestOptions(toSet);
    }

    /**
     * Builds AppRequestBuilder directly, so builders created here always have that runtime type.
     */
    @NonNull
    @Override
    @CheckResult

    public <ResourceType> AppRequestBuilder<ResourceType> as(
            @NonNull Class<ResourceType> resourceClass) {
        return new AppRequestBuilder<>(glide, this, resourceClass, context);
    }

    @NonNull
    @Override
    @CheckResult
    public AppRequestBuilder<Bitmap> asBitmap() {
        return (AppRequestBuilder<Bitmap>) super.asBitmap();
    }


}
