/*
 * Serves fixed CSV sample files from a directory on disk beneath app.static.root_dir. Each mapped
 * endpoint requires the OWN_PROFILE_VIEW permission and delegates to getFile with the samples
 * folder, a fixed file name and text/csv. getFile joins the root, folder and name, loads the file
 * through FileUtils and returns it with the given content type. If any step fails, it returns
 * StorageResponseFactory's file-not-found response, localised with the current identity's locale
 * from IdentityService.
 */
package de.solretec.teamversion.edge.controller.web;

import de.solretec.teamversion.edge.common.FileUtils;
import de.solretec.teamversion.edge.common.interceptor.Authenticated;
import de.solretec.teamversion.edge.common.interceptor.UserAgentRestricted;
import de.solretec.teamversion.edge.common.mdc.MDCAware;
import de.solretec.teamversion.edge.controller.rest.base.AbstractRestController;
import de.solretec.teamversion.edge.controller.rest.response.factory.StorageResponseFactory;
import de.solretec.teamversion.edge.data.model.Permission;
import de.solretec.teamversion.edge.service.IdentityService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@UserAgentRestricted
@MDCAware
@RequestMapping(value = "storage")
public class StorageController extends AbstractRestController {

    private final static Logger log = LoggerFactory.getLogger(StorageController.class);

    protected final IdentityService identityService;

    /**
     * Spring injects this from configuration after construction, so it is set by the time a
     * request reaches getFile.
     */
    @Value("${app.static.root_dir}")
    public String staticRootDir;


    @Authenticated(permission = Permission.OWN_PROFILE_VIEW)
    @GetMapping("/samples/customers_sample.csv")
    public ResponseEntity<?> getCustomersSampleCSVFile() {
        return getFile("samples", "customers_sample.csv", "text/csv");
    }

    @Authenticated(permission = Permission.OWN_PROFILE_VIEW)
    @GetMapping("/samples/contractors_sample.csv")
    public ResponseEntity<?> getContractorsSampleCSVFile() {
        return getFile("samples", "contractors_sample.csv", "text/csv");
    }

    @Authenticated(permission = Permission.OWN_PROFILE_VIEW)
    @GetMapping("/samples/inventory_items_sample.csv")
    public ResponseEntity<?> getInventoryItemsSampleCSVFile() {
        return getFile("samples", "inventory_items_sample.csv", "text/csv");
    }

    @Authenticated(permission = Permission.OWN_PROFILE_VIEW)
    @GetMapping("/samples/products_sample.csv")
    public ResponseEntity<?> getProductsSampleCSVFile() {
        return getFile("samples", "products_sample.csv", "text/csv");
    }

    /**
     * Carries no request mapping of its own; the endpoints above pass fixed arguments, so no part
     * of the request path reaches the file name.
     */
    public ResponseEntity<?> getFile(String folder, String filename, String mimeType) {
        try {
            HttpHeaders responseHeaders = new HttpHeaders();
            responseHeaders.add(HttpHeaders.CONTENT_TYPE, mimeType);
            // Example: a root of /srv/static with folder samples and customers_sample.csv yields
            // /srv/static/samples/customers_sample.csv; the separator is always a forward slash.
            String fullFilePath = String.format("%s/%s/%s", staticRootDir, folder, filename);
            FileSystemResource content = FileUtils.readFileAsResource(fullFilePath);
            return new ResponseEntity<>(content, responseHeaders, HttpStatus.OK);
        } catch (Exception e) {
            return StorageResponseFactory.getFileNotFoundResponse(identityService.getIdentity().getLocale());
        }
    }

    public StorageController(final IdentityService identityService) {
        this.identityService = identityService;
    }

}
