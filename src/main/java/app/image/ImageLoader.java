/*
 * Type of ImageLoaders.loader, which CGApp sets to a DefaultImageLoader.
 */
package app.image;

public interface ImageLoader {
}
