/*
 * Keeps Glide's request builder type intact through fluent chains. Each method after the
 * constructor calls the RequestBuilder method of the same name and hands back the result as
 * AppRequestBuilder, either by casting it or by returning this. A chain such as apply, then
 * override, then load therefore stays this type from start to end. The casts hold only while the
 * superclass method returns this builder or a clone of it, because clone keeps the runtime class.
 */
package com.dravelor.livestreaming.videoeditor.glide;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.FloatRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;

/**
 * TranscodeType is the resource class the finished request delivers; AppRequestManager.as passes
 * it on as transcodeClass, so as(Bitmap.class) yields AppRequestBuilder<Bitmap>.
 */
public class AppRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {
    /**
     * Package-private. AppRequestManager.as creates these instances.
     */
    AppRequestBuilder(@NonNull Glide glide,
                      @NonNull RequestManager requestManager,
                      @NonNull Class<TranscodeType> transcodeClass,
                      @NonNull Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    @NonNull
    @Override
    @CheckResult

    public AppRequestBuilder<TranscodeType> listener(
            @Nullable RequestListener<TranscodeType> targetListener) {
        // In Glide, listener replaces any listeners set earlier, while addListener below appends
        // one. The superclass result is ignored and this is returned, so the chain keeps the
        // subclass type without a cast.
        super.listener(targetListener);
        return this;
    }

    @NonNull
    @Override
    @CheckResult

    public AppRequestBuilder<TranscodeType> apply(@NonNull BaseRequestOptions<?> requestOptions) {
        // Merges the given options into this builder; they may be plain RequestOptions or
        // AppRequestOptions, and settings present in requestOptions take precedence over those
        // already on the builder.
        return (AppRequestBuilder<TranscodeType>) super.apply(requestOptions);
    }

    @NonNull
    @Override
    @CheckResult
    public AppRequestBuilder<TranscodeType> circleCrop() {
        return (AppRequestBuilder<TranscodeType>) super.circleCrop();
    }

    @NonNull
    @Override
    @CheckResult
    public AppRequestBuilder<TranscodeType> centerInside() {
        return (AppRequestBuilder<TranscodeType>) super.centerInside();
    }

    @Override

    @CheckResult
    public AppRequestBuilder<TranscodeType> clone() {
        // Object.clone keeps the runtime class, so this cast holds. Use it to branch one
        // configured builder into several separate requests.
        return (AppRequestBuilder<TranscodeType>) super.clone();
    }

    @CheckResult
    @Override

    public AppRequestBuilder<TranscodeType> decode(Class<?> decodeClass) {
        return (AppRequestBuilder<TranscodeType>) super.decode(decodeClass);
    }

    @CheckResult
    @Override

    public AppRequestBuilder<TranscodeType> diskCacheStrategy(DiskCacheStrategy diskCacheStrategy) {
        return (AppRequestBuilder<TranscodeType>) super.diskCacheStrategy(diskCacheStrategy);
    }

    @CheckResult
    @Override

    public AppRequestBuilder<TranscodeType> downsample(DownsampleStrategy downsampleStrategy) {
        return (AppRequestBuilder<TranscodeType>) super.downsample(downsampleStrategy);
    }

    @CheckResult
    @Override
    public AppRequestBuilder<TranscodeType> error(@DrawableRes int resourceId) {
        // Drawable resource shown in the target when the load fails.
        return (AppRequestBuilder<TranscodeType>) super.error(resourceId);
    }

    /**
     * Not an override. It is a named wrapper that forwards to the superclass addListener and casts the result.
     */
    @NonNull
    @CheckResult

    public AppRequestBuilder<TranscodeType> addListener(
            @Nullable RequestListener<TranscodeType> targetListener) {
        return (AppRequestBuilder<TranscodeType>) super.addListener(targetListener);
    }

    @NonNull
    @Override
    @CheckResult
    public AppRequestBuilder<TranscodeType> load(@Nullable Object model) {
        // Any model type with a registered loader is accepted, and the annotation allows null;
        // this is returned just as in listener.
        super.load(model);
        return this;
    }

    /**
     * Returns this after the superclass call, as load(Object) does.
     */
    @NonNull
    @Override
    @CheckResult
    public AppRequestBuilder<TranscodeType> load(@Nullable String string) {
        super.load(string);
        return this;
    }

    @NonNull
    @Override
    @CheckResult

    public AppRequestBuilder<TranscodeType> optionalCenterCrop() {
        return (AppRequestBuilder<TranscodeType>) super.optionalCenterCrop();
    }

    @NonNull
    @Override
    @CheckResult

    public AppRequestBuilder<TranscodeType> optionalCenterInside() {
        return (AppRequestBuilder<TranscodeType>) super.optionalCenterInside();
    }

    @NonNull
    @Override
    @CheckResult

    public AppRequestBuilder<TranscodeType> optionalCircleCrop() {
        return (AppRequestBuilder<TranscodeType>) super.optionalCircleCrop();
    }

    @NonNull
    @Override
    @CheckResult

    public AppRequestBuilder<TranscodeType> override(int width, int height) {
        // Fixes the load size in pixels instead of taking it from the target view; override(200,
        // 100) asks for a 200 by 100 load whatever the view's size.
        return (AppRequestBuilder<TranscodeType>) super.override(width, height);
    }

    @NonNull
    @Override
    @CheckResult

    public AppRequestBuilder<TranscodeType> placeholder(@DrawableRes int resourceId) {
        return (AppRequestBuilder<TranscodeType>) super.placeholder(resourceId);
    }

    @NonNull
    @Override
    @CheckResult

    public AppRequestBuilder<TranscodeType> priority(@NonNull Priority priority) {
        return (AppRequestBuilder<TranscodeType>) super.priority(priority);
    }

    @NonNull
    @Override
    @CheckResult

    public <Y> AppRequestBuilder<TranscodeType> set(
            @NonNull Option<Y> option,
            @NonNull Y value) {
        // The value's type Y must match the Option's type parameter, which the compiler enforces.
        return (AppRequestBuilder<TranscodeType>) super.set(option, value);
    }


    @CheckResult
    @Override

    public AppRequestBuilder<TranscodeType> signature(@NonNull Key key) {
        // The key becomes part of the cache key, so a new key makes earlier cached results for the
        // same model miss.
        return (AppRequestBuilder<TranscodeType>) super.signature(key);
    }

    @NonNull
    @Override
    @CheckResult

    public AppRequestBuilder<TranscodeType> sizeMultiplier(
            @FloatRange(from = 0, to = 1) float sizeMultiplier) {
        // Scales the target size: with 0.5, a 400 by 300 target is loaded at 200 by 150. The
        // annotation limits the value to the range 0 through 1.
        return (AppRequestBuilder<TranscodeType>) super.sizeMultiplier(sizeMultiplier);
    }

    @NonNull
    @Override
    @CheckResult

    public AppRequestBuilder<TranscodeType> useAnimationPool(boolean useAnimationPool) {
        return (AppRequestBuilder<TranscodeType>) super.useAnimationPool(useAnimationPool);
    }

    @NonNull
    @Override
    @CheckResult

    public AppRequestBuilder<TranscodeType> transform(
            @NonNull Transformation<Bitmap> transformation) {
        return (AppRequestBuilder<TranscodeType>) super.transform(transformation);
    }


    @Override
    @CheckResult

    public AppRequestBuilder<TranscodeType> skipMemoryCache(boolean skip) {
        // With true, the result is neither read from nor written to the memory cache; the disk
        // cache is governed separately by diskCacheStrategy.
        return (AppRequestBuilder<TranscodeType>) super.skipMemoryCache(skip);
    }
}
