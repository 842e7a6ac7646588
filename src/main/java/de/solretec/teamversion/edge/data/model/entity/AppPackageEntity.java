/*
 * JPA entity app_packages pairing a package name with an assessment list type, under an id the
 * database assigns on insert.
 */
package de.solretec.teamversion.edge.data.model.entity;

import de.solretec.teamversion.edge.data.model.base.AbstractEntityModel;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

@Getter
@Setter
@ToString(callSuper = true)
@Entity(name = "app_packages")
public class AppPackageEntity
        extends AbstractEntityModel {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    protected Integer id;

    /**
     * The column is named package, which is a Java keyword, so the field carries another name.
     */
    @Column(name = "package")
    protected String packageName;
    protected String assessmentListType;
}
