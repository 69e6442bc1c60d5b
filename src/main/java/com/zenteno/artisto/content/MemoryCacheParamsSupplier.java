package com.zenteno.artisto.content;

import android.app.ActivityManager;
import android.content.Context;

import com.facebook.imagepipeline.cache.DefaultBitmapMemoryCacheParamsSupplier;
import com.facebook.imagepipeline.cache.MemoryCacheParams;

public class MemoryCacheParamsSupplier extends DefaultBitmapMemoryCacheParamsSupplier {
    public MemoryCacheParamsSupplier(Context context) {
        super((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
    }

    @Override
    public MemoryCacheParams get() {
        MemoryCacheParams memoryCacheParams = super.get();
        // Keeps every default limit and replaces only the total cache size with 15% of the heap
        // limit.
        return new MemoryCacheParams(calculateCacheSize(0.15f), memoryCacheParams.maxCacheEntries,
                memoryCacheParams.maxEvictionQueueSize, memoryCacheParams.maxEvictionQueueEntries,
                memoryCacheParams.maxCacheEntrySize);
    }

    private static int calculateCacheSize(float cachePart) {
        if (cachePart < 0.05f || cachePart > 0.8f) {
            throw new IllegalArgumentException("part must be between 0.05 and 0.8");
        }
        // Example: a heap limit of 268435456 bytes at 0.15 gives 268435456 × 0.15 ≈ 40265318 bytes.
        return Math.round((float) Runtime.getRuntime().maxMemory() * cachePart);
    }
}
