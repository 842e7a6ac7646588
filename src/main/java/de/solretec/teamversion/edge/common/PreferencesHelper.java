package de.solretec.teamversion.edge.common;

import de.solretec.teamversion.edge.data.mapper.PreferenceDataMapper;
import de.solretec.teamversion.edge.data.model.PreferenceData;
import de.solretec.teamversion.edge.data.repository.PreferenceDataRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

/**
 * All repository access in this helper locks on the shared repository instance, so each single
 * read, upsert or delete runs without another call from this helper interleaving.
 */
@Service
public class PreferencesHelper
{
    private static final Logger log = LoggerFactory.getLogger(PreferencesHelper.class);
    protected final PreferenceDataRepository preferenceDataRepository;

//-------------------------------------------------------------------------------------
// Preference Keys
//-------------------------------------------------------------------------------------

    public enum PreferenceKey
    {
        /**
         * Each string value is the key stored in the database. Changing one leaves rows saved
         * under the old string unreachable, even though the constant name stays the same.
         */
        INITIAL_REPLICATION_COMPLETED("initialReplicationCompleted"),
        LATEST_STARTUP_DATE("latestStartupDate"),
        PERIODIC_REPLICATE_ENABLED("periodicReplicateEnabled"),
        SYNC_RUNNING("syncRunning"),
        ATTACHMENT_PRELOAD_RUNNING("attachmentPreloadRunning"),
        SYNC_ERROR("syncError"),
        SYNC_CURRENT_STEP("syncCurrentStep"),
        SYNC_TYPE("syncType"),
        TRIGGER_SYNC("triggerSync"),
        LAST_LOGGED_IN_USER("lastLoggedInUser"),
        INITIAL_SYNC_FOR_CURRENT_USER("initialSyncForCurrentUser"),
        LATEST_SUCCESSFUL_SYNC_DATE("latestSuccessfulSyncDate"),
        LAST_USER_REMINDER_TO_SYNC_DATE("lastUserReminderToSyncDate"),
        SYNC_SHOULD_STOP("syncShouldStop"),
        SYNC_SHOULD_STOP_BECAUSE_OFFLINE("syncShouldStopBecauseOffline"),
        LATEST_SYNC_REASON("latestSyncReason"),
        FILE_UPLOAD_ERROR_MESSAGE("fileUploadErrorMessage"),
        APP_LOCALE("appLocale"),
        APP_TYPE("appType"),
        APP_VERSION("appVersion"),
        IS_CMU_UPLOAD_SYNC("isCmuUploadSync"),
        CMU_ADDED_DATE_LABEL_VALUES_TO_ALL_ILT("cmuAddedDateLabelValuesToAllILT"),
        CMU_LOCAL_SAMPLE_DATA_IMPORTED("cmuLocalSampleDataImported"),
        CMU_LOCAL_SAMPLE_DATA_IMPORTED_USER_ID("cmuLocalSampleDataImportedUserId"),
        TEAM_SAMPLE_DATA_IMPORT_COMPLETED("teamSampleDataImportCompleted"),
        SAMPLE_DATA_FILES_PRELOADED("samleDataFilesPreloaded"),
        DISCARDING_ALL_PRELOAD_JOBS("discardingAllPreloadJobs"),
        CHECK_BROKEN_CHANNELS("checkBrokenChannels"),
        FIRST_SYNC_WITH_NEW_METADATA_IMPLEMENTATION("firstSyncWithNewMetadataImplementation"),
        INSPECTIONS_UPDATED_DURING_BACKGROUND_JOB_IDS("inspectionsUpdatedDuringBackgroundJobIds"),
        REPLICATION_IN_PROGRESS_TOKEN("replicationInProgressToken"),
        INSPECTION_ITEM_METADATA_CATCH_UP_SCHEDULED("inspectionItemMetadataCatchUpScheduled");

        public final String value;

        public String getValue()
        {
            return value;
        }

        PreferenceKey(final String value)
        {
            this.value = value;
        }
    }

//-------------------------------------------------------------------------------------
// Get Preferences
//-------------------------------------------------------------------------------------

    /**
     * Check if preference exists in local DB.
     *
     * @param key Preference key
     * @return True if preference is found, otherwise false (also for a null key)
     */
    public boolean has(PreferenceKey key)
    {
        if (key == null) {
            return false;
        }

        String keyName = key.getValue();

        // Locks on the same monitor as set, compareAndSet and unset, so this check never sees a
        // write half-done by them.
        synchronized (preferenceDataRepository) {
            return preferenceDataRepository.findByKey(keyName).isPresent();
        }
    }

    /**
     * Retrieves preference of desired type from local DB.
     *
     * @param key Preference key
     * @param asClass Preference type class
     * @return Preference value or null
     * @param <T> Preference type
     */
    public <T> T get(PreferenceKey key, Class<T> asClass)
    {
        if (key == null) {
            return null;
        }

        String keyName = key.getValue();

        synchronized (preferenceDataRepository) {
            // Returns null both for a missing row and for a stored value that maps to null as
            // asClass.
            return preferenceDataRepository.findByKey(keyName)
                    .map(PreferenceDataMapper::toDomain)
                    .map(preferenceData -> preferenceData.getValueAs(asClass))
                    .orElse(null);
        }
    }

    /**
     * Retrieves preference of desired type from local DB.
     *
     * @param key Preference key
     * @param asClass Preference type class
     * @param defaultValue Default value for the specified preference type
     * @return Preference value or passed default value
     * @param <T> Preference type
     */
    public <T> T getOrDefault(PreferenceKey key, Class<T> asClass, T defaultValue)
    {
        // has and get each take the lock on their own. A row removed in between gives null instead
        // of the default. A row that exists with a value mapping to null also returns null, not
        // the default.
        return has(key) ? get(key, asClass) : defaultValue;
    }

//-------------------------------------------------------------------------------------
// Set Preferences
//-------------------------------------------------------------------------------------

    /**
     * Append a value to an existing preference in local DB.
     *
     * @param key         Preference key
     * @param value       Value to append
     * @param separator   Separator between appended value and existing value
     * @param withAlreadyContainsCheck if `true` the value is not appended when the existing value already contains it
     */
    private void append(PreferenceKey key, String value, String separator, boolean withAlreadyContainsCheck)
    {
        if (key == null) {
            return;
        }

        if (StringUtils.isBlank(value)) {
            return;
        }

        // A blank value changes nothing. Example: current "a", value "b", separator "," gives
        // "a,b". With no current value, the result is just "b".
        List<String> items = new ArrayList<>();
        // The read and the write in set run under one held lock, so the whole append is a
        // single atomic step.
        synchronized (preferenceDataRepository) {
            String current = getOrDefault(key, String.class, null);

            if (!StringUtils.isBlank(current)) {
                items.add(current);
                // The contains test works on substrings of the joined string, not on items. Value "b"
                // counts as present in "ab,c". Without the check, duplicates are appended.
                if (!withAlreadyContainsCheck || !current.contains(value))
                {
                    items.add(value);
                }
            } else {
                items.add(value);
            }
            set(key, items.stream().collect(Collectors.joining(separator)));
        }
    }

    /**
     * Append a value to an existing preference in local DB.
     *
     * @param key         Preference key
     * @param value       Value to append
     * @param separator   Separator between appended value and existing value
     */
    public void append(PreferenceKey key, String value, String separator)
    {
        this.append(key, value, separator, false);
    }

    /**
     * Append a value to an existing preference in local DB if not already there
     *
     * @param key         Preference key
     * @param value       Value to append
     * @param separator   Separator between appended value and existing value
     */
    public void appendIfNotAlreadyContains(PreferenceKey key, String value, String separator)
    {
        this.append(key, value, separator, true);
    }

    /**
     * Stores preference in local DB.
     *
     * @param key Preference key
     * @param value Preference value
     */
    public void set(PreferenceKey key, Object value)
    {
        if (key == null) {
            return;
        }

        String keyName = key.getValue();

        synchronized (preferenceDataRepository) {
            // Reuses the existing row, so saving updates it instead of adding a second row with
            // the same key.
            PreferenceData preferenceData = preferenceDataRepository.findByKey(keyName)
                    .map(PreferenceDataMapper::toDomain)
                    .orElseGet(() -> {
                        PreferenceData data = new PreferenceData();
                        data.setKey(keyName);
                        return data;
                    });

            // A null value is stored in the row rather than removing it, so has still returns
            // true. Only unset deletes the row.
            preferenceData.setValue(value);
            preferenceDataRepository.save(PreferenceDataMapper.toEntity(preferenceData));
        }
    }

    /**
     * Changes preference value in local DB if current value matches expected value.
     *
     * @param key Preference key
     * @param expectedValue Expected value to check against
     * @param newValue New value to set if expected value matches
     * @param asClass Type class of preference data object
     */
    public void compareAndSet(PreferenceKey key, Object expectedValue, Object newValue, Class<?> asClass)
    {
        if (key == null)
        {
            return;
        }

        String keyName = key.getValue();

        synchronized (preferenceDataRepository) {
            PreferenceData preferenceData = preferenceDataRepository.findByKey(keyName)
                    .map(PreferenceDataMapper::toDomain)
                    .orElseGet(() -> {
                        PreferenceData data = new PreferenceData();
                        data.setKey(keyName);
                        return data;
                    });

            // For a key with no row, this reads from the fresh, unsaved object.
            Object currentValue = preferenceData.getValueAs(asClass);

            // Boolean values are compared with null treated as false
            boolean matchesExpected = asClass.equals(Boolean.class)
                    ? BooleanUtils.toBoolean((Boolean) currentValue) == BooleanUtils.toBoolean((Boolean) expectedValue)
                    : Objects.equals(currentValue, expectedValue);

            // On a match with no existing row, save creates the row.
            if (matchesExpected) {
                preferenceData.setValue(newValue);
                preferenceDataRepository.save(PreferenceDataMapper.toEntity(preferenceData));
            }
        }
    }

//-------------------------------------------------------------------------------------
// Unset Preferences
//-------------------------------------------------------------------------------------

    /**
     * Remove preference from local DB.
     *
     * @param key Preference key
     */
    public void unset(PreferenceKey key)
    {
        if (key == null) {
            return;
        }

        unset(List.of(key));
    }

    /**
     * Remove preferences from local DB.
     *
     * @param keys Preference key
     */
    public void unset(List<PreferenceKey> keys)
    {
        if (CollectionUtils.isEmpty(keys)) {
            return;
        }

        // A null element in the list throws here. Keys without a stored row are skipped by the
        // delete.
        List<String> keyNames = keys.stream().map(PreferenceKey::getValue).toList();

        synchronized (preferenceDataRepository) {
            preferenceDataRepository.deleteAll(preferenceDataRepository.findByKeyIn(keyNames));
        }
    }

//-------------------------------------------------------------------------------------
// Reset Preferences
//-------------------------------------------------------------------------------------

    /**
     * Removes the replication, sync and preload state preferences from local DB.
     */
    public void resetDefaults()
    {
        // Keys outside this list stay stored, for example LAST_LOGGED_IN_USER, APP_LOCALE and
        // LATEST_SUCCESSFUL_SYNC_DATE.
        unset(List.of(
                PreferenceKey.INITIAL_REPLICATION_COMPLETED,
                PreferenceKey.PERIODIC_REPLICATE_ENABLED,
                PreferenceKey.SYNC_RUNNING,
                PreferenceKey.ATTACHMENT_PRELOAD_RUNNING,
                PreferenceKey.DISCARDING_ALL_PRELOAD_JOBS,
                PreferenceKey.SYNC_CURRENT_STEP,
                PreferenceKey.SYNC_ERROR,
                PreferenceKey.SYNC_SHOULD_STOP,
                PreferenceKey.SYNC_SHOULD_STOP_BECAUSE_OFFLINE,
                PreferenceKey.SYNC_TYPE,
                PreferenceKey.FILE_UPLOAD_ERROR_MESSAGE,
                PreferenceKey.CMU_ADDED_DATE_LABEL_VALUES_TO_ALL_ILT,
                PreferenceKey.INITIAL_SYNC_FOR_CURRENT_USER,
                PreferenceKey.SAMPLE_DATA_FILES_PRELOADED
        ));
    }

    /**
     * Removes the error preferences in preparation for attachment loading
     */
    public void resetErrorsBeforeAttachmentLoading()
    {
        unset(List.of(
                PreferenceKey.SYNC_ERROR,
                PreferenceKey.DISCARDING_ALL_PRELOAD_JOBS,
                PreferenceKey.FILE_UPLOAD_ERROR_MESSAGE
        ));
    }

    public PreferencesHelper(final PreferenceDataRepository preferenceDataRepository)
    {
        this.preferenceDataRepository = preferenceDataRepository;
    }
}
