package de.solretec.teamversion.edge;

import static org.assertj.core.api.Assertions.assertThat;

import de.solretec.teamversion.edge.support.AbstractApiTest;

import org.junit.jupiter.api.Test;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;

/**
 * The program starts with its real configuration (every bean, setting and resource it needs is there)
 * and guards its API.
 */
class EdgeApplicationTest extends AbstractApiTest {

    @Test
    void startsAndRefusesTheApiWithoutToken() {
        assertThat(call(HttpMethod.GET, "/api/v2/apps", null, null).getStatusCode()).isEqualTo(HttpStatus.UNAUTHORIZED);
    }
}
