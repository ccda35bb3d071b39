/*
 * Registered as the AssetManager shadow from API 34, it reshapes the base shadow's listing so that
 * every listing in the tests names only the direct children of a folder.
 */
package kr.or.pridazo.ontimealarm;

import android.content.res.AssetManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager14;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Robolectric's AssetManager.list(dir) returns every file below dir with its sub-path
 * ("0_voice/voice_1.mp3"); Android returns the names directly in dir ("0_voice"). This shadow
 * gives the Android answer, which the app's media folders rely on.
 */
@Implements(value = AssetManager.class, minSdk = 34)
public class ShadowListingAssetManager extends ShadowArscAssetManager14 {

    @Implementation(minSdk = 34)
    protected static String[] nativeList(long ptr, String path) throws IOException {
        // The base shadow does the real listing; a null result is passed through unchanged.
        String[] entries = ShadowArscAssetManager14.nativeList(ptr, path);
        if (entries == null) {
            return null;
        }
        Set<String> names = new LinkedHashSet<>();
        for (String entry : entries) {
            // Split with limit 2 keeps only the first segment, so "0_voice/voice_1.mp3" becomes
            // "0_voice"; the LinkedHashSet drops repeats from files of one folder and keeps
            // first-seen order.
            names.add(entry.split("/", 2)[0]);
        }
        return names.toArray(new String[0]);
    }
}
