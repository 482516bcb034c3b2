/*
 * Static helpers for an Android app: hashing text to uppercase hex, showing alert, permission and
 * toast messages, and a one-time pass that renames log files. resetLogFile uses sha256Hex, which
 * relies on toHex. The dialog helpers build an AlertDialog on the given Activity and show it at
 * once. The rename pass is guarded by a marker file that is created after the renames.
 */
package com.SK.cfp.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.SK.cfp.R;
import com.SK.cfp.main.AppLogger;
import com.SK.cfp.main.AppConfig;
import timber.log.Timber;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class AppUtils {
    /**
     * Uppercase digits, indexed by a 4-bit value from 0 to 15.
     */
    private static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Returns the SHA-256 digest of the input's UTF-8 bytes as 64 uppercase hex characters. If
     * hashing fails for any reason, including null input, the input itself is returned, so the
     * result alone cannot tell a failure from a hash.
     */
    public static String sha256Hex(String hex) {
        try {
            return toHex(MessageDigest.getInstance("SHA-256").digest(hex.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception e) {
            e.printStackTrace();
            return hex;
        }
    }

    /**
     * Each byte becomes two characters, high nibble first. Masking with 255 turns the signed byte
     * into 0..255, so byte -1 gives 255 and maps to "FF", and byte 0x0A maps to "0A". An empty
     * array gives an empty string.
     */
    public static String toHex(byte[] bytes) {
        char[] chars = new char[(bytes.length * 2)];
        for (int i = 0; i < bytes.length; i++) {
            int value = bytes[i] & 255;
            int pos = i * 2;
            chars[pos] = HEX_DIGITS[value >>> 4];
            chars[pos + 1] = HEX_DIGITS[value & 15];
        }
        return new String(chars);
    }

    /**
     * Status 0 to 3 chooses the icon and a default title (Warning, Error, Success, Question), and
     * any other status leaves both unset. A non-empty title replaces the default. A null activity
     * does nothing.
     */
    public static void showAlert(int status, String title, String message, Activity act) {
        if (act != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(act);
            if (status == 0) {
                builder.setIcon(R.drawable.ic_dialog_alert);
                builder.setTitle("Warning");
            } else if (status == 1) {
                builder.setIcon(R.drawable.ic_dialog_error);
                builder.setTitle("Error");
            } else if (status == 2) {
                builder.setIcon(R.drawable.ic_dialog_success);
                builder.setTitle("Success");
            } else if (status == 3) {
                builder.setIcon(R.drawable.ic_dialog_question);
                builder.setTitle("Question");
            }
            if (!(title == null || title.equals(""))) {
                builder.setTitle(title);
            }
            builder.setMessage(message);
            // The only button just closes the dialog.
            builder.setPositiveButton(R.string.btn_confirm, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            // Skipped while the Activity is finishing, since its window may already be going away.
            if (!act.isFinishing()) {
                builder.create().show();
            }
        }
    }

    /**
     * Shows a non-cancelable dialog asking the user to grant a permission from the app settings
     * screen, and adds a fixed suffix to the message that points there. Confirm opens this
     * package's app details settings through startActivityForResult, so the activity's
     * onActivityResult later receives requestCode. Cancel only dismisses.
     */
    public static void showPermissionDialog(Activity activity, String message, int requestCode) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("請求權限").setMessage(message + "，請至\"應用程式設定頁面\"開啟權限").setCancelable(false).setNeutralButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        }).setPositiveButton("確定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                intent.setData(uri);
                activity.startActivityForResult(intent, requestCode);
            }
        });
        builder.show();
    }


    /**
     * Exceptions from building or showing the toast, such as a call from a thread without a
     * Looper, are printed and swallowed.
     */
    public static void showToast(Context mContext, String msg, int len) {
        try {
            Toast.makeText(mContext, msg, len).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Runs once per path. If the CheckLog marker is missing, each file in path + "Log" whose name
     * contains FutureNews_ has the part between that prefix and the last underscore replaced by
     * its SHA-256 hex. For example, FutureNews_abc_1.txt becomes FutureNews_ followed by the hash
     * of abc and then _1.txt. path is concatenated directly, so it needs its own trailing
     * separator.
     */
    public static void resetLogFile(String path) {
        File checkFile = new File(path + "CheckLog");
        if (!checkFile.exists()) {

            File logDir = new File(path + "Log");
            try {
                if (logDir.exists() && logDir.isDirectory()) {
                    for (File logFile : logDir.listFiles()) {
                        String fileName = logFile.getName();
                        if (fileName.contains("FutureNews_")) {
                            String lastName = fileName.substring(11, fileName.lastIndexOf("_"));
                            String newName = AppUtils.sha256Hex(lastName);
                            String endString = fileName.substring(fileName.lastIndexOf("_"));
                            File renamedFile = new File(logDir, "FutureNews_" + newName + endString);
                            if (logFile.renameTo(renamedFile)) {
                                Timber.d(fileName + " log file rename to " + renamedFile.getName());
                            } else {
                                Timber.d("Log File rename failed");
                            }
                        }
                    }
                }
                // The marker is written even if some renames failed, so the pass is not retried.
                // An exception before this line leaves the marker missing, and the pass runs again
                // on the next call.
                checkFile.createNewFile();
            } catch (Exception exp) {
                // Errors from listing, renaming or creating the marker are logged through
                // AppLogger with the app code and are not thrown.
                AppLogger.getInstance().logError(AppConfig.getInstance().getAppCode(), "resetLogFile", exp.getMessage());
            }
        }

    }
}
