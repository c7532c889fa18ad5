/*
 * Shows a color editor for the app's own screens and for its widget previews, with a "current"
 * preview drawn from the Utils color statics beside a "new" preview that updates as the user drags
 * the pickers. newInstance packs an example app and three widget layout flags into the arguments,
 * and onAttach copies the current Utils colors into four working strings. onCreateView builds both
 * previews and wires the app/widget and text/background toggles, whose pair of flags decides which
 * working string the pickers edit. The picker callbacks (onColorSelected and the two onPicked
 * overloads) write into that string and recolor only the "new" views. Nothing leaves the dialog
 * until OK passes all four strings to the host activity; Cancel and onPause discard them.
 */
package com.obnelia.categorizer.AlertDialogs;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.obnelia.categorizer.AppDataObjects.AppObject;
import com.obnelia.categorizer.ColorPicker.HuePicker;
import com.obnelia.categorizer.ColorPicker.OpacityPicker;
import com.obnelia.categorizer.ColorPicker.SatValPicker;
import com.obnelia.categorizer.R;
import com.obnelia.categorizer.Utils.Utils;

/**
 * Acts as the listener for all three pickers; onCreateView registers this instance on each of them
 * once their starting color has been loaded.
 */
public class AlertDialogChoseAppColor extends DialogFragment implements SatValPicker.OnColorSelectedListener, HuePicker.OnHuePickedListener, OpacityPicker.OnOpacityPickedListener {

    public static String FRAGMENT_NAME = "ChoseAppColor";
    private HuePicker mHuePicker;
    private SatValPicker mSatValPicker;
    private OpacityPicker mOpacityPicker;
    private OnChoseAppColor mListener;
    private TextView mBackgroundColor;
    private TextView mTextColor;
    private TextView mAppColor;
    private TextView mWidgetColor;
    /**
     * The three mode values that mCommandsColor is compared against, always with equalsIgnoreCase.
     * TEXT_COLOR hides the opacity bar, BACKGROUND_COLOR shows it, and NAME_COLOR hides it and
     * makes onColorSelected ignore picks.
     */
    static String BACKGROUND_COLOR = "Background color";
    static String TEXT_COLOR = "Text color";
    static String NAME_COLOR = "Name color";
    /**
     * Which property the pickers currently edit. onAttach and both target toggles reset it to
     * TEXT_COLOR, and the background toggle sets it to BACKGROUND_COLOR.
     */
    private String mCommandsColor;
    /**
     * true while the app colors are being edited and false while the widget colors are. Together
     * with mCommandsColor it selects one of the four msNew* strings.
     */
    private boolean mIsAppColor;
    /**
     * Must be implemented by the host activity, because onAttach casts the activity to it. Only
     * the OK button calls it, with the working strings in the order app text, app background,
     * widget text, widget background.
     */
    public interface OnChoseAppColor
    {
        void onChoseAppColor(String appTextColor, String appBackColor, String widgetTextColor, String widgetBackColor);
    }

    /**
     * Empty public constructor, which the framework needs to recreate the fragment. Callers should
     * use newInstance so that the arguments bundle exists.
     */
    public AlertDialogChoseAppColor() {}

    /**
     * onCreateView reads these keys back with getArguments() and dereferences the example app
     * without a null check, so a null exampleApp fails there. widgetIsSingleAppMode is stored
     * under "WidgetShowIcons" and widgetIsMultiApp under "WidgetShowMultiIcons". When both are
     * true, the icons flag wins in onCreateView.
     */
    public static AlertDialogChoseAppColor newInstance(AppObject exampleApp, boolean widgetWithBorder, boolean widgetIsSingleAppMode, boolean widgetIsMultiApp)
    {
        AlertDialogChoseAppColor fragment = new AlertDialogChoseAppColor();
        Bundle args = new Bundle();
        args.putParcelable("ExampleApp", exampleApp);
        args.putBoolean("WidgetShowBorder", widgetWithBorder);
        args.putBoolean("WidgetShowIcons", widgetIsSingleAppMode);
        args.putBoolean("WidgetShowMultiIcons", widgetIsMultiApp);
        fragment.setArguments(args);
        return fragment;
    }
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast is the only check that the host implements OnChoseAppColor. A failure is
            // rethrown as a ClassCastException whose message names the activity.
            mListener = (AlertDialogChoseAppColor.OnChoseAppColor) activity;
            mCommandsColor = TEXT_COLOR;
            mIsAppColor = true;
            msNewAppTextColor = Utils.appColor;
            msNewAppBackgroundColor = Utils.darkAppBackgroundColor;
            // The light dialog color is derived from the background in two Utils steps.
            // onColorSelected and onPicked(int) repeat the same two steps whenever the app
            // background changes, which keeps this string in step with msNewAppBackgroundColor.
            msNewAppLightBackgroundDialogColor = Utils.computeLightColorForDialog(msNewAppBackgroundColor, Utils.computeLightColor(msNewAppBackgroundColor));
            msNewWidgetTextColor = Utils.widgetTextColor;
            msNewWidgetBackgroundColor = Utils.widgetBackgroundColor;

        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnChoseAppColor");
        }
    }

    /**
     * The app-color frames behind both previews. They are shown in app mode and hidden in widget
     * mode, and their tint is built from the text color at alpha 15.
     */
    private LinearLayout mNewAppBackgroundColorsFrameLayout;
    private LinearLayout mOldAppBackgroundColorsFrameLayout;
    /**
     * The widget preview panels. They are shown only in widget mode, as the mirror image of the
     * two frames above.
     */
    private LinearLayout mNewWidgetColorsView;
    private LinearLayout mOldWidgetColorsView;
    private boolean mWidgetShowBorder;
    /**
     * Scale for everything inside the previews. For example, a 12 dip label becomes 12 × 0.7 = 8.4
     * dip, and a first list icon uses 0.35 × 0.7 = 0.245 as its size factor.
     */
    private float fAppViewRatio = 0.7f;
    /**
     * Extra factor for the sample dialog title. At 1 the title ends up the same size as the choice
     * labels (12 × 1 × 0.7 = 8.4 dip).
     */
    private float fDialogTitleViewRatio = 1f;
    private LinearLayout mOldAppColorsLinearLayout;
    private LinearLayout mNewAppColorsLinearLayout;
    /**
     * Border views of the "new" widget previews. onColorSelected recolors them only when
     * mWidgetShowBorder is set; otherwise their drawables are cleared in onCreateView.
     */
    private ImageView mNewListBorder;
    private ImageView mNewSingleBorder;
    private ImageView mNewSingleMultiBorder;
    private TextView mNewAppNeutralTextViewColor;
    private TextView mNewAppTextViewColor;
    private TextView mNewDialogChose1TextColor;
    private TextView mNewDialogChose2TextColor;
    private TextView mNewDialogExplanationTextColor;
    private TextView mNewDialogTitleTextColor;
    private LinearLayout mNewDialogColorsLinearLayout;
    /**
     * Working app background color. The RGB part comes from onColorSelected and the alpha part
     * from onPicked(int).
     */
    private String msNewAppBackgroundColor;
    /**
     * Background layers of the "new" widget previews, recolored by widget background picks. The
     * matching "old" views keep the Utils color.
     */
    private ImageView mWidgetNewListViewColor;
    private ImageView mWidgetNewSingleViewColor;
    private ImageView mWidgetNewSingleViewMultiColor;
    private ImageView mOldListBorder;
    private ImageView mOldSingleBorder;
    private ImageView mOldSingleMultiBorder;
    private ImageView mWidgetOldListViewColor;
    private ImageView mWidgetOldSingleViewColor;
    private ImageView mWidgetOldSingleMultiViewColor;
    /**
     * Category-name labels of the four "new" widget containers. They are kept in fields because
     * widget text picks recolor all four, visible or not.
     */
    private TextView mNewListCategoryName;
    private TextView mNewListMultiCategoryName;
    private TextView mNewSingleCategoryName;
    private TextView mNewSingleMultiCategoryName;
    /**
     * Found in onCreateView but not read by any shown method.
     */
    private LinearLayout mnDataLayout;
    /**
     * Working widget colors, seeded in onAttach and passed to the listener on OK.
     */
    private String msNewWidgetTextColor;
    private String msNewWidgetBackgroundColor;
    private String msNewAppTextColor;
    /**
     * Working light dialog color, derived from msNewAppBackgroundColor each time that string
     * changes.
     */
    private String msNewAppLightBackgroundDialogColor;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Back presses and touches outside are ignored, so the dialog can only be closed through
        // OK, Cancel or onPause.
        setCancelable(false);
        // No dimming, so the screen behind the dialog stays at full brightness next to the
        // previews.
        getDialog().getWindow().setDimAmount(0f);
        Drawable widgetBackgroundDrawable;

        // Set dialog container background color
        if (Utils.isAlphaSaturatedForStringColor(Utils.lightAppBackgroundColorForDialog))
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor(Utils.lightAppBackgroundColorForDialog)));
        else
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(0));

        // The layout is inflated through the application context's inflater rather than the
        // inflater passed in.
        LayoutInflater inflaterEx = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflaterEx.inflate(R.layout.color_picker, container);
        view.setBackgroundColor(Color.parseColor(Utils.lightAppBackgroundColorForDialog));
        // From here to the "new" preview, the sample texts are all colored from the Utils statics.
        // They show the colors as they are now and are never changed afterwards.
        TextView title_text = (TextView)view.findViewById(R.id.titleDialog);
        title_text.setText(getResources().getString(R.string.color));
        title_text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18f);
        title_text.setTextColor(Color.parseColor(Utils.appColor));

        TextView myAppText = (TextView)view.findViewById(R.id.explanation);
        myAppText.setText(getResources().getString(R.string.colors_explanation));
        // Secondary texts also scale by Utils.mCategoryTextRatio. For example, a ratio of 1 gives
        // 12 × 1 × 0.7 = 8.4 dip inside the preview.
        myAppText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f * Utils.mCategoryTextRatio);
        myAppText.setTextColor(Color.parseColor(Utils.neutralTextColor));

        AppObject exampleApp = getArguments().getParcelable("ExampleApp");
        ImageView appIcon  = (ImageView) view.findViewById(R.id.app_icon);
        // The example app's icon is loaded from the device and scaled by fAppViewRatio for the
        // "current" preview.
        Drawable iconBitmap = Utils.getRawDrawableFromDeviceForActivity(getActivity().getApplicationContext(), exampleApp.getPackageName(), (String) exampleApp.getActivityName(), exampleApp.getAppIconResource());
        iconBitmap = Utils.getSizedDrawableForImage(iconBitmap, 1f * fAppViewRatio);
        appIcon.setImageDrawable(iconBitmap);
        TextView appName = (TextView)view.findViewById(R.id.app_label);
        appName.setText(exampleApp.getLabel());
        appName.setTextColor(Color.parseColor(Utils.appColor));
        appName.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12f * fAppViewRatio);

        TextView neutralapp = (TextView)view.findViewById(R.id.neutral_actual_color);
        neutralapp.setText(getResources().getString(R.string.installed) + "0000/00/00");
        neutralapp.setTextColor(Color.parseColor(Utils.neutralTextColor));
        neutralapp.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12f * Utils.mCategoryTextRatio * fAppViewRatio);
        TextView appTitle = (TextView)view.findViewById(R.id.actual_dialog_title);
        appTitle.setText(getResources().getString(R.string.sort_app_by));
        appTitle.setTextColor(Color.parseColor(Utils.appColor));
        appTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12f * fDialogTitleViewRatio * fAppViewRatio);

        TextView appExplan = (TextView)view.findViewById(R.id.actual_explanation);
        appExplan.setText(getResources().getString(R.string.sort_app_by_explanation));
        appExplan.setTextColor(Color.parseColor(Utils.neutralTextColor));
        appExplan.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12f * Utils.mCategoryTextRatio * fAppViewRatio);

        TextView appC1 = (TextView)view.findViewById(R.id.actual_chose_1);
        appC1.setText(getResources().getString(R.string.a_z));
        appC1.setTextColor(Color.parseColor(Utils.appColor));
        appC1.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12f * fAppViewRatio);
        TextView appC2 = (TextView)view.findViewById(R.id.actual_chose_2);
        appC2.setText(getResources().getString(R.string.recently_used));
        appC2.setTextColor(Color.parseColor(Utils.appColor));
        appC2.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12f * fAppViewRatio);

        // The sample dialog area of the "current" preview keeps the current light dialog color.
        // Its "new" twin below follows msNewAppLightBackgroundDialogColor.
        View appOldColor = view.findViewById(R.id.dialog_old_colors);
        appOldColor.setBackgroundColor(Color.parseColor(Utils.lightAppBackgroundColorForDialog));

        ImageView newAppIcon  = (ImageView) view.findViewById(R.id.app_new_icon);
        // Loads a second drawable for the "new" icon rather than reusing iconBitmap, so each
        // ImageView holds its own drawable.
        Drawable newAppIconBitmap = Utils.getRawDrawableFromDeviceForActivity(getActivity().getApplicationContext(), exampleApp.getPackageName(), (String) exampleApp.getActivityName(), exampleApp.getAppIconResource());
        newAppIconBitmap = Utils.getSizedDrawableForImage(newAppIconBitmap, 1f * fAppViewRatio);
        newAppIcon.setImageDrawable(newAppIconBitmap);

        View accessAppColors = view.findViewById(R.id.actualColors);
        // These two outer preview areas carry spoken descriptions, while the inner frames have
        // their descendants hidden from accessibility at the end of this method.
        accessAppColors.setContentDescription(getResources().getString(R.string.accessibility_old_colors_for_app_widget));
        View accessNewAppColors = view.findViewById(R.id.new_colors);
        accessNewAppColors.setContentDescription(getResources().getString(R.string.accessibility_new_colors_for_app_widget));

        // There are eight widget preview containers, one for each combination of old/new,
        // list/single and plain/multi. The flag branches below decide which four are visible.
        LinearLayout oldlistWidget = (LinearLayout) view.findViewById(R.id.widgetOldImageLayout);
        LinearLayout oldlistWidgetMulti = (LinearLayout) view.findViewById(R.id.widgetOldMultiImageLayout);
        FrameLayout oldsingleWidget = (FrameLayout) view.findViewById(R.id.widgetSingleOldImageLayout);
        FrameLayout oldsingleWidgetMulti = (FrameLayout) view.findViewById(R.id.widgetSingleOldMultiImageLayout);
        LinearLayout newlistWidget = (LinearLayout) view.findViewById(R.id.widgetNewImageLayout);
        LinearLayout newlistWidgetMulti = (LinearLayout) view.findViewById(R.id.widgetNewMultiImageLayout);
        FrameLayout newsingleWidget = (FrameLayout) view.findViewById(R.id.widgetSingleNewImageLayout);
        FrameLayout newsingleWidgetMulti = (FrameLayout) view.findViewById(R.id.widgetSingleNewMultiImageLayout);

        // The "new" sample texts are kept in fields because onColorSelected recolors them. They
        // start in the same Utils colors as their "current" twins.
        mNewAppTextViewColor = (TextView) view.findViewById(R.id.app_new_label);
        mNewAppTextViewColor.setText(exampleApp.getLabel());
        mNewAppTextViewColor.setTextColor(Color.parseColor(Utils.appColor));
        mNewAppTextViewColor.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12f * fAppViewRatio);

        mNewAppNeutralTextViewColor = (TextView)view.findViewById(R.id.neutral_new_color);
        mNewAppNeutralTextViewColor.setText(getResources().getString(R.string.installed) + "0000/00/00");
        mNewAppNeutralTextViewColor.setTextColor(Color.parseColor(Utils.neutralTextColor));
        mNewAppNeutralTextViewColor.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12f * Utils.mCategoryTextRatio * fAppViewRatio);
        mNewDialogTitleTextColor = (TextView)view.findViewById(R.id.new_dialog_title);
        mNewDialogTitleTextColor.setText(getResources().getString(R.string.sort_app_by));
        mNewDialogTitleTextColor.setTextColor(Color.parseColor(Utils.appColor));
        mNewDialogTitleTextColor.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12f * fDialogTitleViewRatio * fAppViewRatio);

        mNewDialogExplanationTextColor = (TextView)view.findViewById(R.id.new_explanation);
        mNewDialogExplanationTextColor.setText(getResources().getString(R.string.sort_app_by_explanation));
        mNewDialogExplanationTextColor.setTextColor(Color.parseColor(Utils.neutralTextColor));
        mNewDialogExplanationTextColor.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12f * Utils.mCategoryTextRatio * fAppViewRatio);
        mNewDialogChose1TextColor = (TextView)view.findViewById(R.id.new_chose_1);
        mNewDialogChose1TextColor.setText(getResources().getString(R.string.a_z));
        mNewDialogChose1TextColor.setTextColor(Color.parseColor(Utils.appColor));
        mNewDialogChose1TextColor.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12f * fAppViewRatio);
        mNewDialogChose2TextColor = (TextView)view.findViewById(R.id.new_chose_2);
        mNewDialogChose2TextColor.setText(getResources().getString(R.string.recently_used));
        mNewDialogChose2TextColor.setTextColor(Color.parseColor(Utils.appColor));
        mNewDialogChose2TextColor.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12f * fAppViewRatio);

        // Starts equal to the current dialog color, because onAttach derived the working value
        // from the unchanged background.
        mNewDialogColorsLinearLayout = (LinearLayout)view.findViewById(R.id.dialog_new_colors);
        mNewDialogColorsLinearLayout.setBackgroundColor(Color.parseColor(msNewAppLightBackgroundDialogColor));

        mOldAppColorsLinearLayout = (LinearLayout)view.findViewById(R.id.app_old_colors);
        // Both app panels start with the current dark background. Only mNewAppColorsLinearLayout
        // is changed later, by app background picks.
        mOldAppColorsLinearLayout.setBackgroundColor(Color.parseColor(Utils.darkAppBackgroundColor));
        mNewAppColorsLinearLayout = (LinearLayout)view.findViewById(R.id.new_app_color);
        mNewAppColorsLinearLayout.setBackgroundColor(Color.parseColor(Utils.darkAppBackgroundColor));

        mNewAppBackgroundColorsFrameLayout = (LinearLayout) view.findViewById(R.id.new_app_color_frame);
        mOldAppBackgroundColorsFrameLayout = (LinearLayout) view.findViewById(R.id.actual_app_colors_frame);

        mNewWidgetColorsView = (LinearLayout) view.findViewById(R.id.widget_new_colors);
        mOldWidgetColorsView = (LinearLayout) view.findViewById(R.id.widget_old_colors);

        mNewListBorder = view.findViewById(R.id.image_new_list_shape);
        // The single-widget containers reuse the same child ids, so these lookups are scoped to
        // each container to get the right instance.
        mNewSingleBorder = newsingleWidget.findViewById(R.id.image_view_shape);
        mNewSingleMultiBorder = newsingleWidgetMulti.findViewById(R.id.image_view_shape);

        mWidgetNewListViewColor = view.findViewById(R.id.image_new_list_color);
        mWidgetNewSingleViewColor = newsingleWidget.findViewById(R.id.image_view_color);
        mWidgetNewSingleViewMultiColor = newsingleWidgetMulti.findViewById(R.id.image_view_color);

        mOldListBorder = view.findViewById(R.id.image_old_list_shape);
        mOldSingleBorder = oldsingleWidget.findViewById(R.id.image_view_shape);
        mOldSingleMultiBorder = oldsingleWidgetMulti.findViewById(R.id.image_view_shape);

        mWidgetOldListViewColor = view.findViewById(R.id.image_old_list_color);
        mWidgetOldSingleViewColor = oldsingleWidget.findViewById(R.id.image_view_color);
        mWidgetOldSingleMultiViewColor = oldsingleWidgetMulti.findViewById(R.id.image_view_color);

        mNewListCategoryName = newlistWidget.findViewById(R.id.all_apps_sorting_type);
        mNewListMultiCategoryName = newlistWidgetMulti.findViewById(R.id.all_apps_sorting_type);
        mNewSingleCategoryName = newsingleWidget.findViewById(R.id.widget_single_category_name);
        mNewSingleMultiCategoryName = newsingleWidgetMulti.findViewById(R.id.widget_single_category_name);

        mnDataLayout = view.findViewById(R.id.data_layout);


        // Both frames start with the current app color at alpha 15. onColorSelected retints only
        // the "new" frame, with the same alpha 15, from the picked text color.
        mNewAppBackgroundColorsFrameLayout.setBackgroundColor(Color.parseColor(Utils.setAlphaForStringColor(Utils.appColor, 15)));
        mOldAppBackgroundColorsFrameLayout.setBackgroundColor(Color.parseColor(Utils.setAlphaForStringColor(Utils.appColor, 15)));

        // The wallpaper is cropped to the dialog width and to the minimum height of the "current"
        // area. When the helper returns null, both areas keep their layout backgrounds. The same
        // drawable object is set on both views.
        Drawable wallpaper_drawable = Utils.getWallpaperCroppedDrawable(getActivity().getApplicationContext(), Utils.getFrameDialogWidth(), view.findViewById(R.id.actualColors).getMinimumHeight());
        if (wallpaper_drawable != null)
        {
            View vActualColor = view.findViewById(R.id.actualColors);
            vActualColor.setBackground(wallpaper_drawable);
            View vNewColor = view.findViewById(R.id.new_colors);
            vNewColor.setBackground(wallpaper_drawable);
        }

        // With borders on, each of the six border views gets its own mutated copy of the frame
        // drawable, tinted with the current widget text color in XOR mode. Separate copies let
        // widget text picks retint the three "new" borders while the three "old" ones keep the
        // Utils color.
        mWidgetShowBorder = getArguments().getBoolean("WidgetShowBorder");
        if (mWidgetShowBorder) {

            Drawable widgetBorderSelf = ContextCompat.getDrawable(getActivity(), R.drawable.widget_frame).mutate();

            mOldListBorder.setImageDrawable(widgetBorderSelf.getConstantState().newDrawable().mutate());
            mOldListBorder.setColorFilter(Color.parseColor(Utils.widgetTextColor), PorterDuff.Mode.XOR);

            mOldSingleBorder.setImageDrawable(widgetBorderSelf.getConstantState().newDrawable().mutate());
            mOldSingleBorder.setColorFilter(Color.parseColor(Utils.widgetTextColor), PorterDuff.Mode.XOR);

            mOldSingleMultiBorder.setImageDrawable(widgetBorderSelf.getConstantState().newDrawable().mutate());
            mOldSingleMultiBorder.setColorFilter(Color.parseColor(Utils.widgetTextColor), PorterDuff.Mode.XOR);

            mNewListBorder.setImageDrawable(widgetBorderSelf.getConstantState().newDrawable().mutate());
            mNewListBorder.setColorFilter(Color.parseColor(Utils.widgetTextColor), PorterDuff.Mode.XOR);

            mNewSingleBorder.setImageDrawable(widgetBorderSelf.getConstantState().newDrawable().mutate());
            mNewSingleBorder.setColorFilter(Color.parseColor(Utils.widgetTextColor), PorterDuff.Mode.XOR);

            mNewSingleMultiBorder.setImageDrawable(widgetBorderSelf.getConstantState().newDrawable().mutate());
            mNewSingleMultiBorder.setColorFilter(Color.parseColor(Utils.widgetTextColor), PorterDuff.Mode.XOR);

        } else
        {
            // With borders off the drawables are cleared. onColorSelected checks mWidgetShowBorder
            // before touching these views.
            mOldListBorder.setImageDrawable(null);
            mOldSingleBorder.setImageDrawable(null);
            mOldSingleMultiBorder.setImageDrawable(null);
            mNewListBorder.setImageDrawable(null);
            mNewSingleBorder.setImageDrawable(null);
            mNewSingleMultiBorder.setImageDrawable(null);
        }

        // Picks one of three widget layouts. With icons, the plain list and plain single
        // containers each show three icons of growing size. With multi icons, the multi containers
        // each show nine equal icons. With neither, the multi list and plain single containers are
        // shown with the plain containers' icon areas hidden.
        boolean bWidgetShowIcons = getArguments().getBoolean("WidgetShowIcons");
        if (bWidgetShowIcons)
        {
            oldlistWidgetMulti.setVisibility(View.GONE);
            newlistWidgetMulti.setVisibility(View.GONE);
            oldsingleWidgetMulti.setVisibility(View.GONE);
            newsingleWidgetMulti.setVisibility(View.GONE);
            oldlistWidget.setVisibility(View.VISIBLE);
            newlistWidget.setVisibility(View.VISIBLE);
            oldsingleWidget.setVisibility(View.VISIBLE);
            newsingleWidget.setVisibility(View.VISIBLE);

            ImageView oldlistFirstImage = (ImageView) oldlistWidget.findViewById(R.id.imageView1);
            // Size factors 0.35, 0.45 and 0.55, each times 0.7, give 0.245, 0.315 and 0.385, so
            // the three sample icons grow from left to right.
            iconBitmap = Utils.getAppIcon(view.getContext(), exampleApp.getPackageName(), (String) exampleApp.getActivityName(), exampleApp.getAppIconResource(), 0.35f * fAppViewRatio);
            oldlistFirstImage.setImageDrawable(iconBitmap);
            ImageView oldlistSecondImage = (ImageView) oldlistWidget.findViewById(R.id.imageView2);
            iconBitmap = Utils.getAppIcon(view.getContext(), exampleApp.getPackageName(), (String) exampleApp.getActivityName(), exampleApp.getAppIconResource(), 0.45f * fAppViewRatio);
            oldlistSecondImage.setImageDrawable(iconBitmap);
            ImageView oldlistThirdImage = (ImageView) oldlistWidget.findViewById(R.id.imageView3);
            iconBitmap = Utils.getAppIcon(view.getContext(), exampleApp.getPackageName(), (String) exampleApp.getActivityName(), exampleApp.getAppIconResource(), 0.55f * fAppViewRatio);
            oldlistThirdImage.setImageDrawable(iconBitmap);
            // The icon frame is made visible explicitly here; the no-icons branch sets the same id
            // to GONE.
            oldlistWidget.findViewById(R.id.imagesFrameLayout).setVisibility(View.VISIBLE);


            ImageView newlistFirstImage = (ImageView) newlistWidget.findViewById(R.id.imageView1);
            iconBitmap = Utils.getAppIcon(view.getContext(), exampleApp.getPackageName(), (String) exampleApp.getActivityName(), exampleApp.getAppIconResource(), 0.35f * fAppViewRatio);
            newlistFirstImage.setImageDrawable(iconBitmap);
            ImageView newlistSecondImage = (ImageView) newlistWidget.findViewById(R.id.imageView2);
            iconBitmap = Utils.getAppIcon(view.getContext(), exampleApp.getPackageName(), (String) exampleApp.getActivityName(), exampleApp.getAppIconResource(), 0.45f * fAppViewRatio);
            newlistSecondImage.setImageDrawable(iconBitmap);
            ImageView newlistThirdImage = (ImageView) newlistWidget.findViewById(R.id.imageView3);
            iconBitmap = Utils.getAppIcon(view.getContext(), exampleApp.getPackageName(), (String) exampleApp.getActivityName(), exampleApp.getAppIconResource(), 0.55f * fAppViewRatio);
            newlistThirdImage.setImageDrawable(iconBitmap);


            ImageView oldsingleFirstImage = (ImageView) oldsingleWidget.findViewById(R.id.widget_single_category_image_1);
            iconBitmap = Utils.getAppIcon(view.getContext(), exampleApp.getPackageName(), (String) exampleApp.getActivityName(), exampleApp.getAppIconResource(), 0.35f * fAppViewRatio);
            oldsingleFirstImage.setImageDrawable(iconBitmap);
            ImageView oldsingleSecondImage = (ImageView) oldsingleWidget.findViewById(R.id.widget_single_category_image_2);
            iconBitmap = Utils.getAppIcon(view.getContext(), exampleApp.getPackageName(), (String) exampleApp.getActivityName(), exampleApp.getAppIconResource(), 0.45f * fAppViewRatio);
            oldsingleSecondImage.setImageDrawable(iconBitmap);
            ImageView oldsingleThirdImage = (ImageView) oldsingleWidget.findViewById(R.id.widget_single_category_image_3);
            iconBitmap = Utils.getAppIcon(view.getContext(), exampleApp.getPackageName(), (String) exampleApp.getActivityName(), exampleApp.getAppIconResource(), 0.55f * fAppViewRatio);
            oldsingleThirdImage.setImageDrawable(iconBitmap);
            oldsingleWidget.findViewById(R.id.images_layout).setVisibility(View.VISIBLE);

            ImageView newsingleFirstImage = (ImageView) newsingleWidget.findViewById(R.id.widget_single_category_image_1);
            iconBitmap = Utils.getAppIcon(view.getContext(), exampleApp.getPackageName(), (String) exampleApp.getActivityName(), exampleApp.getAppIconResource(), 0.35f * fAppViewRatio);
            newsingleFirstImage.setImageDrawable(iconBitmap);
            ImageView newsingleSecondImage = (ImageView) newsingleWidget.findViewById(R.id.widget_single_category_image_2);
            iconBitmap = Utils.getAppIcon(view.getContext(), exampleApp.getPackageName(), (String) exampleApp.getActivityName(), exampleApp.getAppIconResource(), 0.45f * fAppViewRatio);
            newsingleSecondImage.setImageDrawable(iconBitmap);
            ImageView newsingleThirdImage = (ImageView) newsingleWidget.findViewById(R.id.widget_single_category_image_3);
            iconBitmap = Utils.getAppIcon(view.getContext(), exampleApp.getPackageName(), (String) exampleApp.getActivityName(), exampleApp.getAppIconResource(), 0.55f * fAppViewRatio);
            newsingleThirdImage.setImageDrawable(iconBitmap);
            newsingleWidget.findViewById(R.id.images_layout).setVisibility(View.VISIBLE);
        } else
        {
            // Only consulted when the icons flag is false. All nine icons in each multi container
            // use the same 0.35 × 0.7 = 0.245 factor.
            if (getArguments().getBoolean("WidgetShowMultiIcons")) {
                oldlistWidget.setVisibility(View.GONE);
                newlistWidget.setVisibility(View.GONE);
                oldsingleWidget.setVisibility(View.GONE);
                newsingleWidget.setVisibility(View.GONE);
                oldlistWidgetMulti.setVisibility(View.VISIBLE);
                newlistWidgetMulti.setVisibility(View.VISIBLE);
                oldsingleWidgetMulti.setVisibility(View.VISIBLE);
                newsingleWidgetMulti.setVisibility(View.VISIBLE);

                ImageView oldlistFirstImage = (ImageView)oldlistWidgetMulti.findViewById(R.id.imageView1);
                iconBitmap = Utils.getAppIcon(view.getContext(), exampleApp.getPackageName(), (String) exampleApp.getActivityName(), exampleApp.getAppIconResource(), 0.35f * fAppViewRatio);
                oldlistFirstImage.setImageDrawable(iconBitmap);
                ImageView oldlistSecondImage = (ImageView)oldlistWidgetMulti.findViewById(R.id.imageView2);
                iconBitmap = Utils.getAppIcon(view.getContext(), exampleApp.getPackageName(), (String) exampleApp.getActivityName(), exampleApp.getAppIconResource(), 0.35f * fAppViewRatio);
                oldlistSecondImage.setImageDrawable(iconBitmap);
                ImageView oldlistThirdImage = (ImageView)oldlistWidgetMulti.findViewById(R.id.imageView3);
                iconBitmap = Utils.getAppIcon(view.getContext(), exampleApp.getPackageName(), (String) exampleApp.getActivityName(), exampleApp.getAppIconResource(), 0.35f * fAppViewRatio);
                oldlistThirdImage.setImageDrawable(iconBitmap);
                ImageView oldlistFourthImage = (ImageView)oldlistWidgetMulti.findViewById(R.id.imageView4);
                iconBitmap = Utils.getAppIcon(view.getContext(), exampleApp.getPackageName(), (String) exampleApp.getActivityName(), exampleApp.getAppIconResource(), 0.35f * fAppViewRatio);
                oldlistFourthImage.setImageDrawable(iconBitmap);
                ImageView oldlistFifthImage = (ImageView)oldlistWidgetMulti.findViewById(R.id.imageView5);
                iconBitmap = Utils.getAppIcon(view.getContext(), exampleApp.getPackageName(), (String) exampleApp.getActivityName(), exampleApp.getAppIconResource(), 0.35f * fAppViewRatio);
                oldlistFifthImage.setImageDrawable(iconBitmap);
                ImageView oldlistSixImage = (ImageView)oldlistWidgetMulti.findViewById(R.id.imageView6);
                iconBitmap = Utils.getAppIcon(view.getContext(), exampleApp.getPackageName(), (String) exampleApp.getActivityName(), exampleApp.getAppIconResource(), 0.35f * fAppViewRatio);
                oldlistSixImage.setImageDrawable(iconBitmap);
                ImageView oldlistSevenImage = (ImageView)oldlistWidgetMulti.findViewById(R.id.imageView7);
                iconBitmap = Utils.getAppIcon(view.getContext(), exampleApp.getPackageName(), (String) exampleApp.getActivityName(), exampleApp.getAppIconResource(), 0.35f * fAppViewRatio);
                oldlistSevenImage.setImageDrawable(iconBitmap);
                ImageView oldlistEightImage = (ImageView)oldlistWidgetMulti.findViewById(R.id.imageView8);
                iconBitmap = Utils.getAppIcon(view.getContext(), exampleApp.getPackageName(), (String) exampleApp.getActivityName(), exampleApp.getAppIconResource(), 0.35f * fAppViewRatio);
                oldlistEightImage.setImageDrawable(iconBitmap);
                ImageView oldlistNineImage = (ImageView)oldlistWidgetMulti.findViewById(R.id.imageView9);
                iconBitmap = Utils.getAppIcon(view.getContext(), exampleApp.getPackageName(), (String) exampleApp.getActivityName(), exampleApp.getAppIconResource(), 0.35f * fAppViewRatio);
                oldlistNineImage.setImageDrawable(iconBitmap);
                oldlistWidgetMulti.findViewById(R.id.imagesFrameLayout).setVisibility(View.VISIBLE);


                ImageView oldsingleFirstImage = (ImageView)oldsingleWidgetMulti.findViewById(R.id.imageView1);
                iconBitmap = Utils.getAppIcon(view.getContext(), exampleApp.getPackageName(), (String) exampleApp.getActivityName(), exampleApp.getAppIconResource(), 0.35f * fAppViewRatio);
                oldsingleFirstImage.setImageDrawable(iconBitmap);
                ImageView oldsingleSecondImage = (ImageView)oldsingleWidgetMulti.findViewById(R.id.imageView2);
                iconBitmap = Utils.getAppIcon(view.getContext(), exampleApp.getPackageName(), (String) exampleApp.getActivityName(), exampleApp.getAppIconResource(), 0.35f * fAppViewRatio);
                oldsingleSecondImage.setImageDrawable(iconBitmap);
                ImageView oldsingleThirdImage = (ImageView)oldsingleWidgetMulti.findViewById(R.id.imageView3);
                iconBitmap = Utils.getAppIcon(view.getContext(), exampleApp.getPackageName(), (String) exampleApp.getActivityName(), exampleApp.getAppIconResource(), 0.35f * fAppViewRatio);
                oldsingleThirdImage.setImageDrawable(iconBitmap);
                ImageView oldsingleFourthImage = (ImageView)oldsingleWidgetMulti.findViewById(R.id.imageView4);
                iconBitmap = Utils.getAppIcon(view.getContext(), exampleApp.getPackageName(), (String) exampleApp.getActivityName(), exampleApp.getAppIconResource(), 0.35f * fAppViewRatio);
                oldsingleFourthImage.setImageDrawable(iconBitmap);
                ImageView oldsingleFifthImage = (ImageView)oldsingleWidgetMulti.findViewById(R.id.imageView5);
                iconBitmap = Utils.getAppIcon(view.getContext(), exampleApp.getPackageName(), (String) exampleApp.getActivityName(), exampleApp.getAppIconResource(), 0.35f * fAppViewRatio);
                oldsingleFifthImage.setImageDrawable(iconBitmap);
                ImageView oldsingleSixImage = (ImageView)oldsingleWidgetMulti.findViewById(R.id.imageView6);
                iconBitmap = Utils.getAppIcon(view.getContext(), exampleApp.getPackageName(), (String) exampleApp.getActivityName(), exampleApp.getAppIconResource(), 0.35f * fAppViewRatio);
                oldsingleSixImage.setImageDrawable(iconBitmap);
                ImageView oldsingleSevenImage = (ImageView)oldsingleWidgetMulti.findViewById(R.id.imageView7);
                iconBitmap = Utils.getAppIcon(view.getContext(), exampleApp.getPackageName(), (String) exampleApp.getActivityName(), exampleApp.getAppIconResource(), 0.35f * fAppViewRatio);
                oldsingleSevenImage.setImageDrawable(iconBitmap);
                ImageView oldsingleEightImage = (ImageView)oldsingleWidgetMulti.findViewById(R.id.imageView8);
                iconBitmap = Utils.getAppIcon(view.getContext(), exampleApp.getPackageName(), (String) exampleApp.getActivityName(), exampleApp.getAppIconResource(), 0.35f * fAppViewRatio);
                oldsingleEightImage.setImageDrawable(iconBitmap);
                ImageView oldsingleNineImage = (ImageView)oldsingleWidgetMulti.findViewById(R.id.imageView9);
                iconBitmap = Utils.getAppIcon(view.getContext(), exampleApp.getPackageName(), (String) exampleApp.getActivityName(), exampleApp.getAppIconResource(), 0.35f * fAppViewRatio);
                oldsingleNineImage.setImageDrawable(iconBitmap);
                // In the single multi container the icons sit in images_layout_extended, not in
                // images_layout as in the plain single container.
                oldsingleWidgetMulti.findViewById(R.id.images_layout_extended).setVisibility(View.VISIBLE);

                ImageView newlistFirstImage = (ImageView)newlistWidgetMulti.findViewById(R.id.imageView1);
                iconBitmap = Utils.getAppIcon(view.getContext(), exampleApp.getPackageName(), (String) exampleApp.getActivityName(), exampleApp.getAppIconResource(), 0.35f * fAppViewRatio);
                newlistFirstImage.setImageDrawable(iconBitmap);
                ImageView newlistSecondImage = (ImageView)newlistWidgetMulti.findViewById(R.id.imageView2);
                iconBitmap = Utils.getAppIcon(view.getContext(), exampleApp.getPackageName(), (String) exampleApp.getActivityName(), exampleApp.getAppIconResource(), 0.35f * fAppViewRatio);
                newlistSecondImage.setImageDrawable(iconBitmap);
                ImageView newlistThirdImage = (ImageView)newlistWidgetMulti.findViewById(R.id.imageView3);
                iconBitmap = Utils.getAppIcon(view.getContext(), exampleApp.getPackageName(), (String) exampleApp.getActivityName(), exampleApp.getAppIconResource(), 0.35f * fAppViewRatio);
                newlistThirdImage.setImageDrawable(iconBitmap);
                ImageView newlistFourthImage = (ImageView)newlistWidgetMulti.findViewById(R.id.imageView4);
                iconBitmap = Utils.getAppIcon(view.getContext(), exampleApp.getPackageName(), (String) exampleApp.getActivityName(), exampleApp.getAppIconResource(), 0.35f * fAppViewRatio);
                newlistFourthImage.setImageDrawable(iconBitmap);
                ImageView newlistFifthImage = (ImageView)newlistWidgetMulti.findViewById(R.id.imageView5);
                iconBitmap = Utils.getAppIcon(view.getContext(), exampleApp.getPackageName(), (String) exampleApp.getActivityName(), exampleApp.getAppIconResource(), 0.35f * fAppViewRatio);
                newlistFifthImage.setImageDrawable(iconBitmap);
                ImageView newlistSixImage = (ImageView)newlistWidgetMulti.findViewById(R.id.imageView6);
                iconBitmap = Utils.getAppIcon(view.getContext(), exampleApp.getPackageName(), (String) exampleApp.getActivityName(), exampleApp.getAppIconResource(), 0.35f * fAppViewRatio);
                newlistSixImage.setImageDrawable(iconBitmap);
                ImageView newlistSevenImage = (ImageView)newlistWidgetMulti.findViewById(R.id.imageView7);
                iconBitmap = Utils.getAppIcon(view.getContext(), exampleApp.getPackageName(), (String) exampleApp.getActivityName(), exampleApp.getAppIconResource(), 0.35f * fAppViewRatio);
                newlistSevenImage.setImageDrawable(iconBitmap);
                ImageView newlistEightImage = (ImageView)newlistWidgetMulti.findViewById(R.id.imageView8);
                iconBitmap = Utils.getAppIcon(view.getContext(), exampleApp.getPackageName(), (String) exampleApp.getActivityName(), exampleApp.getAppIconResource(), 0.35f * fAppViewRatio);
                newlistEightImage.setImageDrawable(iconBitmap);
                ImageView newlistNineImage = (ImageView)newlistWidgetMulti.findViewById(R.id.imageView9);
                iconBitmap = Utils.getAppIcon(view.getContext(), exampleApp.getPackageName(), (String) exampleApp.getActivityName(), exampleApp.getAppIconResource(), 0.35f * fAppViewRatio);
                newlistNineImage.setImageDrawable(iconBitmap);


                ImageView newsingleFirstImage = (ImageView)newsingleWidgetMulti.findViewById(R.id.imageView1);
                iconBitmap = Utils.getAppIcon(view.getContext(), exampleApp.getPackageName(), (String) exampleApp.getActivityName(), exampleApp.getAppIconResource(), 0.35f * fAppViewRatio);
                newsingleFirstImage.setImageDrawable(iconBitmap);
                ImageView newsingleSecondImage = (ImageView)newsingleWidgetMulti.findViewById(R.id.imageView2);
                iconBitmap = Utils.getAppIcon(view.getContext(), exampleApp.getPackageName(), (String) exampleApp.getActivityName(), exampleApp.getAppIconResource(), 0.35f * fAppViewRatio);
                newsingleSecondImage.setImageDrawable(iconBitmap);
                ImageView newsingleThirdImage = (ImageView)newsingleWidgetMulti.findViewById(R.id.imageView3);
                iconBitmap = Utils.getAppIcon(view.getContext(), exampleApp.getPackageName(), (String) exampleApp.getActivityName(), exampleApp.getAppIconResource(), 0.35f * fAppViewRatio);
                newsingleThirdImage.setImageDrawable(iconBitmap);
                ImageView newsingleFourthImage = (ImageView)newsingleWidgetMulti.findViewById(R.id.imageView4);
                iconBitmap = Utils.getAppIcon(view.getContext(), exampleApp.getPackageName(), (String) exampleApp.getActivityName(), exampleApp.getAppIconResource(), 0.35f * fAppViewRatio);
                newsingleFourthImage.setImageDrawable(iconBitmap);
                ImageView newsingleFifthImage = (ImageView)newsingleWidgetMulti.findViewById(R.id.imageView5);
                iconBitmap = Utils.getAppIcon(view.getContext(), exampleApp.getPackageName(), (String) exampleApp.getActivityName(), exampleApp.getAppIconResource(), 0.35f * fAppViewRatio);
                newsingleFifthImage.setImageDrawable(iconBitmap);
                ImageView newsingleSixImage = (ImageView)newsingleWidgetMulti.findViewById(R.id.imageView6);
                iconBitmap = Utils.getAppIcon(view.getContext(), exampleApp.getPackageName(), (String) exampleApp.getActivityName(), exampleApp.getAppIconResource(), 0.35f * fAppViewRatio);
                newsingleSixImage.setImageDrawable(iconBitmap);
                ImageView newsingleSevenImage = (ImageView)newsingleWidgetMulti.findViewById(R.id.imageView7);
                iconBitmap = Utils.getAppIcon(view.getContext(), exampleApp.getPackageName(), (String) exampleApp.getActivityName(), exampleApp.getAppIconResource(), 0.35f * fAppViewRatio);
                newsingleSevenImage.setImageDrawable(iconBitmap);
                ImageView newsingleEightImage = (ImageView)newsingleWidgetMulti.findViewById(R.id.imageView8);
                iconBitmap = Utils.getAppIcon(view.getContext(), exampleApp.getPackageName(), (String) exampleApp.getActivityName(), exampleApp.getAppIconResource(), 0.35f * fAppViewRatio);
                newsingleEightImage.setImageDrawable(iconBitmap);
                ImageView newsingleNineImage = (ImageView)newsingleWidgetMulti.findViewById(R.id.imageView9);
                iconBitmap = Utils.getAppIcon(view.getContext(), exampleApp.getPackageName(), (String) exampleApp.getActivityName(), exampleApp.getAppIconResource(), 0.35f * fAppViewRatio);
                newsingleNineImage.setImageDrawable(iconBitmap);
            } else
            {
                // Neither flag is set: the multi list and plain single containers are shown, and
                // the plain containers' icon areas are hidden.
                oldlistWidget.setVisibility(View.GONE);
                newlistWidget.setVisibility(View.GONE);
                oldsingleWidgetMulti.setVisibility(View.GONE);
                newsingleWidgetMulti.setVisibility(View.GONE);
                oldlistWidgetMulti.setVisibility(View.VISIBLE);
                newlistWidgetMulti.setVisibility(View.VISIBLE);
                oldsingleWidget.setVisibility(View.VISIBLE);
                newsingleWidget.setVisibility(View.VISIBLE);

                oldlistWidget.findViewById(R.id.imagesFrameLayout).setVisibility(View.GONE);
                newlistWidget.findViewById(R.id.imagesFrameLayout).setVisibility(View.GONE);
                oldsingleWidget.findViewById(R.id.images_layout).setVisibility(View.GONE);
                newsingleWidget.findViewById(R.id.images_layout).setVisibility(View.GONE);
                oldsingleWidget.findViewById(R.id.images_layout).setVisibility(View.GONE);
                oldlistWidget.findViewById(R.id.imagesFrameLayout).setVisibility(View.GONE);

            }
        }

        // A transparent shape drawable serves as the widget background layer. Each of the six
        // views gets its own mutated copy, filtered in XOR mode with the current widget background
        // color, so later picks can retint the three "new" layers alone.
        widgetBackgroundDrawable = ContextCompat.getDrawable(getActivity().getApplicationContext(), R.drawable.layout_shape_transparent).mutate();
        widgetBackgroundDrawable.setColorFilter(Color.parseColor(Utils.widgetBackgroundColor), PorterDuff.Mode.XOR);

        mWidgetNewListViewColor.setImageDrawable(widgetBackgroundDrawable.getConstantState().newDrawable().mutate());
        mWidgetNewListViewColor.setColorFilter(Color.parseColor(Utils.widgetBackgroundColor), PorterDuff.Mode.XOR);

        mWidgetNewSingleViewColor.setImageDrawable(widgetBackgroundDrawable.getConstantState().newDrawable().mutate());
        mWidgetNewSingleViewColor.setColorFilter(Color.parseColor(Utils.widgetBackgroundColor), PorterDuff.Mode.XOR);

        mWidgetNewSingleViewMultiColor.setImageDrawable(widgetBackgroundDrawable.getConstantState().newDrawable().mutate());
        mWidgetNewSingleViewMultiColor.setColorFilter(Color.parseColor(Utils.widgetBackgroundColor), PorterDuff.Mode.XOR);

        mWidgetOldListViewColor.setImageDrawable(widgetBackgroundDrawable.getConstantState().newDrawable().mutate());
        mWidgetOldListViewColor.setColorFilter(Color.parseColor(Utils.widgetBackgroundColor), PorterDuff.Mode.XOR);

        mWidgetOldSingleViewColor.setImageDrawable(widgetBackgroundDrawable.getConstantState().newDrawable().mutate());
        mWidgetOldSingleViewColor.setColorFilter(Color.parseColor(Utils.widgetBackgroundColor), PorterDuff.Mode.XOR);

        mWidgetOldSingleMultiViewColor.setImageDrawable(widgetBackgroundDrawable.getConstantState().newDrawable().mutate());
        mWidgetOldSingleMultiViewColor.setColorFilter(Color.parseColor(Utils.widgetBackgroundColor), PorterDuff.Mode.XOR);

        // The "old" category names, one per container, take the current widget text color. They
        // are reached through a reused local because nothing changes them later.
        TextView textView = ((TextView)oldlistWidget.findViewById(R.id.all_apps_sorting_type));
        textView.setTextColor(Color.parseColor(Utils.widgetTextColor));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12f * fAppViewRatio);

        textView.setText(getResources().getString(R.string.widget_appearance_category_name));

        textView = ((TextView)oldlistWidgetMulti.findViewById(R.id.all_apps_sorting_type));
        textView.setTextColor(Color.parseColor(Utils.widgetTextColor));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12f * fAppViewRatio);

        textView.setText(getResources().getString(R.string.widget_appearance_category_name));

        textView = ((TextView)oldsingleWidget.findViewById(R.id.widget_single_category_name));
        textView.setTextColor(Color.parseColor(Utils.widgetTextColor));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12f * fAppViewRatio);

        textView.setText(getResources().getString(R.string.widget_appearance_category_name));

        textView = ((TextView)oldsingleWidgetMulti.findViewById(R.id.widget_single_category_name));
        textView.setTextColor(Color.parseColor(Utils.widgetTextColor));
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12f * fAppViewRatio);

        textView.setText(getResources().getString(R.string.widget_appearance_category_name));

        // The "new" category names start in the current widget text color and are retinted by
        // onColorSelected in widget text mode.
        mNewListCategoryName.setTextColor(Color.parseColor(Utils.widgetTextColor));
        mNewListCategoryName.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12f * fAppViewRatio);

        mNewListCategoryName.setText(getResources().getString(R.string.widget_appearance_category_name));

        mNewListMultiCategoryName.setTextColor(Color.parseColor(Utils.widgetTextColor));
        mNewListMultiCategoryName.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12f * fAppViewRatio);

        mNewListMultiCategoryName.setText(getResources().getString(R.string.widget_appearance_category_name));

        mNewSingleCategoryName.setTextColor(Color.parseColor(Utils.widgetTextColor));
        mNewSingleCategoryName.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12f * fAppViewRatio);

        mNewSingleCategoryName.setText(getResources().getString(R.string.widget_appearance_category_name));

        mNewSingleMultiCategoryName.setTextColor(Color.parseColor(Utils.widgetTextColor));
        mNewSingleMultiCategoryName.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12f * fAppViewRatio);

        mNewSingleMultiCategoryName.setText(getResources().getString(R.string.widget_appearance_category_name));

        // The text/background toggles mark the selected entry at 12 × 1.2 = 14.4 dip in bold, and
        // the other at 12 dip in the normal typeface. Each content description ends in the
        // selected or unselected string so screen readers announce the state.
        mTextColor = (TextView)view.findViewById(R.id.text_color);
        mTextColor.setText(getResources().getString(R.string.text));
        if (mCommandsColor.equalsIgnoreCase(TEXT_COLOR))
        {
            mTextColor.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12f * 1.2f);
            mTextColor.setTypeface(Typeface.DEFAULT_BOLD);
            mTextColor.setContentDescription(getResources().getString(R.string.accessibility_text_color) + ". " + getResources().getString(R.string.accessibility_selected));
        }else
        {
            mTextColor.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12f);
            mTextColor.setTypeface(Typeface.DEFAULT);
            mTextColor.setContentDescription(getResources().getString(R.string.accessibility_text_color) + ". " + getResources().getString(R.string.accessibility_unselected));
        }
        mTextColor.setTextColor(Color.parseColor(Utils.appColor));
        mTextColor.setBackgroundResource(R.drawable.app_selector);
        // Ignores a tap when text is already selected. Otherwise it switches to text mode, hides
        // the opacity bar and loads the picker from the working text color of the current target,
        // app or widget.
        mTextColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!mCommandsColor.equalsIgnoreCase(TEXT_COLOR))
                {
                    mCommandsColor = TEXT_COLOR;
                    mTextColor.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12f * 1.2f);
                    mTextColor.setTypeface(Typeface.DEFAULT_BOLD);
                    mTextColor.setContentDescription(getResources().getString(R.string.accessibility_text_color) + ". " + getResources().getString(R.string.accessibility_selected));
                    mBackgroundColor.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12f);
                    mBackgroundColor.setTypeface(Typeface.DEFAULT);
                    mBackgroundColor.setContentDescription(getResources().getString(R.string.accessibility_background_color) + ". " + getResources().getString(R.string.accessibility_unselected));
                    mOpacityPicker.setVisibility(View.INVISIBLE);
                    synchronized (this)
                    {
                        if (mIsAppColor)
                            refreshPicker(Color.parseColor(msNewAppTextColor));
                        else
                            refreshPicker(Color.parseColor(msNewWidgetTextColor));
                    }
                }
            }
        });

        mBackgroundColor = (TextView)view.findViewById(R.id.background_color);
        mBackgroundColor.setText(getResources().getString(R.string.background));


        if (mCommandsColor.equalsIgnoreCase(BACKGROUND_COLOR))
        {
            mBackgroundColor.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12f * 1.2f);
            mBackgroundColor.setTypeface(Typeface.DEFAULT_BOLD);
            mBackgroundColor.setContentDescription(getResources().getString(R.string.accessibility_background_color) + ". " + getResources().getString(R.string.accessibility_selected));
        }else
        {
            mBackgroundColor.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12f);
            mBackgroundColor.setTypeface(Typeface.DEFAULT);
            mBackgroundColor.setContentDescription(getResources().getString(R.string.accessibility_background_color) + ". " + getResources().getString(R.string.accessibility_unselected));
        }
        mBackgroundColor.setTextColor(Color.parseColor(Utils.appColor));
        mBackgroundColor.setBackgroundResource(R.drawable.app_selector);
        // Switches to background mode and shows the opacity bar, which onPicked(int) only acts on
        // in this mode. It then loads the picker from the working background color of the current
        // target.
        mBackgroundColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!mCommandsColor.equalsIgnoreCase(BACKGROUND_COLOR))
                {
                    mCommandsColor = BACKGROUND_COLOR;
                    mTextColor.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12f);
                    mTextColor.setTypeface(Typeface.DEFAULT);
                    mTextColor.setContentDescription(getResources().getString(R.string.accessibility_text_color) + ". " + getResources().getString(R.string.accessibility_unselected));
                    mBackgroundColor.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12f * 1.2f);
                    mBackgroundColor.setTypeface(Typeface.DEFAULT_BOLD);
                    mBackgroundColor.setContentDescription(getResources().getString(R.string.accessibility_background_color) + ". " + getResources().getString(R.string.accessibility_selected));
                    mOpacityPicker.setVisibility(View.VISIBLE);
                    synchronized (this)
                    {
                        if (mIsAppColor)
                            refreshPicker(Color.parseColor(msNewAppBackgroundColor));
                        else
                            refreshPicker(Color.parseColor(msNewWidgetBackgroundColor));
                    }
                }
            }
        });

        mAppColor = (TextView) view.findViewById(R.id.text_app_color);
        mAppColor.setText(getResources().getString(R.string.app_color));
        // The app and widget toggles use the same 14.4/12 dip, bold/normal and description scheme
        // as the text and background toggles, driven here by mIsAppColor.
        if (!mIsAppColor)
        {
            mAppColor.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12f);
            mAppColor.setTypeface(Typeface.DEFAULT);
            mAppColor.setContentDescription(getResources().getString(R.string.accessibility_set_app_color) + ". " + getResources().getString(R.string.accessibility_unselected));
        }else
        {
            mAppColor.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12f * 1.2f);
            mAppColor.setTypeface(Typeface.DEFAULT_BOLD);
            mAppColor.setContentDescription(getResources().getString(R.string.accessibility_set_app_color) + ". " + getResources().getString(R.string.accessibility_selected));
        }
        mAppColor.setTextColor(Color.parseColor(Utils.appColor));
        mAppColor.setBackgroundResource(R.drawable.app_selector);
        // Switching to the app target also forces text mode, hides the opacity bar and swaps the
        // app frames in for the widget panels. It then loads msNewAppTextColor, so the picker
        // always resumes from the working value rather than the original one.
        mAppColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!mIsAppColor)
                {
                    mIsAppColor = true;
                    mCommandsColor = TEXT_COLOR;
                    mWidgetColor.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12f);
                    mWidgetColor.setTypeface(Typeface.DEFAULT);
                    mWidgetColor.setContentDescription(getResources().getString(R.string.accessibility_set_widget_color) + ". " + getResources().getString(R.string.accessibility_unselected));
                    mAppColor.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12f * 1.2f);
                    mAppColor.setTypeface(Typeface.DEFAULT_BOLD);
                    mAppColor.setContentDescription(getResources().getString(R.string.accessibility_set_app_color) + ". " + getResources().getString(R.string.accessibility_selected));
                    mTextColor.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12f * 1.2f);
                    mTextColor.setTypeface(Typeface.DEFAULT_BOLD);
                    mTextColor.setContentDescription(getResources().getString(R.string.accessibility_text_color) + ". " + getResources().getString(R.string.accessibility_selected));
                    mBackgroundColor.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12f);
                    mBackgroundColor.setTypeface(Typeface.DEFAULT);
                    mBackgroundColor.setContentDescription(getResources().getString(R.string.accessibility_background_color) + ". " + getResources().getString(R.string.accessibility_unselected));
                    mOpacityPicker.setVisibility(View.INVISIBLE);
                    mOldAppBackgroundColorsFrameLayout.setVisibility(View.VISIBLE);
                    mNewAppBackgroundColorsFrameLayout.setVisibility(View.VISIBLE);
                    mNewWidgetColorsView.setVisibility(View.GONE);
                    mOldWidgetColorsView.setVisibility(View.GONE);
                    synchronized (this) {
                        refreshPicker(Color.parseColor(msNewAppTextColor));
                    }
                }
            }
        });

        mWidgetColor = (TextView)view.findViewById(R.id.text_widget_color);
        mWidgetColor.setText(getResources().getString(R.string.widgets_color));
        if (mIsAppColor)
        {
            mWidgetColor.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12f);
            mWidgetColor.setTypeface(Typeface.DEFAULT);
            mWidgetColor.setContentDescription(getResources().getString(R.string.accessibility_set_widget_color) + ". " + getResources().getString(R.string.accessibility_unselected));
        }else
        {
            mWidgetColor.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12f * 1.2f);
            mWidgetColor.setTypeface(Typeface.DEFAULT_BOLD);
            mWidgetColor.setContentDescription(getResources().getString(R.string.accessibility_set_widget_color) + ". " + getResources().getString(R.string.accessibility_selected));
        }
        mWidgetColor.setTextColor(Color.parseColor(Utils.appColor));
        mWidgetColor.setBackgroundResource(R.drawable.app_selector);
        // Mirror of the app toggle: it selects the widget target in text mode, shows the widget
        // panels, hides the app frames and loads msNewWidgetTextColor. Working values picked for
        // the app target stay in their fields.
        mWidgetColor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mIsAppColor)
                {
                    mIsAppColor = false;
                    mCommandsColor = TEXT_COLOR;
                    mAppColor.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12f);
                    mAppColor.setTypeface(Typeface.DEFAULT);
                    mAppColor.setContentDescription(getResources().getString(R.string.accessibility_set_app_color) + ". " + getResources().getString(R.string.accessibility_unselected));
                    mWidgetColor.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12f * 1.2f);
                    mWidgetColor.setTypeface(Typeface.DEFAULT_BOLD);
                    mWidgetColor.setContentDescription(getResources().getString(R.string.accessibility_set_widget_color) + ". " + getResources().getString(R.string.accessibility_selected));
                    mTextColor.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12f * 1.2f);
                    mTextColor.setTypeface(Typeface.DEFAULT_BOLD);
                    mTextColor.setContentDescription(getResources().getString(R.string.accessibility_text_color) + ". " + getResources().getString(R.string.accessibility_selected));
                    mBackgroundColor.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12f);
                    mBackgroundColor.setTypeface(Typeface.DEFAULT);
                    mBackgroundColor.setContentDescription(getResources().getString(R.string.accessibility_background_color) + ". " + getResources().getString(R.string.accessibility_unselected));
                    mOpacityPicker.setVisibility(View.INVISIBLE);
                    mOldAppBackgroundColorsFrameLayout.setVisibility(View.GONE);
                    mNewAppBackgroundColorsFrameLayout.setVisibility(View.GONE);
                    mNewWidgetColorsView.setVisibility(View.VISIBLE);
                    mOldWidgetColorsView.setVisibility(View.VISIBLE);
                    synchronized (this) {
                        refreshPicker(Color.parseColor(msNewWidgetTextColor));
                    }
                }
            }
        });

        TextView okButton = (TextView) view.findViewById(R.id.ok_button);
        okButton.setText(getResources().getString(R.string.ok));
        okButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12f * 1.2f);
        okButton.setTextColor(Color.parseColor(Utils.appColor));
        okButton.setBackgroundResource(R.drawable.app_selector);
        // Sends all four working strings to the host, including those the user never touched,
        // which still hold the Utils values copied in onAttach, and then dismisses. onAttach
        // throws when the cast fails, so mListener is set by the time this runs.
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mListener != null)
                synchronized (this) {
                    mListener.onChoseAppColor(msNewAppTextColor, msNewAppBackgroundColor, msNewWidgetTextColor, msNewWidgetBackgroundColor);
                }
                dismiss();
            }
        });

        TextView cancelButton = (TextView) view.findViewById(R.id.cancel_button);
        cancelButton.setText(getResources().getString(R.string.cancel));
        cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12f * 1.2f);
        cancelButton.setTextColor(Color.parseColor(Utils.appColor));
        cancelButton.setBackgroundResource(R.drawable.app_selector);
        // Closes the dialog without calling the listener, which discards every working color.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        mSatValPicker = (SatValPicker) view.findViewById(R.id.satValBox);
        mSatValPicker.setContentDescription(getResources().getString(R.string.accessibility_color_saturation));

        mHuePicker = (HuePicker) view.findViewById(R.id.hueBar);
        mHuePicker.setContentDescription(getResources().getString(R.string.accessibility_color_hue));

        mOpacityPicker = (OpacityPicker) view.findViewById(R.id.opacityBar);
        mOpacityPicker.setContentDescription(getResources().getString(R.string.accessibility_color_opacity));

        // Loads the pickers for the starting mode, which after onAttach is always text. The
        // NAME_COLOR branch only hides the opacity bar and leaves the pickers where they are.
        if (mCommandsColor.equalsIgnoreCase(TEXT_COLOR))
        {
            mOpacityPicker.setVisibility(View.INVISIBLE);
            if (mIsAppColor)
                refreshPicker(Color.parseColor(msNewAppTextColor));
            else
                refreshPicker(Color.parseColor(msNewWidgetTextColor));

        } else if (mCommandsColor.equalsIgnoreCase(NAME_COLOR))
        {
            mOpacityPicker.setVisibility(View.INVISIBLE);
        }
        else
        {
            mOpacityPicker.setVisibility(View.VISIBLE);
            if (mIsAppColor)
                refreshPicker(Color.parseColor(msNewAppBackgroundColor));
            else
                refreshPicker(Color.parseColor(msNewWidgetBackgroundColor));
        }

        // Shows the app frames or the widget panels, whichever matches the starting target; the
        // toggles keep this split in step afterwards.
        if (mIsAppColor)
        {
            mOldAppBackgroundColorsFrameLayout.setVisibility(View.VISIBLE);
            mNewAppBackgroundColorsFrameLayout.setVisibility(View.VISIBLE);
            mNewWidgetColorsView.setVisibility(View.GONE);
            mOldWidgetColorsView.setVisibility(View.GONE);
        } else
        {
            mOldAppBackgroundColorsFrameLayout.setVisibility(View.GONE);
            mNewAppBackgroundColorsFrameLayout.setVisibility(View.GONE);
            mNewWidgetColorsView.setVisibility(View.VISIBLE);
            mOldWidgetColorsView.setVisibility(View.VISIBLE);
        }

        // Listeners are attached only after the starting color has been loaded above. From here
        // on, every picker event flows into onColorSelected or one of the onPicked overloads.
        mSatValPicker.setOnColorSelectedListener(this);
        mHuePicker.setOnHuePickedListener(this);
        mOpacityPicker.setOnOpacityPickedListener(this);


        View oldApp = view.findViewById(R.id.actual_app_colors_frame);
        // Screen readers skip the sample texts and icons inside these four preview containers.
        oldApp.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);

        View WidgetOld = view.findViewById(R.id.widget_old_colors);
        WidgetOld.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);

        View newApp = view.findViewById(R.id.new_app_color_frame);
        newApp.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);

        View WidgetNew = view.findViewById(R.id.widget_new_colors);
        WidgetNew.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Set the dialog width to the frame dialog width, keeping its height
        WindowManager.LayoutParams layoutParams = this.getDialog().getWindow().getAttributes();
        this.getDialog().getWindow().setLayout(Utils.getFrameDialogWidth(), layoutParams.height);
    }

    @Override
    public void onPause() {
        super.onPause();
        mSatValPicker.cancelAsyncTask();
        this.dismissAllowingStateLoss();
    }

    /**
     * Moves all three pickers to one ARGB color. The alpha goes to the opacity bar, even when that
     * bar is hidden, and the HSV hue, saturation and value go to the hue bar and the box. For
     * example, 0x8000FF00 gives alpha 128 and hsv {120, 1, 1}, so the hue bar is set to 120. A hue
     * of 359.6 is cut to 359 by the int cast.
     */
    private void refreshPicker(int color) {
        int alpha = Color.alpha(color);

        mOpacityPicker.setProgress(alpha);

        float[] hsv = {0, 0, 0};
        Color.colorToHSV(color, hsv);

        mHuePicker.setProgress((int) hsv[0]);
        // The saturation and value are set first, with false, and then the box is redrawn for the
        // hue with true. The hue bar's own callback, onPicked(float), uses false instead.
        mSatValPicker.setSaturationAndValue(hsv[1], hsv[2], false);
        mSatValPicker.refreshSatValPicker(hsv[0], true);
    }

    @Override
    public void onColorSelected(int color, String hexColor) {
        synchronized (this) {
            if (mCommandsColor.equalsIgnoreCase(TEXT_COLOR)) {
                if (mIsAppColor) {
                    msNewAppTextColor = hexColor;
                    // The new app frame is retinted from the new text color at alpha 15, as in
                    // onCreateView.
                    mNewAppBackgroundColorsFrameLayout.setBackgroundColor(Color.parseColor(Utils.setAlphaForStringColor(msNewAppTextColor, 15)));
                    mNewAppTextViewColor.setTextColor(Color.parseColor(msNewAppTextColor));
                    // Secondary texts in the preview use a neutral color derived from the new text
                    // color by the Utils helper, not the text color itself.
                    mNewAppNeutralTextViewColor.setTextColor(Color.parseColor(Utils.getNeutralColorForText(msNewAppTextColor)));
                    mNewDialogTitleTextColor.setTextColor(Color.parseColor(msNewAppTextColor));
                    mNewDialogExplanationTextColor.setTextColor(Color.parseColor(Utils.getNeutralColorForText(msNewAppTextColor)));
                    mNewDialogChose1TextColor.setTextColor(Color.parseColor(msNewAppTextColor));
                    mNewDialogChose2TextColor.setTextColor(Color.parseColor(msNewAppTextColor));
                }else {
                    msNewWidgetTextColor = hexColor;
                    mNewListCategoryName.setTextColor(Color.parseColor(hexColor));
                    mNewListMultiCategoryName.setTextColor(Color.parseColor(msNewWidgetTextColor));
                    mNewSingleCategoryName.setTextColor(Color.parseColor(msNewWidgetTextColor));
                    mNewSingleMultiCategoryName.setTextColor(Color.parseColor(msNewWidgetTextColor));
                    // The border views are left alone when borders are off, since their drawables
                    // were cleared in onCreateView.
                    if (mWidgetShowBorder) {
                        mNewListBorder.setColorFilter(Color.parseColor(msNewWidgetTextColor), PorterDuff.Mode.XOR);
                        mNewSingleBorder.setColorFilter(Color.parseColor(msNewWidgetTextColor), PorterDuff.Mode.XOR);
                        mNewSingleMultiBorder.setColorFilter(Color.parseColor(msNewWidgetTextColor), PorterDuff.Mode.XOR);
                    }
                }
            } else if (!mCommandsColor.equalsIgnoreCase(NAME_COLOR)) {
                if (mIsAppColor) {
                    // The new background string is built from the previous working string and the
                    // picked RGB, so it depends on both. The light dialog color is then recomputed
                    // from it, exactly as in onAttach.
                    msNewAppBackgroundColor = Utils.setRGBForStringColor(msNewAppBackgroundColor, Color.red(color), Color.green(color), Color.blue(color));
                    mNewAppColorsLinearLayout.setBackgroundColor(Color.parseColor(msNewAppBackgroundColor));
                    msNewAppLightBackgroundDialogColor = Utils.computeLightColorForDialog(msNewAppBackgroundColor, Utils.computeLightColor(msNewAppBackgroundColor));
                    mNewDialogColorsLinearLayout.setBackgroundColor(Color.parseColor(msNewAppLightBackgroundDialogColor));
                }else {
                    // The widget background follows the same rule and retints only the three "new"
                    // background layers in XOR mode.
                    msNewWidgetBackgroundColor = Utils.setRGBForStringColor(msNewWidgetBackgroundColor, Color.red(color), Color.green(color), Color.blue(color));
                    mWidgetNewListViewColor.setColorFilter(Color.parseColor(msNewWidgetBackgroundColor), PorterDuff.Mode.XOR);
                    mWidgetNewSingleViewColor.setColorFilter(Color.parseColor(msNewWidgetBackgroundColor), PorterDuff.Mode.XOR);
                    mWidgetNewSingleViewMultiColor.setColorFilter(Color.parseColor(msNewWidgetBackgroundColor), PorterDuff.Mode.XOR);
                }
            }
        }

    }

    @Override
    public void onPicked(float hue) {
        mSatValPicker.refreshSatValPicker(hue, false);
    }

    @Override
    public void onPicked(int alpha) {
        if (mCommandsColor.equalsIgnoreCase(BACKGROUND_COLOR)) {
            if (mIsAppColor) {
                msNewAppBackgroundColor = Utils.setAlphaForStringColor(msNewAppBackgroundColor, alpha);
                mNewAppColorsLinearLayout.setBackgroundColor(Color.parseColor(msNewAppBackgroundColor));
                msNewAppLightBackgroundDialogColor = Utils.computeLightColorForDialog(msNewAppBackgroundColor, Utils.computeLightColor(msNewAppBackgroundColor));
                mNewDialogColorsLinearLayout.setBackgroundColor(Color.parseColor(msNewAppLightBackgroundDialogColor));
            }
            else
            {
                msNewWidgetBackgroundColor = Utils.setAlphaForStringColor(msNewWidgetBackgroundColor, alpha);
                mWidgetNewListViewColor.setColorFilter(Color.parseColor(msNewWidgetBackgroundColor), PorterDuff.Mode.XOR);
                mWidgetNewSingleViewColor.setColorFilter(Color.parseColor(msNewWidgetBackgroundColor), PorterDuff.Mode.XOR);
                mWidgetNewSingleViewMultiColor.setColorFilter(Color.parseColor(msNewWidgetBackgroundColor), PorterDuff.Mode.XOR);
            }
        }
    }

}
