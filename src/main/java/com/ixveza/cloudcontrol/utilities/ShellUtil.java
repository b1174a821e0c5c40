/*
 * Runs commands as root through su and checks whether root works. runRootCommand starts su, writes
 * the command and an exit line to its standard input, and waits for the process. It returns true
 * only on exit value zero, and any exception yields false. The output stream is closed and the
 * process destroyed afterward. isRoot uses it to write a random number into a test file in the
 * app's private files folder, then reads the file back. It treats root as available only when the
 * first line contains that number.
 */
package com.ixveza.cloudcontrol.utilities;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Random;

public class ShellUtil {

    public static boolean runRootCommand(String command) {
        DataOutputStream os = null;
        Process process = null;

        try {
            Log.d("AdbUtil", "Executing shell command: " + command);
            process = Runtime.getRuntime().exec("su");
            os = new DataOutputStream(process.getOutputStream());
            os.writeBytes(command + "\n");
            // Writing exit ends the su shell after the command, so waitFor can return instead of
            // waiting on an open shell.
            os.writeBytes("exit\n");
            os.flush();
            // A refused su or a failed command ends with a nonzero exit value.
            if (process.waitFor() != 0) {
                return false;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return false;
        }
        finally
        {
            try
            {
                if(os != null){
                    os.close();
                }
                process.destroy();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        return true;
    }

    public static boolean isRoot(Context context) {
        String privateFolderPath = context.getFilesDir().getAbsolutePath();
        // A fresh random value means a test file left over from an earlier check cannot produce a
        // false match.
        String randomNumber = String.valueOf(new Random().nextInt());

        runRootCommand(String.format("echo '" + randomNumber + "' > %s/shell_test && chmod 777 %s/shell_test", privateFolderPath, privateFolderPath));

        boolean success = false;
        File testFile = new File(privateFolderPath + "/shell_test");
        try (FileInputStream fis = new FileInputStream(testFile);
             InputStreamReader isr = new InputStreamReader(fis);
             BufferedReader br = new BufferedReader(isr)) {
            String read = br.readLine();
            if (read.contains(randomNumber)) {
                success = true;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return success;
    }
}
