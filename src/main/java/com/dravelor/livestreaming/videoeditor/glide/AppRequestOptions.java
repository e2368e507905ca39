package com.dravelor.livestreaming.videoeditor.glide;

import android.graphics.Bitmap;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.FloatRange;
import androidx.annotation.NonNull;

import com.bumptech.glide.g;
import com.bumptech.glide.load.h;
import com.bumptech.glide.load.o.j;
import com.bumptech.glide.p.f;

/**
 * Each override delegates to the superclass and narrows the result to AppRequestOptions so chained
 * calls keep this type. The casts hold only while the superclass returns this instance or one of
 * the same runtime class.
 */
public final class AppRequestOptions extends f implements Cloneable {

    @CheckResult
    @Override

    public AppRequestOptions clone() {
        // Object.clone keeps the runtime class, so this cast holds.
        return (AppRequestOptions) super.clone();
    }

    @CheckResult
    @Override

    public AppRequestOptions j(Class<?> decodeClass) {
        return (AppRequestOptions) super.j(decodeClass);
    }

    @CheckResult
    @Override

    public AppRequestOptions k(j diskCacheStrategy) {
        return (AppRequestOptions) super.k(diskCacheStrategy);
    }

    @CheckResult
    @Override

    public AppRequestOptions l(com.bumptech.glide.load.q.d.m downsampleStrategy) {
        return (AppRequestOptions) super.l(downsampleStrategy);
    }

    @CheckResult
    @Override
    public AppRequestOptions m(@DrawableRes int resourceId) {
        return (AppRequestOptions) super.m(resourceId);
    }

    @Override
    public AppRequestOptions T() {
        super.T();
        return this;
    }

    @CheckResult
    @Override

    public AppRequestOptions V() {
        return (AppRequestOptions) super.V();
    }

    @CheckResult
    @Override

    public AppRequestOptions W() {
        return (AppRequestOptions) super.W();
    }

    @CheckResult
    @Override

    public AppRequestOptions X() {
        return (AppRequestOptions) super.X();
    }

    @CheckResult
    @Override

    public AppRequestOptions c0(int overrideWidth, int overrideHeight) {
        return (AppRequestOptions) super.c0(overrideWidth, overrideHeight);
    }

    @CheckResult
    @Override
    public AppRequestOptions d0(@DrawableRes int resourceId) {
        return (AppRequestOptions) super.d0(resourceId);
    }

    @CheckResult
    @Override

    public AppRequestOptions e0(@NonNull g priority) {
        return (AppRequestOptions) super.e0(priority);
    }

    @CheckResult
    @Override

    public <Y> AppRequestOptions i0(@NonNull h<Y> option, @NonNull Y value) {
        return (AppRequestOptions) super.i0(option, value);
    }

    @CheckResult
    @Override

    public AppRequestOptions j0(@NonNull com.bumptech.glide.load.g key) {
        return (AppRequestOptions) super.j0(key);
    }

    /**
     * sizeMultiplier must lie in the range 0 to 1, as annotated.
     */
    @CheckResult
    @Override

    public AppRequestOptions l0(@FloatRange(from = 0, to = 1) float sizeMultiplier) {
        return (AppRequestOptions) super.l0(sizeMultiplier);
    }

    @CheckResult
    @Override

    public AppRequestOptions n0(boolean useAnimationPool) {
        return (AppRequestOptions) super.n0(useAnimationPool);
    }

    @CheckResult
    @Override

    public AppRequestOptions o0(@NonNull com.bumptech.glide.load.m<Bitmap> transformation) {
        return (AppRequestOptions) super.o0(transformation);
    }

    @CheckResult
    @Override

    public AppRequestOptions s0(boolean isTransformationRequired) {
        return (AppRequestOptions) super.s0(isTransformationRequired);
    }


    @CheckResult
    @Override

    public AppRequestOptions a(@NonNull com.bumptech.glide.p.a_2<?> o) {
        return (AppRequestOptions) super.a(o);
    }

    @Override
    public AppRequestOptions c() {
        return (AppRequestOptions) super.c();
    }

    @CheckResult
    @Override

    public AppRequestOptions f() {
        return (AppRequestOptions) super.f();
    }


}
