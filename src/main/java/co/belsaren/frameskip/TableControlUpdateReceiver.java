/*
 * Marker type handed to timing table rows; it declares no methods.
 */
package co.belsaren.frameskip;

public interface TableControlUpdateReceiver {}
