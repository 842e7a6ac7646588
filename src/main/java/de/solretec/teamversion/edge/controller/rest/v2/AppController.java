/*
 * Serves GET /api/v2/apps from AppPackageRepository instead of forwarding the call elsewhere. The
 * optional "package" query parameter picks between a lookup by package name and a full listing.
 * Entities are mapped to AppPackage domain objects and wrapped in a fixed success payload. The
 * repository is injected through the constructor and is the only state.
 */
package de.solretec.teamversion.edge.controller.rest.v2;

import de.solretec.teamversion.edge.common.interceptor.Authenticated;
import de.solretec.teamversion.edge.common.interceptor.UserAgentRestricted;
import de.solretec.teamversion.edge.common.mdc.MDCAware;
import de.solretec.teamversion.edge.data.mapper.AppPackageMapper;
import de.solretec.teamversion.edge.data.model.AppPackage;
import de.solretec.teamversion.edge.data.model.entity.AppPackageEntity;
import de.solretec.teamversion.edge.data.repository.AppPackageRepository;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.logging.log4j.util.Strings;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@UserAgentRestricted
@RequestMapping("/api/v2")
@MDCAware
public class AppController {

    private static final Logger log = LoggerFactory.getLogger(AppController.class);

    protected final AppPackageRepository appPackageRepository;

    /**
     * Requires only an authenticated caller, because no permission is named, unlike the other
     * endpoints here.
     */
    @Authenticated
    @GetMapping("/apps")
    public ResponseEntity<?> getApplicationPackages(
            HttpServletRequest request,
            @RequestHeader HttpHeaders headers,
            @RequestParam MultiValueMap<String, String> params
    ) {
        // Only the first "package" value counts. A missing, empty or blank value becomes null, so
        // "?package=%20" returns all packages rather than filtering by a blank name.
        String packageName = Strings.trimToNull(params.getFirst("package"));
        // Streaming the by-name result with toList() gives an unmodifiable list, while findAll is
        // used as the repository returns it.
        List<AppPackageEntity> appPackageEntities = packageName != null ?
                this.appPackageRepository.findByPackageName(packageName).stream().toList() :
                this.appPackageRepository.findAll();
        List<AppPackage> appPackages = appPackageEntities.stream().map(AppPackageMapper::toDomain).collect(Collectors.toList());

        // Map.of rejects null values; appPackages is never null here. Its key order is
        // unspecified, so the JSON field order is not fixed.
        Map<String, Object> payload = Map.of(
                "data", appPackages,
                "message", "application_packages_found",
                "code", 0,
                "description", "Application packages found"
        );

        // Code 0 and HTTP 200 are returned even when no package matched.
        return new ResponseEntity<>(payload, HttpStatus.OK);
    }

    public AppController(final AppPackageRepository appPackageRepository) {
        this.appPackageRepository = appPackageRepository;
    }
}
