package com.example.ui.components

import com.example.data.model.CallerEntity
import com.example.data.model.PhoneCommentEntity

/**
 * The local reviews and the cloud caller record loaded for the caller profile.
 */
internal data class CallerProfileLoadParts(
    val localReviews: List<PhoneCommentEntity> = emptyList(),
    val cloudCaller: CallerEntity? = null,
)
