package co.belsaren.frameskip;

/**
 * Declares no methods and serves only as a type.
 */
public interface VideoControlUpdateReceiver {}
