/*
 * Switches the view model's selected tab to the family shield tab.
 */
package com.example

import com.example.ui.WhoCallerTab
import com.example.ui.WhoCallerViewModel

fun showFamilyShield(viewModel: WhoCallerViewModel) = viewModel.selectTab(WhoCallerTab.FAMILY_SHIELD)
