package permission.util;

/** Answer to a permission rationale dialog. */
public interface PermissionCallback {

    void onRationaleConfirmed();

    void onPermissionDenied();
}
