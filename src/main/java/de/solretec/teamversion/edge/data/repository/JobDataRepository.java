/*
 * Query surface for the jobs_data table, filtering jobs by lists of status and type values.
 * Callers choose a bounded fetch of 50 or 500 rows, a sorted or paged full listing, the newest job
 * for a tag, or a count. The dispatched_at variant also lets through only jobs whose dispatch time
 * is unset or already reached.
 */
package de.solretec.teamversion.edge.data.repository;

import de.solretec.teamversion.edge.data.model.entity.JobDataEntity;

import java.time.Instant;
import java.util.List;
import java.util.Optional;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.domain.Sort;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface JobDataRepository
    extends JpaRepository<JobDataEntity, Long>
{
    /**
     * Native SQL: a job qualifies when dispatched_at is NULL or not later than date. With no ORDER
     * BY, the database decides which 50 rows come back.
     */
    @Query(nativeQuery = true, value = ""
        + "SELECT * "
        + "FROM jobs_data j "
        + "WHERE j.status IN ?1 "
        + "AND j.type IN ?2 "
        + "AND (j.dispatched_at IS NULL OR j.dispatched_at <= ?3) "
        + "LIMIT 50")
    List<JobDataEntity> findTop50ByStatusInAndTypeInAndDispatchedAtNullOrBefore(
        final List<String> status, final List<String> types,
        final Instant date);

    List<JobDataEntity> findTop50ByStatusInAndTypeIn(
        final List<String> status, final List<String> types);

    List<JobDataEntity> findTop500ByStatusInAndTypeIn(
        final List<String> status, final List<String> types);

    List<JobDataEntity> findAllByStatus(
        final String status, final Sort sort);

    @Query("SELECT j FROM jobs_data j WHERE j.status IN ?1 AND j.type IN ?2")
    List<JobDataEntity> findAllByStatusInAndTypeIn(
        final List<String> status, final List<String> types,
        final Sort sort);

    /**
     * Paged variant of the same JPQL; Spring Data derives from it the count query that fills the
     * page totals.
     */
    @Query("SELECT j FROM jobs_data j WHERE j.status IN ?1 AND j.type IN ?2")
    Page<JobDataEntity> findAllByStatusInAndTypeIn(
        final List<String> status, final List<String> types,
        final Pageable pageable);

    Optional<JobDataEntity> findFirstByStatusInAndTypeInAndTagOrderByIdDesc(
        final List<String> status, final List<String> types, final
        String tag);

    Optional<JobDataEntity> findFirstByTypeAndStatusAndTagOrderByIdDesc(
        final String types, final String status, final String tag);

    @Query("SELECT COUNT(id) FROM jobs_data j WHERE j.status IN ?1 AND j"
        + ".type IN ?2")
    int getCountByStatusAndType(
        final List<String> status, final List<String> types);

    /**
     * Counts jobs never attempted, treating a NULL attempted column the same as 0.
     */
    @Query("SELECT COUNT(id) FROM jobs_data j WHERE j.status IN ?1 AND j"
        + ".type IN ?2 AND (j.attempted IS NULL OR j.attempted = 0)")
    int getCountByStatusAndTypeAndAttemptedZero(
        final List<String> status, final List<String> types);

}
