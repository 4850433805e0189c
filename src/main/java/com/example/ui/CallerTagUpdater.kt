/*
 * Sets or clears a caller's label, refreshes the open details if they show this phone, and emits a
 * toast.
 */
package com.example.ui

class CallerTagUpdater(private val clean: String, private val viewModel: WhoCallerViewModel, private val phone: String) {
        suspend operator fun invoke() {
            // Blank labels and "Unknown" are still stored, but are not added to the custom tag
            // list. A joined label ("Dentist, Tennis") adds each of its labels on its own.
            clean.split(",").map { it.trim() }.forEach { label ->
                if (label.isNotBlank() && !label.equals("Unknown", ignoreCase = true)) viewModel.addCustomTagSync(label)
            }
            viewModel.repository.updateCallerTag(phone, clean)
            // Only details for this same phone are updated.
            if (viewModel._selectedCallerDetails.value?.phone == phone) {
                viewModel._selectedCallerDetails.value = viewModel._selectedCallerDetails.value?.copy(tag = clean)
            }
            viewModel._toastEvent.emit(
                if (clean.isNotBlank()) "Label set to \"$clean\"" else "Label removed"
            )
        }
    }
