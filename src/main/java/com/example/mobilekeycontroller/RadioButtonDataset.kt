/*
 * Pairs radio label options with a group number and tracks the chosen label.
 */
package com.example.mobilekeycontroller

data class RadioButtonDataset (
    val labels: Array<String>,
    val group: Int)
{
    /**
     * Starts null; copy, equals and hashCode ignore it because it is outside the constructor.
     */
    var selectedValue: String? = null
}
