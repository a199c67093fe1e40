/*
 * Constant strings that tag the zoomable image viewer's page and close controls.
 */
package com.pribenex.ui.components

object ZoomableImageViewerTags {
  const val PAGE = "zoomable_image_page"
  const val CLOSE = "zoomable_image_close"
}
