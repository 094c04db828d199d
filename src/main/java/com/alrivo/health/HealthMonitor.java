/*
 * Query contract for health records, each returning a HealthRecordCollection: a count from a start
 * time, a time window, one record by id, or a window limited to issues or status changes.
 */
package com.alrivo.health;

import com.alrivo.uuid.UUID;

public interface HealthMonitor {
    HealthRecordCollection getHealthRecordsByCount(int numRecords, long startTime) throws Exception;
    HealthRecordCollection getHealthRecordsByTime(long startTime, long endTime) throws Exception;
    HealthRecordCollection getHealtRecordById(UUID uuId) throws Exception;
    HealthRecordCollection getHealthRecordsWithIssuesList(long startTime, long endTime) throws Exception;
    HealthRecordCollection getHealthRecordsWithStatusChangeList(long startTime, long endTime) throws Exception;
}
