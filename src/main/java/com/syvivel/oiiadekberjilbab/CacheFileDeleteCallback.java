/*
 * Callback used when a merged cache file is deleted; it keeps the service and path but ignores the
 * result.
 */
package com.syvivel.oiiadekberjilbab;

final class CacheFileDeleteCallback implements FileDeleter.Callback {
    final AudioCacheService service;
    final String filePath;

    CacheFileDeleteCallback(AudioCacheService service, String filePath) {
        this.service = service;
        this.filePath = filePath;
    }

    public final void onComplete(final boolean success) {
        // The result is ignored
    }
}
