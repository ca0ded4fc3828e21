/*
 * Hosts a JavaScript runtime for an Android app: it acts as the WebView's Chrome client and can
 * also run scripts in an embedded V8 engine. init must run first, because it sets the shared
 * static instance, the context, the ConsoleService and the device id, and it detects environment
 * flags that later methods read. When there is no WebView and no owner, or in headless mode, init
 * builds the V8 engine, and loadScripts then runs the bundled library scripts and the app script.
 * Script alerts, confirms, prompts and console errors become dialogs, callbacks or broadcast
 * intents, and the broadcast action names are built from the device id. Script-created objects are
 * kept in the static objects registry under "#n" ids; pauseWebViews walks that registry and
 * releaseAll empties it.
 */
package com.lanrino.ioioscript;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.app.Service;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Object;
import com.lanrino.droidscript.ScriptService;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Locale;
import java.util.Set;
import java.util.Iterator;

import unnamed.AlertCallback;
import unnamed.AlertOkListener;
import unnamed.AssetUtils;
import unnamed.AudioRecorderObject;
import unnamed.BluetoothSerialObject;
import unnamed.ClearIntervalCallback;
import unnamed.ClearTimeoutCallback;
import unnamed.ConfirmCancelListener;
import unnamed.ConfirmOkListener;
import unnamed.ConsoleService;
import unnamed.DebugFlags;
import unnamed.DelayedScriptRunnable;
import unnamed.DialogOkListener;
import unnamed.DialogStyler;
import unnamed.GfxExecCallback;
import unnamed.MediaPlayerObject;
import unnamed.NetClient;
import unnamed.ProcessStreamPump;
import unnamed.PromptCallback;
import unnamed.PromptCancelListener;
import unnamed.PromptDismissListener;
import unnamed.PromptOkListener;
import unnamed.ScriptEngine;
import unnamed.ScriptStorage;
import unnamed.ScriptText;
import unnamed.SensorObject;
import unnamed.SetIntervalCallback;
import unnamed.SetTimeoutCallback;
import unnamed.ThemedAlertOkListener;
import unnamed.TitleStyle;
import unnamed.UsbSerialObject;
import unnamed.WebServerObject;

public final class ChromeClient extends WebChromeClient {
    private static boolean isLimited = false;
    private static String deviceType = "device";
    public static boolean configLoaded = false;
    public static float appVersion = 0.0f;
    public static boolean flushOnWrite = false;
    private static float defaultVersion = 1.78f;
    public static String negativeText = null;
    private static String cancelText = "Cancel";
    private static int objectCount = 0;
    private static String modifiedApkMessage = "This APK has been modified!\n\nPlease download an official version from a trusted source.";
    private static String warningTitle = "WARNING";
    public static ChromeClient instance = null;
    public static HashMap objectRegistry = new HashMap();
    public static HashMap objectMap = new HashMap();
    public static String okText = "OK";
    public static ScriptText dialogStyle = new ScriptText("");
    public static boolean dsCommandMode = false;
    public static String pendingValue = null;
    public static String appTag = "Nxt";
    public static boolean flagC = false;
    public static boolean flagE = false;
    public static boolean flagF = false;
    public static boolean flagH = false;
    public static boolean flagI = false;
    public static boolean flagJ = false;
    public static boolean flagK = false;
    public static boolean flagL = false;
    public static boolean flagN = false;
    public static boolean flagO = false;
    public static boolean flagP = false;
    public IOIOScript ioioScript = null;
    public String currentApp;
    public Context context = null;
    public String mainScript;
    public ScriptStorage sharingManager;
    private ScriptService scriptService = null;
    private String deviceId;
    private boolean running = false;
    private boolean paused = false;
    private String statusText = null;
    private boolean busy = false;
    private String broadcastAction = "Broadcast";
    private volatile boolean useCustomAlert = false;
    public volatile boolean ready = false;
    public ConsoleService hostBridge = null;
    private boolean stopped = false;
    public String scriptSource;
    public V8 v8;
    public String lastOutput = null;
    private Handler handler = new Handler();
    private int maxRetries = 5;
    private BroadcastReceiver receiver = null;
    public volatile boolean initialized = false;
    private int deviceCount = 0;
    public WebView mainWebView = null;
    public WebView webView = null;
    private Integer requestId = 0;

    /**
     * Returns the fallback f on any parse failure, for example "abc" gives f; a null string also
     * falls back, because Float.parseFloat throws on null.
     */
    private static float parseFloat(String str, float f) {
        try {
            return Float.parseFloat(str);
        } catch (Exception e) {
            return f;
        }
    }

    /**
     * Uses -1.0 as the failure sentinel, so callers cannot tell a failed parse from a real "-1".
     */
    private static double parseDouble(String str) {
        try {
            return Double.parseDouble(str);
        } catch (Exception e) {
            return -1.0d;
        }
    }

    /**
     * Parses as a double and rounds half up, so "2.5" gives 3 and "-2.5" gives -2; text that
     * cannot be parsed returns the fallback i.
     */
    private static int parseInt(String str, int i) {
        try {
            return (int) Math.round(Double.parseDouble(str));
        } catch (Exception e) {
            return i;
        }
    }

    /**
     * Rounds the same way as the two-argument form but returns 0 on failure.
     */
    private static int parseInt(String str) {
        try {
            return (int) Math.round(Double.parseDouble(str));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Static accessor that lets helper classes read the private request id.
     */
    public static Integer getRequestId(ChromeClient chromeClient) {
        return chromeClient.requestId;
    }

    /**
     * Boolean.parseBoolean does not throw; the result is true only for "true" in any letter case,
     * and null or any other text gives false.
     */
    private static boolean parseBoolean(String str, boolean z) {
        try {
            return Boolean.parseBoolean(str);
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean parseBoolean(String str) {
        try {
            return Boolean.parseBoolean(str);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns -1.0f as the sentinel when the text is not a number.
     */
    private static float parseFloat(String str) {
        try {
            return Float.parseFloat(str);
        } catch (Exception e) {
            return -1.0f;
        }
    }

    /**
     * Returns the value it stored, so a caller can assign and use it in one expression.
     */
    public static Integer setRequestId(ChromeClient chromeClient, Integer num) {
        chromeClient.requestId = num;
        return num;
    }

    /**
     * Parses as a double and rounds to the nearest long; failure gives 0.
     */
    private static long parseLong(String str) {
        try {
            return java.lang.Math.round(Double.parseDouble(str));
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Color.parseColor accepts "#RRGGBB", "#AARRGGBB" and a set of color names; anything else
     * returns the fallback i.
     */
    private static int parseColor(String str, int i) {
        try {
            return Color.parseColor(str);
        } catch (Exception e) {
            return i;
        }
    }

    /**
     * Keeps only the low 32 bits as an unsigned value, so -1 becomes 4294967295.
     */
    private static long toUnsignedLong(int i) {
        return i & 0xffffffffL;
    }

    /**
     * Treats the JavaScript texts "undefined" and "null", in any case, as missing and returns str2
     * for them; a null str throws, since the comparison is called on it.
     */
    private static String valueOrDefault(String str, String str2) {
        return (str.compareToIgnoreCase("undefined") == 0 || str.compareToIgnoreCase("null") == 0) ? str2 : str;
    }

    /**
     * Same test as valueOrDefault, but a missing value becomes Java null.
     */
    private static String nullIfUndefined(String str) {
        return (str.compareToIgnoreCase("undefined") == 0 || str.compareToIgnoreCase("null") == 0) ? null : str;
    }

    private static String toNullable(String str) {
        return (str.compareToIgnoreCase("undefined") == 0 || str.compareToIgnoreCase("null") == 0) ? null : str;
    }

    /**
     * Gives each non-null object an id "#0", "#1" and so on from a static counter, so ids are not
     * reused after entries are removed; null is rejected before a number is used.
     */
    private static String registerObject(Object obj, WebView webView) {
        if (obj == null) {
            return null;
        }
        String id = "#" + Integer.toString(objectCount++);
        // The entry wraps the object together with the WebView it belongs to.
        objects.put(id, new RegisteredObject(obj, null, webView));
        if (DebugFlags.logging) {
            Log.d(appTag, "Object Count = " + Integer.toString(objects.size()));
        }
        // Objects that are not IBase fail this cast; the exception is caught and the id is still
        // returned, so registration never depends on the interface.
        try {
            ((IBase) obj).SetId(id);
            return id;
        } catch (Exception e) {
            if (DebugFlags.logging) {
                Log.d(appTag, "IBase not implemented: " + obj.getClass().getName());
            }
            return id;
        }
    }

    // Options may select a "sh" or "su" shell, skip reading output ("noread") or forward output to the log ("log").
    private String execCommand(String command, String options, int maxLines, int pumpLines) throws IOException {
        String lowerOptions = options.toLowerCase(Locale.ROOT);
        // "sh" is tested before "su", so options containing both pick sh; with neither, the
        // command itself runs directly. It is split only on single spaces, with no quoting, so
        // "getprop ro.build.product" becomes two arguments.
        String shell = lowerOptions.contains("sh") ? "sh" : lowerOptions.contains("su") ? "su" : command;
        ProcessBuilder processBuilder = new ProcessBuilder(shell.split(" "));
        // Merging stderr into stdout means the returned text also holds error output, in the order
        // the process wrote it.
        processBuilder.redirectErrorStream(true);
        Process process = processBuilder.start();
        // When a shell was started, the command goes to its stdin with a newline, and stdin is
        // closed so the shell reaches end of input and exits after running it.
        if (!shell.equals(command)) {
            DataOutputStream dataOutputStream = new DataOutputStream(process.getOutputStream());
            dataOutputStream.writeBytes(command + "\n");
            // Errors while flushing or closing stdin are swallowed, so the output is still read.
            try {
                if (!flushOnWrite) {
                    dataOutputStream.flush();
                }
                dataOutputStream.close();
            } catch (Exception e) {
            }
        }
        // A separate pump thread reads from the same process when pumpLines is positive.
        if (pumpLines > 0) {
            new Thread(new ProcessStreamPump(this, pumpLines, process)).start();
        }
        // With "noread" the call returns at once, without waiting for or destroying the process.
        if (lowerOptions.contains("noread")) {
            return null;
        }
        StringBuilder stringBuilder = new StringBuilder();
        boolean logLines = lowerOptions.contains("log");
        // A maxLines of 0 means no limit.
        if (maxLines == 0) {
            maxLines = Integer.MAX_VALUE;
        }
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
        while (true) {
            String line = bufferedReader.readLine();
            if (line == null) {
                break;
            }
            // The counter is checked before it is decremented, so with maxLines 2 lines one and
            // two are kept and the third stops the loop; reading otherwise ends when the process
            // closes its output.
            if (maxLines-- <= 0) {
                break;
            }
            stringBuilder.append(line + "\n");
            if (logLines) {
                // In limited mode lines go straight to the console log; otherwise each line is
                // broadcast as "Debug" without logcat logging.
                if (isLimited) {
                    this.console.logOutput.addText(line + "\n");
                } else {
                    broadcastMessage("Debug", line + "\n", false);
                }
            }
        }
        // Destroying the process here discards any output that was not read when the line limit
        // cut the loop short.
        process.destroy();
        return stringBuilder.toString();
    }

    /**
     * Only the program name "termux" does anything; any other program returns "" and does nothing.
     * The results "NoTermux" and "NoPlugin" report a missing app or plugin, and "" follows a sent
     * request.
     */
    private String execExternal(String program, String executable, String arguments, String options) {
        String lowerOptions = options.toLowerCase(Locale.ROOT);
        if (program.toLowerCase(Locale.ROOT).equals("termux")) {
            if (AssetUtils.isPackageInstalled(this.context, "com.termux")) {
                if (!AssetUtils.isPackageInstalled(this.context, "com.termux.tasker")) {
                    return "NoPlugin";
                }
                Intent intent = new Intent();
                // The explicit package and component send the broadcast only to the plugin's
                // receiver; the terminal is shown unless the options contain "hide".
                intent.setAction("com.twofortyfouram.locale.intent.action.FIRE_SETTING");
                intent.setPackage("com.termux.tasker");
                intent.setComponent(new ComponentName("com.termux.tasker", "com.termux.tasker.FireReceiver"));
                Bundle bundle = new Bundle();
                bundle.putString("com.termux.tasker.extra.EXECUTABLE", executable);
                bundle.putString("com.termux.execute.arguments", arguments);
                bundle.putBoolean("com.termux.tasker.extra.TERMINAL", !lowerOptions.contains("hide"));
                bundle.putInt("com.termux.tasker.extra.VERSION_CODE", 1);
                intent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", bundle);
                this.context.sendBroadcast(intent);
                return "";
            }
            return "NoTermux";
        }
        return "";
    }

    /**
     * Only entries whose class is exactly WebViewIF are paused or resumed. Any exception ends the
     * loop and is logged, so later entries stay unchanged.
     */
    public static void pauseWebViews(boolean paused) {
        try {
            if (DebugFlags.logging) {
                Log.d(appTag, "Pausing or Resuming webviews");
            }
            for (String key : (Set<String>) objects.keySet()) {
                Object object = ((RegisteredObject) objects.get(key)).object;
                if (object.getClass() == WebViewIF.class) {
                    ((WebViewIF) object).setPaused(paused);
                }
            }
        } catch (Exception e) {
            Log.e(appTag, "Failed to pause/resume webviews", e);
        }
    }

    /**
     * Clears the busy flag and always returns false.
     */
    public static boolean resetBusy(ChromeClient chromeClient, boolean z) {
        chromeClient.busy = false;
        return false;
    }

    public static boolean isBusy(ChromeClient chromeClient) {
        return chromeClient.busy;
    }

    /**
     * The Handler was created with the thread that constructed this object, so work posted to it
     * runs on that thread's looper.
     */
    public static Handler getHandler(ChromeClient chromeClient) {
        return chromeClient.handler;
    }

    public static String getStatusText(ChromeClient chromeClient) {
        return chromeClient.statusText;
    }

    /**
     * The native library must load before any V8 object is made. The Java callbacks are installed
     * as the global functions prompt, alert, _GfxExec and the four timer functions.
     */
    private void createV8Engine() {
        System.loadLibrary("j2v8_android_armv7l");
        if (DebugFlags.logging) {
            Log.d(appTag, "Creating V8 engine");
        }
        this.v8 = new ScriptEngine(this);
        this.v8.registerJavaMethod(new PromptCallback(this), "prompt");
        this.v8.registerJavaMethod(new AlertCallback(this), "alert");
        this.v8.registerJavaMethod(new GfxExecCallback(this), "_GfxExec");
        this.v8.registerJavaMethod(new SetTimeoutCallback(this), "setTimeout");
        this.v8.registerJavaMethod(new ClearTimeoutCallback(this), "clearTimeout");
        this.v8.registerJavaMethod(new SetIntervalCallback(this), "setInterval");
        this.v8.registerJavaMethod(new ClearIntervalCallback(this), "clearInterval");
        Console console = new Console();
        V8Object consoleObject = new V8Object(this.v8);
        this.v8.add("console", consoleObject);
        // log accepts any object, while error and err take a string.
        consoleObject.registerJavaMethod(console, "log", "log", new Class[]{Object.class});
        consoleObject.registerJavaMethod(console, "error", "error", new Class[]{String.class});
        consoleObject.registerJavaMethod(console, "err", "err", new Class[]{String.class});
        // Releases only the Java-side handle; the object stays in the runtime as the global
        // "console".
        consoleObject.release();
    }

    public final void refreshHost() {
        this.console.refresh();
    }

    /**
     * Nothing is shown unless DebugFlags.warnings is set.
     */
    public final void showWarning(String message) {
        if (DebugFlags.warnings) {
            this.console.showMessages(new String[]{"WARNING: " + message}, true, true, 0, true);
        }
    }

    /**
     * The delay is in milliseconds, and the script runs later on the handler's thread.
     */
    public final void postScript(String script, int delay) {
        this.handler.postDelayed(new DelayedScriptRunnable(this, script), delay);
    }

    /**
     * Wrapping the text as an ERROR-level ConsoleMessage sends it through the same path as WebView
     * errors: the callback, broadcast, dialog or exit in onConsoleMessage.
     */
    public final void reportError(String message, int line, String source) {
        onConsoleMessage(new ConsoleMessage(message, source, line, ConsoleMessage.MessageLevel.ERROR));
    }

    public final void broadcast(String type, String message) {
        broadcastMessage(type, message, true);
    }

    /**
     * The action name is the device id plus a suffix: "_SWA" for SmartWatch messages, "_DsCmd"
     * when there is no activity or when ds mode or dsCommandMode is on, and "_AppCmd" otherwise.
     * For example, id "abc" with no activity gives "abc_DsCmd" with the Tag "svc: ".
     */
    public final void broadcastMessage(String type, String message, boolean log) {
        String tag = "";
        if (log && DebugFlags.logging) {
            Log.d(appTag, "Broadcasting message:" + type + " " + message);
        }
        if (type.equals("SmartWatch")) {
            Intent intent = new Intent(this.deviceId + "_SWA");
            intent.putExtra("Type", type);
            intent.putExtra("Msg", message);
            this.context.sendBroadcast(intent);
            return;
        }
        Intent intent2;
        if (this.activity != null) {
            intent2 = new Intent(this.deviceId + ((this.activity.dsMode || dsCommandMode) ? "_DsCmd" : "_AppCmd"));
        } else {
            intent2 = new Intent(this.deviceId + "_DsCmd");
            tag = "svc: ";
        }
        intent2.putExtra("Tag", tag);
        intent2.putExtra("Type", type);
        intent2.putExtra("Msg", message);
        this.context.sendBroadcast(intent2);
    }

    /**
     * Dismisses the activity's open dialog first so the warning is not stacked under it; the
     * dialog cannot be cancelled with Back, only closed through Ok.
     */
    private void showAlertDialog(String title, String message) {
        if (this.activity != null && this.activity.activeDialog != null) {
            this.activity.activeDialog.dismiss();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        builder.setTitle(title);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton("Ok", new DialogOkListener(this));
        builder.create().show();
    }

    /**
     * Needs the V8 engine from createV8Engine. The eight library assets run in this fixed order in
     * one V8 context, and then, unless librariesOnly is set, the app script runs followed by
     * OnCreate. Any exception stops the remaining steps and is logged, but scripts that already
     * ran keep their effects.
     */
    public final void loadScripts(String folder, String file, boolean onCreateArg1, boolean librariesOnly, boolean onCreateArg2) {
        try {
            String app = AssetUtils.readAsset(this.context.getAssets(), "/android_asset/app.js", null, IOIOScript.assetOption);
            this.v8.executeScript(app, "app.js", 0);
            String v8Lib = AssetUtils.readAsset(this.context.getAssets(), "/android_asset/v8.js", null, IOIOScript.assetOption);
            this.v8.executeScript(v8Lib, "v8.js", 0);
            String util = AssetUtils.readAsset(this.context.getAssets(), "/android_asset/util.js", null, IOIOScript.assetOption);
            this.v8.executeScript(util, "util.js", 0);
            String sql = AssetUtils.readAsset(this.context.getAssets(), "/android_asset/sql.js", null, IOIOScript.assetOption);
            this.v8.executeScript(sql, "sql.js", 0);
            String tabs = AssetUtils.readAsset(this.context.getAssets(), "/android_asset/tabs.js", null, IOIOScript.assetOption);
            this.v8.executeScript(tabs, "tabs.js", 0);
            String dlg = AssetUtils.readAsset(this.context.getAssets(), "/android_asset/dlg.js", null, IOIOScript.assetOption);
            this.v8.executeScript(dlg, "dlg.js", 0);
            String nxt = AssetUtils.readAsset(this.context.getAssets(), "/android_asset/nxt.js", null, IOIOScript.assetOption);
            this.v8.executeScript(nxt, "nxt.js", 0);
            String bws = AssetUtils.readAsset(this.context.getAssets(), "/android_asset/bws.js", null, IOIOScript.assetOption);
            this.v8.executeScript(bws, "bws.js", 0);
            if (!librariesOnly) {
                String script = AssetUtils.readAsset(this.context.getAssets(), folder + file, null, IOIOScript.assetOption);
                this.v8.executeScript(script, folder + file, 0);
                // With onCreateArg1 true and onCreateArg2 false this builds
                // _Run('OnCreate(true,false)').
                String onCreate = "_Run('OnCreate(" + (onCreateArg1 ? "true" : "false") + "," + (onCreateArg2 ? "true" : "false") + ")')";
                this.v8.executeScript(onCreate, null, 0);
            }
        } catch (Exception e) {
            Log.e(appTag, "Error loading V8:", e);
        }
    }

   public static String TAG = "Nxt";
   public static boolean isApk = false;
   private static boolean isIdeSession = false;
   private static String ideType = "device";
   public static boolean isService = false;
   public static boolean hasConfig = false;
   public static boolean isRemix = false;
   public static boolean isVim = false;
   public static boolean isBananaPi = false;
   public static boolean isChromebook = false;
   public static boolean isOtherDevice = false;
   public static boolean headless = false;
   public static boolean isSpecialMode = false;
   public static boolean isLicensed = false;
   /**
    * Set in init from the package versionName.
    */
   public static float version = 0.0F;
   public static boolean isPremium = false;
   /**
    * Styles read by onJsAlert and showAlert.
    */
   public static ScriptText dialogTheme = new ScriptText("");
   public static String customOkText = null;
   public static String customCancelText = null;
   /**
    * Maps "#n" ids to RegisteredObject wrappers; it is filled by registerObject, walked by
    * pauseWebViews and emptied by releaseAll, and is static, so all instances share it.
    */
   public static HashMap objects = new HashMap<>();
   private static String warningMessage = "This APK has been modified!\n\nPlease download an official version from a trusted source.";
   public String appPath;
   public String curApp;
   public ScriptStorage storage;
   private String apkAppName;
   /**
    * Stays null when running as a service, which changes the broadcast suffixes and the error
    * handling.
    */
   public IOIOScript activity = null;
   private ScriptService service = null;
   /**
    * When true, ERROR-level console messages are dropped entirely.
    */
   private boolean ignoreErrors = false;
   /**
    * Holding the literal "Broadcast" selects the broadcast path in onConsoleMessage; any other
    * non-null value is called as a script function.
    */
   private String errorCallback = "Broadcast";
   public ConsoleService console = null;
   /**
    * Chooses a plain activity-based alert instead of the themed alert in onJsAlert.
    */
   private boolean useActivityDialogs = false;
   private int signatureHash = 0;
   private volatile boolean released = false;

   // Returns true when the app signature does not match and a warning was shown instead.
   public final boolean init(Context context, IOIOScript activity, Object owner, WebView webView) {
      // Set first so static helpers can reach this client during the rest of init.
      instance = this;
      this.context = context;
      this.activity = activity;
      this.webView = webView;
      // owner is cast to Service; a null owner is allowed, but a non-null owner of another type
      // would throw here.
      this.console = new ConsoleService(context, activity, (Service)owner, this);
      this.apkAppName = AssetUtils.getAppName(context);
      this.deviceId = AssetUtils.getDeviceId(context);
      // The platform's localized button texts become the defaults, and customOkText and
      // customCancelText override them in the dialogs.
      okText = context.getString(android.R.string.ok);
      cancelText = context.getString(android.R.string.cancel);
      if(owner instanceof ScriptService) {
         this.service = (ScriptService)owner;
         isService = true;
      }

      // Any package whose name lacks "com.lanrino.androidscript" is treated as a built APK.
      if(context.getPackageName().indexOf("com.lanrino.androidscript") == -1) {
         isApk = true;
      }

      // An IDE session needs an activity that is neither embedded nor part of an APK.
      if(this.activity != null && !this.activity.isEmbedded && !isApk) {
         isIdeSession = true;
      }

      // With no activity, the current app is the APK's own name or else the "_CurApp" value saved
      // in the "spremote" settings.
      if(this.activity == null) {
         if(isApk) {
            this.curApp = this.apkAppName;
         } else {
            this.curApp = AssetUtils.loadSetting(this.context, "_CurApp", "", "spremote");
         }
      }

      // License file must contain a code derived from the device id.
      String licensePath = new StringBuilder().append("/sdcard/DroidScript/.li").append("cense.t").toString() + "xt";
      // Checked only outside APKs. The first seven characters of the device id are read as hex,
      // passed to GetClock, and the decimal result must appear in the file text.
      if(!isApk && AssetUtils.fileExists(licensePath, IOIOScript.fileKey) && AssetUtils.readFile(licensePath, IOIOScript.fileKey)
            .contains(Integer.toString(IOIOScript.GetClock(Integer.parseInt(AssetUtils.getDeviceId(this.context).substring(0, 7), 16))))) {
         isLicensed = true;
      }

      try {
         // Commas become dots before parsing, so "1,78" reads as 1.78.
         version = AssetUtils.toFloat(this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionName.replace(',', '.'));
         // Flag 64 is PackageManager.GET_SIGNATURES; only the first signature's hash is kept.
         this.signatureHash = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 64).signatures[0].hashCode();
         // Unofficial signature: warn and stop initialising.
         if(!isApk && this.signatureHash != 950538577) {
            this.showAlertDialog(warningTitle, warningMessage);
            return true;
         }
      } catch (Exception e) {
         Log.e(TAG, "Failed to get package info " + e);
      }

      if(DebugFlags.verbose) {
         Log.d(TAG, "Version = " + version);
      }

      try {
         // Runs getprop directly, with no shell and no line limit. The checks below are exclusive,
         // so only the first match sets a flag.
         String product = this.execCommand("getprop ro.build.product", "", 0, 0);
         if(DebugFlags.verbose) {
            Log.d(TAG, "Product:" + product);
         }

         if(product.contains("remix_x86")) {
            isRemix = true;
         } else if(product.contains("vim")) {
            isVim = true;
         } else if(product.contains("-bpi-")) {
            isBananaPi = true;
         }
      } catch (Exception e) {
         Log.e(TAG, "Failed to get product info " + e);
      }

      if(DebugFlags.verbose) {
         Log.d(TAG, "OS Brand:" + Build.BRAND);
      }

      // A device counts as a Chromebook if it reports the ARC device-management feature or if its
      // model name contains "Chrome" or "PixelBook".
      isChromebook = this.context.getPackageManager().hasSystemFeature("org.chromium.arc.device_management")
            || Build.MODEL.contains("Chrome") || Build.MODEL.contains("PixelBook");
      hasConfig = AssetUtils.assetExists(this.context.getAssets(), "/assets/sdcard/config.json", IOIOScript.fileKey);
      ideType = AssetUtils.loadSetting(this.context, "_IdeType", "device", "spremote");
      String subscriptions = AssetUtils.loadSetting(context, "_Subscriptions", "", "spremote");
      // Premium follows from the license file or from a saved subscriptions string containing
      // "subs_premium".
      if(isLicensed || subscriptions.contains("subs_premium")) {
         isPremium = true;
      }

      // Because && binds tighter than ||, V8 is built when headless, or when there is neither a
      // WebView nor an owner.
      if(headless || this.webView == null && owner == null) {
         this.createV8Engine();
      }

      this.storage = new ScriptStorage(context, this.console);
      // Cookie syncing starts here, and releaseAll later does a final sync.
      CookieSyncManager.createInstance(this.context);
      CookieSyncManager.getInstance().startSync();
      CookieManager.getInstance().setAcceptCookie(true);
      // false means init ran normally, as opposed to stopping on the signature warning.
      return false;
   }

   @Override
   public final boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
      return this.showPrompt(message, defaultValue, result);
   }

   /**
    * Inflates the layout with the activity, so an activity must exist. The listeners confirm or
    * cancel the JsPromptResult, and returning true tells the WebView the prompt is handled here.
    */
   public final boolean showPrompt(String message, String defaultValue, JsPromptResult result) {
      View view = LayoutInflater.from(this.activity).inflate(com.lanrino.androidscriptfree.R.layout.javascript_prompt_dialog, null);
      ((TextView)view.findViewById(com.lanrino.androidscriptfree.R.id.prompt_message_text)).setText(message);
      ((EditText)view.findViewById(com.lanrino.androidscriptfree.R.id.prompt_input_field)).setText(defaultValue);
      (new AlertDialog.Builder(this.activity)).setView(view).setPositiveButton(customOkText != null?customOkText:okText, new PromptOkListener(this, view, result)).setNegativeButton(customCancelText != null?customCancelText:cancelText, new PromptCancelListener(this, result)).setOnCancelListener(new PromptDismissListener(this, result)).show();
      return true;
   }

   public final void releaseAll() {
      try {
         if(DebugFlags.verbose) {
            Log.d(TAG, "Releasing all objects");
         }

         // The WebView, cookie and media cleanup runs only when an activity exists; the registry
         // loop below always runs.
         if(this.activity != null) {
            if(!headless) {
               CookieSyncManager.getInstance().sync();
            }

            this.released = true;
            // The WebView is paused before it is destroyed.
            if(this.activity.webView != null) {
               this.activity.webView.onPause();
            }

            if(this.activity.webView != null) {
               this.activity.webView.destroy();
            }

            // Clears the saved shared files and text so they are not handed to the next run.
            AssetUtils.saveSetting(this.context, "_SharedFiles", null, "spremote");
            AssetUtils.saveSetting(this.context, "_SharedText", null, "spremote");
            if(this.console.mediaPlayer != null) {
               this.console.mediaPlayer.release();
            }

            if(this.console.soundPool != null) {
               this.console.soundPool.release();
            }

            if(this.storage != null) {
               this.storage.release();
            }
         }

         // Release every registered script object and drop it from the registry.
         Iterator iterator = objects.keySet().iterator();

         while(iterator.hasNext()) {
            String key = (String)iterator.next();
            // Each registry value wraps the real object. Exact class matching means
            // subclasses of these types are not released.
            Object object = ((RegisteredObject)objects.get(key)).object;
            if(object.getClass() == MediaPlayerObject.class) {
               ((MediaPlayerObject)object).release();
            }

            if(object.getClass() == WebServerObject.class) {
               ((WebServerObject)object).stop();
            }

            if(object.getClass() == UsbSerialObject.class) {
               ((UsbSerialObject)object).close();
            }

            if(object.getClass() == BluetoothSerialObject.class) {
               BluetoothSerialObject bluetooth = (BluetoothSerialObject)object;
               // Bluetooth and network clients are disconnected only if they are still connected.
               if(bluetooth.isConnected()) {
                  bluetooth.disconnect();
               }
            }

            if(object.getClass() == NetClient.class) {
               NetClient netClient = (NetClient)object;
               if(netClient.isConnected()) {
                  netClient.disconnect();
               }
            }

            if(object.getClass() == SensorObject.class) {
               ((SensorObject)object).stop();
            }

            if(object.getClass() == PluginIF.class) {
               ((PluginIF)object).Release();
            }

            if(object.getClass() == AudioRecorderObject.class) {
               ((AudioRecorderObject)object).release();
            }

            // Removing through the iterator avoids a ConcurrentModificationException. An exception
            // in any release ends the loop and leaves the later entries in the registry.
            iterator.remove();
         }
      } catch (Exception e) {
         Log.e(TAG, "Failed to release objects!", e);
      }

   }

   /**
    * Shows the alert with an empty title and the global dialog theme.
    */
   public final void showAlert(String message) {
      this.console.showAlert("", message, dialogTheme);
   }

   @Override
   public final boolean onConsoleMessage(ConsoleMessage message) {
      String text = message.message();
      int lineNumber = message.lineNumber();
      String source = message.sourceId();
      // Errors are skipped entirely when ignoreErrors is set, and other levels are echoed only
      // under DebugFlags.echoConsole.
      if(message.messageLevel() != ConsoleMessage.MessageLevel.ERROR || !this.ignoreErrors) {
         if(message.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
            // Line numbers of -1 and above allow a dialog; reportError callers can pass a lower
            // number to suppress it.
            boolean showDialog = lineNumber >= -1;

            // Drops everything up to the first colon, so "Uncaught TypeError: x is undefined"
            // becomes " x is undefined".
            int colon = text.indexOf(":");
            if(colon >= 0) {
               text = text.substring(colon + 1);
            }

            String error = "Script Error: " + text.replace("#<Obj> ", "").replace("#<an Obj> ", "");
            // The field's initial value is the same "Broadcast" literal, so by default the
            // broadcast branch runs.
            if(this.errorCallback != "Broadcast" && this.errorCallback != null) {
               if(this.errorCallback != null && this.activity != null) {
                  this.activity.execJs(this.errorCallback + "(\\\"" + error + "\\\", " + lineNumber + ", \\\"" + source + "\\\")");
               } else if(showDialog && this.activity != null) {
                  this.activity.showMessage(error + "\n\nLine: " + lineNumber + "\nSource: " + source, "Script Error");
               }
            } else {
               // The payload joins error, line and source with "|", for example "Script Error:
               // x|5|main.js".
               this.broadcast("ScriptError", error + "|" + lineNumber + "|" + source);
               if(showDialog && this.activity != null) {
                  // The last argument is true only for a real line number of 0 or more.
                  this.activity.showError(error, lineNumber, source, lineNumber >= 0);
               } else {
                  this.broadcast("ShowError", error + "|" + lineNumber + "|" + source);
               }

               // Without an activity, a script error ends the service through the console.
               if(this.activity == null) {
                  this.console.exit(true);
               }
            }
         } else if(DebugFlags.echoConsole) {
            this.console.log(new String[]{text}, false, true, 0, true);
         }
      }

      // Always returns true, so the WebView never logs the message itself.
      return true;
   }

   @Override
   public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
      // Permission follows the activity's allowGeolocation flag and is not retained, so the
      // question comes back on the next request.
      callback.invoke(origin, this.activity.allowGeolocation, false);
   }

   @Override
   public final boolean onJsAlert(WebView view, String url, String message, JsResult result) {
      if(this.useActivityDialogs) {
         (new AlertDialog.Builder(this.activity)).setMessage(message).setPositiveButton(customOkText != null?customOkText:okText, new AlertOkListener(this, result)).setCancelable(false).create().show();
      } else {
         // The themed dialog uses the app's AlertDialog style and is styled after show(), once its
         // panels exist.
         AlertDialog.Builder builder = new AlertDialog.Builder(this.context, com.lanrino.androidscriptfree.R.style.AlertDialog);
         builder.setMessage(message);
         builder.setCancelable(false);
         builder.setPositiveButton(customOkText != null?customOkText:okText, new ThemedAlertOkListener(this, result));
         AlertDialog dialog = builder.create();
         dialog.show();
         // A background image takes precedence over a background color. The panel ids are looked
         // up in the android namespace at runtime, and a missing panel throws an exception that is
         // ignored.
         if(dialogTheme.backImage != null) {
            try {
               LinearLayout contentPanel = (LinearLayout)dialog.findViewById(this.context.getResources().getIdentifier("contentPanel", "id", "android"));
               DialogStyler.setPanelBackground(this.context, contentPanel, dialogTheme.backImage, dialogTheme.backImageOptions);
               LinearLayout buttonPanel = (LinearLayout)dialog.findViewById(this.context.getResources().getIdentifier("buttonPanel", "id", "android"));
               DialogStyler.setPanelBackground(this.context, buttonPanel, dialogTheme.backImage, dialogTheme.backImageOptions);
            } catch (Exception e) {
               ;
            }
         } else {
            long backColor = dialogTheme.backColor;
            // -1 means no color set; casting to int keeps the ARGB bits, so 0xFF000000 gives
            // -16777216, which is black.
            if(backColor > -1L) {
               try {
                  dialog.findViewById(this.context.getResources().getIdentifier("contentPanel", "id", "android")).setBackgroundDrawable(new ColorDrawable((int)backColor));
                  dialog.findViewById(this.context.getResources().getIdentifier("buttonPanel", "id", "android")).setBackgroundDrawable(new ColorDrawable((int)backColor));
               } catch (Exception e) {
                  ;
               }
            }
         }

         long textColor = dialogTheme.textColor;
         // Text color follows the same -1 rule as the background.
         if(textColor > -1L) {
            ((TextView)dialog.findViewById(android.R.id.message)).setTextColor((int)textColor);
         }

         DialogStyler.styleButtons(dialog, dialogTheme.buttonColor, dialogTheme.buttonTextColor);
         TitleStyle titleStyle = dialogTheme.titleStyle;
         // The title is styled only when the theme defines a title style.
         if(titleStyle != null) {
            DialogStyler.styleTitle(dialog, this.context, titleStyle.fontFile, titleStyle.textSize, titleStyle.text, titleStyle.textColor);
         }
      }

      return true;
   }

   @Override
   public final boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
      (new AlertDialog.Builder(this.activity)).setMessage(message).setPositiveButton(customOkText != null?customOkText:okText, new ConfirmOkListener(this, result)).setNegativeButton(customCancelText != null?customCancelText:cancelText, new ConfirmCancelListener(this, result)).create().show();
      // Returning true tells the WebView that this client handles the confirm.
      return true;
   }
}
