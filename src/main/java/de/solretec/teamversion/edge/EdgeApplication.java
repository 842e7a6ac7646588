/*
 * Starts the Spring Boot application with auto configuration and component scanning, and turns on
 * scheduling and async execution so that @Scheduled and @Async methods on beans take effect.
 */
package de.solretec.teamversion.edge;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.annotation.EnableScheduling;

@SpringBootApplication
@EnableScheduling
@EnableAsync
public class EdgeApplication {

    public static void main(String[] args) {
        SpringApplication.run(EdgeApplication.class, args);
    }
}
