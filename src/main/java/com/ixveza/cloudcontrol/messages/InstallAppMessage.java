/*
 * Installs or updates one of four apps on this device when a broker message names it. handle
 * checks that the message targets this device and, once per process, picks root shell or adb. It
 * then downloads the APK over HTTP or HTTPS with getApp and schedules installApp one second later
 * on a TaskRunner. Failures are reported back with the message's correlation id. While the
 * CloudControl app updates itself, a shared-preferences entry holds that correlation id, and
 * appWasUpdated reads it back.
 */
package com.ixveza.cloudcontrol.messages;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.ixveza.cloudcontrol.Device;
import com.ixveza.cloudcontrol.DevicesProvider;
import com.ixveza.cloudcontrol.MessageSender;
import com.ixveza.cloudcontrol.TaskRunner;
import com.ixveza.cloudcontrol.deviceservices.AndroidDeviceService;
import com.ixveza.cloudcontrol.deviceservices.DeviceService;
import com.ixveza.cloudcontrol.utilities.AdbUtil;
import com.ixveza.cloudcontrol.utilities.ShellUtil;
import com.ixveza.cloudcontrol.utilities.brokercommunication.BrokerMessaging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLHandshakeException;

import org.json.JSONObject;

public class InstallAppMessage implements IncomingMessage
{
    /**
     * The package ids accepted in package_id; each one also names the downloaded file and is the
     * package that monkey launches.
     */
    public static final String CLOUDCONTROL_PACKAGE_ID = "com.ixveza.cloudcontrol";
    public static final String SIGNAGE_PACKAGE_ID = "com.ixveza.manage";
    public static final String CONTROL_PACKAGE_ID = "com.ixveza.teoscontrol";
    public static final String CONNECT_PACKAGE_ID = "com.tdmsignage.teosconnect";

    public @JsonProperty("device_id") int deviceId;
    public @JsonProperty("package_id") String packageId;
    /**
     * Path on the host, placed after the host in the download URL.
     */
    public @JsonProperty("file_path") String filePath;
    public @JsonProperty("correlation_id") String correlationId;
    /**
     * Selects uninstall-then-install for the other apps, and makes a CloudControl request fail
     * with a reply.
     */
    public @JsonProperty("is_downgrade") Boolean isDowngrade;

    /**
     * Static, so the root check in handle runs at most once per process and its result applies to
     * every later message.
     */
    private static boolean testedShellAccess;
    private static boolean usesShellFallback;

    public enum TeosApp { Signage, ConnectReceiver, Control, CloudControl }

    /**
     * Stores the correlation id so that it survives a restart of this app; commit writes
     * synchronously rather than in the background.
     */
    public static void setAppUpdatedFlag(Context context, String correlationId)
    {
        Log.d("InstallApp", "App install setting flag: " + correlationId);
        SharedPreferences prefs = context.getSharedPreferences(CLOUDCONTROL_PACKAGE_ID, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putString("app_was_updated", correlationId);
        editor.commit();
    }

    public static void clearAppUpdatedFlag(Context context)
    {
        Log.e("InstallApp", "App install clearing flag");
        SharedPreferences prefs = context.getSharedPreferences(CLOUDCONTROL_PACKAGE_ID, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        // Putting null removes the key, so appWasUpdated returns null afterwards.
        editor.putString("app_was_updated", null);
        editor.commit();
    }

    /**
     * Returns the stored correlation id of a pending self-update, or null when none is stored.
     */
    public static String appWasUpdated(Context context)
    {
        SharedPreferences prefs = context.getSharedPreferences(CLOUDCONTROL_PACKAGE_ID, Context.MODE_PRIVATE);
        String updateFlag = prefs.getString("app_was_updated", null);

        if (updateFlag != null)
        {
            Log.d("InstallApp", "App install has flag: " + updateFlag);
        }

        return updateFlag;
    }

    @Override
    public void handle(Context context, DevicesProvider devicesProvider, MessageSender messageSender)
    {
        Device device = devicesProvider.getOwnDevice();

        // Ignores the message when this device is unknown or its id does not match.
        if (device == null || device.getId() != deviceId)
        {
            return;
        }

        // Check once whether root shell access is available
        if (  testedShellAccess == false )
        {
            testedShellAccess = true;
            usesShellFallback = ShellUtil.isRoot(context);
        }

        TeosApp app;

        // Any other package id throws IllegalArgumentException, which is not caught here because
        // only IOException is handled below.
        switch (packageId)
        {
            case SIGNAGE_PACKAGE_ID:
                app = TeosApp.Signage;
                break;

            case CONNECT_PACKAGE_ID:
                app = TeosApp.ConnectReceiver;
                break;

            case CONTROL_PACKAGE_ID:
                app = TeosApp.Control;
                break;

            case CLOUDCONTROL_PACKAGE_ID:
                app = TeosApp.CloudControl;
                break;

            default:
                throw new IllegalArgumentException();
        }

        try
        {
            // Only the exact value https selects HTTPS; any other value downloads over plain HTTP.
            boolean https = device.getTeosManageSettings().getBaseProtocol().equals("https");
            String path;

            // Root mode writes to the app's private files directory; adb mode asks AdbUtil for a
            // writable cache directory, which may be null.
            if (usesShellFallback)
            {
                path = context.getFilesDir().getAbsolutePath();
            }
            else
            {
                path = AdbUtil.writeableCacheDir(context);
            }

            if (path == null)
            {
                // The failure reply is sent here, and the outer catch only logs the thrown
                // IOException, so no second reply follows.
                messageSender.sendToTeos(BrokerMessaging.correlatedResponse(correlationId, false, "Can not write app file to device"));

                throw new IOException("No folder available to write app file to");
            }

            // Start TEOS Control before downloading the app

            if (usesShellFallback)
            {
                PackageManager pm = context.getPackageManager();
                // getLaunchIntentForPackage returns null when the Control app is not installed or
                // has no launch activity, and then nothing is started.
                Intent intent = pm.getLaunchIntentForPackage(CONTROL_PACKAGE_ID);

                if (intent != null)
                {
                    try
                    {
                        context.startActivity(intent);
                        // Blocks this thread for 2.5 s to give the Control app time to start; a
                        // failure to start it is only logged.
                        Thread.sleep(2500);
                    }
                    catch (Exception e)
                    {
                        Log.e("AndroidDeviceService", "Could not start " + CONTROL_PACKAGE_ID);
                    }
                }
            }

            // SSLHandshakeException is a subclass of IOException, so its catch must come first to
            // send the more specific reply; in both cases handle returns without installing.
            try
            {
                // filePath is the URL path on the host; path is the local directory the APK is
                // written to.
                getApp(context, app, filePath, https, path);
            }
            catch (SSLHandshakeException ex)
            {
                messageSender.sendToTeos(BrokerMessaging.correlatedResponse(correlationId, false, "Could not download APK file: SSL Handshake Exception"));

                ex.printStackTrace();

                return;
            }
            catch (IOException e1)
            {
                messageSender.sendToTeos(BrokerMessaging.correlatedResponse(correlationId, false, "Could not download APK file"));

                e1.printStackTrace();

                return;
            }

            // The install runs off this thread after 1000 ms, so handle returns before
            // installation finishes, and the task reports its own failures.
            TaskRunner installAppMessageTaskrunner = new TaskRunner();

            // Delay the actual app install by a second

            installAppMessageTaskrunner.executeAsyncDelayed(() ->
            {
                Log.w("InstallApp", "Starting app install");

                try
                {
                    installApp(context, app, messageSender, path, device);

                    Log.w("InstallApp", "Finished app install");
                }
                catch (Exception e)
                {
                    Log.e("InstallApp", "App install exception");

                    messageSender.sendToTeos(BrokerMessaging.correlatedResponse(correlationId, false, "Could not install APK file"));

                    e.printStackTrace();
                }

                return null;

            }, null, 1000);
        }
        catch (IOException e1)
        {
            e1.printStackTrace();
        }
    }

    public void getApp(Context context, TeosApp app, String path, boolean https, String writablePath) throws IOException
    {
        String fileName;

        switch (app)
        {
            case Signage:
                fileName = SIGNAGE_PACKAGE_ID;
                break;

            case Control:
                fileName = CONTROL_PACKAGE_ID;
                break;

            case ConnectReceiver:
                fileName = CONNECT_PACKAGE_ID;
                break;

            case CloudControl:
                fileName = CLOUDCONTROL_PACKAGE_ID;
                break;

            default:
                throw new IllegalArgumentException();
        }

        String protocol = https ? "https": "http";
        String host = BrokerMessaging.getSavedTeosManageHost(context);
        String url = String.format("%s://%s/%s", protocol, host, path);

        Log.d("InstallAppMessage", "Getting app from " + url);

        File saveFile = new File(String.format("%s/%s.apk", writablePath, fileName));

        // The output file is opened before connecting, so a failed download leaves an empty or
        // partial file at saveFile.
        try (FileOutputStream fos = new FileOutputStream(saveFile))
        {
            HttpURLConnection con = null;

            try
            {
                URL u = new URL(url);
                con = (HttpURLConnection)u.openConnection();
                con.setConnectTimeout(1000);

                // getResponseCode performs the request; any status other than 200 throws
                // IOException whose message is the status number, for example 404.
                int status = con.getResponseCode();

                if (status == HttpURLConnection.HTTP_OK)
                {
                    try (InputStream is = con.getInputStream())
                    {
                        int read;
                        byte[] buffer = new byte[8192];

                        // Copies in 8 KB chunks until read returns -1 at the end of the stream.
                        while ((read = is.read(buffer)) > 0)
                        {
                            fos.write(buffer, 0, read);
                        }
                    }
                }
                else
                {
                    throw new IOException(String.valueOf(status));
                }
            }
            finally
            {
                if (con != null)
                {
                    // Disconnecting in finally releases the connection whether the copy succeeded
                    // or threw.
                    con.disconnect();
                }
            }
        }
    }

    /**
     * Builds a shell command that moves the downloaded APK into place, installs it with pm and
     * relaunches the app. It then runs the command as root or through a queued adb command and
     * reports the outcome. A CloudControl request with isDowngrade set, or a failed rescue request
     * on the root path, sends a failure reply and returns without installing.
     */
    public void installApp(Context context, TeosApp app, MessageSender messageSender, String path, Device device) throws IOException
    {
        String fileName;

        switch (app)
        {
            case Signage:
                fileName = SIGNAGE_PACKAGE_ID;
                break;

            case Control:
                fileName = CONTROL_PACKAGE_ID;
                break;

            case ConnectReceiver:
                fileName = CONNECT_PACKAGE_ID;
                break;

            case CloudControl:
                fileName = CLOUDCONTROL_PACKAGE_ID;
                break;

            default:
                throw new IllegalArgumentException();
        }
        // monkey with one event starts the package's launch activity after the install.
        String monkeyCommand = String.format("monkey -p %s 1", fileName);
        // \x24 is '$', so the script launches the package given as its first argument
        String script = "pm install -r /data/local/tmp/app.apk && monkey -p \\x241 1";
        // Used only on the root path, where it is appended after a successful install and launch.
        String removeCommand = "rm /cache/app.apk";
        String command;

        // On the adb path the APK is staged as /data/local/tmp/app.apk.
        if (usesShellFallback == false)
        {
            // For CloudControl, install.sh does the install and relaunch. It is written into path
            // and started in the background under setsid with the package id as its argument,
            // while sleep 60 keeps the adb command running.
            if (app == TeosApp.CloudControl)
            {
                if (isDowngrade)
                {
                    Log.e("InstallAppMessage", "Can not downgrade TEOS Cloud Control version");
                    messageSender.sendToTeos(BrokerMessaging.correlatedResponse(correlationId, false, "Can not automatically downgrade TEOS Cloud Control"));

                    return;
                }

                // Run the install from a detached script that gets the package id as its first argument
                command = String.format("mv %s/%s.apk /data/local/tmp/app.apk && cd %s && echo \"%s\" > install.sh && (setsid sh install.sh %s &) && sleep 60", path, fileName, path, script, fileName);
                // Assume it will succeed.

                setAppUpdatedFlag(context, correlationId);
            }
            else
            {
                // Each && step stops at the first failure, so the app is launched only if pm
                // install succeeds; -r replaces the installed app and keeps its data.
                if (!isDowngrade)
                {
                    command = String.format("mv %s/%s.apk /data/local/tmp/app.apk && pm install -r /data/local/tmp/app.apk && %s", path, fileName, monkeyCommand);
                }
                else
                {
                    // A downgrade uninstalls the installed version first
                    command = String.format("mv %s/%s.apk /data/local/tmp/app.apk && pm uninstall %s && pm install /data/local/tmp/app.apk && %s", path, fileName, fileName, monkeyCommand);
                }
            }
        }
        else
        {
            // On the root path the APK is staged as /cache/app.apk and made world-readable with
            // chmod 777 before pm install.
            if (app == TeosApp.CloudControl)
            {
                if (isDowngrade)
                {
                    Log.e("InstallAppMessage", "Can not downgrade TEOS Cloud Control version");
                    messageSender.sendToTeos(BrokerMessaging.correlatedResponse(correlationId, false, "Can not automatically downgrade TEOS Cloud Control"));

                    return;
                }

                try
                {
                    // On Android devices, ask TEOS Control for rescue mode
                    DeviceService deviceService = device.getService();

                    // Other device service types skip the rescue request and install directly.
                    if (deviceService instanceof AndroidDeviceService)
                    {
                        AndroidDeviceService deviceServiceAndroid = (AndroidDeviceService)deviceService;

                        // A false result or any exception here ends with a failure reply and no
                        // install.
                        if (deviceServiceAndroid.requestRescue() == false)
                        {
                            messageSender.sendToTeos(BrokerMessaging.correlatedResponse(correlationId, false, "Could not upgrade TEOS Cloud Control: could not reach TEOS Control"));

                            return;
                        }
                    }
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();

                    messageSender.sendToTeos(BrokerMessaging.correlatedResponse(correlationId, false, "Could not upgrade TEOS Cloud Control: could not reach TEOS Control"));

                    return;
                }

                // No monkey launch or file removal is appended for CloudControl on the root path.
                command = String.format("mv %s/%s.apk /cache/app.apk && chmod 777 /cache/app.apk && pm install -r /cache/app.apk", path, fileName);

                // Assume it will succeed.
                setAppUpdatedFlag(context, correlationId);
            }
            else if (!isDowngrade)
            {
                command = String.format("mv %s/%s.apk /cache/app.apk && chmod 777 /cache/app.apk && pm install -r /cache/app.apk && %s && %s", path, fileName, monkeyCommand, removeCommand);
            }
            else
            {
                // A downgrade uninstalls the installed version first
                command = String.format("mv %s/%s.apk /cache/app.apk && chmod 777 /cache/app.apk && pm uninstall %s && pm install /cache/app.apk && %s && %s", path, fileName, fileName, monkeyCommand, removeCommand);
            }
        }

        // Stays empty on the root path, so the reply text is empty there.
        String outputText = "";
        boolean installed;

        if (usesShellFallback)
        {
            Log.d("InstallApp", "Installing app via shell");
            // On the root path the result is the boolean from ShellUtil.runRootCommand.
            installed = ShellUtil.runRootCommand(command);
        }
        else
        {
            Log.d("InstallApp", "Installing app via adb");
            AdbUtil.AdbCommand adbCommand = AdbUtil.enqueueCommand(command, 2, context);

            // Waits at most 60 * 1000 ms, that is 60 s, for the queued command before its output
            // is read.
            AdbUtil.waitForAdbCommand(adbCommand.getId(), 60 * 1000L);

            outputText = new String(adbCommand.getOutput(), StandardCharsets.UTF_8);
            // pm prints Success or a Failure line; a command that timed out printed nothing
            installed = outputText.contains("Success") && !outputText.contains("Failure");
        }

        if (app == TeosApp.CloudControl)
        {
            setAppUpdatedFlag(context, correlationId);
        }

        Log.d("InstallApp", outputText);

        // CloudControl requests are always reported with success false; other apps report
        // installed, with the adb output as the message text.
        JSONObject jsonMsg = BrokerMessaging.correlatedResponse(correlationId, app == TeosApp.CloudControl ? false : installed, outputText);

        // Cleared before the reply is sent, so appWasUpdated returns null for this install from
        // here on.
        clearAppUpdatedFlag(context);

        messageSender.sendToTeos(jsonMsg);
    }
}
