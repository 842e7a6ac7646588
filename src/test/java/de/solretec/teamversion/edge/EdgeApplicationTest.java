package de.solretec.teamversion.edge;

import static org.assertj.core.api.Assertions.assertThat;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;

/**
 * The program starts with its real configuration: every bean, setting and resource it needs is there.
 */
@SpringBootTest
class EdgeApplicationTest {

    @Autowired
    private ApplicationContext context;

    @Test
    void contextStarts() {
        assertThat(context.getBeanDefinitionCount()).isGreaterThan(200);
    }
}
