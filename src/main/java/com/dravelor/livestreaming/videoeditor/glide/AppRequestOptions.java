/*
 * Subclass of Glide's RequestOptions whose option methods return AppRequestOptions, so a chain of
 * options keeps this type. Every override calls the superclass method and casts its result, except
 * lock, which returns this. AppRequestManager.setRequestOptions turns any other RequestOptions
 * into this class through new AppRequestOptions().apply(...), so the default options a request
 * manager holds end up of this type.
 */
package com.dravelor.livestreaming.videoeditor.glide;

import android.graphics.Bitmap;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.FloatRange;
import androidx.annotation.NonNull;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

/**
 * Declared final, so the runtime class of any instance, and of any clone of it, is exactly
 * AppRequestOptions.
 */
public final class AppRequestOptions extends RequestOptions implements Cloneable {

    @CheckResult
    @Override

    public AppRequestOptions clone() {
        // Object.clone keeps the runtime class, so this cast holds.
        return (AppRequestOptions) super.clone();
    }

    @CheckResult
    @Override

    public AppRequestOptions decode(Class<?> decodeClass) {
        return (AppRequestOptions) super.decode(decodeClass);
    }

    @CheckResult
    @Override

    public AppRequestOptions diskCacheStrategy(DiskCacheStrategy diskCacheStrategy) {
        return (AppRequestOptions) super.diskCacheStrategy(diskCacheStrategy);
    }

    @CheckResult
    @Override

    public AppRequestOptions downsample(DownsampleStrategy downsampleStrategy) {
        return (AppRequestOptions) super.downsample(downsampleStrategy);
    }

    @CheckResult
    @Override
    public AppRequestOptions error(@DrawableRes int resourceId) {
        return (AppRequestOptions) super.error(resourceId);
    }

    @Override
    public AppRequestOptions lock() {
        // Glide's lock freezes the options so that later changes are refused. The superclass
        // result is dropped and this is returned to keep the subclass type.
        super.lock();
        return this;
    }

    @CheckResult
    @Override

    public AppRequestOptions optionalCenterCrop() {
        return (AppRequestOptions) super.optionalCenterCrop();
    }

    @CheckResult
    @Override

    public AppRequestOptions optionalCenterInside() {
        return (AppRequestOptions) super.optionalCenterInside();
    }

    @CheckResult
    @Override

    public AppRequestOptions optionalCircleCrop() {
        return (AppRequestOptions) super.optionalCircleCrop();
    }

    @CheckResult
    @Override

    public AppRequestOptions override(int overrideWidth, int overrideHeight) {
        // Sizes are in pixels: override(200, 100) requests a 200 by 100 load.
        return (AppRequestOptions) super.override(overrideWidth, overrideHeight);
    }

    @CheckResult
    @Override
    public AppRequestOptions placeholder(@DrawableRes int resourceId) {
        return (AppRequestOptions) super.placeholder(resourceId);
    }

    @CheckResult
    @Override

    public AppRequestOptions priority(@NonNull Priority priority) {
        return (AppRequestOptions) super.priority(priority);
    }

    @CheckResult
    @Override

    public <Y> AppRequestOptions set(@NonNull Option<Y> option, @NonNull Y value) {
        return (AppRequestOptions) super.set(option, value);
    }

    @CheckResult
    @Override

    public AppRequestOptions signature(@NonNull Key key) {
        return (AppRequestOptions) super.signature(key);
    }

    @CheckResult
    @Override

    public AppRequestOptions sizeMultiplier(@FloatRange(from = 0, to = 1) float sizeMultiplier) {
        return (AppRequestOptions) super.sizeMultiplier(sizeMultiplier);
    }

    @CheckResult
    @Override

    public AppRequestOptions useAnimationPool(boolean useAnimationPool) {
        return (AppRequestOptions) super.useAnimationPool(useAnimationPool);
    }

    @CheckResult
    @Override

    public AppRequestOptions transform(@NonNull Transformation<Bitmap> transformation) {
        return (AppRequestOptions) super.transform(transformation);
    }

    @CheckResult
    @Override

    public AppRequestOptions skipMemoryCache(boolean skip) {
        return (AppRequestOptions) super.skipMemoryCache(skip);
    }


    @CheckResult
    @Override

    public AppRequestOptions apply(@NonNull BaseRequestOptions<?> o) {
        // AppRequestManager.setRequestOptions calls this on a fresh instance to copy in a plain
        // RequestOptions. Settings present in o take precedence over those already here.
        return (AppRequestOptions) super.apply(o);
    }

    @Override
    public AppRequestOptions centerCrop() {
        return (AppRequestOptions) super.centerCrop();
    }

    @CheckResult
    @Override

    public AppRequestOptions centerInside() {
        return (AppRequestOptions) super.centerInside();
    }


}
