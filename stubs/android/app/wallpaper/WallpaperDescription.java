/*
 * Stand-in for android.app.wallpaper.WallpaperDescription, an SDK 36 class absent from SDK 35 that
 * Robolectric 4.18.1's wallpaper shadow names; without it getWallpaper() fails. Empty on purpose.
 */
package android.app.wallpaper;

public class WallpaperDescription {
}
