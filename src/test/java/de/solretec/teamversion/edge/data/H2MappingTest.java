/*
 * Reads and writes the H2 tables through the repositories and turns the rows back into domain
 * models with the static mappers. The first test relies on admin sign-in to store user 1 and team
 * 1. The second test builds models, saves them through toEntity, reloads them by the returned id
 * and compares the fields, then deletes its rows.
 */
package de.solretec.teamversion.edge.data;

import static org.assertj.core.api.Assertions.assertThat;

import de.solretec.teamversion.edge.data.mapper.JobDataMapper;
import de.solretec.teamversion.edge.data.mapper.StorageDataMapper;
import de.solretec.teamversion.edge.data.mapper.TeamMapper;
import de.solretec.teamversion.edge.data.mapper.UserMapper;
import de.solretec.teamversion.edge.data.model.JobData;
import de.solretec.teamversion.edge.data.model.StorageData;
import de.solretec.teamversion.edge.data.model.Team;
import de.solretec.teamversion.edge.data.model.User;
import de.solretec.teamversion.edge.data.repository.JobDataRepository;
import de.solretec.teamversion.edge.data.repository.StorageDataRepository;
import de.solretec.teamversion.edge.data.repository.TeamRepository;
import de.solretec.teamversion.edge.data.repository.UserRepository;
import de.solretec.teamversion.edge.support.AbstractApiTest;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/** The entity and model mappers round-trip through the migrated H2 tables. */
class H2MappingTest extends AbstractApiTest {

    @Autowired
    UserRepository userRepository;

    @Autowired
    TeamRepository teamRepository;

    @Autowired
    JobDataRepository jobDataRepository;

    @Autowired
    StorageDataRepository storageDataRepository;

    @Test
    void signInStoresUserAndTeamThatMapBack() throws Exception {
        // Sign-in stores the user and the team in H2, so the rows read below exist only after this
        // call.
        signInAdmin();
        User user = UserMapper.toDomain(userRepository.findById(1L).orElseThrow());
        assertThat(user.getEmail()).isEqualTo(ADMIN);
        assertThat(user.getTeamId()).isEqualTo(1L);
        // Roles come back as plain names, exactly one here.
        assertThat(user.getRoles()).containsExactly("team-admin");
        // The permission names survive mapping; contains allows more of them.
        assertThat(user.getPermissions()).contains("team_details-view", "settings-help");
        assertThat(user.isTeamAdmin()).isTrue();
        // createdAt is filled on saving even though the test never sets it.
        assertThat(user.getCreatedAt()).isNotNull();

        Team team = TeamMapper.toDomain(teamRepository.findById(1L).orElseThrow());
        assertThat(team.getName()).isEqualTo("Team One");
        assertThat(team.getCreatedAt()).isNotNull();
    }

    @Test
    void jobAndStorageDataRoundTrip() {
        JobData job = new JobData();
        job.setType(JobData.Type.REMOTE_UPLOAD);
        job.setStatus(JobData.Status.SCHEDULED);
        job.setTag("customers::1");
        job.setPayload(Map.of("document_id", "customers::1", "attempts", 2));
        // The id comes from the saved entity, so the lookup reads the stored row back rather than
        // the object in hand.
        JobData storedJob = JobDataMapper.toDomain(
                jobDataRepository.findById(jobDataRepository.save(JobDataMapper.toEntity(job)).getId()).orElseThrow());
        assertThat(storedJob.getType()).isEqualTo(JobData.Type.REMOTE_UPLOAD);
        assertThat(storedJob.getStatus()).isEqualTo(JobData.Status.SCHEDULED);
        // The payload map holds a string and an integer, and it must compare equal after the round
        // trip, so the stored form keeps the value types.
        assertThat(storedJob.getPayload()).isEqualTo(job.getPayload());
        assertThat(storedJob.getCreatedAt()).isNotNull();
        // Removes the row so later tests see no extra job.
        jobDataRepository.deleteById(storedJob.getId());

        StorageData file = new StorageData();
        file.setUserId(1L);
        file.setNamespacePath("customers");
        file.setDirectoryPath("customers/1");
        file.setFileName("logo");
        file.setFileExtension("png");
        file.setFileContentType("image/png");
        file.setFileSize(42L);
        StorageData.Derivative thumbnail = new StorageData.Derivative(
                StorageData.Derivative.Type.THUMBNAIL, "logo_thumbnail", "jpg", "image/jpeg", 7L);
        // Derivatives live in the metadata map keyed by type, so the thumbnail is added to that
        // map instead of being set as a field.
        file.getMetadata().getDerivatives().put(StorageData.Derivative.Type.THUMBNAIL, thumbnail);
        StorageData storedFile = StorageDataMapper.toDomain(
                storageDataRepository.findById(storageDataRepository.save(StorageDataMapper.toEntity(file)).getId()).orElseThrow());
        assertThat(storedFile.getDirectoryPath()).isEqualTo("customers/1");
        assertThat(storedFile.getFileSize()).isEqualTo(42L);
        // The derivative read back must equal the one stored, field for field, which shows the
        // metadata map is persisted whole.
        assertThat(storedFile.getMetadata().getDerivatives()).containsEntry(StorageData.Derivative.Type.THUMBNAIL, thumbnail);
        storageDataRepository.deleteById(storedFile.getId());
    }
}
