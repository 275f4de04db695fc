/*
 * An immutable record for one catalogue entry, compared and copied by its five values.
 */
package com.daldeto.theme

data class DataCell(
    val name: String,
    val packageName: String,
    val thumbUrl: String,
    val downloadCounts: Int,
    val time: Long
)
