/*
 * Core-package names for the app image loader holder and its default implementation.
 */
package cloud.gaming.client.core.image

typealias ImageLoaders = app.image.ImageLoaders

typealias ImageLoaderImpl = app.image.DefaultImageLoader
