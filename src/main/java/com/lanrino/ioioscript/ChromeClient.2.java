package com.lanrino.ioioscript;
import android.app.AlertDialog;
import android.app.Service;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.v4.view.LayoutInflaterCompatHC;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.lanrino.droidscript.ScriptService;
import java.util.HashMap;
import java.util.Iterator;

import unnamed.AlertOkListener;
import unnamed.AssetUtils;
import unnamed.AudioRecorderObject;
import unnamed.BluetoothSerialObject;
import unnamed.ConfirmCancelListener;
import unnamed.ConfirmOkListener;
import unnamed.ConsoleService;
import unnamed.DebugFlags;
import unnamed.DialogStyler;
import unnamed.MediaPlayerObject;
import unnamed.NetClientObject;
import unnamed.PromptCancelListener;
import unnamed.PromptDismissListener;
import unnamed.PromptOkListener;
import unnamed.ScriptStorage;
import unnamed.ScriptText;
import unnamed.SensorObject;
import unnamed.ThemedAlertOkListener;
import unnamed.TitleStyle;
import unnamed.UsbSerialObject;
import unnamed.WebServerObject;

public final class ChromeClient extends WebChromeClient {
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
   public static float version = 0.0F;
   public static boolean isPremium = false;
   public static ScriptText dialogTheme = new ScriptText("");
   public static ChromeClient instance = null;
   public static String okText = "OK";
   private static String cancelText = "Cancel";
   public static String customOkText = null;
   public static String customCancelText = null;
   public static HashMap objects = new HashMap<>();
   private static String warningTitle = "WARNING";
   private static String warningMessage = "This APK has been modified!\n\nPlease download an official version from a trusted source.";
   public String appPath;
   public String curApp;
   public ScriptStorage storage;
   private String apkAppName;
   public IOIOScript activity = null;
   private ScriptService service = null;
   public Context context = null;
   public WebView webView = null;
   private boolean ignoreErrors = false;
   private String errorCallback = "Broadcast";
   public ConsoleService console = null;
   private boolean useActivityDialogs = false;
   private int signatureHash = 0;
   private volatile boolean released = false;

   // Returns true when the app signature does not match and a warning was shown instead.
   public final boolean init(Context context, IOIOScript activity, Object owner, WebView webView) {
      // The static instance always points at the most recently initialised client.
      instance = this;
      this.context = context;
      this.activity = activity;
      this.webView = webView;
      this.console = new ConsoleService(context, activity, (Service)owner, this);
      this.apkAppName = AssetUtils.getAppName(context);
      // Button labels follow the system locale; customOkText and customCancelText still override
      // them when they are set.
      okText = context.getString(android.R.string.ok);
      cancelText = context.getString(android.R.string.cancel);
      if(owner instanceof ScriptService) {
         this.service = (ScriptService)owner;
         isService = true;
      }

      // Any package name that does not contain this id counts as a built APK, which changes how
      // curApp is chosen and skips the license and signature checks.
      if(context.getPackageName().indexOf("com.lanrino.androidscript") == -1) {
         isApk = true;
      }

      // An IDE session needs an activity that is not embedded and a non-APK build.
      if(this.activity != null && !this.activity.isEmbedded && !isApk) {
         isIdeSession = true;
      }

      // Without an activity (service mode) the current app comes from the APK's own name or,
      // otherwise, from the saved "_CurApp" setting.
      if(this.activity == null) {
         if(isApk) {
            this.curApp = this.apkAppName;
         } else {
            this.curApp = AssetUtils.loadSetting(this.context, "_CurApp", "", "spremote");
         }
      }

      // License file must contain a code derived from the device id.
      String licensePath = new StringBuilder().append("/sdcard/DroidScript/.li").append("cense.t").toString() + "xt";
      // Licensing is checked only outside APK builds; parseInt reads the first seven hex digits of
      // the device id, so an id shorter than seven characters throws here, before the try below.
      if(!isApk && AssetUtils.fileExists(licensePath, IOIOScript.fileKey) && AssetUtils.readFile(licensePath, IOIOScript.fileKey)
            .contains(Integer.toString(IOIOScript.GetClock(Integer.parseInt(AssetUtils.getDeviceId(this.context).substring(0, 7), 16))))) {
         isLicensed = true;
      }

      try {
         // Commas become dots so a version name such as "1,5" parses as 1.5.
         version = AssetUtils.toFloat(this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionName.replace(',', '.'));
         // Flag 64 requests signatures; only the first signature's hashCode is compared.
         this.signatureHash = this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 64).signatures[0].hashCode();
         // Unofficial signature: warn and stop initialising.
         if(!isApk && this.signatureHash != 950538577) {
            this.showWarning(warningTitle, warningMessage);
            return true;
         }
      } catch (Exception e) {
         Log.e(TAG, "Failed to get package info " + e);
      }

      if(DebugFlags.verbose) {
         Log.d(TAG, "Version = " + version);
      }

      try {
         // The product name decides the device flags; the first match wins, so a name containing
         // both "vim" and "-bpi-" sets only isVim.
         String product = this.runCommand("getprop ro.build.product", "", 0, 0);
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

      isChromebook = this.context.getPackageManager().hasSystemFeature("org.chromium.arc.device_management")
            || Build.MODEL.contains("Chrome") || Build.MODEL.contains("PixelBook");
      hasConfig = AssetUtils.assetExists(this.context.getAssets(), "/assets/sdcard/config.json", IOIOScript.fileKey);
      ideType = AssetUtils.loadSetting(this.context, "_IdeType", "device", "spremote");
      String subscriptions = AssetUtils.loadSetting(context, "_Subscriptions", "", "spremote");
      // Either a valid license or a "subs_premium" subscription grants premium. The flag is only
      // ever set here, never cleared.
      if(isLicensed || subscriptions.contains("subs_premium")) {
         isPremium = true;
      }

      // Headless mode, or no web view and no owner, runs without a web view but still goes on to
      // create storage and start cookie sync.
      if(headless || this.webView == null && owner == null) {
         this.startWithoutWebView();
      }

      this.storage = new ScriptStorage(context, this.console);
      // The sync manager must exist before getInstance is called on the next line.
      CookieSyncManager.createInstance(this.context);
      CookieSyncManager.getInstance().startSync();
      CookieManager.getInstance().setAcceptCookie(true);
      return false;
   }

   public final boolean showPrompt(String message, String defaultValue, JsPromptResult result) {
      // Inflates from the activity, so this must run while an activity exists. Returning true
      // tells WebView the prompt is handled here.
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

         if(this.activity != null) {
            if(!headless) {
               CookieSyncManager.getInstance().sync();
            }

            // Set before the web view is paused and destroyed. The field is volatile, so other
            // threads see it at once.
            this.released = true;
            if(this.activity.webView != null) {
               this.activity.webView.onPause();
            }

            if(this.activity.webView != null) {
               this.activity.webView.destroy();
            }

            // Passing null clears the shared files and text, so they are not handed to the next
            // run.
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
            // Each registry value wraps the real object in field a. Exact class matching means
            // subclasses of these types are not released.
            Object object = ((LayoutInflaterCompatHC)objects.get(key)).a;
            if(object.getClass() == MediaPlayerObject.class) {
               ((MediaPlayerObject)((LayoutInflaterCompatHC)objects.get(key)).a).release();
            }

            if(object.getClass() == WebServerObject.class) {
               ((WebServerObject)((LayoutInflaterCompatHC)objects.get(key)).a).stop();
            }

            if(object.getClass() == UsbSerialObject.class) {
               ((UsbSerialObject)((LayoutInflaterCompatHC)objects.get(key)).a).close();
            }

            // Bluetooth and network clients are disconnected only while they are connected.
            if(object.getClass() == BluetoothSerialObject.class) {
               BluetoothSerialObject bluetooth = (BluetoothSerialObject)((LayoutInflaterCompatHC)objects.get(key)).a;
               if(bluetooth.isConnected()) {
                  bluetooth.disconnect();
               }
            }

            if(object.getClass() == NetClientObject.class) {
               NetClientObject netClient = (NetClientObject)((LayoutInflaterCompatHC)objects.get(key)).a;
               if(netClient.isConnected()) {
                  netClient.disconnect();
               }
            }

            if(object.getClass() == SensorObject.class) {
               ((SensorObject)((LayoutInflaterCompatHC)objects.get(key)).a).stop();
            }

            if(object.getClass() == PluginIF.class) {
               ((PluginIF)((LayoutInflaterCompatHC)objects.get(key)).a).Release();
            }

            if(object.getClass() == AudioRecorderObject.class) {
               ((AudioRecorderObject)((LayoutInflaterCompatHC)objects.get(key)).a).release();
            }

            iterator.remove();
         }
      } catch (Exception e) {
         Log.e(TAG, "Failed to release objects!", e);
      }

   }

   public final void showAlert(String message) {
      this.console.showAlert("", message, dialogTheme);
   }

   @Override
   public final boolean onConsoleMessage(ConsoleMessage message) {
      boolean hasLine = false;
      String text = message.message();
      int lineNumber = message.lineNumber();
      String source = message.sourceId();
      // Errors are skipped entirely when ignoreErrors is set; other levels are echoed only when
      // echoConsole is on.
      if(message.messageLevel() != ConsoleMessage.MessageLevel.ERROR || !this.ignoreErrors) {
         if(message.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
            int showDialog;
            // A line number below -1 suppresses the dialog; -1 and above still show it.
            if(lineNumber < -1) {
               showDialog = 0;
            } else {
               showDialog = 1;
            }

            // Drops everything up to and including the first colon, for example "Uncaught Error:
            // x" becomes " x".
            int colon = text.indexOf(":");
            if(colon >= 0) {
               colon++;
               text = text.substring(colon);
            }

            String error = "Script Error: " + text.replace("#<Obj> ", "").replace("#<an Obj> ", "");
            if(this.errorCallback != "Broadcast" && this.errorCallback != null) {
               if(this.errorCallback != null && this.activity != null) {
                  this.activity.execJs(this.errorCallback + "(\\\"" + error + "\\\", " + lineNumber + ", \\\"" + source + "\\\")");
               } else if(showDialog != 0 && this.activity != null) {
                  this.activity.showMessage(error + "\n\nLine: " + lineNumber + "\nSource: " + source, "Script Error");
               }
            } else {
               // Broadcasts every error. When no dialog can be shown it also broadcasts ShowError
               // so another component can display it.
               this.broadcast("ScriptError", error + "|" + lineNumber + "|" + source);
               if(showDialog != 0 && this.activity != null) {
                  this.activity.showError(error, lineNumber, source, lineNumber >= 0 ? true : hasLine);
               } else {
                  this.broadcast("ShowError", error + "|" + lineNumber + "|" + source);
               }

               // With no activity (service mode) an uncaught script error ends the console.
               if(this.activity == null) {
                  this.console.exit(true);
               }
            }
         } else if(DebugFlags.echoConsole) {
            this.console.log(new String[]{text}, false, true, 0, true);
         }
      }

      return true;
   }

   @Override
   public final void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
      // Access follows the activity's setting, and the decision is never remembered.
      callback.invoke(origin, this.activity.allowGeolocation, false);
   }

   @Override
   public final boolean onJsAlert(WebView view, String url, String message, JsResult result) {
      // Activity dialogs use the default theme; otherwise the dialog is built on the context with
      // the app's AlertDialog style and then themed.
      if(this.useActivityDialogs) {
         (new AlertDialog.Builder(this.activity)).setMessage(message).setPositiveButton(customOkText != null?customOkText:okText, new AlertOkListener(this, result)).setCancelable(false).create().show();
      } else {
         AlertDialog.Builder builder = new AlertDialog.Builder(this.context, com.lanrino.androidscriptfree.R.style.AlertDialog);
         builder.setMessage(message);
         builder.setCancelable(false);
         builder.setPositiveButton(customOkText != null?customOkText:okText, new ThemedAlertOkListener(this, result));
         AlertDialog dialog = builder.create();
         // The panels only exist after show(), so styling has to follow it.
         dialog.show();
         if(dialogTheme.backImage != null) {
            try {
               // The platform's contentPanel and buttonPanel ids are looked up at runtime. A
               // missing id raises an exception that is ignored, leaving the default look.
               LinearLayout contentPanel = (LinearLayout)dialog.findViewById(this.context.getResources().getIdentifier("contentPanel", "id", "android"));
               DialogStyler.setPanelBackground(this.context, contentPanel, dialogTheme.backImage, dialogTheme.backImageOptions);
               LinearLayout buttonPanel = (LinearLayout)dialog.findViewById(this.context.getResources().getIdentifier("buttonPanel", "id", "android"));
               DialogStyler.setPanelBackground(this.context, buttonPanel, dialogTheme.backImage, dialogTheme.backImageOptions);
            } catch (Exception e) {
               ;
            }
         } else {
            long backColor = dialogTheme.backColor;
            // A negative colour means unset; the long value is narrowed to an ARGB int.
            if(backColor > -1L) {
               ((LinearLayout)dialog.findViewById(this.context.getResources().getIdentifier("contentPanel", "id", "android"))).setBackgroundDrawable(new ColorDrawable((int)backColor));
               ((LinearLayout)dialog.findViewById(this.context.getResources().getIdentifier("buttonPanel", "id", "android"))).setBackgroundDrawable(new ColorDrawable((int)backColor));
            }
         }

         long textColor = dialogTheme.textColor;
         if(textColor > -1L) {
            ((TextView)dialog.findViewById(android.R.id.message)).setTextColor((int)textColor);
         }

         DialogStyler.styleButtons(dialog, dialogTheme.buttonColor, dialogTheme.buttonTextColor);
         TitleStyle titleStyle = dialogTheme.titleStyle;
         if(titleStyle != null) {
            DialogStyler.styleTitle(dialog, this.context, titleStyle.fontFile, titleStyle.textSize, titleStyle.text, titleStyle.textColor);
         }
      }

      return true;
   }

   @Override
   public final boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
      (new AlertDialog.Builder(this.activity)).setMessage(message).setPositiveButton(customOkText != null?customOkText:okText, new ConfirmOkListener(this, result)).setNegativeButton(customCancelText != null?customCancelText:cancelText, new ConfirmCancelListener(this, result)).create().show();
      return true;
   }
}
