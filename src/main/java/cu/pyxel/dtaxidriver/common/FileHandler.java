/*
 * Provides static file helpers: copyAssets streams a bundled asset to a file path, first building
 * any missing folders through createDirectory, which walks up the path recursively, and
 * isExternalStorageWritable reports whether external storage is mounted.
 */
package cu.pyxel.dtaxidriver.common;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileHandler {

    /**
     * Joins "/Android", the data directory path (usually "/data") and the package folder, e.g.
     * "/Android/data/cu.pyxel.dtaxidriver/"; no storage root is prepended here.
     */
    public static final String DRIVER_DB_PATH = "/Android"  + Environment.getDataDirectory().getAbsolutePath() + "/cu.pyxel.dtaxidriver/";

    public static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    public static void copyAssets(Context ctx, String assetPath, String fullFilePath) throws IOException {
        InputStream in = ctx.getAssets().open(assetPath);
        // Everything before the last '/' is the folder, e.g. "/sdcard/a/b.db" creates "/sdcard/a";
        // a name with no '/' skips folder creation.
        int idx =fullFilePath.lastIndexOf('/');
        if(idx!=-1) {
            String folderPath = fullFilePath.substring(0, idx);
            createDirectory(folderPath);
        }
        OutputStream out = new FileOutputStream(fullFilePath);
        // Copies in 1024-byte chunks until read returns no bytes.
        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) > 0){
            out.write(buffer, 0, read);
        }
        in.close();
        out.flush();
        out.close();
    }
    public static void createDirectory(String folderPath) {
        File folderObj = new File(folderPath);
        if (!folderObj.exists()) {
            // Recursion stops at the first existing ancestor or at a path with no '/'.
            int idx=folderPath.lastIndexOf('/');
            if(idx!=-1) {
                String parentFolderPath = folderPath.substring(0, idx);
                createDirectory(parentFolderPath);
                // Runs after the recursive call so each parent exists before its child is made.
                folderObj.mkdir();
            }
        }
    }
}
