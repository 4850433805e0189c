/*
 * Producer body for a Compose produceState Boolean: it turns the grouped raw phone into a lookup
 * key, awaits the phonebook check, and publishes the answer.
 */
package com.example.ui.screens

import android.content.Context
import androidx.compose.runtime.ProduceStateScope
import com.example.util.ContactLookupHelper

suspend fun ProduceStateScope<Boolean>.phonebookMemberLookup(context: Context, grouped: GroupedCallLog) {
    val phoneKey = callLogKey(grouped.rawPhone)
    value = ContactLookupHelper.isContactInPhonebookAsync(context, phoneKey)
}
