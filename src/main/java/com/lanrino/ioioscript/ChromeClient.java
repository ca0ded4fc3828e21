package com.lanrino.ioioscript;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.LayoutInflaterCompatHC;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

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

import unnamed.AlertCallback;
import unnamed.AssetUtils;
import unnamed.ClearIntervalCallback;
import unnamed.ClearTimeoutCallback;
import unnamed.ConsoleService;
import unnamed.DebugFlags;
import unnamed.DelayedScriptRunnable;
import unnamed.DialogOkListener;
import unnamed.GfxExecCallback;
import unnamed.ProcessStreamPump;
import unnamed.PromptCallback;
import unnamed.ScriptEngine;
import unnamed.ScriptStorage;
import unnamed.ScriptText;
import unnamed.SetIntervalCallback;
import unnamed.SetTimeoutCallback;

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

    private static float parseFloat(String str, float f) {
        try {
            return Float.parseFloat(str);
        } catch (Exception e) {
            return f;
        }
    }

    private static double parseDouble(String str) {
        try {
            return Double.parseDouble(str);
        } catch (Exception e) {
            return -1.0d;
        }
    }

    private static int parseInt(String str, int i) {
        try {
            return (int) Math.round(Double.parseDouble(str));
        } catch (Exception e) {
            return i;
        }
    }

    private static int parseInt(String str) {
        try {
            return (int) Math.round(Double.parseDouble(str));
        } catch (Exception e) {
            return 0;
        }
    }

    public static Integer getRequestId(ChromeClient chromeClient) {
        return chromeClient.requestId;
    }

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

    private static float parseFloat(String str) {
        try {
            return Float.parseFloat(str);
        } catch (Exception e) {
            return -1.0f;
        }
    }

    public static Integer setRequestId(ChromeClient chromeClient, Integer num) {
        chromeClient.requestId = num;
        return num;
    }

    private static long parseLong(String str) {
        try {
            return java.lang.Math.round(Double.parseDouble(str));
        } catch (Exception e) {
            return 0;
        }
    }

    private static int parseColor(String str, int i) {
        try {
            return Color.parseColor(str);
        } catch (Exception e) {
            return i;
        }
    }

    private static long toUnsignedLong(int i) {
        return i & 0xffffffffL;
    }

    private static String valueOrDefault(String str, String str2) {
        return (str.compareToIgnoreCase("undefined") == 0 || str.compareToIgnoreCase("null") == 0) ? str2 : str;
    }

    private static String nullIfUndefined(String str) {
        return (str.compareToIgnoreCase("undefined") == 0 || str.compareToIgnoreCase("null") == 0) ? null : str;
    }

    private static String toNullable(String str) {
        return (str.compareToIgnoreCase("undefined") == 0 || str.compareToIgnoreCase("null") == 0) ? null : str;
    }

    private static String registerObject(Object obj, WebView webView) {
        if (obj == null) {
            return null;
        }
        String str = "#" + Integer.toString(objectCount++);
        objectMap.put(str, new LayoutInflaterCompatHC(obj, null, webView));
        if (DebugFlags.logging) {
            Log.d(appTag, "Object Count = " + Integer.toString(objectMap.size()));
        }
        try {
            ((IBase) obj).SetId(str);
            return str;
        } catch (Exception e) {
            if (DebugFlags.logging) {
                Log.d(appTag, "IBase not implemented: " + obj.getClass().getName());
            }
            return str;
        }
    }

    // Options may select a "sh" or "su" shell, skip reading output ("noread") or forward output to the log ("log").
    private String execCommand(String str, String str2, int i, int i2) throws IOException {
        String lowerCase = str2.toLowerCase(Locale.ROOT);
        String str3 = lowerCase.contains("sh") ? "sh" : lowerCase.contains("su") ? "su" : str;
        ProcessBuilder processBuilder = new ProcessBuilder(str3.split(" "));
        processBuilder.redirectErrorStream(true);
        Process start = processBuilder.start();
        if (!str3.equals(str)) {
            DataOutputStream dataOutputStream = new DataOutputStream(start.getOutputStream());
            dataOutputStream.writeBytes(str + "\n");
            try {
                if (!flushOnWrite) {
                    dataOutputStream.flush();
                }
            } catch (Exception e) {
            }
        }
        if (i2 > 0) {
            new Thread(new ProcessStreamPump(this, i2, start)).start();
        }
        if (lowerCase.contains("noread")) {
            return null;
        }
        StringBuilder stringBuilder = new StringBuilder();
        boolean contains = lowerCase.contains("log");
        if (i == 0) {
            i = 2147483647;
        }
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(start.getInputStream()));
        while (true) {
            String readLine = bufferedReader.readLine();
            if (readLine == null) {
                break;
            }
            int i3 = i - 1;
            if (i <= 0) {
                break;
            }
            stringBuilder.append(readLine + "\n");
            if (contains) {
                if (isLimited) {
                    this.hostBridge.logOutput.addText(readLine + "\n");
                } else {
                    broadcastMessage("Debug", readLine + "\n", false);
                }
            }
            i = i3;
        }
        return stringBuilder.toString();
    }

    private String execExternal(String str, String str2, String str3, String str4) {
        String options = str4.toLowerCase(Locale.ROOT);
        if (str.toLowerCase(Locale.ROOT).equals("termux")) {
            if (AssetUtils.isPackageInstalled(this.context, "com.termux")) {
                if (!AssetUtils.isPackageInstalled(this.context, "com.termux.tasker")) {
                    return "NoPlugin";
                }
                Intent intent = new Intent();
                intent.setAction("com.twofortyfouram.locale.intent.action.FIRE_SETTING");
                intent.setPackage("com.termux.tasker");
                intent.setComponent(new ComponentName("com.termux.tasker", "com.termux.tasker.FireReceiver"));
                Bundle bundle = new Bundle();
                bundle.putString("com.termux.tasker.extra.EXECUTABLE", str2);
                bundle.putString("com.termux.execute.arguments", str3);
                bundle.putBoolean("com.termux.tasker.extra.TERMINAL", !options.contains("hide"));
                bundle.putInt("com.termux.tasker.extra.VERSION_CODE", 1);
                intent.putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", bundle);
                this.context.sendBroadcast(intent);
                return "";
            }
            return "NoTermux";
        }
        return "";
    }

    public static void pauseWebViews(boolean z) {
        try {
            if (DebugFlags.logging) {
                Log.d(appTag, "Pausing or Resuming webviews");
            }
            for (String str : (Set<String>) objectMap.keySet()) {
                if (((LayoutInflaterCompatHC) objectMap.get(str)).a.getClass() == WebViewIF.class) {
                    ((WebViewIF) ((LayoutInflaterCompatHC) objectMap.get(str)).a).setPaused(z);
                }
            }
        } catch (Exception e) {
            Log.e(appTag, "Failed to pause/resume webviews", e);
        }
    }

    public static boolean resetBusy(ChromeClient chromeClient, boolean z) {
        chromeClient.busy = false;
        return false;
    }

    public static boolean isBusy(ChromeClient chromeClient) {
        return chromeClient.busy;
    }

    public static Handler getHandler(ChromeClient chromeClient) {
        return chromeClient.handler;
    }

    public static String getStatusText(ChromeClient chromeClient) {
        return chromeClient.statusText;
    }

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
        consoleObject.registerJavaMethod(console, "log", "log", new Class[]{Object.class});
        consoleObject.registerJavaMethod(console, "error", "error", new Class[]{String.class});
        consoleObject.registerJavaMethod(console, "err", "err", new Class[]{String.class});
        consoleObject.release();
    }

    public final void refreshHost() {
        this.hostBridge.refresh();
    }

    public final void showWarning(String str) {
        if (DebugFlags.warnings) {
            this.hostBridge.showMessages(new String[]{"WARNING: " + str}, true, true, 0, true);
        }
    }

    public final void postScript(String str, int i) {
        this.handler.postDelayed(new DelayedScriptRunnable(this, str), 0);
    }

    public final void reportError(String str, int i, String str2) {
        onConsoleMessage(new ConsoleMessage(str, str2, i, ConsoleMessage.MessageLevel.ERROR));
    }

    public final void broadcast(String str, String str2) {
        broadcastMessage(str, str2, true);
    }

    public final void broadcastMessage(String str, String str2, boolean z) {
        String str3 = "";
        if (z && DebugFlags.logging) {
            Log.d(appTag, "Broadcasting message:" + str + " " + str2);
        }
        if (str.equals("SmartWatch")) {
            Intent intent = new Intent(this.deviceId + "_SWA");
            intent.putExtra("Type", str);
            intent.putExtra("Msg", str2);
            this.context.sendBroadcast(intent);
            return;
        }
        String str4 = "Tag";
        Intent intent2;
        if (this.ioioScript != null) {
            StringBuilder sb = new StringBuilder();
            sb.append(this.deviceId);
            sb.append((this.ioioScript.dsMode || dsCommandMode) ? "_DsCmd" : "_AppCmd");
            intent2 = new Intent(sb.toString());
        } else {
            intent2 = new Intent(this.deviceId + "_DsCmd");
            str3 = "svc: ";
        }
        intent2.putExtra(str4, str3);
        intent2.putExtra("Type", str);
        intent2.putExtra("Msg", str2);
        this.context.sendBroadcast(intent2);
    }

    private void showAlertDialog(String str, String str2) {
        if (this.ioioScript != null && this.ioioScript.activeDialog != null) {
            this.ioioScript.activeDialog.dismiss();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this.context);
        builder.setTitle(str);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setMessage(str2);
        builder.setCancelable(false);
        builder.setPositiveButton("Ok", new DialogOkListener(this));
        builder.create().show();
    }

    public final void loadScripts(String str, String str2, boolean z, boolean z2, boolean z3) {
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
            if (!z2) {
                String script = AssetUtils.readAsset(this.context.getAssets(), str + str2, null, IOIOScript.assetOption);
                this.v8.executeScript(script, str + str2, 0);
                String onCreate = "_Run('OnCreate(" + (z ? "true" : "false") + "," + (z3 ? "true" : "false") + ")')";
                this.v8.executeScript(onCreate, null, 0);
            }
        } catch (Exception e) {
            Log.e(appTag, "Error loading V8:", e);
        }
    }
}
