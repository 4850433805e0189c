/*
 * Judges whether a caller is spam by passing its phone, the whole entity, its comments and the
 * blocked name patterns to the detection engine.
 */
package com.example.ui.components

import com.example.data.model.CallerEntity
import com.example.data.model.PhoneCommentEntity
import com.example.util.SpamDetectionEngine

private suspend fun judgeCaller(
    caller: CallerEntity,
    comments: List<PhoneCommentEntity>,
    blockedNamePatterns: Set<String>,
): SpamDetectionEngine.SpamAnalysisResult {
    return SpamDetectionEngine.analyzeCaller(caller.phone, caller, comments, blockedNamePatterns)
}
