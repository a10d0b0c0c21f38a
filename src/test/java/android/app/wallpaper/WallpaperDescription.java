package android.app.wallpaper;

/**
 * Fills a gap in the test host: its WallpaperManager names this class, which its android-all jar
 * lacks.
 */
public final class WallpaperDescription {
}
