/*
 * Collects the inputs of an upload job: the owner, the storage record, the attachment slot with
 * its parent chain, and the local file path. Five fields bind from snake_case JSON keys and the
 * rest from their Java names, and unknown keys are ignored. Bean Validation annotations mark the
 * required fields.
 */
package de.solretec.teamversion.edge.service.job.params;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonValue;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import de.solretec.teamversion.edge.common.converter.AttachmentPropertyNameEnumConverter;
import de.solretec.teamversion.edge.common.validator.constraints.FileExists;
import de.solretec.teamversion.edge.common.validator.constraints.FileReadable;
import de.solretec.teamversion.edge.common.validator.constraints.MaxFileSize;

import java.io.Serializable;

import javax.validation.constraints.NotBlank;
import javax.validation.constraints.NotNull;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.Getter;

@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class RemoteUploadFileParams implements Serializable
{
  protected static final long                  serialVersionUID    = 1L;
  @NotNull
  @JsonProperty("owner_id")
  protected              Long                  ownerId                         ;
  @NotBlank
  @JsonProperty("owner_type")
  protected              String                ownerType                       ;
  @JsonProperty("inspection_id")
  protected              String                inspectionId                    ;
  @JsonProperty("thumbnailed")
  protected              Boolean               thumbnailed                     ;
  @JsonProperty("compressed")
  protected              Boolean               compressed                      ;
  @NotNull
  protected              Long                  storageDataId                   ;
  /**
   * NotBlank fails on null, empty and whitespace-only strings, while NotNull on the Long and enum
   * fields rejects only null.
   */
  @NotBlank
  protected              String                fileattachmentId                ;
  /**
   * Reading goes through the converter instead of Jackson's default enum handling; the nested enum
   * lists the slots a value can map to.
   */
  @NotNull
  @JsonDeserialize(converter = AttachmentPropertyNameEnumConverter.class)
  protected              AttachmentPropertyName fileattachmentPropertyName      ;
  @NotBlank
  protected              String                parentId                        ;
  @NotBlank
  protected              String                parentEloquentType              ;
  /**
   * The child and grandchild ids and property names carry no constraints, so they may be absent.
   */
  protected              String                childId                         ;
  protected              String                childPropertyName               ;
  protected              String                grandChildId                    ;
  protected              String                grandChildPropertyName          ;
  @NotBlank
  protected              String                storageFilePath                 ;
  @NotBlank
  protected              String                fileName                        ;
  /**
   * filePath carries three file checks instead of NotBlank; MaxFileSize receives 100*1024 =
   * 102400.
   */
  @FileExists
  @FileReadable
  @MaxFileSize(100*1024)
  protected              String                filePath                        ;

  @Getter
  @AllArgsConstructor
  public enum AttachmentPropertyName {
    LOGO("logo"),
    FILEATTACHMENTS("fileattachments"),
    REPORTS("reports"),
    SIGNATURE_INSPECTOR("signature_inspector"),
    SIGNATURE_CUSTOMER("signature_customer")
    ;

    /**
     * Writing the enum emits this string, so SIGNATURE_INSPECTOR becomes "signature_inspector";
     * Lombok adds getValue() and a constructor taking the string.
     */
    @JsonValue
    public final String value;
  }
}
