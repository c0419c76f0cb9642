// Stand-in for the hidden platform interface android.content.pm.IPackageInstallObserver, which the
// SDK 35 platform no longer has. Only the compile needs it: the app reaches it by reflection on
// PackageManager.installPackage, below Android P only.
package android.content.pm;

public interface IPackageInstallObserver {

    void packageInstalled(String packageName, int returnCode);

    /**
     * Unlike the platform's AIDL Stub, this one extends no Binder.
     */
    abstract class Stub implements IPackageInstallObserver {
    }
}
