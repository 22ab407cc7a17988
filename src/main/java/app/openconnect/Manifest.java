package app.openconnect;

/** Declares the app-defined Android permission names. */
public final class Manifest {
    /**
     * Values must equal the declared manifest permissions, since Android matches permissions by
     * exact name.
     */
    public static final class permission {
        /** App-specific Android permission for the remote API. */
        public static final String REMOTE_API = "demovpn.openconnect.REMOTE_API";
        /** App-specific Android Cloud-To-Device message permission. */
        public static final String C2D_MESSAGE = "com.demovpn.permission.C2D_MESSAGE";
    }
}
