/*
 * Lists the three stages a scanner screen moves between.
 */
package com.example.ui.components

internal enum class ScannerStage { SOURCE, LIVE, EDIT }
