package com.dravelor.livestreaming.videoeditor.glide;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.FloatRange;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.g;
import com.bumptech.glide.i;
import com.bumptech.glide.j;
import com.bumptech.glide.load.h;
import com.bumptech.glide.p.e_2;

/**
 * Narrows every chained call to AppRequestBuilder so options added through it keep this type. Each
 * cast holds only while the superclass returns this builder or one of the same runtime class.
 */
public class AppRequestBuilder<TranscodeType> extends i<TranscodeType> implements Cloneable {
    /**
     * Package-private. AppRequestManager.i creates these instances.
     */
    AppRequestBuilder(@NonNull com.bumptech.glide.c_2 glide,
                      @NonNull j requestManager,
                      @NonNull Class<TranscodeType> transcodeClass,
                      @NonNull Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    /**
     * Returns this, not the superclass result, so the same builder keeps accumulating settings.
     */
    @NonNull
    @Override
    @CheckResult

    public AppRequestBuilder<TranscodeType> t0(
            @Nullable e_2<TranscodeType> targetListener) {
        super.t0(targetListener);
        return this;
    }

    @NonNull
    @Override
    @CheckResult

    public AppRequestBuilder<TranscodeType> a(@NonNull com.bumptech.glide.p.a_2<?> requestOptions) {
        return (AppRequestBuilder<TranscodeType>) super.a(requestOptions);
    }

    /**
     * Name kept as it stands. It delegates to e() and casts the result.
     */
    @NonNull
    @CheckResult
    public AppRequestBuilder<TranscodeType> asGifRequest() {
        return (AppRequestBuilder<TranscodeType>) super.e();
    }

    @NonNull
    @Override
    @CheckResult
    public AppRequestBuilder<TranscodeType> f() {
        return (AppRequestBuilder<TranscodeType>) super.f();
    }

    @Override

    @CheckResult
    public AppRequestBuilder<TranscodeType> clone() {
        // Object.clone keeps the runtime class, so the cast holds.
        return (AppRequestBuilder<TranscodeType>) super.clone();
    }

    @CheckResult
    @Override

    public AppRequestBuilder<TranscodeType> j(Class<?> decodeClass) {
        return (AppRequestBuilder<TranscodeType>) super.j(decodeClass);
    }

    @CheckResult
    @Override

    public AppRequestBuilder<TranscodeType> k(com.bumptech.glide.load.o.j diskCacheStrategy) {
        return (AppRequestBuilder<TranscodeType>) super.k(diskCacheStrategy);
    }

    @CheckResult
    @Override

    public AppRequestBuilder<TranscodeType> l(com.bumptech.glide.load.q.d.m downsampleStrategy) {
        return (AppRequestBuilder<TranscodeType>) super.l(downsampleStrategy);
    }

    @CheckResult
    @Override
    public AppRequestBuilder<TranscodeType> m(@DrawableRes int resourceId) {
        return (AppRequestBuilder<TranscodeType>) super.m(resourceId);
    }

    /**
     * Not an override. It is a named wrapper that forwards to G0 and casts the result.
     */
    @NonNull
    @CheckResult

    public AppRequestBuilder<TranscodeType> addListener(
            @Nullable e_2<TranscodeType> targetListener) {
        return (AppRequestBuilder<TranscodeType>) super.G0(targetListener);
    }

    /**
     * Returns this after the superclass call, so the model is set on this same builder.
     */
    @NonNull
    @Override
    @CheckResult
    public AppRequestBuilder<TranscodeType> H0(@Nullable Object model) {
        super.H0(model);
        return this;
    }

    /**
     * Returns this after the superclass call, as H0 does.
     */
    @NonNull
    @Override
    @CheckResult
    public AppRequestBuilder<TranscodeType> I0(@Nullable String string) {
        super.I0(string);
        return this;
    }

    @NonNull
    @Override
    @CheckResult

    public AppRequestBuilder<TranscodeType> V() {
        return (AppRequestBuilder<TranscodeType>) super.V();
    }

    @NonNull
    @Override
    @CheckResult

    public AppRequestBuilder<TranscodeType> W() {
        return (AppRequestBuilder<TranscodeType>) super.W();
    }

    @NonNull
    @Override
    @CheckResult

    public AppRequestBuilder<TranscodeType> X() {
        return (AppRequestBuilder<TranscodeType>) super.X();
    }

    @NonNull
    @Override
    @CheckResult

    public AppRequestBuilder<TranscodeType> c0(int width, int height) {
        return (AppRequestBuilder<TranscodeType>) super.c0(width, height);
    }

    @NonNull
    @Override
    @CheckResult

    public AppRequestBuilder<TranscodeType> d0(@DrawableRes int resourceId) {
        return (AppRequestBuilder<TranscodeType>) super.d0(resourceId);
    }

    @NonNull
    @Override
    @CheckResult

    public AppRequestBuilder<TranscodeType> e0(@NonNull g priority) {
        return (AppRequestBuilder<TranscodeType>) super.e0(priority);
    }

    @NonNull
    @Override
    @CheckResult

    public <Y> AppRequestBuilder<TranscodeType> i0(
            @NonNull h<Y> option,
            @NonNull Y value) {
        return (AppRequestBuilder<TranscodeType>) super.i0(option, value);
    }


    @CheckResult
    @Override

    public AppRequestBuilder<TranscodeType> j0(@NonNull com.bumptech.glide.load.g key) {
        return (AppRequestBuilder<TranscodeType>) super.j0(key);
    }

    /**
     * sizeMultiplier must lie in the range 0 to 1, as annotated.
     */
    @NonNull
    @Override
    @CheckResult

    public AppRequestBuilder<TranscodeType> l0(
            @FloatRange(from = 0, to = 1) float sizeMultiplier) {
        return (AppRequestBuilder<TranscodeType>) super.l0(sizeMultiplier);
    }

    @NonNull
    @Override
    @CheckResult

    public AppRequestBuilder<TranscodeType> n0(boolean useAnimationPool) {
        return (AppRequestBuilder<TranscodeType>) super.n0(useAnimationPool);
    }

    @NonNull
    @Override
    @CheckResult

    public AppRequestBuilder<TranscodeType> o0(
            @NonNull com.bumptech.glide.load.m<Bitmap> transformation) {
        return (AppRequestBuilder<TranscodeType>) super.o0(transformation);
    }


    @Override
    @CheckResult

    public AppRequestBuilder<TranscodeType> s0(boolean isTransformationRequired) {
        return (AppRequestBuilder<TranscodeType>) super.s0(isTransformationRequired);
    }
}
