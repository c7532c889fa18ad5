/*
 * Static helpers shared across the app: resized app icons and a wallpaper crop, arithmetic on ARGB
 * color strings for the theme, intents for the edit and search screens and for store pages,
 * mapping between language codes, notification channels, and moving the database file to a new
 * directory. Much of it runs through shared static state. setAppAndWidgetColor fills the theme
 * color fields that blurImage and the intent builders read, and setFrameDialogWidth/Height record
 * the screen size that getWallpaperCroppedDrawable works from. The icon cache is read only by
 * getAppIcon, and only after setAppsIconsLoaded(true). Color strings are "#RRGGBB" or "#AARRGGBB",
 * and most color helpers find the RGB part by the string's length.
 */
package com.obnelia.categorizer.Utils;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;
import android.renderscript.ScriptIntrinsicColorMatrix;
import android.util.Pair;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.obnelia.categorizer.AppDataObjects.AppObject;
import com.obnelia.categorizer.EditActivity;
import com.obnelia.categorizer.Provider.AppDataDatabaseHelper;
import com.obnelia.categorizer.Provider.ContentProviderCache;
import com.obnelia.categorizer.R;
import com.obnelia.categorizer.SearchActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;

public class Utils {

    public static final int ALPHA_FOR_WIDGET_SCREEN_BACKGROUND_COLOR = 15;
    public static final int ALPHA_FOR_LIST_POP_UP_WINDOW_BACKGROUND = 255;
    public static final int ALPHA_FOR_ALERT_DIALOG_BACKGROUND = 255;
    public static final int ALPHA_FOR_WIDGET_ALERT_DIALOG_BACKGROUND = 235;
    public static final int STANDARD_LABEL_DPI_SIZE = 13;
    public static final int APP_LABEL_DPI_SIZE = 12;
    /**
     * In dp; converted once to pixels in dimension below, which sets the base edge of every icon
     * made by getSizedDrawableForImage.
     */
    public static final int APP_ICON_DPI_SIZE = 44;

    private static final String TAG = "Utils";
    /**
     * When true, an icon whose resource id is missing in its package is loaded through its
     * activity instead; when false, those lookups give null.
     */
    public static boolean mbProtectResourceIdNotFound = true;
    /**
     * Icon edge in pixels, computed once at class load from the system display metrics: 44 dp at
     * density 2.0 is 88 px. It does not change with a later context or configuration.
     */
    private static final int dimension = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, APP_ICON_DPI_SIZE, Resources.getSystem().getDisplayMetrics());
    /**
     * Icon cache keyed by (package, activity). It is filled by addIconImage, emptied by
     * setAppsIconsLoaded(false), and read only by getAppIcon while the loaded flag is true.
     */
    private static Map<Pair<String,String>, Drawable> appsIcons =  new HashMap<>();
    public static String defaultAppColor = "#2221ff";
    /**
     * Set by setAppAndWidgetColor and null until it runs; it is stored in the 9-character
     * #AARRGGBB form and read by blurImage, getNeutralColorForText and the intent builders.
     */
    public static String appColor;
    public static String defaultLightBGColor = "#e0ffffff";
    public static String defaultDarkBGColor = "#e0efefef";
    /**
     * The light, dialog and drag-and-drop colors are all derived from darkAppBackgroundColor in
     * setAppAndWidgetColor; computeLightColor holds the digit and alpha rules.
     */
    public static String lightAppBackgroundColor;
    public static String lightAppBackgroundColorForDialog;
    public static String lightAppBackgroundColorForDragAndDrop;
    public static String darkAppBackgroundColor;
    public static String dividerColor;
    public static String neutralTextColor;
    public static String backgroundColorSelector;
    public static String backgroundColor = "#6f000000";
    public static String fullTransparent = "#00000000";
    private static final float BLUR_RADIUS = 25f; // the BLUR_RADIUS is a float value ranging from 0 to 25.
    static int ggg = 0;
    public static float mAlphaWhenNotSelected = 0.4f;
    public static float mCategoryTextRatio = 0.85f;
    public static float mCategoryImageAllRatio = 0.60f;
    public static final float mImage0DimensionsRatio = 0.1f;
    public static final float mImage1DimensionsRatio = 0.35f;
    public static final float mImage2DimensionsRatio = 0.45f;
    public static final float mImage3DimensionsRatio = 0.55f;
    public static final int BATCH_CATEGORY_OBJ_TO_READ = 1;
    /**
     * Lazily created shared instance; it is handed out by getContentProviderCache and closed by
     * Move before the file is copied.
     */
    private static ContentProviderCache mContentProviderCache;
    public static long mDelayToShowAppsOfCategoryMsec = 1300;
    // Comparing the obj by label (ignore case)
    private static Comparator<AppObject> mAlphabeticalOrderComparatorForAppObject =
            new Comparator<AppObject>() {
                @Override
                public int compare(AppObject lhs, AppObject rhs) {
                    // compareToIgnoreCase orders labels regardless of case, so "apple" sorts
                    // before "Banana" even though plain compareTo would put 'B' (66) before 'a'
                    // (97).
                    return (new StringBuilder(lhs.getLabel()).toString().compareToIgnoreCase(
                            new StringBuilder(rhs.getLabel()).toString()));
                }
            };

    // Comparing the obj by label (ignore case)
    private static Comparator<String> mAlphabeticalOrderComparatorForStringObject =
            new Comparator<String>() {
                @Override
                public int compare(String lhs, String rhs) {
                    // Same case-insensitive ordering for plain strings; the getter hands out this
                    // one instance to every caller.
                    return (new StringBuilder(lhs).toString().compareToIgnoreCase(
                            new StringBuilder(rhs).toString()));
                }
            };

    // Comparing the obj by lastTimeUsed, first obj is first one
    private static Comparator<AppObject> mLastTimeUsageComparatorForAppObject =
            new Comparator<AppObject>() {
                @Override
                public int compare(AppObject lhs, AppObject rhs) {
                    // Sorts in descending order: a larger value returns -1 and comes first, so
                    // entries with lastTimeUsed 500 and 200 are listed 500 first. Explicit
                    // comparisons keep the result to -1, 0 or 1.
                    if (lhs.getLastTimeUsed() > rhs.getLastTimeUsed())
                        return -1;
                    else if (lhs.getLastTimeUsed() == rhs.getLastTimeUsed())
                        return 0;
                    else
                        return 1;
                }
            };

    // Comparing the obj by installationTime, first obj is first one
    private static Comparator<AppObject> mInstallationTimeComparatorForAppObject =
            new Comparator<AppObject>() {
                @Override
                public int compare(AppObject lhs, AppObject rhs) {
                    // Descending again: the larger installation time comes first, and equal values
                    // tie with 0.
                    if (lhs.getInstallationTime() > rhs.getInstallationTime())
                        return -1;
                    else if (lhs.getInstallationTime() == rhs.getInstallationTime())
                        return 0;
                    else
                        return 1;
                }
            };

    // Comparing the obj by lastUpdatedTime, first obj is first one
    private static Comparator<AppObject> mLastUpdatedTimeComparatorForAppObject =
            new Comparator<AppObject>() {
                @Override
                public int compare(AppObject lhs, AppObject rhs) {
                    // Descending by last update time, same pattern as the comparators above.
                    if (lhs.getLastTimeUpdated() > rhs.getLastTimeUpdated())
                        return -1;
                    else if (lhs.getLastTimeUpdated() == rhs.getLastTimeUpdated())
                        return 0;
                    else
                        return 1;
                }
            };

    // Comparing the obj by getTotalTimeInForeground, first obj is first one
    private static Comparator<AppObject> mTimeInForegroundComparatorForAppObject =
            new Comparator<AppObject>() {
                @Override
                public int compare(AppObject lhs, AppObject rhs) {
                    // Descending by total foreground time: the entry with more time comes first.
                    if (lhs.getTotalTimeInForeground() > rhs.getTotalTimeInForeground())
                        return -1;
                    else if (lhs.getTotalTimeInForeground() == rhs.getTotalTimeInForeground())
                        return 0;
                    else
                        return 1;
                }
            };
    // 1200000 milliseconds in 20 minutes
    public static int nIntervalToCheckAndUpdateWidgetStats_ms = 1200000;
    // 600000 milliseconds in 10 minutes
    public static int nIntervalToCheckAndUpdateWidgetWhenFinishActivity_ms = 600000;
    /**
     * -1 marks "not read yet"; getShortAnimationDuration fills it on the first call and returns
     * the cached value afterwards.
     */
    private static int mShortAnimationDuration = -1;
    /**
     * Frame and device sizes in pixels, set in pairs by setFrameDialogWidth and
     * setFrameDialogHeight; they stay 0 until those run.
     */
    private static int mFrameDialogWidth_px = 0;
    private static int mFrameDialogHeight_px = 0;
    private static int mDeviceWidth_px = 0;
    private static int mDeviceHeight_px = 0;
    public static final int MIN_TO_SHOW_INTERSTITIAL = 7;
    public static final int MIN_TO_SHOW_REVIEW_APP = 70;
    public static float WIDTH_PERCENTAGE = 0.9f;
    public static String alphaBackgroundColor = "ff";
    /**
     * Increments and floors for derived alphas: the list light color, the dialog light color and
     * the drag-and-drop color each add their increment to the dark color's alpha, then clamp
     * between their floor and 255.
     */
    private static int LIGHT_COLOR_ALPHA_INCREMENT = 80;
    private static int MIN_LIGHT_COLOR_ALPHA = 230;
    private static int MIN_LIGHT_COLOR_ALPHA_DRAG_AND_DROP = 100;
    private static int MIN_LIGHT_COLOR_DIALOG_ALPHA = 240;
    private static int LIGHT_COLOR_ALPHA_DIALOG_INCREMENT = 80;
    private static int LIGHT_COLOR_ALPHA_DRAG_AND_DROP_INCREMENT = 40;
    public static float mDemoModeRatio = 0.8f;
    public static String widgetBackgroundColor;
    public static final boolean mbUseJSoup = true;
    public static boolean mbUseAppLovinInsteadOfAdMobInterstitial = false;
    public static boolean mbUseLeakCanaryForMemoryLeak = false;
    private static boolean mbAppsIconsLoaded = false;
    public static String defaultLanguage = Locale.ENGLISH.toString();
    public static boolean mbDevelopment = false;
    public static boolean mbInAppBillingConsumeAppWithoutAds = false;
    public static String PRIVACY_POLICY_LINK = "https://privacy-policy.example/home";
    public static String CHANNEL_ID = "ChannelAppCat";
    public static String CHANNEL_ID_SERVICE = "ChannelAppCatService";
    public static final String SKU_1 = "upgrade";
    public static final String SKU_2 = "app";
    public static final String SKU_3 = "categorizer";
    public static String defaultWidgetTextColor = "#ffffff"; // white
    public static String widgetTextColor;
    public static final int mLeftPaddingPixels = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, Resources.getSystem().getDisplayMetrics()));
    public static String SPANISH_ISO_639_TWO_LETTERS = "sp";
    public static String SPANISH_ISO_2_TWO_LETTERS = "es";
    public static String ROMANIAN_ISO_639_TWO_LETTERS = "ro";
    public static String ROMANIAN_ISO_2_TWO_LETTERS = "ro";
    public static String PORTUGUESE_ISO_639_TWO_LETTERS = "po";
    public static String PORTUGUESE_ISO_2_TWO_LETTERS = "pt";
    public static String PACKAGE_NAME_BRIDGE_OF_TILES = "com.example.bridgeoftilespuzzle";
    /**
     * Cached value of the "Was DB moved" preference; null means getDatabasePath has not read it
     * yet in this process.
     */
    public static Boolean bUseNewDBPath = null;

    /**
     * Lazily creates one shared cache. It is synchronized so that two first callers on different
     * threads cannot build two instances; the context only matters on the very first call.
     */
    public static synchronized ContentProviderCache getContentProviderCache(Context mContext) {
        if (mContentProviderCache == null)
            mContentProviderCache = new ContentProviderCache(mContext);

        return mContentProviderCache;
    }

    /**
     * Renders the drawable into a square ARGB_8888 bitmap whose edge is dimension ×
     * dimensionsRatio, truncated: with dimension 88 and ratio 0.35 the edge is 30 px. A null
     * drawable or a non-positive ratio gives null. Each call allocates a new bitmap and leaves the
     * passed drawable's bounds at that size.
     */
    public static Drawable getSizedDrawableForImage(Drawable originalIconImage, float dimensionsRatio) {
        if (originalIconImage != null && dimension * dimensionsRatio > 0f) {
            Bitmap bitmap = Bitmap.createBitmap((int) (dimension * dimensionsRatio), (int) (dimension * dimensionsRatio), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            originalIconImage.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
            originalIconImage.draw(canvas);
            return new BitmapDrawable(Resources.getSystem(), bitmap);
        }
        else
            return null;
    }

    // Crops the wallpaper to the view size
    public static Drawable getWallpaperCroppedDrawable(Context context, int viewWidth, int viewHeight) {
        // Non-positive view sizes, a missing permission, a live wallpaper or a crop that collapses
        // to zero size all end in null.
        if (viewWidth > 0 && viewHeight > 0) {
            // From API 29 on, the wallpaper is read only when read-external-storage permission has
            // been granted.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P &&
                    ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                return null;
            WallpaperManager wallpaperManager = WallpaperManager.getInstance(context);
            Drawable tempDrawable = wallpaperManager.getDrawable();
            // getWallpaperInfo() is null for a static image wallpaper; only then is the drawable
            // treated as a BitmapDrawable and cropped.
            if (tempDrawable != null && wallpaperManager.getWallpaperInfo() == null) {
                Bitmap currentWallpaperBitmap = ((BitmapDrawable) tempDrawable).getBitmap();
                float widthPercentageForDebug = 1f;
                float heightPercentageForDebug = 1f;
                // When the wallpaper bitmap is smaller than the device size stored by
                // setFrameDialogWidth/Height, these ratios map device coordinates onto bitmap
                // coordinates: a 540×1170 bitmap on a 1080×2340 device gives 0.5 for both.
                if (Utils.getDeviceHeight() > currentWallpaperBitmap.getHeight())
                    heightPercentageForDebug = (currentWallpaperBitmap.getHeight() * 1f / Utils.getDeviceHeight());
                if (Utils.getDeviceWidth() > currentWallpaperBitmap.getWidth())
                    widthPercentageForDebug = (currentWallpaperBitmap.getWidth() * 1f / Utils.getDeviceWidth());

                // Centers the view on the device and maps its top-left into the bitmap. For a
                // 972×1872 view at ratio 0.5 this gives x = 108·0.5/2 = 27, y = 468·0.5/2 = 117
                // and a 486×936 region. Negative offsets, as for a view larger than the device,
                // are clamped to 0.
                int newX = (int) ((Utils.getDeviceWidth() - viewWidth) * widthPercentageForDebug / 2f);
                newX = newX > 0 ? newX : 0;
                int newY = (int) ((Utils.getDeviceHeight() - viewHeight) * heightPercentageForDebug / 2f);
                newY = newY > 0 ? newY : 0;

                int newViewWidth = (int) (widthPercentageForDebug * viewWidth);
                int newViewHeight = (int) (heightPercentageForDebug * viewHeight);


                if (newViewWidth > 0 && newViewHeight > 0) {
                    Bitmap croppedBitmap =
                            Bitmap.createBitmap(currentWallpaperBitmap, newX, newY, newViewWidth,
                                    newViewHeight);
                    // The crop is stretched back to the requested view size without filtering: in
                    // the example, from 486×936 to 972×1872.
                    Bitmap resizedBitmap =
                            Bitmap.createScaledBitmap(croppedBitmap, viewWidth, viewHeight, false);
                    BitmapDrawable resizedBitmapDrawable =
                            new BitmapDrawable(Resources.getSystem(), resizedBitmap);
                    // A crop of the whole wallpaper is the wallpaper bitmap itself, which stays,
                    // and a crop already of the view size is the resized bitmap itself.
                    if (croppedBitmap != currentWallpaperBitmap && croppedBitmap != resizedBitmap)
                        croppedBitmap.recycle();
                    return resizedBitmapDrawable;
                }
                else {
                    currentWallpaperBitmap.recycle();
                }
            }
        }
        return null;
    }

    /**
     * Loads an icon by resource id from another package's resources. If the package is not
     * installed, this app's launcher icon is returned. If the id is missing, the icon the system
     * resolves for the explicit package/activity component is returned, or null when
     * mbProtectResourceIdNotFound is false or nothing resolves. Unlike getAppIcon, the result is
     * not resized.
     */
    public static Drawable getRawDrawableFromDeviceForActivity(Context mContext,
                                                               String packageName,
                                                               String activityName,
                                                               int packageIconId) {

        try {
            return ResourcesCompat.getDrawable(mContext.getPackageManager().
                    getResourcesForApplication(packageName), packageIconId, null);
        }
        catch (PackageManager.NameNotFoundException e) {
            // App not found: fall back to the launcher icon
            return new BitmapDrawable(Resources.getSystem(), BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.ic_launcher));
        }
        catch (Resources.NotFoundException e) {
            if (mbProtectResourceIdNotFound) {
                Intent intent = new Intent();
                intent.setClassName(packageName, activityName);
                ResolveInfo resInfo = mContext.getPackageManager().resolveActivity(intent, 0);
                if (resInfo != null) {
                    return resInfo.loadIcon(mContext.getPackageManager());
                }
            }
            return null;
        }

    }

    /**
     * Stores an icon for getAppIcon; a second put with the same key replaces the earlier drawable.
     * The entry is not read until setAppsIconsLoaded(true).
     */
    public static void addIconImage(Pair<String,String> appS, Drawable imgDrawable) {
        appsIcons.put(appS, imgDrawable);
    }

    /**
     * Returns a resized copy of an app icon. It comes from the cache when the loaded flag is set
     * and an entry exists; otherwise it is loaded from the package with the same fallbacks as
     * getRawDrawableFromDeviceForActivity. Both paths end in getSizedDrawableForImage, so every
     * non-null result is a fresh bitmap of the requested size and never the cached drawable
     * itself. Icons loaded here are not added to the cache.
     */
    public static synchronized Drawable getAppIcon(Context mContext,
                                                   String packageName,
                                                   String activityName,
                                                   int packageIconId,
                                                   float dimensionsRatio) {
        Drawable imgDrawable = null;
        Pair<String,String> appS = new Pair<>(packageName,activityName);
        // Until setAppsIconsLoaded(true), entries added by addIconImage are ignored and every call
        // reads the icon from the package.
        if (mbAppsIconsLoaded && !appsIcons.isEmpty() && appsIcons.get(appS) != null) {
            imgDrawable = appsIcons.get(appS);
            return getSizedDrawableForImage(imgDrawable, dimensionsRatio);
        }
        else {
            try {
                imgDrawable = ResourcesCompat.getDrawable(mContext.getPackageManager().
                        getResourcesForApplication(packageName), packageIconId, null);
            }
            catch (PackageManager.NameNotFoundException e) {
                // App not found: fall back to the launcher icon
                imgDrawable = new BitmapDrawable(Resources.getSystem(),
                        BitmapFactory.decodeResource(mContext.getResources(), R.mipmap.ic_launcher));
            }
            catch (Resources.NotFoundException e) {
                // The icon resource id could not be resolved: load the icon through the activity
                if (mbProtectResourceIdNotFound) {
                    Intent intent = new Intent();
                    intent.setPackage(packageName);
                    intent.setClassName(packageName, activityName);
                    ResolveInfo resInfo = mContext.getPackageManager().resolveActivity(intent, 0);
                    if (resInfo == null)
                        return null; // the package not installed anymore
                    else
                        imgDrawable = resInfo.loadIcon(mContext.getPackageManager());
                }
            }

            // imgDrawable is still null here when the id was missing and
            // mbProtectResourceIdNotFound is false, or when the resource gave no drawable.
            if (imgDrawable != null) {
                return getSizedDrawableForImage(imgDrawable, dimensionsRatio);
            }
            else
                return null;
        }
    }

    /**
     * Draws the drawable stretched to exactly width × height pixels. Values of 0 or less become 1
     * because Bitmap.createBitmap rejects non-positive sizes. The drawable's bounds are left at
     * the new size.
     */
    public static Drawable getSizedDrawableForString(Drawable originalTextDrawable,
                                                     int neededWidthPixels,
                                                     int neededHeightPixels) {
        neededWidthPixels = neededWidthPixels <= 0 ? 1 : neededWidthPixels;
        neededHeightPixels = neededHeightPixels <= 0 ? 1 : neededHeightPixels;

        Bitmap bitmap = Bitmap.createBitmap(neededWidthPixels, neededHeightPixels, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        originalTextDrawable.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
        originalTextDrawable.draw(canvas);
        return new BitmapDrawable(Resources.getSystem(), bitmap);
    }

    /**
     * A BitmapDrawable hands back its own bitmap, so recycling the result also affects that
     * drawable. Any other drawable is drawn once at its intrinsic size; drawables without one,
     * such as a plain color, report -1 and get a 1×1 bitmap.
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable == null) {
            return null;
        }
        else if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable)drawable).getBitmap();
        }
        int intrinsicWidth = drawable.getIntrinsicWidth();
        intrinsicWidth = intrinsicWidth <= 0 ? 1 : intrinsicWidth;
        int intrinsicHeight = drawable.getIntrinsicHeight();
        intrinsicHeight = intrinsicHeight <= 0 ? 1 : intrinsicHeight;
        Bitmap bitmap = Bitmap.createBitmap(intrinsicWidth, intrinsicHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Answers whether the color is fully opaque. Strings shorter than 9 characters are taken as
     * #RRGGBB without alpha and count as opaque. Otherwise the two digits after # are the alpha:
     * "#e0ffffff" gives 0xe0 = 224, so false, while "#ffffffff" gives true.
     */
    public static boolean isAlphaSaturatedForStringColor(String color) {
        if (color.length() < 9)
            return true;

        if (Integer.decode("0x" + color.substring(1, 3)) < 255)
            return false;
        else
            return true;
    }

    /**
     * Replaces or inserts the alpha byte. For "#4DEE6CFF" the old alpha 4D is skipped and alpha
     * 0x80 gives "#80EE6CFF"; for "#EE6CFF" the same alpha is prepended, again giving "#80EE6CFF".
     * Values above 255 are clamped, and a one-digit hex value such as 5 is padded to "05".
     */
    public static String setAlphaForStringColor(String color, int newAlpha) {
        // Ex: with 9 char: #4DEE6CFF
        int newAlphaStringStartIndex = 1;
        if (color.length() == 9)
            newAlphaStringStartIndex += 2;

        newAlpha = newAlpha > 255 ? 255 : newAlpha;
        String colorAlpha =  Integer.toHexString(newAlpha) ;
        colorAlpha = colorAlpha.length() == 1 ? "0" + colorAlpha : colorAlpha;

        // Add # and alpha
        return "#" + colorAlpha + color.substring(newAlphaStringStartIndex);
    }

    /**
     * Keeps the # and any alpha byte and rewrites the three color bytes. ("#80112233", 255, 0, 16)
     * gives "#80ff0010", while a 7-character input keeps only "#" and gives "#ff0010". Each
     * component is written as two hex digits, so it has to lie in 0–255 for the string to stay
     * well formed.
     */
    public static String setRGBForStringColor(String color, int R, int G, int B) {
        // Ex: with 9 char: #4DEE6CFF
        int newRGBAlphaStringStartIndex = 1;
        if (color.length() == 9)
            newRGBAlphaStringStartIndex += 2;

        String rColorAlpha = Integer.toHexString(R);
        rColorAlpha = rColorAlpha.length() == 1 ? "0" + rColorAlpha : rColorAlpha;
        String  gColorAlpha = Integer.toHexString(G);
        gColorAlpha = gColorAlpha.length() == 1 ? "0" + gColorAlpha : gColorAlpha;
        String bColorAlpha =  Integer.toHexString(B) ;
        bColorAlpha = bColorAlpha.length() == 1 ? "0" + bColorAlpha : bColorAlpha;

        // Add RGB A(from previous string)
        color = color.substring(0, newRGBAlphaStringStartIndex); // #A
        return color + rColorAlpha + gColorAlpha + bColorAlpha;
    }

    /**
     * Sets every theme color from one set of inputs. Seven-character colors get an FF alpha prefix
     * so that the later steps can read the alpha at positions 1–2 and the RGB digits from index 3.
     */
    public static void setAppAndWidgetColor(String appColorNew, String lightBGColor,
                                            String darkBGColor, String dividerColorNew,
                                            String neutralTextColorNew,
                                            String widgetBackgroundColorNew, String widgetTextColorNew) {
        int colorLast = 6;
        String colorAlpha = "FF";
        if (darkBGColor.length() == colorLast + 1)
            darkBGColor = "#" + colorAlpha + darkBGColor.substring(1);

        if (appColorNew.length() == colorLast + 1)
            appColor = "#" + colorAlpha + appColorNew.substring(1);
        else
            appColor = appColorNew;

        darkAppBackgroundColor = darkBGColor;
        // Order matters here. The light color is derived from the dark one, and the dialog and
        // drag-and-drop variants are derived from the light one, so each field must be set before
        // the next.
        lightAppBackgroundColor = computeLightColor(darkAppBackgroundColor);
        lightAppBackgroundColorForDialog = computeLightColorForDialog(darkAppBackgroundColor, lightAppBackgroundColor);

        // The drag-and-drop alpha is the dark alpha + 40, clamped to 100..255. A dark alpha of
        // 0x80 = 128 gives 168 = a8, so a light color of "#e6384858" becomes "#a8384858".
        int newAlpha = Integer.decode("0x" + darkAppBackgroundColor.substring(1, 3)) + LIGHT_COLOR_ALPHA_DRAG_AND_DROP_INCREMENT;
        newAlpha = newAlpha > 255 ? 255 : newAlpha;
        newAlpha = newAlpha < MIN_LIGHT_COLOR_ALPHA_DRAG_AND_DROP ? MIN_LIGHT_COLOR_ALPHA_DRAG_AND_DROP : newAlpha;
        lightAppBackgroundColorForDragAndDrop = setAlphaForStringColor(lightAppBackgroundColor, newAlpha);
        dividerColor = dividerColorNew;
        // Derived from the normalized appColor, so it gets the 9-character form; see
        // getNeutralColorForText.
        neutralTextColor = getNeutralColorForText(appColor);

        backgroundColorSelector = darkAppBackgroundColor;
        widgetBackgroundColor = widgetBackgroundColorNew;
        widgetTextColor = widgetTextColorNew;

    }

    /**
     * The alpha is the dark color's alpha + 80, clamped to 240..255, and the RGB part of
     * lightColor is kept. A dark alpha of 0x80 gives 208, raised to 240 = f0, so "#e6384858"
     * becomes "#f0384858". darkColor must start with # and two alpha digits.
     */
    public static String computeLightColorForDialog(String darkColor, String lightColor) {
        int newAlpha = Integer.decode("0x" + darkColor.substring(1, 3)) + LIGHT_COLOR_ALPHA_DIALOG_INCREMENT;
        newAlpha = newAlpha > 255 ? 255 : newAlpha;
        newAlpha = newAlpha < MIN_LIGHT_COLOR_DIALOG_ALPHA ? MIN_LIGHT_COLOR_DIALOG_ALPHA : newAlpha;
        lightColor = setAlphaForStringColor(lightColor, newAlpha);// Note this only for dialog

        return lightColor;
    }

    /**
     * Lightens a #AARRGGBB color digit by digit from index 3 on: each high digit (odd index) gains
     * 1 and each low digit (even index) gains 8, capped at f. "#80203040" becomes "#ff384858". The
     * alpha is then the dark alpha + 80, clamped to 230..255: 128 + 80 = 208 is raised to 230 =
     * e6, giving "#e6384858". It expects the 9-character form that setAppAndWidgetColor produces.
     */
    public static String computeLightColor(String darkColor) {
        int hexValue;
        String leastLightColor = "#ff";
        for (int i = 0; i < darkColor.length(); i++) {
            if (i >= 3) {
                // Get the value of the hex digit
                hexValue = Integer.decode("0x" + darkColor.charAt(i));
                // Update shift 8 for each colour pair
                // to achieve light colour
                if (i % 2 == 0) {
                    hexValue += 8;
                } else {
                    hexValue += 1;
                }

                // If hexValue is greater than
                // the value of hex digit 'F'
                // simply put hexValue to 'F'
                if (hexValue > 15)
                    hexValue = 15;

                leastLightColor += Integer.toHexString(hexValue);
            }
        }

        // alpha
        int newAlpha = Integer.decode("0x" + darkColor.substring(1, 3)) + LIGHT_COLOR_ALPHA_INCREMENT;
        newAlpha = newAlpha > 255 ? 255 : newAlpha;
        newAlpha = newAlpha < MIN_LIGHT_COLOR_ALPHA ? MIN_LIGHT_COLOR_ALPHA : newAlpha;
        leastLightColor = setAlphaForStringColor(leastLightColor, newAlpha);

        return leastLightColor;
    }

    /**
     * Updates only the two widget colors and leaves the app theme colors as they are.
     */
    public static void setWidgetColors(String backgroundColor,
                                       String textColor) {
        Utils.widgetBackgroundColor = backgroundColor;
        Utils.widgetTextColor = textColor;
    }

    /**
     * Replaces any alpha with 8F and keeps the RGB digits: "#FF2221ff" and "#2221ff" both give
     * "#8F2221ff".
     */
    public static String getNeutralColorForText(String appColorForText) {
        int neutralTextColorStartIndex = 1;
        // Ex: with 9 char: #4DEE6CFF
        if (appColorForText.length() == 9)
            neutralTextColorStartIndex += 2;
        appColorForText = appColorForText.substring(neutralTextColorStartIndex);
        appColorForText = "#" + "8F" + appColorForText;

        return appColorForText;
    }

    // Blurs a given image(original) by the specific radius.
    public static Bitmap blurImage(Context context, Bitmap originalBitmap, float radius) {
        // Returns a new blurred and tinted bitmap; a null bitmap gives null. The caller's bitmap
        // is never written, because all work happens on copies. appColor must already be set by
        // setAppAndWidgetColor, since it supplies the tint.
        if (originalBitmap == null)
            return null;

        // Negative radii become 1, and radii above 25 become 25, the upper limit that
        // ScriptIntrinsicBlur accepts.
        if (radius < 0)
            radius = 1f;
        else if (radius > BLUR_RADIUS)
            radius = BLUR_RADIUS;

        Bitmap mutableOriginalBitmap = originalBitmap.copy(originalBitmap.getConfig(), true);
        Bitmap mutableBitmapForBlur = Bitmap.createBitmap(mutableOriginalBitmap);
        Bitmap mutableBitmapForColor = Bitmap.createBitmap(mutableOriginalBitmap);

        @SuppressWarnings("deprecation") RenderScript renderScript = RenderScript.create(context);

        // Blur pass: the intrinsic reads from in and writes to tmp, which is then copied back over
        // mutableBitmapForBlur.
        Allocation in = Allocation.createFromBitmap(renderScript, mutableBitmapForBlur);
        Allocation tmp = Allocation.createFromBitmap(renderScript, mutableBitmapForBlur);
        ScriptIntrinsicBlur theIntrinsicBlur = ScriptIntrinsicBlur.create(renderScript, Element.U8_4(renderScript));
        theIntrinsicBlur.setRadius(radius);
        theIntrinsicBlur.setInput(in);
        theIntrinsicBlur.forEach(tmp);
        tmp.copyTo(mutableBitmapForBlur);//Now mutableBitmapForBlur is ready

        //Now translate with a given color(appColor)
        Allocation allocationIn = Allocation.createFromBitmap(renderScript, mutableBitmapForBlur);
        Allocation allocationOut = Allocation.createFromBitmap(renderScript, mutableBitmapForColor);

        //Converting Filter
        ScriptIntrinsicColorMatrix theIntrinsic = ScriptIntrinsicColorMatrix.create(renderScript);
        // The tint adds each app color channel divided by 2500 to the normalized pixel channels.
        // With appColor "#FF2221ff" that adds 34/2500 = 0.0136 to red, 0.0132 to green, and
        // 255/2500 = 0.102 to both blue and alpha, giving a faint blue cast.
        int iColor = Color.parseColor(appColor);
        float factor = 2500;
        theIntrinsic.setAdd(Color.red(iColor)/factor, Color.green(iColor)/factor, Color.blue(iColor)/factor, Color.alpha(iColor)/factor);
        theIntrinsic.forEach(allocationIn, allocationOut);
        allocationOut.copyTo(mutableBitmapForColor);//Now mutableBitmapForColor is ready

        // All allocations, scripts and the RenderScript context are released once the pixels are
        // back in Java bitmaps; the returned bitmap does not depend on them.
        in.destroy();
        tmp.destroy();
        allocationIn.destroy();
        allocationOut.destroy();
        theIntrinsicBlur.destroy();
        theIntrinsic.destroy();
        renderScript.destroy();

        return mutableBitmapForColor;

    }

    /**
     * Returns the shape drawable tinted with the given color through MULTIPLY, which scales each
     * channel of the shape by that color. color must be a string Color.parseColor accepts, such as
     * "#e0efefef".
     */
    public static Drawable getBackgroundDrawable(Context mContext, String color) {
        Drawable d = ResourcesCompat.getDrawable(mContext.getResources(), R.drawable.layout_shape_white, null);
        d.setColorFilter(Color.parseColor(color), PorterDuff.Mode.MULTIPLY);

        return d;
    }

    /**
     * Builds the intent for EditActivity. The extra keys are plain strings that the receiving
     * activity must read with exactly the same spelling. The current theme colors go along as
     * extras and are null if setAppAndWidgetColor has not run.
     */
    public static Intent createIntentForEditActivity(Context context,
                                                     String appPackage,
                                                     String appActivity,
                                                     String firstCategory,
                                                     String whichCategoryToEdit,
                                                     boolean showHelp,
                                                     boolean showActivateStats,
                                                     String appSortType,
                                                     boolean clientWithoutAds) {

        Intent detailIntent = new Intent(context, EditActivity.class);
        // NEW_TASK lets the activity start from a context that is not an activity, such as a
        // widget or service context.
        detailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        detailIntent.putExtra("Show help", showHelp);
        detailIntent.putExtra("Show activate stats", showActivateStats);
        detailIntent.putExtra("Apps categories sort type", appSortType);

        // Colors
        detailIntent.putExtra("App color for Utils", Utils.appColor);
        detailIntent.putExtra("Light BG color for Utils",
                Utils.lightAppBackgroundColor);
        detailIntent.putExtra("Dark BG color for Utils",
                Utils.darkAppBackgroundColor);
        detailIntent.putExtra("Divider color for Utils", Utils.dividerColor);
        detailIntent.putExtra("Neutral text color for Utils", Utils.neutralTextColor);
        detailIntent.putExtra("Widget background color for Utils", Utils.widgetBackgroundColor);
        detailIntent.putExtra("Widget text color for Utils", Utils.widgetTextColor);

        // Which app to scroll and sort
        detailIntent.putExtra("App package to scroll app list",
                appPackage);
        detailIntent.putExtra("App activity to scroll app list",
                appActivity);
        detailIntent.putExtra("App first category to scroll app list",
                firstCategory);

        // Which category from which activity
        detailIntent.putExtra("Category from Edit launched",
                whichCategoryToEdit);

        detailIntent.putExtra("Client without adds", clientWithoutAds);

        return detailIntent;
    }

    /**
     * Same flag and color extras as createIntentForEditActivity, without the scroll, category and
     * ads extras.
     */
    public static Intent createIntentForSearchActivity(Context context, boolean showHelp) {
        Intent detailIntent = new Intent(context, SearchActivity.class);
        detailIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        detailIntent.putExtra("Show help", showHelp);

        // Colors
        detailIntent.putExtra("App color for Utils", Utils.appColor);
        detailIntent.putExtra("Light BG color for Utils",
                Utils.lightAppBackgroundColor);
        detailIntent.putExtra("Dark BG color for Utils",
                Utils.darkAppBackgroundColor);
        detailIntent.putExtra("Divider color for Utils", Utils.dividerColor);
        detailIntent.putExtra("Neutral text color for Utils", Utils.neutralTextColor);
        detailIntent.putExtra("Widget background color for Utils", Utils.widgetBackgroundColor);
        detailIntent.putExtra("Widget text color for Utils", Utils.widgetTextColor);

        return detailIntent;
    }

    /**
     * Opens a package's store page: first through the store app's own link scheme and, if no app
     * handles that, through the web page in a browser. A failure of the second attempt is ignored.
     */
    public static void startDetailActivityFromGoogle(Context context, String appPackageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Open the store page in a new task that is kept out of history and recents
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        intent.setData(Uri.parse("market://details?id=" + appPackageName));
        try {
            context.startActivity(intent);
        }
        catch (ActivityNotFoundException e) {
            intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName));
            try {
                context.startActivity(intent);
            }
            catch (Exception exception) {
            }
        }
    }

    /**
     * Same two-step fallback as startDetailActivityFromGoogle, using another store's app scheme
     * and web address.
     */
    public static void startDetailActivityFromAmazon(Context context, String appPackageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Open the store page in a new task that is kept out of history and recents
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        intent.setData(Uri.parse("amzn://apps/android?p=" + appPackageName));
        try {
            context.startActivity(intent);
        }
        catch (ActivityNotFoundException e) {
            intent.setData(Uri.parse("https://www.amazon.com/gp/mas/dl/android?p=" + appPackageName));
            try {
                context.startActivity(intent);
            }
            catch (Exception exception) {
            }
        }
    }
    /**
     * Same two-step fallback again, with this store's scheme and web page.
     */
    public static void startDetailActivityFromSamsung(Context context, String appPackageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Open the store page in a new task that is kept out of history and recents
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);

        intent.setData(Uri.parse("samsungapps://ProductDetail/" + appPackageName));
        try {
            context.startActivity(intent);
        }
        catch (ActivityNotFoundException e) {
            intent.setData(Uri.parse("https://www.samsungapps.com/appquery/appDetail.as?appId=" + appPackageName));
            try {
                context.startActivity(intent);
            }
            catch (Exception exception) {
            }
        }
    }

    /**
     * These getters hand out single shared comparator instances; the comparators keep no state, so
     * one instance serves every sort.
     */
    public static Comparator<AppObject> getAlphabeticalOrderComparatorForAppObject(){
        return mAlphabeticalOrderComparatorForAppObject;
    }

    public static Comparator<String> getAlphabeticalOrderComparatorForStringObject(){
        return mAlphabeticalOrderComparatorForStringObject;
    }

    public static Comparator<AppObject> getLastTimeUsageComparatorForAppObject(){
        return mLastTimeUsageComparatorForAppObject;
    }

    public static Comparator<AppObject> getInstallationTimeComparatorForAppObject(){
        return mInstallationTimeComparatorForAppObject;
    }

    public static Comparator<AppObject> getLastUpdatedTimeComparatorForAppObject(){
        return mLastUpdatedTimeComparatorForAppObject;
    }

    public static Comparator<AppObject> getTimeInForegroundComparatorForAppObject(){
        return mTimeInForegroundComparatorForAppObject;
    }

    /**
     * Reads the system short animation time once; later calls return the cached value.
     */
    public static int getShortAnimationDuration(Context mContext) {
        if (mShortAnimationDuration < 0)
            mShortAnimationDuration = mContext.getResources().
                    getInteger(android.R.integer.config_shortAnimTime) * 0;

        return mShortAnimationDuration;
    }

    /**
     * Records the device width and a frame width of WIDTH_PERCENTAGE of it, truncated: 1080 px
     * gives 972 px with the default 0.9. It must run before getWallpaperCroppedDrawable, which
     * reads the device width.
     */
    public static void setFrameDialogWidth(int deviceWidthPx) {
        mDeviceWidth_px = deviceWidthPx;
        mFrameDialogWidth_px = (int)(deviceWidthPx * WIDTH_PERCENTAGE);
    }

    public static int getFrameDialogWidth() {
        return mFrameDialogWidth_px;
    }

    public static int getDeviceWidth() {
        return mDeviceWidth_px;
    }

    /**
     * Records the device height and 80% of it as the frame height: 2340 px gives 1872 px.
     */
    public static void setFrameDialogHeight(int deviceHeightPx) {
        mDeviceHeight_px = deviceHeightPx;
        mFrameDialogHeight_px = (int)(deviceHeightPx * 0.8d);
    }

    public static int getFrameDialogHeight() {
        return mFrameDialogHeight_px;
    }

    public static int getDeviceHeight() {
        return mDeviceHeight_px;
    }

    public static synchronized boolean getAppsIconsLoaded() {
        return mbAppsIconsLoaded;
    }

    /**
     * Setting false also empties the icon cache, so icons added before a reload are dropped. The
     * lock is shared with getAppIcon, so a lookup and a clear do not interleave.
     */
    public static synchronized void setAppsIconsLoaded(boolean loaded) {
        mbAppsIconsLoaded = loaded;
        if (!mbAppsIconsLoaded) {
            appsIcons.clear();
        }
    }

    /**
     * Returns the first two letters of the default locale's three-letter ISO 639-2 code, which is
     * how this class names languages: "eng" gives "en", "fra" gives "fr", "spa" gives "sp" and
     * "por" gives "po". A locale without a three-letter code throws MissingResourceException, and
     * the empty string is returned in that case.
     */
    public static String getLocalISO3Language2Letters() {
        String localISO3Language = "";
        try {
            localISO3Language = Locale.getDefault().getISO3Language().substring(0,2);
        } catch (MissingResourceException e) {
            e.toString();
        }

        return localISO3Language;
    }

    /**
     * True when the device language and the stored "Categorized language" (default "en") differ
     * and exactly one of them is supported and non-default, which here means French. Device "fr"
     * with stored "en" gives true, and device "de" with stored "fr" gives true. Device "de" with
     * stored "en" gives false, since neither is French.
     */
    public static boolean isActualVsCategorizedAppLanguageChanged(Context context) {
        String localISO3Language = Utils.getLocalISO3Language2Letters();

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        String categorizedISO3Language = settings.getString("Categorized language", Locale.ENGLISH.toString());

        if (!localISO3Language.equalsIgnoreCase(categorizedISO3Language)) {
            if (Utils.isAppLanguageSupportedAndNotDefault(localISO3Language) &&
                    (!Utils.isAppLanguageSupportedAndNotDefault(categorizedISO3Language) ||
                            categorizedISO3Language == Utils.defaultLanguage)
            ) {
                return true;
            }
            if (Utils.isAppLanguageSupportedAndNotDefault(categorizedISO3Language) &&
                    (!Utils.isAppLanguageSupportedAndNotDefault(localISO3Language) ||
                            categorizedISO3Language == localISO3Language)
            ) {
                return true;
            }
        }

        return false;
    }

    /**
     * Only French counts: the default "en" and every other code return false.
     */
    public static boolean isAppLanguageSupportedAndNotDefault(String localISO3Language) {
        if (localISO3Language.equalsIgnoreCase(Utils.defaultLanguage)) {
            return false;
        }
        if (localISO3Language.equalsIgnoreCase(Locale.FRENCH.toString())) {
            return true;
        }
        return false;
    }

    /**
     * Accepts the codes that getLocalISO3Language2Letters produces: en, fr, de, it and the
     * prefixes "ro", "sp" and "po". The two-letter forms "es" and "pt" return false.
     */
    public static boolean isISO3LanguageSupportedForCategories(String ISO3Language) {
        if (ISO3Language.equalsIgnoreCase(Locale.ENGLISH.toString())
                || ISO3Language.equalsIgnoreCase(Locale.FRENCH.toString())
                || ISO3Language.equalsIgnoreCase(Locale.GERMAN.toString())
                || ISO3Language.equalsIgnoreCase(Locale.ITALIAN.toString())
                || ISO3Language.equalsIgnoreCase(Utils.ROMANIAN_ISO_639_TWO_LETTERS)
                || ISO3Language.equalsIgnoreCase(Utils.SPANISH_ISO_639_TWO_LETTERS)
                || ISO3Language.equalsIgnoreCase(Utils.PORTUGUESE_ISO_639_TWO_LETTERS)
        ) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Maps a three-letter prefix to a two-letter code: "sp" → "es" and "po" → "pt", while en, fr,
     * de, it and ro map to themselves. Any other input returns the device's own prefix, not the
     * input.
     */
    public static String GetFromISO3ToISO2Lang(String ISO3Lang) {
        if (ISO3Lang.equalsIgnoreCase(Locale.ENGLISH.toString())) {
            return Locale.ENGLISH.toString();
        }
        else if (ISO3Lang.equalsIgnoreCase(Locale.FRENCH.toString())) {
            return Locale.FRENCH.toString();
        }
        else if (ISO3Lang.equalsIgnoreCase(Locale.GERMAN.toString())) {
            return Locale.GERMAN.toString();
        }
        else if (ISO3Lang.equalsIgnoreCase(Locale.ITALIAN.toString())) {
            return Locale.ITALIAN.toString();
        }
        else if (ISO3Lang.equalsIgnoreCase(Utils.SPANISH_ISO_639_TWO_LETTERS)) {
            return Utils.SPANISH_ISO_2_TWO_LETTERS;
        }
        else if (ISO3Lang.equalsIgnoreCase(Utils.ROMANIAN_ISO_639_TWO_LETTERS)) {
            return Utils.ROMANIAN_ISO_2_TWO_LETTERS;
        }
        else if (ISO3Lang.equalsIgnoreCase(Utils.PORTUGUESE_ISO_639_TWO_LETTERS)) {
            return Utils.PORTUGUESE_ISO_2_TWO_LETTERS;
        }
        else
            return getLocalISO3Language2Letters();
    }

    /**
     * Inverse of GetFromISO3ToISO2Lang: "es" → "sp" and "pt" → "po". Unknown codes also fall back
     * to the device's prefix.
     */
    public static String GetFromISO2ToISO3Lang(String ISO2Lang) {
        if (ISO2Lang.equalsIgnoreCase(Locale.ENGLISH.toString())) {
            return Locale.ENGLISH.toString();
        }
        else if (ISO2Lang.equalsIgnoreCase(Locale.FRENCH.toString())) {
            return Locale.FRENCH.toString();
        }
        else if (ISO2Lang.equalsIgnoreCase(Locale.GERMAN.toString())) {
            return Locale.GERMAN.toString();
        }
        else if (ISO2Lang.equalsIgnoreCase(Locale.ITALIAN.toString())) {
            return Locale.ITALIAN.toString();
        }
        else if (ISO2Lang.equalsIgnoreCase(Utils.SPANISH_ISO_2_TWO_LETTERS)) {
            return Utils.SPANISH_ISO_639_TWO_LETTERS;
        }
        else if (ISO2Lang.equalsIgnoreCase(Utils.ROMANIAN_ISO_2_TWO_LETTERS)) {
            return Utils.ROMANIAN_ISO_639_TWO_LETTERS;
        }
        else if (ISO2Lang.equalsIgnoreCase(Utils.PORTUGUESE_ISO_2_TWO_LETTERS)) {
            return Utils.PORTUGUESE_ISO_639_TWO_LETTERS;
        }
        else
            return getLocalISO3Language2Letters();
    }

    /**
     * The default categorization language is "fr" on a French device and "en" for every other
     * device language.
     */
    public static String getDefaultValueForLanguageToCategorize() {
        if (getLocalISO3Language2Letters().equalsIgnoreCase(Locale.FRENCH.toString()))
            return Locale.FRENCH.toString();
        else
            return Locale.ENGLISH.toString();
    }

    /**
     * Spanish, Romanian and Portuguese are matched by the two-letter codes "es", "ro" and "pt", so
     * "sp" or "po" fall through to the English word, as does any unlisted code.
     */
    public static String getGamesStringForLanguage(String ISO3Language) {
        if (ISO3Language.equalsIgnoreCase(Locale.ENGLISH.toString()))
            return "Games";
        else if (ISO3Language.equalsIgnoreCase(Locale.FRENCH.toString()))
            return "Jeux";
        else if (ISO3Language.equalsIgnoreCase(Locale.GERMAN.toString()))
            return "Spiele";
        else if (ISO3Language.equalsIgnoreCase(Locale.ITALIAN.toString()))
            return "Giochi";
        else if (ISO3Language.equalsIgnoreCase(Utils.SPANISH_ISO_2_TWO_LETTERS))
            return "Juegos";
        else if (ISO3Language.equalsIgnoreCase(Utils.ROMANIAN_ISO_2_TWO_LETTERS))
            return "Jocuri";
        else if (ISO3Language.equalsIgnoreCase(Utils.PORTUGUESE_ISO_2_TWO_LETTERS))
            return "Jogos";
        else
            return "Games";
    }

    /**
     * Matches codes the same way as getGamesStringForLanguage, with the same English fallback.
     */
    public static String getAndStringForLanguage(String ISO3Language) {
        if (ISO3Language.equalsIgnoreCase(Locale.ENGLISH.toString()))
            return "and";
        else if (ISO3Language.equalsIgnoreCase(Locale.FRENCH.toString()))
            return "et";
        else if (ISO3Language.equalsIgnoreCase(Locale.GERMAN.toString()))
            return "und";
        else if (ISO3Language.equalsIgnoreCase(Locale.ITALIAN.toString()))
            return "e";
        else if (ISO3Language.equalsIgnoreCase(Utils.SPANISH_ISO_2_TWO_LETTERS))
            return "y";
        else if (ISO3Language.equalsIgnoreCase(Utils.ROMANIAN_ISO_2_TWO_LETTERS))
            return "și";
        else if (ISO3Language.equalsIgnoreCase(Utils.PORTUGUESE_ISO_2_TWO_LETTERS))
            return "e";
        else
            return "and";
    }

    /**
     * Registers the general channel at low importance, which shows notifications without sound.
     * Creating a channel whose id already exists only updates its name and description, so
     * repeated calls are harmless.
     */
    public static void createNotificationChannel(Context context) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = context.getResources().getString(R.string.notification_channel_name);
            String description = context.getResources().getString(R.string.notification_channel_description);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);

            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }

    }

    /**
     * Same steps as createNotificationChannel, for the separate service channel id.
     */
    public static void createNotificationChannelService(Context context) {

        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence name = context.getResources().getString(R.string.notification_channel_service_name);
            String description = context.getResources().getString(R.string.notification_channel_service_description);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID_SERVICE, name, importance);

            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }

    }

    /**
     * False when the app's notifications are off or the service channel has been set to importance
     * none. It is true otherwise, including below API 26 and when the channel has not been created
     * yet.
     */
    public static boolean isNotificationChannelServiceEnabled(Context context) {

        // Notification channels exist only on API 26+
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);

            if (!notificationManager.areNotificationsEnabled())
                return false;

            List<NotificationChannel> notificationChannels = notificationManager.getNotificationChannels();
            for (NotificationChannel item : notificationChannels) {
                String id = item.getId();
                int importance = item.getImportance();
                if (id.equalsIgnoreCase(CHANNEL_ID_SERVICE) && importance == NotificationManager.IMPORTANCE_NONE)
                    return false;
            }
        }

        return true;
    }

    /**
     * Starts the foreground service only on API 26 and later; on older versions nothing is
     * started. A service started this way must call startForeground within a few seconds.
     */
    public static void startPackageAddedRemovedOrReplacedForegroundServiceIfNeeded(Context context) {
        Intent serviceIntent = new Intent(context, PackageAddedRemovedOrReplacedForegroundService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent);
        }
    }

    /**
     * Converts with the context's display metrics and truncates: 10 dp at density 2.625 is 26.25,
     * returned as 26.
     */
    public static int dpToPx(float dp, Context context){
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    /**
     * Widget id 42 gives the key "Widget_42".
     */
    public static String createKeyForWidgetSharedPref(int mAppWidgetId) {
        return "Widget_" + mAppWidgetId;
    }
    /**
     * The preference is read only on the first call in a process. Later calls reuse bUseNewDBPath,
     * which setAndSaveWasBDMoved and MoveDBAndUpdateProvider also update.
     */
    public static String getDatabasePath(Context context) {
        if (bUseNewDBPath == null) {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
            bUseNewDBPath = settings.getBoolean("Was DB moved", false);
        }
        if (bUseNewDBPath)
            return Utils.getNewDatabasePath(context);
        else
            return Utils.getOldDatabasePath(context);
    }

    /**
     * Both paths end with a separator so that callers can append the file name, as Move does with
     * DATABASE_NAME.
     */
    public static String getOldDatabasePath(Context context) {
        return context.getCacheDir() + File.separator;
    }

    /**
     * getDir creates the private directory if it is missing; the system names it with an "app_"
     * prefix.
     */
    public static String getNewDatabasePath(Context context) {
        return context.getDir("database", Context.MODE_PRIVATE) + File.separator;
    }

    /**
     * Updates the in-memory choice first, so getDatabasePath follows it at once, then persists the
     * flag and rebuilds the provider's helper.
     */
    public static void setAndSaveWasBDMoved(Context context, boolean b) {
        bUseNewDBPath = b;
        SaveWasMovedAndUpdateProvider(context);
    }

    /**
     * The preference is written with apply(), which returns before the disk write; bUseNewDBPath
     * already holds the value for this process. A new ContentProviderCache, separate from the
     * shared instance, recreates the helper.
     */
    private static void SaveWasMovedAndUpdateProvider(Context context) {
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = defaultSharedPreferences.edit();
        editor.putBoolean("Was DB moved", true);
        editor.apply();

        ContentProviderCache contentProviderCache = new ContentProviderCache(context);
        contentProviderCache.reCreateHelper();
    }

    /**
     * Move's result becomes the active path choice at once. On failure the old cache path stays in
     * use and nothing is saved. A missing old file also counts as success, so the new path is
     * chosen.
     */
    public static boolean MoveDBAndUpdateProvider(Context context) {
        bUseNewDBPath = Move(context);
        if (bUseNewDBPath)
            SaveWasMovedAndUpdateProvider(context);

        return bUseNewDBPath;
    }

    /**
     * Copies the database file from the cache directory to the private database directory, then
     * deletes the source. The shared database is closed first so that the file is not open during
     * the copy.
     */
    private static boolean Move(Context context) {

        ContentProviderCache contentProviderCache = getContentProviderCache(context);
        contentProviderCache.closeDB();

        File fSrc = new File(getOldDatabasePath(context) + AppDataDatabaseHelper.DATABASE_NAME);
        // No old file means there is nothing to move; returning true selects the new path.
        if (!fSrc.exists())
            return true;

        File fDst = new File(getNewDatabasePath(context) + AppDataDatabaseHelper.DATABASE_NAME);

        // Fails early when the target directory is not writable or the source is not readable;
        // nothing has been copied at that point.
        if (!(new File(getNewDatabasePath(context)).canWrite()) || !fSrc.canRead())
            // cannot do stuff
            return false;

        try {
            FileChannel src = new FileInputStream(fSrc).getChannel();
            FileChannel dst = new FileOutputStream(fDst).getChannel();
            // transferFrom copies the whole file in one call, and the source is deleted only after
            // the copy and both closes succeed. Any exception returns false with the original
            // still in the cache directory.
            dst.transferFrom(src, 0, src.size());
            src.close();
            dst.close();
            fSrc.delete();
            return true;
        }
        catch (Exception e) {
            return false;
        }
    }

    void Utils() {}

}
