// CameraX's CameraState: a stand-in for CameraX on a camera device. FolderCamera reports OPEN
// while it streams and CLOSED otherwise; it has no hardware errors.
package androidx.camera.core;

public final class CameraState {
    public enum Type { PENDING_OPEN, OPENING, OPEN, CLOSING, CLOSED }

    public abstract static class StateError {
        public abstract int getCode();
    }

    private final Type type;

    CameraState(Type type) {
        this.type = type;
    }

    public Type getType() {
        return type;
    }

    public StateError getError() {
        return null;
    }
}
