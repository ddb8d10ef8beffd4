package android.os.storage;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * STAND-IN for the platform's hidden mount service interface of older Android releases
 * (android.os.storage.IMountService), which later platforms replaced and android-all 15 does not
 * have. Only the members that remote.DataWiper calls. A binder that does not carry this interface,
 * as on every newer platform, gives no service, and DataWiper then skips the volume formatting.
 */
public interface IMountService extends IInterface {

    /** The state of the volume at the mount point, e.g. "mounted" or "unmounted". */
    String getVolumeState(String mountPoint) throws RemoteException;

    /** Formats the (unmounted) volume at the mount point; 0 on success. */
    int formatVolume(String mountPoint) throws RemoteException;

    abstract class Stub {
        private static final String DESCRIPTOR = "IMountService";

        /** The mount service that the binder carries, or null when it carries none. */
        public static IMountService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (iin instanceof IMountService) {
                return (IMountService) iin;
            }
            // The platform's Stub wraps a binder without a local interface in a proxy; this stub
            // returns null for it instead.
            return null;
        }
    }
}
