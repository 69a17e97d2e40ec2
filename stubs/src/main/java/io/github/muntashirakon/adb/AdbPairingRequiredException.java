// Replacement for libadb-android's exception for a device that must be paired first (see
// AbsAdbConnectionManager, whose connect answers false instead).
package io.github.muntashirakon.adb;

public class AdbPairingRequiredException extends Exception {
    public AdbPairingRequiredException(String message) {
        super(message);
    }
}
