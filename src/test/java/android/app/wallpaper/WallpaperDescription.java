package android.app.wallpaper;

/**
 * Host workaround, tests only: Robolectric 4.18.1's wallpaper manager shadow names this Android 16
 * type in its method signatures, which the SDK 35 framework jar lacks, so the shadow could not be
 * loaded. No test or app code uses it.
 */
public final class WallpaperDescription {
}
