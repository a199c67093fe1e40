/*
 * Gives filled Material icons short names by the role screens use them for, such as calendar, trip
 * or search, so a screen refers to one name here and swapping an icon here changes every use.
 */
package com.pribenex.ui.theme

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarToday
import androidx.compose.material.icons.filled.Done
import androidx.compose.material.icons.filled.Flight
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material.icons.filled.PhotoLibrary
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.filled.Warning

object AppIcons {
    val calendar = Icons.Default.CalendarToday
    val trip = Icons.Default.Flight
    val gallery = Icons.Default.PhotoLibrary
    val locate = Icons.Default.MyLocation
    val search = Icons.Default.Search
    val Sync = Icons.Default.Sync
    val Done = Icons.Default.Done
    val Warning = Icons.Default.Warning
}
