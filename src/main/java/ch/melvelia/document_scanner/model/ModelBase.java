/*
 * Enums shared by the models: processing state and create/update/delete change kinds.
 */
package ch.melvelia.document_scanner.model;

public class ModelBase {
    static public enum ProcessState { PROCESSING, FINISHED}
    public static enum CRUDChange {CREATE, UPDATE, DELETE}
}
