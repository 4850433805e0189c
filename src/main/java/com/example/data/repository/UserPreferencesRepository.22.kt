/*
 * Defines the typed DataStore Preferences keys under which the app stores staff identity, SIM
 * verification, pinned contacts, AI toggles, tag sets, action visibility, organization profile,
 * mail server and world clock settings. Each key pairs a stored name with a value type (Boolean,
 * Int, String or Set<String>). Any code that reads or edits the preference store must use these
 * same keys to see the same values. Some keys are reached directly as properties and others
 * through getter functions. Nothing here reads or writes data itself.
 */
package com.example.data.repository

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.stringSetPreferencesKey

/**
 * The class holds no state, and Keys is a nested object rather than an inner one, so its keys are
 * reached as UserPreferencesRepository.Keys without creating an instance.
 */
class UserPreferencesRepository {

    /**
     * Preference keys for staff, AI, tag, action, organization, mail and world clock settings.
     * Keys declared elsewhere in the class are exposed here through getter functions.
     */
    object Keys {
        /**
         * The string given to each key factory is the name the value is saved under, so changing
         * it makes values saved earlier unreachable. Two keys sharing one name would address the
         * same stored entry even if their value types differ.
         */
        val STAFF_PHONE = stringPreferencesKey("staff_phone")
        val STAFF_ROLE = stringPreferencesKey("staff_role")
        val STAFF_DEPARTMENT = stringPreferencesKey("staff_department")
        /**
         * A key that has never been written reads back as null rather than false, so each caller
         * picks its own default and can tell a value that was never set apart from one set to
         * false.
         */
        val IS_SIM_VERIFIED = booleanPreferencesKey("is_sim_verified")
        /**
         * Stored as an Int, and nothing here limits its range, so any slot number written is kept
         * as is.
         */
        val SIM_VERIFIED_SLOT = intPreferencesKey("sim_verified_slot")
        val SIM_VERIFIED_CARRIER = stringPreferencesKey("sim_verified_carrier")
        val STAFF_PARENT_COMPANY = stringPreferencesKey("staff_parent_company")
        val STAFF_PARENT_PHONE = stringPreferencesKey("staff_parent_phone")
        /**
         * String-set keys hold a Set, so saving the same entry twice leaves one element, and
         * reading the set back gives no guaranteed order.
         */
        val PINNED_CONTACTS_SET = stringSetPreferencesKey("pinned_contacts_set")
        val PINNED_CONTACTS_ENABLED = booleanPreferencesKey("pinned_contacts_enabled")
        val PINNED_CONTACTS_MODIFIED_BY_USER = booleanPreferencesKey("pinned_contacts_modified_by_user")
        val VENOM_AI_MASTER_ENABLED = booleanPreferencesKey("venom_ai_master_enabled")
        val SPIDEY_AI_ENABLED = booleanPreferencesKey("spidey_ai_enabled")
        /**
         * The AI settings come as groups of enabled, choice-made and default-settled flags, each
         * stored on its own. Writing one never changes the others, so code that relies on them
         * agreeing must update them together.
         */
        val SPIDEY_AI_CHOICE_MADE = booleanPreferencesKey("spidey_ai_choice_made")
        val SPIDEY_AI_DEFAULT_SETTLED = booleanPreferencesKey("spidey_ai_default_settled")
        val TRON_AI_ENABLED = booleanPreferencesKey("tron_ai_enabled")
        val TRON_AI_CHOICE_MADE = booleanPreferencesKey("tron_ai_choice_made")
        val TRON_AI_DEFAULT_SETTLED = booleanPreferencesKey("tron_ai_default_settled")
        val MULTI_TAG_CONSENT_GRANTED = booleanPreferencesKey("multi_tag_consent_granted")
        val EXPANDED_PINS_CONSENT_GRANTED = booleanPreferencesKey("expanded_pins_consent_granted")
        val VOICE_CALLER_ANNOUNCEMENT_ENABLED = booleanPreferencesKey("voice_caller_announcement_enabled")
        val CLOUD_TAGS_FAVORITES_PREMIUM_ENABLED = booleanPreferencesKey("cloud_tags_favorites_premium_enabled")
        /**
         * The three MIGRATED_V1 keys are independent Booleans, one per setting area. Each stays
         * absent, and reads as null, until something writes it.
         */
        val CLOUD_TAGS_DEFAULT_ON_MIGRATED_V1 = booleanPreferencesKey("cloud_tags_default_on_migrated_v1")
        val CLOUD_LOOKUP_DEFAULT_ON_MIGRATED_V1 = booleanPreferencesKey("cloud_lookup_default_on_migrated_v1")
        val CONTACT_TAGS_DEFAULT_ON_MIGRATED_V1 = booleanPreferencesKey("contact_tags_default_on_migrated_v1")
        /**
         * Personal and business custom tags live under separate keys, so the same tag text can
         * appear in both sets without one overwriting the other.
         */
        val PERSONAL_CUSTOM_TAGS_SET = stringSetPreferencesKey("personal_custom_tags_set")
        val BUSINESS_CUSTOM_TAGS_SET = stringSetPreferencesKey("business_custom_tags_set")
        val DEFAULT_TAB_BUSINESS_ENABLED = booleanPreferencesKey("default_tab_business_enabled")
        val SHOW_WHATSAPP_ACTIONS_ENABLED = booleanPreferencesKey("show_whatsapp_actions_enabled")
        val SHOW_CONTACT_TAGS_ENABLED = booleanPreferencesKey("show_contact_tags_enabled")
        /**
         * Each getter returns the same key object on every call. DataStore matches keys by name,
         * so using the getter gives the same result as building an equal key, but it keeps the
         * stored name defined in one place.
         */
        fun getSHOW_CLOUD_LOOKUP_ENABLED(): Preferences.Key<Boolean> = SHOW_CLOUD_LOOKUP_ENABLED
        fun getSHOW_QUICK_ACTIONS_ENABLED(): Preferences.Key<Boolean> = SHOW_QUICK_ACTIONS_ENABLED
        fun getSHOW_FAVORITE_ACTIONS_ENABLED(): Preferences.Key<Boolean> = SHOW_FAVORITE_ACTIONS_ENABLED
        fun getSHOW_COMMENT_ACTIONS_ENABLED(): Preferences.Key<Boolean> = SHOW_COMMENT_ACTIONS_ENABLED
        fun getSHOW_NOTES_ACTIONS_ENABLED(): Preferences.Key<Boolean> = SHOW_NOTES_ACTIONS_ENABLED
        fun getSHOW_FILES_VAULT_ACTIONS_ENABLED(): Preferences.Key<Boolean> = SHOW_FILES_VAULT_ACTIONS_ENABLED
        fun getSHOW_GOOGLE_MEET_ACTIONS_ENABLED(): Preferences.Key<Boolean> = SHOW_GOOGLE_MEET_ACTIONS_ENABLED
        fun getSHOW_RATE_REVIEW_ACTIONS_ENABLED(): Preferences.Key<Boolean> = SHOW_RATE_REVIEW_ACTIONS_ENABLED
        fun getCALL_ACTION_DRAWER_ENABLED(): Preferences.Key<Boolean> = CALL_ACTION_DRAWER_ENABLED
        fun getSHOW_FOLLOW_UP_ACTIONS_ENABLED(): Preferences.Key<Boolean> = SHOW_FOLLOW_UP_ACTIONS_ENABLED
        fun getSHOW_PIN_ACTIONS_ENABLED(): Preferences.Key<Boolean> = SHOW_PIN_ACTIONS_ENABLED
        fun getSHOW_COPY_ACTION_ENABLED(): Preferences.Key<Boolean> = SHOW_COPY_ACTION_ENABLED
        fun getCOLLAPSIBLE_ACTION_ICONS_ENABLED(): Preferences.Key<Boolean> = COLLAPSIBLE_ACTION_ICONS_ENABLED
        fun getHEADER_ACTION_ICONS_COLLAPSED(): Preferences.Key<Boolean> = HEADER_ACTION_ICONS_COLLAPSED
        fun getHEADER_VOICE_SEARCH_ENABLED(): Preferences.Key<Boolean> = HEADER_VOICE_SEARCH_ENABLED
        fun getWORK_MODE_HEADER_ENABLED(): Preferences.Key<Boolean> = WORK_MODE_HEADER_ENABLED
        fun getFAMILY_VISIBLE_IN_HEADER(): Preferences.Key<Boolean> = FAMILY_VISIBLE_IN_HEADER
        /**
         * JSON payloads are kept as plain strings, and DataStore does not check their contents, so
         * parsing and any handling of malformed or empty text falls to whoever reads them.
         */
        val FAVORITE_CATEGORIES_JSON = stringPreferencesKey("favorite_categories_json")
        /**
         * Custom categories are an unordered Set<String>, which is why their order is kept under a
         * separate String key.
         */
        fun getCUSTOM_FAVORITE_CATEGORIES(): Preferences.Key<Set<String>> = CUSTOM_FAVORITE_CATEGORIES
        fun getFAVORITE_CATEGORIES_ORDER(): Preferences.Key<String> = FAVORITE_CATEGORIES_ORDER
        fun getFAVORITE_CATEGORY_COLORS_JSON(): Preferences.Key<String> = FAVORITE_CATEGORY_COLORS_JSON
        fun getFAVORITE_CATEGORY_ORDER_JSON(): Preferences.Key<String> = FAVORITE_CATEGORY_ORDER_JSON
        fun getCUSTOM_TAGS_ORDER(): Preferences.Key<String> = CUSTOM_TAGS_ORDER
        /**
         * Hidden tags are also a set, so hiding the same tag twice stores it once.
         */
        fun getHIDDEN_TAGS_SET(): Preferences.Key<Set<String>> = HIDDEN_TAGS_SET
        fun getNOTES_TEMPLATES_ORDER(): Preferences.Key<String> = NOTES_TEMPLATES_ORDER
        fun getNOTES_TEMPLATES_COLORS_JSON(): Preferences.Key<String> = NOTES_TEMPLATES_COLORS_JSON
        fun getBUSINESS_ORGANIZATION_TYPE(): Preferences.Key<String> = BUSINESS_ORGANIZATION_TYPE
        fun getBUSINESS_ORG_ROLE(): Preferences.Key<String> = BUSINESS_ORG_ROLE
        fun getBUSINESS_ROLE_LOCKED(): Preferences.Key<Boolean> = BUSINESS_ROLE_LOCKED
        fun getSTAFF_PERM_LEAD_EXPORT(): Preferences.Key<Boolean> = STAFF_PERM_LEAD_EXPORT
        fun getSTAFF_PERM_GPS_RADAR(): Preferences.Key<Boolean> = STAFF_PERM_GPS_RADAR
        fun getSTAFF_PERM_CALL_TELEMETRY(): Preferences.Key<Boolean> = STAFF_PERM_CALL_TELEMETRY
        fun getSTAFF_PERM_VENOM_SCREENING(): Preferences.Key<Boolean> = STAFF_PERM_VENOM_SCREENING
        fun getCONTACT_FILES_VAULT_ENABLED(): Preferences.Key<Boolean> = CONTACT_FILES_VAULT_ENABLED
        fun getSMART_ALARM_ENABLED(): Preferences.Key<Boolean> = SMART_ALARM_ENABLED
        fun getFAMILY_SHIELD_GPS_ENABLED(): Preferences.Key<Boolean> = FAMILY_SHIELD_GPS_ENABLED
        fun getBUSINESS_CRM_PIPELINE_ENABLED(): Preferences.Key<Boolean> = BUSINESS_CRM_PIPELINE_ENABLED
        fun getWEATHER_CARD_ENABLED(): Preferences.Key<Boolean> = WEATHER_CARD_ENABLED
        fun getWORLD_CLOCK_ENABLED(): Preferences.Key<Boolean> = WORLD_CLOCK_ENABLED
        fun getWORLD_CLOCK_CITIES_JSON(): Preferences.Key<String> = WORLD_CLOCK_CITIES_JSON
        fun getORG_CODE(): Preferences.Key<String> = ORG_CODE
        fun getORG_COMPANY_NAME(): Preferences.Key<String> = ORG_COMPANY_NAME
        fun getORG_OWNER_NAME(): Preferences.Key<String> = ORG_OWNER_NAME
        fun getORG_OWNER_PHONE(): Preferences.Key<String> = ORG_OWNER_PHONE
        fun getORG_OWNER_EMAIL(): Preferences.Key<String> = ORG_OWNER_EMAIL
        fun getORG_INDUSTRY(): Preferences.Key<String> = ORG_INDUSTRY
        fun getORG_ADDRESS(): Preferences.Key<String> = ORG_ADDRESS
        fun getORG_WEBSITE(): Preferences.Key<String> = ORG_WEBSITE
        fun getORG_TAX_ID(): Preferences.Key<String> = ORG_TAX_ID
        /**
         * Employee count is an Int key while the other organization fields are Strings, so it must
         * be written and read as an Int value.
         */
        fun getORG_EMPLOYEE_COUNT(): Preferences.Key<Int> = ORG_EMPLOYEE_COUNT
        fun getORG_WORKING_HOURS(): Preferences.Key<String> = ORG_WORKING_HOURS
        /**
         * IMAP and SMTP each have their own host, port, username, password and SSL keys, so the
         * two servers are configured separately even when their values are the same.
         */
        fun getIMAP_HOST(): Preferences.Key<String> = IMAP_HOST
        /**
         * Ports and the sync interval are Int keys with no range check here, so a port outside 0
         * to 65535 or a zero or negative interval would be stored unchanged.
         */
        fun getIMAP_PORT(): Preferences.Key<Int> = IMAP_PORT
        fun getIMAP_USERNAME(): Preferences.Key<String> = IMAP_USERNAME
        fun getIMAP_PASSWORD(): Preferences.Key<String> = IMAP_PASSWORD
        fun getIMAP_SSL_ENABLED(): Preferences.Key<Boolean> = IMAP_SSL_ENABLED
        fun getIMAP_SYNC_INTERVAL_MINUTES(): Preferences.Key<Int> = IMAP_SYNC_INTERVAL_MINUTES
        fun getSMTP_HOST(): Preferences.Key<String> = SMTP_HOST
        fun getSMTP_PORT(): Preferences.Key<Int> = SMTP_PORT
        fun getSMTP_USERNAME(): Preferences.Key<String> = SMTP_USERNAME
        fun getSMTP_PASSWORD(): Preferences.Key<String> = SMTP_PASSWORD
        fun getSMTP_SSL_ENABLED(): Preferences.Key<Boolean> = SMTP_SSL_ENABLED
        fun getSMTP_FROM_NAME(): Preferences.Key<String> = SMTP_FROM_NAME
        fun getSMTP_FROM_EMAIL(): Preferences.Key<String> = SMTP_FROM_EMAIL
        /**
         * Mail sync has its own on/off Boolean, separate from the IMAP interval key, so turning
         * sync off leaves the stored interval in place.
         */
        fun getMAIL_SYNC_ENABLED(): Preferences.Key<Boolean> = MAIL_SYNC_ENABLED
        fun getWHATSAPP_PREFERRED_APP(): Preferences.Key<String> = WHATSAPP_PREFERRED_APP
        /**
         * The auto-templates flag is a Boolean independent of SHOW_WHATSAPP_ACTIONS_ENABLED, so
         * either can be on while the other is off.
         */
        fun getWHATSAPP_AUTO_TEMPLATES_ENABLED(): Preferences.Key<Boolean> = WHATSAPP_AUTO_TEMPLATES_ENABLED
    }
}
