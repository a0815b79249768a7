/*
 * Android helpers for permissions and location: storage-permission and location-service checks
 * that branch on SDK level, and a chain that opens a settings screen for this app.
 * openPermissionSettings first tries a manufacturer-specific screen and moves on when that step
 * returns false. It then tries the standard app-details screen, the general application settings
 * and finally the main settings screen, each later step running only if the one before threw. If
 * an exception still escapes the chain, a dialog lists manual steps using the app's label.
 */
package app.util;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.content.ContextCompat;

/**
 * @noinspection unused
 */
public abstract class PermissionUtils {


    /**
     * 检查是否具有存储权限
     */
    public static boolean hasStoragePermission(Context context) {
        // Above API 32, storage access is split into media permissions, and both images and video
        // must be granted; older versions check the single write permission.
        if (Build.VERSION.SDK_INT > 32) {
            return ContextCompat.checkSelfPermission(context,
                    Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED &&
                    ContextCompat.checkSelfPermission(context,
                            Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED;
        } else {
            return ContextCompat.checkSelfPermission(context,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        }
    }


    /**
     * 检查定位服务是否已开启
     */
    public static boolean isLocationEnabled(Context context) {
        // From API 28, LocationManager reports the master switch directly. Earlier versions read
        // the secure LOCATION_MODE setting and treat a missing value as off.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            return locationManager != null && locationManager.isLocationEnabled();
        } else {
            int mode = Settings.Secure.getInt(context.getContentResolver(),
                    Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
            return mode != Settings.Secure.LOCATION_MODE_OFF;
        }
    }


    /**
     * 跳转到定位设置页面
     */
    public static void openLocationSettings(Context context) {

        context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }


    /**
     * 智能跳转到权限设置中心
     */
    public static void openPermissionSettings(Context context) {
        try {
            // Returns early only when a manufacturer screen was started; otherwise it falls
            // through to the standard app-details screen.
            if (openVendorPermissionSettings(context)) {
                return;
            }
            openStandardAppSettings(context);
        } catch (Exception e) {
            // Reached only if an exception escapes the fallbacks, which catch their own failures.
            Log.e("PermissionUtils", "打开权限设置失败: " + e.getMessage());
            showManualSettingsDialog(context);
        }
    }

    private static void openStandardAppSettings(Context context) {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            // Targets this app's details page through a "package" uri; NEW_TASK lets a
            // non-activity context start it.
            Uri uri = Uri.fromParts("package", context.getPackageName(), null);
            intent.setData(uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            context.startActivity(intent);
        } catch (Exception e) {
            Log.w("PermissionUtils", "标准方法失败: " + e.getMessage());
            // On failure, tries the general application settings list.
            openAppSettingsFallback(context);
        }
    }

    private static void openAppSettingsFallback(Context context) {
        try {
            Intent intent = new Intent(Settings.ACTION_APPLICATION_SETTINGS);
            // EXTRA_APP_PACKAGE is added only from API 26.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            Log.w("PermissionUtils", "应用信息方法失败: " + e.getMessage());
            // Last fallback: the main system settings screen.
            openSystemSettings(context);
        }
    }

    private static boolean isHuaweiDevice() {
        // Each manufacturer check is an exact, case-insensitive match on Build.MANUFACTURER; other
        // spellings fall through to the standard screen.
        return "huawei".equalsIgnoreCase(Build.MANUFACTURER);
    }

    private static boolean isXiaomiDevice() {
        // Both names route to the Xiaomi permission editor.
        return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER) ||
                "redmi".equalsIgnoreCase(Build.MANUFACTURER);
    }

    private static boolean isGoogleDevice() {
        return "google".equalsIgnoreCase(Build.MANUFACTURER);
    }

    private static boolean isOppoDevice() {
        return "oppo".equalsIgnoreCase(Build.MANUFACTURER);
    }

    private static boolean isVivoDevice() {
        return "vivo".equalsIgnoreCase(Build.MANUFACTURER);
    }

    private static boolean isSamsungDevice() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }

    private static void openSystemSettings(Context context) {
        try {
            Intent intent = new Intent(Settings.ACTION_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
            // A failure here is only logged; nothing further is opened.
            Log.e("PermissionUtils", "打开系统设置失败: " + e.getMessage());
        }
    }

    /**
     * Returns true once a vendor screen has been started. Google devices, unlisted manufacturers
     * and any launch failure, such as a missing component, return false so the caller uses the
     * standard screen.
     */
    private static boolean openVendorPermissionSettings(Context context) {
        if (isGoogleDevice()) {
            return false;
        }

        String packageName = context.getPackageName();

        try {
            if (isXiaomiDevice()) {
                openXiaomiPermissionEditor(context, packageName);
                return true;
            } else if (isHuaweiDevice()) {
                openHuaweiPermissionManager(context);
                return true;
            } else if (isOppoDevice()) {
                openOppoPermissionManager(context);
                return true;
            } else if (isVivoDevice()) {
                openVivoPermissionDetail(context, packageName);
                return true;
            } else if (isSamsungDevice()) {
                openSamsungPermissionSettings(context, packageName);
                return true;
            }
        } catch (Exception e) {
            Log.w("PermissionUtils", "厂商特定方法失败: " + e.getMessage());
        }

        return false;
    }

    private static void openVivoPermissionDetail(Context context, String packageName) {
        Intent intent = new Intent();
        // Each vendor method names an explicit component. If that activity is absent,
        // startActivity throws and openVendorPermissionSettings catches it.
        intent.setClassName("com.vivo.permissionmanager",
                "com.vivo.permissionmanager.activity.SoftPermissionDetailActivity");
        // Vivo's screen receives the package under the "packagename" extra.
        intent.putExtra("packagename", packageName);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private static void openSamsungPermissionSettings(Context context, String packageName) {
        Intent intent = new Intent();
        intent.setClassName("com.android.settings",
                "com.android.settings.Settings$AppPermissionsActivity");
        // The Samsung path passes the package under the "package" extra.
        intent.putExtra("package", packageName);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private static void openHuaweiPermissionManager(Context context) {
        Intent intent = new Intent();
        // The Huawei and Oppo managers are opened without naming this package, so the user picks
        // the app there.
        intent.setClassName("com.huawei.systemmanager",
                "com.huawei.permissionmanager.ui.MainActivity");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private static void openOppoPermissionManager(Context context) {
        Intent intent = new Intent();
        intent.setClassName("com.coloros.safecenter",
                "com.coloros.safecenter.permission.PermissionManagerActivity");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private static void openXiaomiPermissionEditor(Context context, String packageName) {
        Intent intent = new Intent("miui.intent.action.APP_PERM_EDITOR");
        intent.setClassName("com.miui.securitycenter",
                "com.miui.permcenter.permissions.PermissionsEditorActivity");
        // Xiaomi's editor gets both a custom action and the package in "extra_pkgname".
        intent.putExtra("extra_pkgname", packageName);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * 手动设置引导
     */
    private static void showManualSettingsDialog(Context context) {
        // The message inserts the app label from getAppName into step 3.
        new AlertDialog.Builder(context)
                .setTitle("手动设置权限")
                .setMessage(String.format(
                        "请按照以下步骤启用权限：\n" +
                                "1. 打开手机设置\n" +
                                "2. 选择'应用'或'应用管理'\n" +
                                "3. 找到并点击'%s'\n" +
                                "4. 选择'权限'\n" +
                                "5. 启用所需权限",
                        getAppName(context)
                ))
                .setPositiveButton("确定", null)
                .show();
    }

    /**
     * 获取应用名称
     */
    private static String getAppName(Context context) {
        try {
            return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
        } catch (Exception e) {
            // A fixed label is used if the real one cannot be loaded.
            return "本应用";
        }
    }

}
