package com.dravelor.livestreaming.videoeditor.glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.j;
import com.bumptech.glide.manager.h;
import com.bumptech.glide.manager.m;
import com.bumptech.glide.p.f;

/**
 * The casts in k, j and loadString succeed only if the superclass builds its builders through i
 * below.
 */
public class AppRequestManager extends j {
    public AppRequestManager(
            @NonNull com.bumptech.glide.c_2 glide,
            @NonNull h lifecycle,
            @NonNull m treeNode,
            @NonNull Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @NonNull
    @Override
    @CheckResult
    public AppRequestBuilder<Drawable> k() {
        return (AppRequestBuilder<Drawable>) super.k();
    }

    @CheckResult
    @NonNull
    public AppRequestBuilder<Drawable> loadString(@Nullable String bitmapString) {
        return (AppRequestBuilder<Drawable>) super.p(bitmapString);
    }

    /**
     * Options not already of this subclass are replaced by a new AppRequestOptions combined with
     * them via a(). The superclass therefore only receives AppRequestOptions from here.
     */
    @Override
    protected void u(@NonNull f toSet) {
        if (!(toSet instanceof AppRequestOptions)) {
            toSet = new AppRequestOptions().a(toSet);
        }
        super.u(toSet);
    }

    /**
     * Builds AppRequestBuilder directly, so builders created here always have that runtime type.
     */
    @NonNull
    @Override
    @CheckResult

    public <ResourceType> AppRequestBuilder<ResourceType> i(
            @NonNull Class<ResourceType> resourceClass) {
        return new AppRequestBuilder<>(a, this, resourceClass, b);
    }

    @NonNull
    @Override
    @CheckResult
    public AppRequestBuilder<Bitmap> j() {
        return (AppRequestBuilder<Bitmap>) super.j();
    }


}
