package com.pribenex.data.catalog

/** A named group of category names shown together in the category picker. */
data class CategoryGroup(
    val title: String,
    val items: List<String>
)
