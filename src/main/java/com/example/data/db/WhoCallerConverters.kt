/*
 * Room type converters that store each enum as its constant name in a text column and read it
 * back. Writing turns null into null, but reading turns null or an unknown name into a fixed
 * default constant for each enum, so a row with a stale or misspelt value still loads. Because of
 * this, a null written from a nullable field comes back as the default, not as null.
 */
package com.example.data.db

import androidx.room.TypeConverter
import com.example.data.model.BusinessMessageDirection
import com.example.data.model.BusinessMessageStatus
import com.example.data.model.CallType
import com.example.data.model.TagType
import com.example.data.model.TemplateCategory
import com.example.data.model.TemplateChannel
import com.example.data.model.TemplateHeaderType

class WhoCallerConverters {
    @TypeConverter
    fun fromCallType(callType: CallType?): String? = callType?.name

    @TypeConverter
    fun toCallType(value: String?): CallType = try {
        // Only this reader uppercases the stored text before lookup, so a stored "incoming" still
        // maps to INCOMING; every other reader here is case-sensitive.
        if (value != null) CallType.valueOf(value.uppercase()) else CallType.INCOMING
    } catch (_: Exception) { CallType.INCOMING }

    @TypeConverter
    fun fromTemplateCategory(cat: TemplateCategory?): String? = cat?.name

    @TypeConverter
    fun toTemplateCategory(value: String?): TemplateCategory = try {
        // An exact match is needed, so a name written in another case or a constant later renamed
        // falls back to MARKETING.
        if (value != null) TemplateCategory.valueOf(value) else TemplateCategory.MARKETING
    } catch (_: Exception) { TemplateCategory.MARKETING }

    @TypeConverter
    fun fromTemplateChannel(channel: TemplateChannel?): String? = channel?.name

    @TypeConverter
    fun toTemplateChannel(value: String?): TemplateChannel = try {
        if (value != null) TemplateChannel.valueOf(value) else TemplateChannel.WHATSAPP
    } catch (_: Exception) { TemplateChannel.WHATSAPP }

    @TypeConverter
    fun fromTemplateHeaderType(header: TemplateHeaderType?): String? = header?.name

    @TypeConverter
    fun toTemplateHeaderType(value: String?): TemplateHeaderType = try {
        if (value != null) TemplateHeaderType.valueOf(value) else TemplateHeaderType.NONE
    } catch (_: Exception) { TemplateHeaderType.NONE }

    @TypeConverter
    fun fromMessageDirection(dir: BusinessMessageDirection?): String? = dir?.name

    @TypeConverter
    fun toMessageDirection(value: String?): BusinessMessageDirection = try {
        if (value != null) BusinessMessageDirection.valueOf(value) else BusinessMessageDirection.OUTGOING
    } catch (_: Exception) { BusinessMessageDirection.OUTGOING }

    @TypeConverter
    fun fromMessageStatus(status: BusinessMessageStatus?): String? = status?.name

    @TypeConverter
    fun toMessageStatus(value: String?): BusinessMessageStatus = try {
        if (value != null) BusinessMessageStatus.valueOf(value) else BusinessMessageStatus.SENT
    } catch (_: Exception) { BusinessMessageStatus.SENT }

    @TypeConverter
    fun fromTagType(type: TagType?): String? = type?.name

    @TypeConverter
    fun toTagType(value: String?): TagType = try {
        if (value != null) TagType.valueOf(value) else TagType.BUSINESS
    } catch (_: Exception) { TagType.BUSINESS }
}
