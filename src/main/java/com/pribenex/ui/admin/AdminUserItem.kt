/*
 * Holds one user's id, name, phone and creation time as strings.
 */
package com.pribenex.ui.admin

data class AdminUserItem(
    val userId: String,
    val username: String,
    val phone: String,
    val createdAt: String
)
