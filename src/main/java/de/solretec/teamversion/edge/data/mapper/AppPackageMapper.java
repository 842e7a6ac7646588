/*
 * Copies AppPackage data between the domain model, the persisted AppPackageEntity and the package
 * item of a remote packages response, using Spring's BeanUtils in every direction. Only properties
 * that share a name and an assignable type are copied, and anything else keeps the target's
 * default value. A renamed field therefore stops transferring without an error. Each method
 * returns null for a null source.
 */
package de.solretec.teamversion.edge.data.mapper;

import de.solretec.teamversion.edge.data.model.AppPackage;
import de.solretec.teamversion.edge.data.model.entity.AppPackageEntity;
import de.solretec.teamversion.edge.service.response.AppPackagesRemoteResponse;

import org.springframework.beans.BeanUtils;

/**
 * Util class to map between domain and entity objects for AppPackage
 *
 */
public final class AppPackageMapper {

    public static AppPackageEntity toEntity(AppPackage domain) {
        if (domain == null) {
            return null;
        }
        AppPackageEntity entity = new AppPackageEntity();
        BeanUtils.copyProperties(domain, entity);
        return entity;
    }

    /**
     * Lets a remote package item be turned straight into an entity without first building a domain
     * object.
     */
    public static AppPackageEntity toEntity(AppPackagesRemoteResponse.AppPackage response) {
        if (response == null) {
            return null;
        }
        AppPackageEntity entity = new AppPackageEntity();
        BeanUtils.copyProperties(response, entity);
        return entity;
    }

    public static AppPackage toDomain(AppPackageEntity entity) {
        if (entity == null) {
            return null;
        }
        AppPackage domain = new AppPackage();
        BeanUtils.copyProperties(entity, domain);
        return domain;
    }

    public static AppPackage toDomain(AppPackagesRemoteResponse.AppPackage response) {
        if (response == null) {
            return null;
        }
        AppPackage domain = new AppPackage();
        BeanUtils.copyProperties(response, domain);
        return domain;
    }

    private AppPackageMapper() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
}
