package com.pribenex.ui.moments

import androidx.compose.runtime.MutableState

// compiler-synthesized class
internal class MomentsScreenKtMomentsScreen931211(
    private val galleryImages: MutableState<List<String>>,
    private val galleryStartIndex: MutableState<Int>,
    private val showGallery: MutableState<Boolean>
) : (List<String>, Int) -> Unit {
    /**
     * Sets the list and start index before making the gallery visible, so it opens on the tapped
     * image.
     */
    override fun invoke(images: List<String>, index: Int) {
        `MomentsScreen$lambda$9`(galleryImages, images)
        `MomentsScreen$lambda$12`(galleryStartIndex, index)
        `MomentsScreen$lambda$15`(showGallery, true)
    }
}
