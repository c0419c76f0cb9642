package unnamed;

import android.os.Build;

public class BoardChecker {

    /**
     * Always returns false.
     */
    public static boolean isKnownBox() {
        String product = Build.PRODUCT;
        String deviceName = Build.DEVICE;
        String modelName = Build.BOARD;
        String brand = Build.MODEL;
        String ptvBoard = PropertyReader.get("ro.board.platform", null);
        String ptvProduct = PropertyReader.get("ro.build.product", null);
        String ptvDevice = PropertyReader.get("ro.build.fingerprint", null);
        String productName = PropertyReader.get("ro.product.device", null);
        String newProductName = PropertyReader.get("ro.product.name", null);
        String ktcOldBoardName = PropertyReader.get("com.ktc.boxlight.board", null);
        String lamy = PropertyReader.get("ro.product.lamy.model", null);
        String ota = PropertyReader.get("ro.product.ota.model", null);
        String rtk = PropertyReader.get("skg.board.type", null);
        String otaRtk = PropertyReader.get("skg.ota.model", null);
        String cvte = PropertyReader.get("ro.cvte.ic", null);
        return false;
    }
}
