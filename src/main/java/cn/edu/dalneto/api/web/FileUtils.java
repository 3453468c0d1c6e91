/*
 * Reads text into a String, either from an app asset in one read or from a file path line by line.
 * Both methods print I/O errors instead of throwing: the first returns null, the second an empty
 * string.
 */
package cn.edu.dalneto.api.web;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;

public class FileUtils {

    public static String readAssetsFileString(Context context,String fileName) {

        InputStream is;
        String result = null;
        try {
            is = context.getAssets().open(fileName);
            // Treats available() as the whole asset size. The bytes are decoded with the platform
            // default charset.
            int size = is.available();

            // Read the entire asset into a local byte buffer.
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();

            // Convert the buffer into a string.
            result = new String(buffer);


        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 以行为单位读取文件，用于读小文件
     *
     * @param fileName 文件名
     */
    public static String readFileByLines(String fileName) {
        File file = new File(fileName);
        BufferedReader reader = null;
        String ret = "";
        try {
            reader = new BufferedReader(new FileReader(file));
            String tempString = null;
            // 一次读入一行，直到读入null为文件结束
            while ((tempString = reader.readLine()) != null) {
                // Line breaks are dropped, so a file holding "a\nb" returns "ab".
                ret += tempString;
            }
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
            ret = "";
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e1) {
                }
            }
        }
        return ret;
    }
}
