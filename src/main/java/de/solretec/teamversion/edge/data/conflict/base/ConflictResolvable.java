/*
 * Declares the four field-name sets that tell a merge how to treat each field on conflict.
 */
package de.solretec.teamversion.edge.data.conflict.base;

import java.util.Set;

public interface ConflictResolvable {

    Set<String> getLocalFieldsToWinOnConflict();

    Set<String> getRemoteFieldsToWinOnConflict();

    Set<String> getFieldsToRemoveWhenNullOnConflict();

    Set<String> getFieldsToIgnoreOnConflict();

}
