/*
 * Delegates Glide's module hooks to one MyAppGlideModule instance: options, component registration
 * and the manifest-parsing switch all pass straight through to appGlideModule. No module class is
 * excluded. The request manager factory builds an AppRequestManager for each lifecycle and tree
 * node Glide hands it. As a result, every RequestManager Glide creates through this module is of
 * that type.
 */
package com.bumptech.glide;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.dravelor.livestreaming.videoeditor.glide.AppRequestManager;
import com.dravelor.livestreaming.videoeditor.glide.MyAppGlideModule;

import java.util.Collections;
import java.util.Set;

/**
 * Stands in for the class Glide's annotation processor generates for the app's module: Glide looks it
 * up by this name, and its factory makes every request manager an AppRequestManager (GlideHelper casts).
 */
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    private final MyAppGlideModule appGlideModule = new MyAppGlideModule();

    /**
     * The context argument is ignored; all state lives in appGlideModule.
     */
    public GeneratedAppGlideModuleImpl(Context context) {
    }

    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return appGlideModule.isManifestParsingEnabled();
    }

    @NonNull
    @Override
    Set<Class<?>> getExcludedModuleClasses() {
        // An empty set, so no module found by manifest parsing is skipped.
        return Collections.emptySet();
    }

    @NonNull
    @Override
    RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        return new RequestManagerRetriever.RequestManagerFactory() {
            @NonNull
            @Override
            public RequestManager build(@NonNull Glide glide, @NonNull Lifecycle lifecycle,
                                        @NonNull RequestManagerTreeNode treeNode, @NonNull Context context) {
                // Each call yields a new AppRequestManager bound to the lifecycle and tree node
                // Glide passes in.
                return new AppRequestManager(glide, lifecycle, treeNode, context);
            }
        };
    }
}
