/*
 * Starts the whole application through the shared test base and checks that Flyway reports an
 * applied migration on the H2 database.
 */
package de.solretec.teamversion.edge;

import static org.assertj.core.api.Assertions.assertThat;

import de.solretec.teamversion.edge.support.AbstractApiTest;

import org.flywaydb.core.Flyway;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The program starts with its real configuration: every bean, setting and resource it needs is there,
 * and its H2 database is migrated.
 */
class EdgeApplicationTest extends AbstractApiTest {

    @Autowired
    private Flyway flyway;

    @Test
    void startsWithItsRealConfigurationAndAMigratedDatabase() {
        // current() is null when no migration has been applied, so a non-null value shows the
        // schema was migrated at startup.
        assertThat(flyway.info().current()).isNotNull();
    }
}
