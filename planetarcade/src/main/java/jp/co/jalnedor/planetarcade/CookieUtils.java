/*
 * Reads a cookie string from a file kept under one of several folders on shared external storage.
 * getCookieFromCache builds a candidate path for each configured folder in turn, starting from
 * getExternalPath, and hands each existing file to getFileContent. It returns the first non-empty
 * content it finds.
 */
package jp.co.jalnedor.planetarcade;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class CookieUtils {
    private static String TAG = CookieUtils.class.getSimpleName();

    /**
     * Returns "" rather than null when no folder holds a non-empty file, so callers can test the
     * result with TextUtils.isEmpty.
     */
    public static String getCookieFromCache() {
        String fullPath = "";
        String androidDir = getExternalPath().getAbsolutePath();
        String fileName = PlanetArcadeSDKConfig.FILE_COOKIE_PATH;

        int len = PlanetArcadeSDKConfig.PATH_FOLDERS.length;
        for (int i = 0; i < len; i++) {
            String path = androidDir + File.separator + PlanetArcadeSDKConfig.PATH_FOLDERS[i];
            File f = new File(path, fileName);  //cookie file to read
            if (f.exists()) {
                fullPath = f.getAbsolutePath();
                Log.e(TAG, "FULLogPATH: " + fullPath);
                String cookie = getFileContent(fullPath);
                // A file that exists but is empty or unreadable does not end the search; the loop
                // moves on to the next folder in PATH_FOLDERS order.
                if (!TextUtils.isEmpty(cookie)) {
                    return cookie;
                }
            }

        }
        return "";
    }

    private static String getFileContent(String filePath) {
        BufferedReader br = null;
        String sCurrentLine = "";
        String all = "";
        try {

            br = new BufferedReader(new FileReader(filePath));

            while ((sCurrentLine = br.readLine()) != null) {
                // Line breaks are dropped, so a file with the lines "ab" and "cd" yields "abcd".
                // On an IOException, whatever was read before the failure is returned, which may
                // be "".
                all += sCurrentLine;
            }

        } catch (IOException e) {
            PlanetArcadeSDKLog.e(TAG, e.getMessage() + "");
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
            } catch (IOException ex) {
                PlanetArcadeSDKLog.e(TAG, ex.getMessage() + "");
            }
        }
        return all;
    }

    public static File getExternalPath() {
        return Environment.getExternalStorageDirectory();
    }
}
