package app.image;

/** The program's image loader, set by CGApp. */
public final class ImageLoaders {

    public static ImageLoader loader;

    private ImageLoaders() {
    }
}
