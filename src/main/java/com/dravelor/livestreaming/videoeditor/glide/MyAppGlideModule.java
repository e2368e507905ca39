/*
 * Empty subclass of Glide's AppGlideModule that overrides nothing, so the base defaults apply.
 */
package com.dravelor.livestreaming.videoeditor.glide;

public final class MyAppGlideModule extends com.bumptech.glide.module.AppGlideModule {
}
