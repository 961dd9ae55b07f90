/*
 * Whether AccessControlProps applies its accept list or its reject list.
 */
package app.access;

public enum AccessControlMode {
    ACCEPT_SELECTED,
    REJECT_SELECTED
}
