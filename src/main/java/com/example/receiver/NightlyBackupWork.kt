/*
 * Performs the nightly cloud upload as one-time WorkManager work that needs a connected network.
 * doWork first combines the recorded agreement with each automatic switch into one consent scope,
 * and returns early as skipped when nothing qualifies. Otherwise it uploads the profile with that
 * scope. When contacts are allowed it also runs a full phonebook upload and an incremental contact
 * backup, then folds every failure flag into one decision. Every path, exceptions included,
 * records an outcome string before returning success, retry or failure; enqueue in the companion
 * starts the work.
 */
package com.example.receiver

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.example.data.db.WhoCallerDatabase
import com.example.data.repository.ContactsBackupConsentScope
import com.example.data.repository.UserPreferencesRepository
import com.example.data.sync.SupabasePhonebookSyncManager
import com.example.util.BackupAgreementDecision
import com.example.util.LocalProfileBackupManager
import com.example.util.SafeLog
import com.example.util.isBackupConsentRequired
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs the nightly cloud backup while the device is on a network: the profile snapshot through
 * [LocalProfileBackupManager.backupToCloud] and, when the address-book switch is on, a full phonebook
 * upload followed by [LocalProfileBackupManager.runIncrementalContactBackup]. Every run is recorded
 * as skipped, succeeded or failed.
 */
class NightlyBackupWork(
    appContext: Context,
    workerParams: WorkerParameters,
) : CoroutineWorker(appContext, workerParams) {

    override suspend fun doWork(): Result {
        // The body opens the database and makes blocking uploads, hence the IO dispatcher;
        // return@withContext ends the block early with its value.
        return withContext(Dispatchers.IO) {
            try {
                val appContext = applicationContext
                val consent = LocalProfileBackupManager.grantedBackupScope(appContext)
                val contactsAllowed = consent?.includesContacts == true &&
                    LocalProfileBackupManager.isAutomaticContactsBackupAllowed(appContext)
                val profileAllowed = consent?.includesProfile == true &&
                    LocalProfileBackupManager.isAutomaticProfileBackupAllowed(appContext)

                // Each part is shared only when there is both a recorded agreement to it and the
                // person has left its automatic switch ON. With no agreement at all we never look at
                // the switches.
                val scope = when {
                    // Example: the agreement covers both parts but the profile switch is off, so
                    // contactsAllowed is true and profileAllowed false, which selects CONTACTS.
                    contactsAllowed && profileAllowed -> ContactsBackupConsentScope.ALL
                    contactsAllowed -> ContactsBackupConsentScope.CONTACTS
                    profileAllowed -> ContactsBackupConsentScope.PROFILE
                    else -> null
                }
                // A null consent already makes both flags false and scope null; consent is tested
                // here only to pick the log message.
                if (consent == null || scope == null) {
                    LocalProfileBackupManager.recordAutomaticBackupRun(
                        appContext,
                        OUTCOME_SKIPPED,
                    )
                    SafeLog.i(
                        "NightlyBackupWork",
                        if (consent == null) {
                            "Nightly cloud backup skipped: the person has not agreed to share anything yet"
                        } else {
                            "Nightly cloud backup skipped: every automatic backup switch is off"
                        },
                    )
                    // A skipped night returns success, so WorkManager neither retries nor reruns
                    // this one-time request.
                    return@withContext Result.success()
                }

                val db = WhoCallerDatabase.getDatabase(appContext)
                val prefsRepository = UserPreferencesRepository(appContext)

                // The profile call runs on every night that gets past the skip check, even when
                // the scope is CONTACTS only.
                val profileResult = LocalProfileBackupManager.backupToCloud(appContext, db, prefsRepository, scope)
                // isFailure receives the consent-required flag and the success flag separately, so
                // a result that asks for consent is judged apart from a plain failure.
                val profileFailed = BackupAgreementDecision.isFailure(
                    profileResult.isBackupConsentRequired(),
                    profileResult.isSuccess,
                )

                // The address book travels separately and only when its automatic switch is on.
                var contactsIncluded = false
                var contactsFailed = false
                if (contactsAllowed) {
                    // The full and incremental uploads run one after the other whatever the first
                    // returns, so a failed full upload still leads to the incremental pass.
                    val fullUploaded = SupabasePhonebookSyncManager
                        .uploadAllPhonebookContacts(appContext)
                    val incrementalUploaded = LocalProfileBackupManager.runIncrementalContactBackup(appContext)
                    val consentRequired = fullUploaded.isBackupConsentRequired() ||
                        incrementalUploaded.isBackupConsentRequired()
                    // If either upload reports that consent is required, the address book is
                    // logged as not due, even when the other upload succeeded.
                    contactsIncluded = !consentRequired
                    // The success argument needs both uploads to succeed; with the full upload
                    // succeeding, the incremental failing and no consent required, this is
                    // isFailure(false, false).
                    contactsFailed = BackupAgreementDecision.isFailure(
                        consentRequired,
                        fullUploaded.isSuccess && incrementalUploaded.isSuccess,
                    )
                }

                // "Failed" is judged across both uploads: a contacts failure counts even when the
                // profile half went through.
                when (BackupAgreementDecision.decideNightlyRun(true, true, profileFailed || contactsFailed)) {
                    // Each branch records its outcome before returning, so the stored run history
                    // matches what WorkManager is told.
                    BackupAgreementDecision.NightlyRun.SKIPPED -> {
                        LocalProfileBackupManager.recordAutomaticBackupRun(appContext, OUTCOME_SKIPPED)
                        SafeLog.i("NightlyBackupWork", "Nightly cloud backup skipped: nothing was due")
                        Result.success()
                    }
                    BackupAgreementDecision.NightlyRun.SUCCEEDED -> {
                        LocalProfileBackupManager.recordAutomaticBackupRun(appContext, OUTCOME_SUCCEEDED)
                        SafeLog.i(
                            "NightlyBackupWork",
                            "Nightly cloud backup completed (address book ${if (contactsIncluded) "included" else "not due"})",
                        )
                        Result.success()
                    }
                    // A failed outcome is recorded on every attempt, including attempts that
                    // WorkManager will retry.
                    BackupAgreementDecision.NightlyRun.RETRY -> {
                        LocalProfileBackupManager.recordAutomaticBackupRun(appContext, OUTCOME_FAILED)
                        SafeLog.w("NightlyBackupWork", "Nightly cloud backup incomplete; retrying")
                        // runAttemptCount starts at 0, so with MAX_RETRY_ATTEMPTS at 3 the work
                        // runs at most four times: attempts 0, 1 and 2 retry, attempt 3 returns
                        // failure.
                        if (runAttemptCount < MAX_RETRY_ATTEMPTS) Result.retry() else Result.failure()
                    }
                }
            } catch (e: Exception) {
                // applicationContext is used directly because appContext is declared inside the
                // try block and is out of scope here.
                LocalProfileBackupManager.recordAutomaticBackupRun(
                    applicationContext,
                    OUTCOME_FAILED,
                )
                SafeLog.e("NightlyBackupWork", "Nightly cloud backup failed", e)
                // Retry a few times before giving up.
                if (runAttemptCount < MAX_RETRY_ATTEMPTS) Result.retry() else Result.failure()
            }
        }
    }

    companion object {
        /**
         * All enqueue calls share this name, so at most one nightly request is pending or running
         * under it at a time.
         */
        private const val UNIQUE_WORK_NAME = "whocaller_nightly_cloud_backup"
        private const val MAX_RETRY_ATTEMPTS = 3
        /**
         * Strings passed to recordAutomaticBackupRun; unlike the two constants above they are
         * visible outside this class.
         */
        const val OUTCOME_FAILED = "failed"
        const val OUTCOME_SKIPPED = "skipped"
        const val OUTCOME_SUCCEEDED = "succeeded"

        /**
         * Queues tonight's backup to run once the device is on a network. `KEEP` makes the call
         * idempotent if it is somehow invoked twice for the same night.
         */
        fun enqueue(context: Context) {
            // CONNECTED accepts any network, metered ones included; no backoff is set, so
            // Result.retry uses WorkManager's default backoff.
            val constraints = Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build()

            val request = OneTimeWorkRequest.Builder(NightlyBackupWork::class.java)
                .setConstraints(constraints)
                .build()

            WorkManager.getInstance(context).enqueueUniqueWork(
                UNIQUE_WORK_NAME,
                ExistingWorkPolicy.KEEP,
                request,
            )
        }
    }
}
