/*
 * Lets the user choose how a widget looks: border on or off, three icons, nine icons or no icons,
 * and an element size set with a slider. The static factory stores the starting choices in the
 * fragment arguments. onCreateView reads them into fields and builds two previews: a fixed "old"
 * one from the starting values and a live "new" one whose views are held in fields. Click and
 * slider listeners change those fields, swap which new-preview layouts are visible and call
 * setTextsSizeAndTypeface to restyle the toggle labels. OK passes the four values to the host
 * activity, which onAttach requires to implement the callback; Cancel and any pause close the
 * dialog without calling it.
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
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.obnelia.categorizer.AppDataObjects.AppObject;
import com.obnelia.categorizer.R;
import com.obnelia.categorizer.Utils.Utils;

/**
 * Non-cancelable DialogFragment. All of its state lives in the fields below and is rebuilt from
 * the arguments each time onCreateView runs.
 */
public class AlertDialogWidgetAppearance extends DialogFragment
{
    /**
     * Host activity cast in onAttach. The OK button calls it once, with the four current choices.
     */
    private OnAlertDialogWidgetAppearance mListener;
    public static String FRAGMENT_NAME = "WidgetAppearance";

    /**
     * The slider maps element sizes 1.0 to 1.2 onto integer progress with progress = (size -
     * START) * DIVIDER. Using float values, (1.2f - 1f) * 100 is about 20.000005, so the maximum
     * is truncated to 20. Every step of one therefore changes the size by 0.01.
     */
    public static float SEEK_BAR_START_VAL = 1f;
    public static float SEEK_BAR_MAX_VAL = 1.2f;
    public static float SEEK_BAR_DIVIDER = 100f;

    /**
     * Working copies of the choices, read from the arguments in onCreateView. The toggle and
     * slider listeners change them, and OK reports them.
     */
    private boolean mIsWidgetShowBorder;
    private boolean mIsWidgetShowIcons;
    private boolean mIsWidgetShowMultiIcons;
    /**
     * Element size multiplier, normally 1.0 to 1.2. Label text is 12sp times this value, and icon
     * calls pass it times 0.35, 0.45 or 0.55.
     */
    private float mfElementSize;

    /**
     * Toggle labels. setTextsSizeAndTypeface enlarges and bolds each one whose choice is on, so it
     * must not run before all three have been looked up.
     */
    private TextView mTextShowBorder;
    private TextView mTextShowIcons;
    private TextView mTextShowMultiIcons;
    /**
     * Slider that drives mfElementSize through onProgressChanged.
     */
    private SeekBar mElementSize;

    /**
     * Container of the live preview (frameNew). Each listener invalidates it after changing the
     * views inside.
     */
    LinearLayout mNewView;

    /**
     * Three-icon list preview. Its three image views get increasing factors (0.35, 0.45, 0.55).
     */
    LinearLayout mNewIconsLayout;
    ImageView mNewListImage1;
    ImageView mNewListImage2;
    ImageView mNewListImage3;
    
    /**
     * Nine-icon list preview, shown instead of mNewIconsLayout while multi icons are on. All nine
     * icons use factor 0.35.
     */
    LinearLayout mNewMultiIconsLayout;
    ImageView mNewListMultiImage1;
    ImageView mNewListMultiImage2;
    ImageView mNewListMultiImage3;
    ImageView mNewListMultiImage4;
    ImageView mNewListMultiImage5;
    ImageView mNewListMultiImage6;
    ImageView mNewListMultiImage7;
    ImageView mNewListMultiImage8;
    ImageView mNewListMultiImage9;
    
    /**
     * Three-icon single-category preview, paired with mNewIconsLayout. Both are always shown or
     * hidden together.
     */
    FrameLayout mNewSingleIconsLayout;
    ImageView mNewSingleImage1;
    ImageView mNewSingleImage2;
    ImageView mNewSingleImage3;
    
    /**
     * Nine-icon single-category preview, paired with mNewMultiIconsLayout.
     */
    FrameLayout mNewSingleMultiIconsLayout;
    ImageView mNewSingleMultiImage1;
    ImageView mNewSingleMultiImage2;
    ImageView mNewSingleMultiImage3;
    ImageView mNewSingleMultiImage4;
    ImageView mNewSingleMultiImage5;
    ImageView mNewSingleMultiImage6;
    ImageView mNewSingleMultiImage7;
    ImageView mNewSingleMultiImage8;
    ImageView mNewSingleMultiImage9;

    /**
     * Label and border image of the new list preview, plus the frame that holds its three icons.
     * Hiding that frame is how "no icons" is shown.
     */
    TextView mNewListStringElement;
    ImageView mNewListShapeFrameLayout;
    FrameLayout mImagesNewListFrameLayout;

    /**
     * Single-category counterparts. The border image view is looked up inside
     * mNewSingleIconsLayout because the same id also appears in the nine-icon single layout.
     */
    TextView mNewSingleStringElement;
    ImageView mNewSingleShapeFrameLayout;
    FrameLayout mImagesNewSingleFrameLayout;

    /**
     * Label and border view inside the nine-icon single layout. The border view shares
     * mnBorderNewSingle with the three-icon single view.
     */
    TextView mNewMultiSingleStringElement;
    ImageView mNewMultiSingleShapeFrameLayout;

    /**
     * Label of the nine-icon list. Its padding is always set together with
     * mNewListStringElement's, so the two stay in step whichever layout is visible.
     */
    TextView mNewListMultiStringElement;
    LinearLayout mImagesNewMultiListFrameLayout;

    /**
     * Frame of the nine single-category icons. It is made visible when multi icons are chosen.
     */
    LinearLayout mImagesNewSingleMultiFrameLayout;

    /**
     * Example app whose package, activity name and icon resource feed every Utils.getAppIcon call
     * in both previews.
     */
    AppObject appToDisplay;

    /**
     * Border drawables: a separate mutated copy of widget_frame for each preview slot, tinted with
     * widgetTextColor. The listeners reuse the two "New" ones to turn the border back on.
     */
    Drawable mnBorderOldList;
    Drawable mnBorderOldSingle;
    Drawable mnBorderNewSingle;
    Drawable mnBorderNewList;

    /**
     * Background drawables: mutated copies of layout_shape_transparent tinted with
     * widgetBackgroundColor, one per preview slot.
     */
    Drawable mnColorOldList;
    Drawable mnColorOldSingle;
    Drawable mnColorNewSingle;
    Drawable mnColorNewList;

    /**
     * Builds the dialog and puts the starting choices in a Bundle. The keys must match the
     * getBoolean, getFloat and getParcelable calls in onCreateView exactly; note that the
     * multi-icon key is the singular "WidgetShowMultiIcon". The arguments survive fragment
     * re-creation, so the dialog is rebuilt from them rather than from fields.
     */
    public static AlertDialogWidgetAppearance newInstance(
            AppObject appToDisplay,
            boolean isWidgetShowBorder,
            boolean isWidgetShowIcons,
            boolean isWidgetShowMultiIcons,
            float fElementSize,
            String titleTemp1BuiltIn,
            String titleTemp2BuiltIn
    )
    {
        AlertDialogWidgetAppearance frag = new AlertDialogWidgetAppearance();
        Bundle args = new Bundle();

        args.putParcelable("ExampleApp", appToDisplay);
        args.putBoolean("WidgetShowBorder", isWidgetShowBorder);
        args.putBoolean("WidgetShowIcons", isWidgetShowIcons);
        args.putBoolean("WidgetShowMultiIcon", isWidgetShowMultiIcons);
        args.putFloat("ElementSize", fElementSize);

        frag.setArguments(args);
        return frag;
    }

    /**
     * Callback the host activity must implement. It gets the border flag, the icon flag, the
     * multi-icon flag and the size multiplier chosen when OK is pressed.
     */
    public interface OnAlertDialogWidgetAppearance
    {
        void onAlertDialogWidgetAppearance(boolean isWidgetShowBorder, boolean isWidgetShowIcons, boolean isWidgetShowMultiIcons, float fElementSize);
    }

    /**
     * Runs before onCreateView. It binds mListener by casting the host. A host that does not
     * implement the interface makes the cast fail, and the exception is thrown again with a
     * message naming the required interface, so the dialog never opens without a callback target.
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        try
        {
            mListener = (OnAlertDialogWidgetAppearance) activity;
            final DisplayMetrics displaymetrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        }
        catch (ClassCastException e)
        {
            throw new ClassCastException(activity.toString() + " must implement OnAlertDialogWidgetAppearance");
        }
    }

    /**
     * Builds the whole dialog in one pass: window styling, reading the arguments, filling both
     * previews, wiring the three toggles, the slider and the two buttons, and finally styling the
     * toggle labels. The old preview is set up only here and never touched again. Later changes
     * reach only the mNew* views.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // With cancelling off, the back key and taps outside do not dismiss. Only OK, Cancel or
        // onPause close the dialog.
        setCancelable(false);
        // A dim amount of 0 leaves the screen behind the dialog undimmed.
        getDialog().getWindow().setDimAmount(0);
        // Chooses the window background. When Utils.isAlphaSaturatedForStringColor rejects the
        // dialog color, the window is made transparent; otherwise it is filled with that color.
        // The inflated root is painted with the same color further down in either case.
        if (!Utils.isAlphaSaturatedForStringColor(Utils.lightAppBackgroundColorForDialog))
        {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        else
        {
            getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor(Utils.lightAppBackgroundColorForDialog)));
        }

        LayoutInflater mainInflater = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View view = mainInflater.inflate(R.layout.chose_widget_appearance, container);

        view.setBackgroundColor(Color.parseColor(Utils.lightAppBackgroundColorForDialog));

        TextView title = view.findViewById(R.id.titleDialog);
        title.setText(getResources().getString(R.string.widgets_appearance));
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0f);
        title.setTextColor(Color.parseColor(Utils.appColor));

        TextView explanation = view.findViewById(R.id.explanation);
        explanation.setText(getResources().getString(R.string.widgets_appearance_explanation));
        explanation.setTextSize(TypedValue.COMPLEX_UNIT_SP, Utils.mCategoryTextRatio * 12.0f);
        explanation.setTextColor(Color.parseColor(Utils.neutralTextColor));

        // The key strings must match those written in newInstance. A missing key yields false or
        // 0f from the Bundle getters.
        mIsWidgetShowBorder = getArguments().getBoolean("WidgetShowBorder");
        mIsWidgetShowIcons = getArguments().getBoolean("WidgetShowIcons");
        mIsWidgetShowMultiIcons = getArguments().getBoolean("WidgetShowMultiIcon");
        mfElementSize = getArguments().getFloat("ElementSize");

        // The example app comes back from the arguments as a Parcelable, and a new AppObject is
        // built from it for use by all icon lookups.
        AppObject exampleAppTemp = getArguments().getParcelable("ExampleApp");
        appToDisplay = new AppObject(exampleAppTemp);

        // Sub-layouts reuse the ids imageView1..imageView9. Each lookup is therefore made on its
        // parent layout rather than on the root view, since a root lookup would return the first
        // match found anywhere.
        mNewIconsLayout = view.findViewById(R.id.newImageLayout);
        mNewListImage1 = mNewIconsLayout.findViewById(R.id.imageView1);
        mNewListImage2 = mNewIconsLayout.findViewById(R.id.imageView2);
        mNewListImage3 = mNewIconsLayout.findViewById(R.id.imageView3);
        
        mNewMultiIconsLayout = view.findViewById(R.id.newMultiImageLayout);
        mNewListMultiImage1 = mNewMultiIconsLayout.findViewById(R.id.imageView1);
        mNewListMultiImage2 = mNewMultiIconsLayout.findViewById(R.id.imageView2);
        mNewListMultiImage3 = mNewMultiIconsLayout.findViewById(R.id.imageView3);
        mNewListMultiImage4 = mNewMultiIconsLayout.findViewById(R.id.imageView4);
        mNewListMultiImage5 = mNewMultiIconsLayout.findViewById(R.id.imageView5);
        mNewListMultiImage6 = mNewMultiIconsLayout.findViewById(R.id.imageView6);
        mNewListMultiImage7 = mNewMultiIconsLayout.findViewById(R.id.imageView7);
        mNewListMultiImage8 = mNewMultiIconsLayout.findViewById(R.id.imageView8);
        mNewListMultiImage9 = mNewMultiIconsLayout.findViewById(R.id.imageView9);
        
        // The three list icons use factors growing by 0.1. At mfElementSize 1.0 they get 0.35,
        // 0.45 and 0.55; at 1.2 they get 0.42, 0.54 and 0.66.
        mNewListImage1.setImageDrawable(Utils.getAppIcon(view.getContext(), appToDisplay.getPackageName(), (String) appToDisplay.getActivityName(), appToDisplay.getAppIconResource(), (mfElementSize * 0.35f)));
        mNewListImage2.setImageDrawable(Utils.getAppIcon(view.getContext(), appToDisplay.getPackageName(), (String) appToDisplay.getActivityName(), appToDisplay.getAppIconResource(), (mfElementSize * 0.45f)));
        mNewListImage3.setImageDrawable(Utils.getAppIcon(view.getContext(), appToDisplay.getPackageName(), (String) appToDisplay.getActivityName(), appToDisplay.getAppIconResource(), (mfElementSize * 0.55f)));
        
        // All nine icons of the multi list get the same factor, mfElementSize * 0.35; at size 1.1
        // that is 0.385. They are filled here even when the layout starts hidden, so a later
        // toggle can show it without reloading icons.
        mNewListMultiImage1.setImageDrawable(Utils.getAppIcon(view.getContext(), appToDisplay.getPackageName(), (String) appToDisplay.getActivityName(), appToDisplay.getAppIconResource(), (mfElementSize * 0.35f)));
        mNewListMultiImage2.setImageDrawable(Utils.getAppIcon(view.getContext(), appToDisplay.getPackageName(), (String) appToDisplay.getActivityName(), appToDisplay.getAppIconResource(), (mfElementSize * 0.35f)));
        mNewListMultiImage3.setImageDrawable(Utils.getAppIcon(view.getContext(), appToDisplay.getPackageName(), (String) appToDisplay.getActivityName(), appToDisplay.getAppIconResource(), (mfElementSize * 0.35f)));
        mNewListMultiImage4.setImageDrawable(Utils.getAppIcon(view.getContext(), appToDisplay.getPackageName(), (String) appToDisplay.getActivityName(), appToDisplay.getAppIconResource(), (mfElementSize * 0.35f)));
        mNewListMultiImage5.setImageDrawable(Utils.getAppIcon(view.getContext(), appToDisplay.getPackageName(), (String) appToDisplay.getActivityName(), appToDisplay.getAppIconResource(), (mfElementSize * 0.35f)));
        mNewListMultiImage6.setImageDrawable(Utils.getAppIcon(view.getContext(), appToDisplay.getPackageName(), (String) appToDisplay.getActivityName(), appToDisplay.getAppIconResource(), (mfElementSize * 0.35f)));
        mNewListMultiImage7.setImageDrawable(Utils.getAppIcon(view.getContext(), appToDisplay.getPackageName(), (String) appToDisplay.getActivityName(), appToDisplay.getAppIconResource(), (mfElementSize * 0.35f)));
        mNewListMultiImage8.setImageDrawable(Utils.getAppIcon(view.getContext(), appToDisplay.getPackageName(), (String) appToDisplay.getActivityName(), appToDisplay.getAppIconResource(), (mfElementSize * 0.35f)));
        mNewListMultiImage9.setImageDrawable(Utils.getAppIcon(view.getContext(), appToDisplay.getPackageName(), (String) appToDisplay.getActivityName(), appToDisplay.getAppIconResource(), (mfElementSize * 0.35f)));
        
        // Single-category layouts are filled the same way as the list ones: three icons at growing
        // factors and nine at 0.35.
        mNewSingleIconsLayout = view.findViewById(R.id.newSingleImageLayout);
        mNewSingleImage1 = mNewSingleIconsLayout.findViewById(R.id.widget_single_category_image_1);
        mNewSingleImage2 = mNewSingleIconsLayout.findViewById(R.id.widget_single_category_image_2);
        mNewSingleImage3 = mNewSingleIconsLayout.findViewById(R.id.widget_single_category_image_3);
        
        mNewSingleMultiIconsLayout = view.findViewById(R.id.newSingleMultiImageLayout);
        mNewSingleMultiImage1 = mNewSingleMultiIconsLayout.findViewById(R.id.imageView1);
        mNewSingleMultiImage2 = mNewSingleMultiIconsLayout.findViewById(R.id.imageView2);
        mNewSingleMultiImage3 = mNewSingleMultiIconsLayout.findViewById(R.id.imageView3);
        mNewSingleMultiImage4 = mNewSingleMultiIconsLayout.findViewById(R.id.imageView4);
        mNewSingleMultiImage5 = mNewSingleMultiIconsLayout.findViewById(R.id.imageView5);
        mNewSingleMultiImage6 = mNewSingleMultiIconsLayout.findViewById(R.id.imageView6);
        mNewSingleMultiImage7 = mNewSingleMultiIconsLayout.findViewById(R.id.imageView7);
        mNewSingleMultiImage8 = mNewSingleMultiIconsLayout.findViewById(R.id.imageView8);
        mNewSingleMultiImage9 = mNewSingleMultiIconsLayout.findViewById(R.id.imageView9);
        
        mNewSingleImage1.setImageDrawable(Utils.getAppIcon(view.getContext(), appToDisplay.getPackageName(), (String) appToDisplay.getActivityName(), appToDisplay.getAppIconResource(), (mfElementSize * 0.35f)));
        mNewSingleImage2.setImageDrawable(Utils.getAppIcon(view.getContext(), appToDisplay.getPackageName(), (String) appToDisplay.getActivityName(), appToDisplay.getAppIconResource(), (mfElementSize * 0.45f)));
        mNewSingleImage3.setImageDrawable(Utils.getAppIcon(view.getContext(), appToDisplay.getPackageName(), (String) appToDisplay.getActivityName(), appToDisplay.getAppIconResource(), (mfElementSize * 0.55f)));
        
        mNewSingleMultiImage1.setImageDrawable(Utils.getAppIcon(view.getContext(), appToDisplay.getPackageName(), (String) appToDisplay.getActivityName(), appToDisplay.getAppIconResource(), (mfElementSize * 0.35f)));
        mNewSingleMultiImage2.setImageDrawable(Utils.getAppIcon(view.getContext(), appToDisplay.getPackageName(), (String) appToDisplay.getActivityName(), appToDisplay.getAppIconResource(), (mfElementSize * 0.35f)));
        mNewSingleMultiImage3.setImageDrawable(Utils.getAppIcon(view.getContext(), appToDisplay.getPackageName(), (String) appToDisplay.getActivityName(), appToDisplay.getAppIconResource(), (mfElementSize * 0.35f)));
        mNewSingleMultiImage4.setImageDrawable(Utils.getAppIcon(view.getContext(), appToDisplay.getPackageName(), (String) appToDisplay.getActivityName(), appToDisplay.getAppIconResource(), (mfElementSize * 0.35f)));
        mNewSingleMultiImage5.setImageDrawable(Utils.getAppIcon(view.getContext(), appToDisplay.getPackageName(), (String) appToDisplay.getActivityName(), appToDisplay.getAppIconResource(), (mfElementSize * 0.35f)));
        mNewSingleMultiImage6.setImageDrawable(Utils.getAppIcon(view.getContext(), appToDisplay.getPackageName(), (String) appToDisplay.getActivityName(), appToDisplay.getAppIconResource(), (mfElementSize * 0.35f)));
        mNewSingleMultiImage7.setImageDrawable(Utils.getAppIcon(view.getContext(), appToDisplay.getPackageName(), (String) appToDisplay.getActivityName(), appToDisplay.getAppIconResource(), (mfElementSize * 0.35f)));
        mNewSingleMultiImage8.setImageDrawable(Utils.getAppIcon(view.getContext(), appToDisplay.getPackageName(), (String) appToDisplay.getActivityName(), appToDisplay.getAppIconResource(), (mfElementSize * 0.35f)));
        mNewSingleMultiImage9.setImageDrawable(Utils.getAppIcon(view.getContext(), appToDisplay.getPackageName(), (String) appToDisplay.getActivityName(), appToDisplay.getAppIconResource(), (mfElementSize * 0.35f)));

        // The shape views receive the border drawable, or null for no border. The two single
        // shapes share the id image_view_shape, so each is looked up inside its own layout.
        mNewListShapeFrameLayout = view.findViewById(R.id.image_new_list_shape);
        mNewSingleShapeFrameLayout = mNewSingleIconsLayout.findViewById(R.id.image_view_shape);
        mNewMultiSingleShapeFrameLayout = mNewSingleMultiIconsLayout.findViewById(R.id.image_view_shape);

        // The icon frames, also under a shared id, are looked up per layout. Toggling their
        // visibility switches icons on or off without changing which layout is shown.
        mImagesNewListFrameLayout = mNewIconsLayout.findViewById(R.id.imagesFrameLayout);
        mImagesNewMultiListFrameLayout = mNewMultiIconsLayout.findViewById(R.id.imagesFrameLayout);

        mImagesNewSingleFrameLayout = mNewSingleIconsLayout.findViewById(R.id.images_layout);
        mImagesNewSingleMultiFrameLayout = mNewSingleMultiIconsLayout.findViewById(R.id.images_layout_extended);

        // Category labels. The list ones take an element-scaled size, and their left padding
        // changes with whether icons are shown.
        mNewListStringElement = mNewIconsLayout.findViewById(R.id.all_apps_sorting_type);
        mNewListMultiStringElement = mNewMultiIconsLayout.findViewById(R.id.all_apps_sorting_type);

        mNewSingleStringElement = mNewSingleIconsLayout.findViewById(R.id.widget_single_category_name);
        mNewMultiSingleStringElement = mNewSingleMultiIconsLayout.findViewById(R.id.widget_single_category_name);

        mNewView = view.findViewById(R.id.frameNew);

        // Both preview frames are made focusable and given descriptions, so screen readers
        // announce each preview as a single item.
        view.findViewById(R.id.frameOld).setFocusable(true);
        view.findViewById(R.id.frameOld).setContentDescription(getResources().getString(R.string.accessibility_old_widget_appearance_image));
        view.findViewById(R.id.frameNew).setFocusable(true);
        view.findViewById(R.id.frameNew).setContentDescription(getResources().getString(R.string.accessibility_new_widget_appearance_image));

        // The wallpaper is cropped to the dialog width and to frameOld's minimum height. The same
        // drawable backs both frames. When the lookup returns null, the frames keep the background
        // from the layout.
        Drawable wallPaper = Utils.getWallpaperCroppedDrawable(getActivity().getApplicationContext(), Utils.getFrameDialogWidth(), view.findViewById(R.id.frameOld).getMinimumHeight());
        if (wallPaper != null)
        {
            view.findViewById(R.id.frameOld).setBackground(wallPaper);
            view.findViewById(R.id.frameNew).setBackground(wallPaper);
        }

        // Each border copy is taken from the drawable's constant state and mutated, so its XOR
        // color filter applies to that copy alone. Without mutate(), drawables sharing the state
        // could take on the filter together.
        mnBorderOldList = ContextCompat.getDrawable(getActivity(), R.drawable.widget_frame).getConstantState().newDrawable().mutate();
        mnBorderOldList.setColorFilter(Color.parseColor(Utils.widgetTextColor), android.graphics.PorterDuff.Mode.XOR);
        mnBorderOldSingle = ContextCompat.getDrawable(getActivity(), R.drawable.widget_frame).getConstantState().newDrawable().mutate();
        mnBorderOldSingle.setColorFilter(Color.parseColor(Utils.widgetTextColor), android.graphics.PorterDuff.Mode.XOR);

        mnBorderNewList = ContextCompat.getDrawable(getActivity(), R.drawable.widget_frame).getConstantState().newDrawable().mutate();
        mnBorderNewList.setColorFilter(Color.parseColor(Utils.widgetTextColor), android.graphics.PorterDuff.Mode.XOR);
        mnBorderNewSingle = ContextCompat.getDrawable(getActivity(), R.drawable.widget_frame).getConstantState().newDrawable().mutate();
        mnBorderNewSingle.setColorFilter(Color.parseColor(Utils.widgetTextColor), android.graphics.PorterDuff.Mode.XOR);

        // Picks which old-preview layouts to fill. With multi icons, both "icons" references point
        // at the nine-icon layouts; otherwise they point at the three-icon ones. The rest of the
        // method uses only these references, so the old preview matches the starting choice.
        LinearLayout oldMultiIconsLayout = null;
        LinearLayout oldIconsLayout = null;
        FrameLayout oldSingleMultiIconsLayout = null;
        FrameLayout oldSingleIconsLayout = null;

        if (mIsWidgetShowMultiIcons)
        {
            oldMultiIconsLayout = view.findViewById(R.id.oldMultiImageLayout);
            oldIconsLayout = oldMultiIconsLayout;
            oldSingleMultiIconsLayout = view.findViewById(R.id.oldSingleMultiImageLayout);
            oldSingleIconsLayout = oldSingleMultiIconsLayout;
        }
        else
        {
            oldIconsLayout = view.findViewById(R.id.oldImageLayout);
            oldSingleIconsLayout = view.findViewById(R.id.oldSingleImageLayout);
        }

        // These locals are assigned only inside the border branch. Without the border, the old
        // shape views keep whatever the layout gives them.
        ImageView oldShapeFrameLayout;
        ImageView oldShapeFrameLayoutSingle;

        // The starting border choice is applied to old and new previews alike. Both single new
        // layouts get mnBorderNewSingle, and only one of them is visible at a time.
        if (mIsWidgetShowBorder)
        {
            oldShapeFrameLayout = view.findViewById(R.id.image_old_list_shape);
            oldShapeFrameLayout.setImageDrawable(mnBorderOldList);
            oldShapeFrameLayoutSingle = oldSingleIconsLayout.findViewById(R.id.image_view_shape);
            oldShapeFrameLayoutSingle.setImageDrawable(mnBorderOldSingle);

            mNewListShapeFrameLayout.setImageDrawable(mnBorderNewList);
            mNewSingleShapeFrameLayout.setImageDrawable(mnBorderNewSingle);
            mNewMultiSingleShapeFrameLayout.setImageDrawable(mnBorderNewSingle);
        }

        // Multi icons are checked before plain icons, so if both starting flags are true the
        // nine-icon layouts win. For example, border=false, icons=true, multi=true at open shows
        // nine icons in both previews.
        if (mIsWidgetShowMultiIcons)
        {
            // The three-icon old layouts are hidden and the nine-icon ones shown. In the new
            // preview, mNewIconsLayout and mNewSingleIconsLayout swap out for their multi
            // counterparts in the same way.
            view.findViewById(R.id.oldImageLayout).setVisibility(View.GONE);
            oldIconsLayout.setVisibility(View.VISIBLE);
            view.findViewById(R.id.oldSingleImageLayout).setVisibility(View.GONE);
            oldSingleIconsLayout.setVisibility(View.VISIBLE);
            mNewIconsLayout.setVisibility(View.GONE);
            mNewMultiIconsLayout.setVisibility(View.VISIBLE);
            mNewSingleIconsLayout.setVisibility(View.GONE);
            mNewSingleMultiIconsLayout.setVisibility(View.VISIBLE);
            // The old nine-icon list gets its icons here, because this layout is only known to be
            // the one in use once the flag has been checked.
            ImageView oldNewImageView1 = oldIconsLayout.findViewById(R.id.imageView1);
            ImageView oldNewImageView2 = oldIconsLayout.findViewById(R.id.imageView2);
            ImageView oldNewImageView3 = oldIconsLayout.findViewById(R.id.imageView3);
            ImageView oldNewImageView4 = oldIconsLayout.findViewById(R.id.imageView4);
            ImageView oldNewImageView5 = oldIconsLayout.findViewById(R.id.imageView5);
            ImageView oldNewImageView6 = oldIconsLayout.findViewById(R.id.imageView6);
            ImageView oldNewImageView7 = oldIconsLayout.findViewById(R.id.imageView7);
            ImageView oldNewImageView8 = oldIconsLayout.findViewById(R.id.imageView8);
            ImageView oldNewImageView9 = oldIconsLayout.findViewById(R.id.imageView9);

            oldNewImageView1.setImageDrawable(Utils.getAppIcon(view.getContext(), appToDisplay.getPackageName(), (String) appToDisplay.getActivityName(), appToDisplay.getAppIconResource(), (mfElementSize * 0.35f)));
            oldNewImageView2.setImageDrawable(Utils.getAppIcon(view.getContext(), appToDisplay.getPackageName(), (String) appToDisplay.getActivityName(), appToDisplay.getAppIconResource(), (mfElementSize * 0.35f)));
            oldNewImageView3.setImageDrawable(Utils.getAppIcon(view.getContext(), appToDisplay.getPackageName(), (String) appToDisplay.getActivityName(), appToDisplay.getAppIconResource(), (mfElementSize * 0.35f)));
            oldNewImageView4.setImageDrawable(Utils.getAppIcon(view.getContext(), appToDisplay.getPackageName(), (String) appToDisplay.getActivityName(), appToDisplay.getAppIconResource(), (mfElementSize * 0.35f)));
            oldNewImageView5.setImageDrawable(Utils.getAppIcon(view.getContext(), appToDisplay.getPackageName(), (String) appToDisplay.getActivityName(), appToDisplay.getAppIconResource(), (mfElementSize * 0.35f)));
            oldNewImageView6.setImageDrawable(Utils.getAppIcon(view.getContext(), appToDisplay.getPackageName(), (String) appToDisplay.getActivityName(), appToDisplay.getAppIconResource(), (mfElementSize * 0.35f)));
            oldNewImageView7.setImageDrawable(Utils.getAppIcon(view.getContext(), appToDisplay.getPackageName(), (String) appToDisplay.getActivityName(), appToDisplay.getAppIconResource(), (mfElementSize * 0.35f)));
            oldNewImageView8.setImageDrawable(Utils.getAppIcon(view.getContext(), appToDisplay.getPackageName(), (String) appToDisplay.getActivityName(), appToDisplay.getAppIconResource(), (mfElementSize * 0.35f)));
            oldNewImageView9.setImageDrawable(Utils.getAppIcon(view.getContext(), appToDisplay.getPackageName(), (String) appToDisplay.getActivityName(), appToDisplay.getAppIconResource(), (mfElementSize * 0.35f)));

            // Icons shown means zero left padding on the list label; the no-icon branch below uses
            // Utils.mLeftPaddingPixels instead.
            oldIconsLayout.findViewById(R.id.imagesFrameLayout).setVisibility(View.VISIBLE);
            TextView oldTextNew = oldIconsLayout.findViewById(R.id.all_apps_sorting_type);
            oldTextNew.setPadding(0, 0, 0, 0);

            // Same filling for the old nine-icon single layout, all at factor 0.35.
            ImageView imageView1 = oldSingleIconsLayout.findViewById(R.id.imageView1);
            ImageView imageView2 = oldSingleIconsLayout.findViewById(R.id.imageView2);
            ImageView imageView3 = oldSingleIconsLayout.findViewById(R.id.imageView3);
            ImageView imageView4 = oldSingleIconsLayout.findViewById(R.id.imageView4);
            ImageView imageView5 = oldSingleIconsLayout.findViewById(R.id.imageView5);
            ImageView imageView6 = oldSingleIconsLayout.findViewById(R.id.imageView6);
            ImageView imageView7 = oldSingleIconsLayout.findViewById(R.id.imageView7);
            ImageView imageView8 = oldSingleIconsLayout.findViewById(R.id.imageView8);
            ImageView imageView9 = oldSingleIconsLayout.findViewById(R.id.imageView9);

            imageView1.setImageDrawable(Utils.getAppIcon(view.getContext(), appToDisplay.getPackageName(), (String) appToDisplay.getActivityName(), appToDisplay.getAppIconResource(), (mfElementSize * 0.35f)));
            imageView2.setImageDrawable(Utils.getAppIcon(view.getContext(), appToDisplay.getPackageName(), (String) appToDisplay.getActivityName(), appToDisplay.getAppIconResource(), (mfElementSize * 0.35f)));
            imageView3.setImageDrawable(Utils.getAppIcon(view.getContext(), appToDisplay.getPackageName(), (String) appToDisplay.getActivityName(), appToDisplay.getAppIconResource(), (mfElementSize * 0.35f)));
            imageView4.setImageDrawable(Utils.getAppIcon(view.getContext(), appToDisplay.getPackageName(), (String) appToDisplay.getActivityName(), appToDisplay.getAppIconResource(), (mfElementSize * 0.35f)));
            imageView5.setImageDrawable(Utils.getAppIcon(view.getContext(), appToDisplay.getPackageName(), (String) appToDisplay.getActivityName(), appToDisplay.getAppIconResource(), (mfElementSize * 0.35f)));
            imageView6.setImageDrawable(Utils.getAppIcon(view.getContext(), appToDisplay.getPackageName(), (String) appToDisplay.getActivityName(), appToDisplay.getAppIconResource(), (mfElementSize * 0.35f)));
            imageView7.setImageDrawable(Utils.getAppIcon(view.getContext(), appToDisplay.getPackageName(), (String) appToDisplay.getActivityName(), appToDisplay.getAppIconResource(), (mfElementSize * 0.35f)));
            imageView8.setImageDrawable(Utils.getAppIcon(view.getContext(), appToDisplay.getPackageName(), (String) appToDisplay.getActivityName(), appToDisplay.getAppIconResource(), (mfElementSize * 0.35f)));
            imageView9.setImageDrawable(Utils.getAppIcon(view.getContext(), appToDisplay.getPackageName(), (String) appToDisplay.getActivityName(), appToDisplay.getAppIconResource(), (mfElementSize * 0.35f)));

            // The nine-icon single layout's icon frame is images_layout_extended, not
            // images_layout.
            oldSingleIconsLayout.findViewById(R.id.images_layout_extended).setVisibility(View.VISIBLE);
            mImagesNewMultiListFrameLayout.setVisibility(View.VISIBLE);
            mNewListStringElement.setPadding(0, 0, 0, 0);
            mNewListMultiStringElement.setPadding(0, 0, 0, 0);
            mImagesNewSingleMultiFrameLayout.setVisibility(View.VISIBLE);
        }
        else if (mIsWidgetShowIcons)
        {
            // Three-icon case: the nine-icon old layouts are hidden, the three-icon ones shown,
            // and both new previews are set up to match.
            view.findViewById(R.id.oldMultiImageLayout).setVisibility(View.GONE);
            oldIconsLayout.setVisibility(View.VISIBLE);
            view.findViewById(R.id.oldSingleMultiImageLayout).setVisibility(View.GONE);
            oldSingleIconsLayout.setVisibility(View.VISIBLE);
            mNewIconsLayout.setVisibility(View.VISIBLE);
            mNewMultiIconsLayout.setVisibility(View.GONE);
            mNewSingleIconsLayout.setVisibility(View.VISIBLE);
            mNewSingleMultiIconsLayout.setVisibility(View.GONE);
            ImageView oldNewImageView1 = oldIconsLayout.findViewById(R.id.imageView1);
            ImageView oldNewImageView2 = oldIconsLayout.findViewById(R.id.imageView2);
            ImageView oldNewImageView3 = oldIconsLayout.findViewById(R.id.imageView3);

            // The old three list icons use the same 0.35, 0.45 and 0.55 factors as the new ones,
            // so the two previews match until something is changed.
            oldNewImageView1.setImageDrawable(Utils.getAppIcon(view.getContext(), appToDisplay.getPackageName(), (String) appToDisplay.getActivityName(), appToDisplay.getAppIconResource(), (mfElementSize * 0.35f)));
            oldNewImageView2.setImageDrawable(Utils.getAppIcon(view.getContext(), appToDisplay.getPackageName(), (String) appToDisplay.getActivityName(), appToDisplay.getAppIconResource(), (mfElementSize * 0.45f)));
            oldNewImageView3.setImageDrawable(Utils.getAppIcon(view.getContext(), appToDisplay.getPackageName(), (String) appToDisplay.getActivityName(), appToDisplay.getAppIconResource(), (mfElementSize * 0.55f)));

            oldIconsLayout.findViewById(R.id.imagesFrameLayout).setVisibility(View.VISIBLE);
            TextView oldTextNew = oldIconsLayout.findViewById(R.id.all_apps_sorting_type);
            oldTextNew.setPadding(0, 0, 0, 0);

            ImageView oldImageView1 = oldSingleIconsLayout.findViewById(R.id.widget_single_category_image_1);
            ImageView oldImageView2 = oldSingleIconsLayout.findViewById(R.id.widget_single_category_image_2);
            ImageView oldImageView3 = oldSingleIconsLayout.findViewById(R.id.widget_single_category_image_3);

            // The old single-category icons are found by their own ids,
            // widget_single_category_image_1..3, inside the chosen single layout.
            oldImageView1.setImageDrawable(Utils.getAppIcon(view.getContext(), appToDisplay.getPackageName(), (String) appToDisplay.getActivityName(), appToDisplay.getAppIconResource(), (mfElementSize * 0.35f)));
            oldImageView2.setImageDrawable(Utils.getAppIcon(view.getContext(), appToDisplay.getPackageName(), (String) appToDisplay.getActivityName(), appToDisplay.getAppIconResource(), (mfElementSize * 0.45f)));
            oldImageView3.setImageDrawable(Utils.getAppIcon(view.getContext(), appToDisplay.getPackageName(), (String) appToDisplay.getActivityName(), appToDisplay.getAppIconResource(), (mfElementSize * 0.55f)));

            oldSingleIconsLayout.findViewById(R.id.images_layout).setVisibility(View.VISIBLE);
            mImagesNewListFrameLayout.setVisibility(View.VISIBLE);
            mNewListStringElement.setPadding(0, 0, 0, 0);
            mNewListMultiStringElement.setPadding(0, 0, 0, 0);
            mImagesNewSingleFrameLayout.setVisibility(View.VISIBLE);
        }
        else
        {
            // No-icon case: the three-icon layouts stay visible but their icon frames are hidden.
            // The list labels are moved right by Utils.mLeftPaddingPixels; the single layouts
            // change only their frame visibility.
            view.findViewById(R.id.oldMultiImageLayout).setVisibility(View.GONE);
            oldIconsLayout.setVisibility(View.VISIBLE);
            view.findViewById(R.id.oldSingleMultiImageLayout).setVisibility(View.GONE);
            oldSingleIconsLayout.setVisibility(View.VISIBLE);
            mNewIconsLayout.setVisibility(View.VISIBLE);
            mNewMultiIconsLayout.setVisibility(View.GONE);
            mNewSingleIconsLayout.setVisibility(View.VISIBLE);
            mNewSingleMultiIconsLayout.setVisibility(View.GONE);
            oldIconsLayout.findViewById(R.id.imagesFrameLayout).setVisibility(View.GONE);
            mImagesNewListFrameLayout.setVisibility(View.GONE);
            TextView oldTextNew = oldIconsLayout.findViewById(R.id.all_apps_sorting_type);
            oldTextNew.setPadding(Utils.mLeftPaddingPixels, 0, 0, 0);
            mNewListStringElement.setPadding(Utils.mLeftPaddingPixels, 0, 0, 0);
            mNewListMultiStringElement.setPadding(Utils.mLeftPaddingPixels, 0, 0, 0);

            oldSingleIconsLayout.findViewById(R.id.images_layout).setVisibility(View.GONE);
            mImagesNewSingleFrameLayout.setVisibility(View.GONE);
        }

        // The background drawables are built the same way as the borders, from the application
        // context: a mutated copy per slot with an XOR filter of widgetBackgroundColor.
        mnColorOldList = ContextCompat.getDrawable(getActivity().getApplicationContext(), R.drawable.layout_shape_transparent).getConstantState().newDrawable().mutate();
        mnColorOldList.setColorFilter(Color.parseColor(Utils.widgetBackgroundColor), android.graphics.PorterDuff.Mode.XOR);
        mnColorOldSingle = ContextCompat.getDrawable(getActivity().getApplicationContext(), R.drawable.layout_shape_transparent).getConstantState().newDrawable().mutate();
        mnColorOldSingle.setColorFilter(Color.parseColor(Utils.widgetBackgroundColor), android.graphics.PorterDuff.Mode.XOR);

        mnColorNewList = ContextCompat.getDrawable(getActivity().getApplicationContext(), R.drawable.layout_shape_transparent).getConstantState().newDrawable().mutate();
        mnColorNewList.setColorFilter(Color.parseColor(Utils.widgetBackgroundColor), android.graphics.PorterDuff.Mode.XOR);
        mnColorNewSingle = ContextCompat.getDrawable(getActivity().getApplicationContext(), R.drawable.layout_shape_transparent).getConstantState().newDrawable().mutate();
        mnColorNewSingle.setColorFilter(Color.parseColor(Utils.widgetBackgroundColor), android.graphics.PorterDuff.Mode.XOR);

        // One local is reused for four color image views. The first two belong to the old preview
        // and the last two to the new one. Both new single layouts share mnColorNewSingle.
        ImageView oldImageColor = oldSingleIconsLayout.findViewById(R.id.image_view_color);
        oldImageColor.setImageDrawable(mnColorOldSingle);
        oldImageColor = view.findViewById(R.id.image_old_list_color);
        oldImageColor.setImageDrawable(mnColorOldList);

        oldImageColor = mNewSingleIconsLayout.findViewById(R.id.image_view_color);
        oldImageColor.setImageDrawable(mnColorNewSingle);
        oldImageColor = mNewSingleMultiIconsLayout.findViewById(R.id.image_view_color);
        oldImageColor.setImageDrawable(mnColorNewSingle);

        // The old list label uses mfElementSize * 12sp, e.g. 13.2sp at 1.1. The old single label
        // stays at 12sp and is limited to two lines.
        TextView oldTextColor = oldIconsLayout.findViewById(R.id.all_apps_sorting_type);
        oldTextColor.setTextColor(Color.parseColor(Utils.widgetTextColor));
        oldTextColor.setTextSize(TypedValue.COMPLEX_UNIT_SP, mfElementSize * 12.0f);
        oldTextColor.setText(getResources().getString(R.string.widget_appearance_category_name));
        oldTextColor = oldSingleIconsLayout.findViewById(R.id.widget_single_category_name);
        oldTextColor.setTextColor(Color.parseColor(Utils.widgetTextColor));
        oldTextColor.setLines(2);
        oldTextColor.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
        oldTextColor.setText(getResources().getString(R.string.widget_appearance_category_name));


        // The new labels start the same as the old ones. Only the new labels are later resized by
        // the slider, which also scales the single labels, fixed at 12sp here.
        oldImageColor = view.findViewById(R.id.image_new_list_color);
        oldImageColor.setImageDrawable(mnColorNewList);
        mNewListStringElement.setTextColor(Color.parseColor(Utils.widgetTextColor));
        mNewListStringElement.setTextSize(TypedValue.COMPLEX_UNIT_SP, mfElementSize * 12.0f);
        mNewListStringElement.setText(getResources().getString(R.string.widget_appearance_category_name));
        mNewListMultiStringElement.setTextColor(Color.parseColor(Utils.widgetTextColor));
        mNewListMultiStringElement.setTextSize(TypedValue.COMPLEX_UNIT_SP, mfElementSize * 12.0f);
        mNewListMultiStringElement.setText(getResources().getString(R.string.widget_appearance_category_name));
        mNewSingleStringElement.setTextColor(Color.parseColor(Utils.widgetTextColor));
        mNewSingleStringElement.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
        mNewSingleStringElement.setText(getResources().getString(R.string.widget_appearance_category_name));
        mNewMultiSingleStringElement.setTextColor(Color.parseColor(Utils.widgetTextColor));
        mNewMultiSingleStringElement.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
        mNewMultiSingleStringElement.setText(getResources().getString(R.string.widget_appearance_category_name));

        // Border toggle. It flips mIsWidgetShowBorder and either clears the three new shape views
        // or puts back the saved border drawables. Since those drawables are kept in fields,
        // switching the border back on needs no reload.
        mTextShowBorder = view.findViewById(R.id.show_border);
        mTextShowBorder.setText(getResources().getString(R.string.widget_appearance_border));
        mTextShowBorder.setTextColor(Color.parseColor(Utils.appColor));
        mTextShowBorder.setBackgroundResource(R.drawable.app_selector);
        mTextShowBorder.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        synchronized (this)
                        {
                            // Turning the border off sets the drawable to null. Turning it on
                            // reuses mnBorderNewList for the list and mnBorderNewSingle for both
                            // single layouts.
                            if (mIsWidgetShowBorder)
                            {
                                mIsWidgetShowBorder = false;
                                mNewListShapeFrameLayout.setImageDrawable(null);
                                mNewSingleShapeFrameLayout.setImageDrawable(null);
                                mNewMultiSingleShapeFrameLayout.setImageDrawable(null);
                                mTextShowBorder.setContentDescription(getResources().getString(R.string.accessibility_show) + " " + getResources().getString(R.string.widget_appearance_border) + ". " + getResources().getString(R.string.accessibility_unselected));
                            }
                            else
                            {
                                mIsWidgetShowBorder = true;
                                mNewListShapeFrameLayout.setImageDrawable(mnBorderNewList);
                                mNewSingleShapeFrameLayout.setImageDrawable(mnBorderNewSingle);
                                mNewMultiSingleShapeFrameLayout.setImageDrawable(mnBorderNewSingle);
                                mTextShowBorder.setContentDescription(getResources().getString(R.string.accessibility_show) + " " + getResources().getString(R.string.widget_appearance_border) + ". " + getResources().getString(R.string.accessibility_selected));
                            }
                            // Restyles all three toggle labels from the current flags, so the
                            // bold, larger label always follows the state just set.
                            setTextsSizeAndTypeface(mIsWidgetShowBorder, mIsWidgetShowIcons,  mIsWidgetShowMultiIcons);
                            mNewView.invalidate();
                        }
                    }
                }
        );

        // Icons toggle. Turning it on also clears multi icons, so at most one icon mode is on
        // after any click that turns one on.
        mTextShowIcons = view.findViewById(R.id.show_icons);
        mTextShowIcons.setText(getResources().getString(R.string.widget_appearance_icons));
        mTextShowIcons.setTextColor(Color.parseColor(Utils.appColor));
        mTextShowIcons.setBackgroundResource(R.drawable.app_selector);
        mTextShowIcons.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        synchronized (this)
                        {
                            if (mIsWidgetShowIcons)
                            {
                                // Turning icons off keeps the nine-icon layouts if multi is on.
                                // Otherwise the three-icon layouts stay but lose their icon frames
                                // and get the left padding, which matches the no-icon setup in
                                // onCreateView.
                                mIsWidgetShowIcons = false;
                                mTextShowIcons.setContentDescription(getResources().getString(R.string.accessibility_show) + " " + getResources().getString(R.string.accessibility_icon) + ". " + getResources().getString(R.string.accessibility_unselected));
                                if (mIsWidgetShowMultiIcons)
                                {
                                    mNewIconsLayout.setVisibility(View.GONE);
                                    mNewMultiIconsLayout.setVisibility(View.VISIBLE);
                                    mNewSingleIconsLayout.setVisibility(View.GONE);
                                    mNewSingleMultiIconsLayout.setVisibility(View.VISIBLE);
                                }
                                else
                                {
                                    mNewIconsLayout.setVisibility(View.VISIBLE);
                                    mNewMultiIconsLayout.setVisibility(View.GONE);
                                    mNewSingleIconsLayout.setVisibility(View.VISIBLE);
                                    mNewSingleMultiIconsLayout.setVisibility(View.GONE);

                                    mImagesNewListFrameLayout.setVisibility(View.GONE);
                                    mNewListStringElement.setPadding(Utils.mLeftPaddingPixels, 0, 0, 0);
                                    mNewListMultiStringElement.setPadding(Utils.mLeftPaddingPixels, 0, 0, 0);

                                    mImagesNewSingleFrameLayout.setVisibility(View.GONE);
                                }
                            }
                            else
                            {
                                // Turning icons on forces multi off and shows the three-icon
                                // layouts with their frames and zero label padding.
                                mIsWidgetShowIcons = true;
                                mIsWidgetShowMultiIcons = false;

                                mNewIconsLayout.setVisibility(View.VISIBLE);
                                mNewMultiIconsLayout.setVisibility(View.GONE);
                                mNewSingleIconsLayout.setVisibility(View.VISIBLE);
                                mNewSingleMultiIconsLayout.setVisibility(View.GONE);

                                mImagesNewListFrameLayout.setVisibility(View.VISIBLE);
                                mNewListStringElement.setPadding(0, 0, 0, 0);
                                mNewListMultiStringElement.setPadding(0, 0, 0, 0);

                                mImagesNewSingleFrameLayout.setVisibility(View.VISIBLE);
                                mTextShowIcons.setContentDescription(getResources().getString(R.string.accessibility_show) + " " + getResources().getString(R.string.accessibility_icon) + ". " + getResources().getString(R.string.accessibility_selected));
                            }
                            setTextsSizeAndTypeface(mIsWidgetShowBorder, mIsWidgetShowIcons, mIsWidgetShowMultiIcons);
                            mNewView.invalidate();
                        }
                    }
                }
        );

        // Multi-icon toggle. It mirrors the icons toggle with the roles swapped: turning it on
        // clears mIsWidgetShowIcons.
        mTextShowMultiIcons = view.findViewById(R.id.show_multi_icons);
        mTextShowMultiIcons.setText(getResources().getString(R.string.widget_appearance_multi_icons));
        mTextShowMultiIcons.setTextColor(Color.parseColor(Utils.appColor));
        mTextShowMultiIcons.setBackgroundResource(R.drawable.app_selector);
        mTextShowMultiIcons.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        synchronized (this)
                        {
                            // Turning multi off returns to the three-icon layouts. Their icon
                            // frames are hidden and the labels padded only when plain icons are
                            // off too.
                            if (mIsWidgetShowMultiIcons)
                            {
                                mIsWidgetShowMultiIcons = false;
                                mTextShowIcons.setContentDescription(getResources().getString(R.string.accessibility_show) + " " + getResources().getString( R.string.accessibility_multi_icon) + ". " + getResources().getString(R.string.accessibility_unselected));
                                if (mIsWidgetShowIcons)
                                {
                                    mNewIconsLayout.setVisibility(View.VISIBLE);
                                    mNewMultiIconsLayout.setVisibility(View.GONE);
                                    mNewSingleIconsLayout.setVisibility(View.VISIBLE);
                                    mNewSingleMultiIconsLayout.setVisibility(View.GONE);
                                }
                                else
                                {
                                    mNewIconsLayout.setVisibility(View.VISIBLE);
                                    mNewMultiIconsLayout.setVisibility(View.GONE);
                                    mNewSingleIconsLayout.setVisibility(View.VISIBLE);
                                    mNewSingleMultiIconsLayout.setVisibility(View.GONE);

                                    mImagesNewListFrameLayout.setVisibility(View.GONE);
                                    mNewListStringElement.setPadding(Utils.mLeftPaddingPixels, 0, 0, 0);
                                    mNewListMultiStringElement.setPadding(Utils.mLeftPaddingPixels, 0, 0, 0);

                                    mImagesNewSingleFrameLayout.setVisibility(View.GONE);
                                }
                            }
                            else
                            {
                                // The nine-icon layouts are shown here with their image frames.
                                // mTextShowIcons and mTextShowMultiIcons are both restyled by
                                // setTextsSizeAndTypeface below.
                                mIsWidgetShowMultiIcons = true;
                                mIsWidgetShowIcons = false;

                                mTextShowIcons.setContentDescription(getResources().getString(R.string.accessibility_show) + " " + getResources().getString(R.string.accessibility_multi_icon) + ". " + getResources().getString(R.string.accessibility_selected));

                                mNewIconsLayout.setVisibility(View.GONE);
                                mNewMultiIconsLayout.setVisibility(View.VISIBLE);
                                mNewSingleIconsLayout.setVisibility(View.GONE);
                                mNewSingleMultiIconsLayout.setVisibility(View.VISIBLE);

                                // Shows the nine-icon frames and resets both list labels' padding
                                // to zero, undoing any earlier no-icon padding.
                                mImagesNewMultiListFrameLayout.setVisibility(View.VISIBLE);
                                mNewListStringElement.setPadding(0, 0, 0, 0);
                                mNewListMultiStringElement.setPadding(0, 0, 0, 0);

                                mImagesNewSingleMultiFrameLayout.setVisibility(View.VISIBLE);
                            }
                            setTextsSizeAndTypeface(mIsWidgetShowBorder, mIsWidgetShowIcons, mIsWidgetShowMultiIcons);
                            mNewView.invalidate();

                        }
                    }
                }
        );

        // Progress and thumb are tinted by multiplying with appColor.
        mElementSize = view.findViewById(R.id.show_element_size);
        mElementSize.getProgressDrawable().setColorFilter(Color.parseColor(Utils.appColor), PorterDuff.Mode.MULTIPLY);
        mElementSize.getThumb().setColorFilter(Color.parseColor(Utils.appColor), PorterDuff.Mode.MULTIPLY);
        // Max is 20 (see SEEK_BAR constants). Initial progress truncates toward zero: a size of
        // 1.1 gives 10. A size below 1.0 gives a negative value, which ProgressBar clamps to 0.
        mElementSize.setMax((int) ((SEEK_BAR_MAX_VAL - SEEK_BAR_START_VAL) * SEEK_BAR_DIVIDER));
        // setProgress runs before the change listener is registered, so the starting value does
        // not fire onProgressChanged or overwrite mfElementSize.
        mElementSize.setProgress((int) ((mfElementSize - SEEK_BAR_START_VAL) * SEEK_BAR_DIVIDER));
        mElementSize.setContentDescription(
                getResources().getString(R.string.accessibility_category) +
                        " " +
                        getResources().getString(R.string.accessibility_label) +
                        " " +
                        getResources().getString(R.string.accessibility_and) +
                        " " +
                        getResources().getString(R.string.accessibility_icon) +
                        " " +
                        getResources().getString(R.string.accessibility_size)
        );

        // Called for every progress change. It recomputes the size and redraws only the new
        // preview's icons and labels; the old preview keeps its sizes.
        mElementSize.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser)
            {
                synchronized (this)
                {
                    // Progress 0 gives 1.0, 10 gives 1.1 and 20 gives 1.2, so after any move the
                    // size is a multiple of 0.01. At progress 20, labels become 14.4sp and the
                    // three list icons get 0.42, 0.54 and 0.66.
                    mfElementSize = SEEK_BAR_START_VAL + (progresValue / SEEK_BAR_DIVIDER);
                    // Icons are rebuilt only for the active icon mode. With neither mode on, only
                    // the four label sizes below change.
                    if (mIsWidgetShowIcons)
                    {
                        mNewListImage1.setImageDrawable(Utils.getAppIcon(view.getContext(), appToDisplay.getPackageName(), (String) appToDisplay.getActivityName(), appToDisplay.getAppIconResource(), (mfElementSize * 0.35f)));
                        mNewListImage2.setImageDrawable(Utils.getAppIcon(view.getContext(), appToDisplay.getPackageName(), (String) appToDisplay.getActivityName(), appToDisplay.getAppIconResource(), (mfElementSize * 0.45f)));
                        mNewListImage3.setImageDrawable(Utils.getAppIcon(view.getContext(), appToDisplay.getPackageName(), (String) appToDisplay.getActivityName(), appToDisplay.getAppIconResource(), (mfElementSize * 0.55f)));

                        mImagesNewListFrameLayout.setVisibility(View.VISIBLE);
                        mNewListStringElement.setPadding(0, 0, 0, 0);
                        mNewListMultiStringElement.setPadding(0, 0, 0, 0);

                        mNewSingleImage1.setImageDrawable(Utils.getAppIcon(view.getContext(), appToDisplay.getPackageName(), (String) appToDisplay.getActivityName(), appToDisplay.getAppIconResource(), (mfElementSize * 0.35f)));
                        mNewSingleImage2.setImageDrawable(Utils.getAppIcon(view.getContext(), appToDisplay.getPackageName(), (String) appToDisplay.getActivityName(), appToDisplay.getAppIconResource(), (mfElementSize * 0.45f)));
                        mNewSingleImage3.setImageDrawable(Utils.getAppIcon(view.getContext(), appToDisplay.getPackageName(), (String) appToDisplay.getActivityName(), appToDisplay.getAppIconResource(), (mfElementSize * 0.55f)));

                        mImagesNewSingleFrameLayout.setVisibility(View.VISIBLE);
                    }
                    else if (mIsWidgetShowMultiIcons)
                    {
                        // Multi mode reloads all nine icons of both nine-icon layouts at factor
                        // 0.35 with the new size.
                        mNewListMultiImage1.setImageDrawable(Utils.getAppIcon(view.getContext(), appToDisplay.getPackageName(), (String) appToDisplay.getActivityName(), appToDisplay.getAppIconResource(), (mfElementSize * 0.35f)));
                        mNewListMultiImage2.setImageDrawable(Utils.getAppIcon(view.getContext(), appToDisplay.getPackageName(), (String) appToDisplay.getActivityName(), appToDisplay.getAppIconResource(), (mfElementSize * 0.35f)));
                        mNewListMultiImage3.setImageDrawable(Utils.getAppIcon(view.getContext(), appToDisplay.getPackageName(), (String) appToDisplay.getActivityName(), appToDisplay.getAppIconResource(), (mfElementSize * 0.35f)));
                        mNewListMultiImage4.setImageDrawable(Utils.getAppIcon(view.getContext(), appToDisplay.getPackageName(), (String) appToDisplay.getActivityName(), appToDisplay.getAppIconResource(), (mfElementSize * 0.35f)));
                        mNewListMultiImage5.setImageDrawable(Utils.getAppIcon(view.getContext(), appToDisplay.getPackageName(), (String) appToDisplay.getActivityName(), appToDisplay.getAppIconResource(), (mfElementSize * 0.35f)));
                        mNewListMultiImage6.setImageDrawable(Utils.getAppIcon(view.getContext(), appToDisplay.getPackageName(), (String) appToDisplay.getActivityName(), appToDisplay.getAppIconResource(), (mfElementSize * 0.35f)));
                        mNewListMultiImage7.setImageDrawable(Utils.getAppIcon(view.getContext(), appToDisplay.getPackageName(), (String) appToDisplay.getActivityName(), appToDisplay.getAppIconResource(), (mfElementSize * 0.35f)));
                        mNewListMultiImage8.setImageDrawable(Utils.getAppIcon(view.getContext(), appToDisplay.getPackageName(), (String) appToDisplay.getActivityName(), appToDisplay.getAppIconResource(), (mfElementSize * 0.35f)));
                        mNewListMultiImage9.setImageDrawable(Utils.getAppIcon(view.getContext(), appToDisplay.getPackageName(), (String) appToDisplay.getActivityName(), appToDisplay.getAppIconResource(), (mfElementSize * 0.35f)));

                        mImagesNewListFrameLayout.setVisibility(View.VISIBLE);
                        mNewListStringElement.setPadding(0, 0, 0, 0);
                        mNewListMultiStringElement.setPadding(0, 0, 0, 0);

                        mNewSingleMultiImage1.setImageDrawable(Utils.getAppIcon(view.getContext(), appToDisplay.getPackageName(), (String) appToDisplay.getActivityName(), appToDisplay.getAppIconResource(), (mfElementSize * 0.35f)));
                        mNewSingleMultiImage2.setImageDrawable(Utils.getAppIcon(view.getContext(), appToDisplay.getPackageName(), (String) appToDisplay.getActivityName(), appToDisplay.getAppIconResource(), (mfElementSize * 0.35f)));
                        mNewSingleMultiImage3.setImageDrawable(Utils.getAppIcon(view.getContext(), appToDisplay.getPackageName(), (String) appToDisplay.getActivityName(), appToDisplay.getAppIconResource(), (mfElementSize * 0.35f)));
                        mNewSingleMultiImage4.setImageDrawable(Utils.getAppIcon(view.getContext(), appToDisplay.getPackageName(), (String) appToDisplay.getActivityName(), appToDisplay.getAppIconResource(), (mfElementSize * 0.35f)));
                        mNewSingleMultiImage5.setImageDrawable(Utils.getAppIcon(view.getContext(), appToDisplay.getPackageName(), (String) appToDisplay.getActivityName(), appToDisplay.getAppIconResource(), (mfElementSize * 0.35f)));
                        mNewSingleMultiImage6.setImageDrawable(Utils.getAppIcon(view.getContext(), appToDisplay.getPackageName(), (String) appToDisplay.getActivityName(), appToDisplay.getAppIconResource(), (mfElementSize * 0.35f)));
                        mNewSingleMultiImage7.setImageDrawable(Utils.getAppIcon(view.getContext(), appToDisplay.getPackageName(), (String) appToDisplay.getActivityName(), appToDisplay.getAppIconResource(), (mfElementSize * 0.35f)));
                        mNewSingleMultiImage8.setImageDrawable(Utils.getAppIcon(view.getContext(), appToDisplay.getPackageName(), (String) appToDisplay.getActivityName(), appToDisplay.getAppIconResource(), (mfElementSize * 0.35f)));
                        mNewSingleMultiImage9.setImageDrawable(Utils.getAppIcon(view.getContext(), appToDisplay.getPackageName(), (String) appToDisplay.getActivityName(), appToDisplay.getAppIconResource(), (mfElementSize * 0.35f)));

                        mImagesNewSingleFrameLayout.setVisibility(View.VISIBLE);
                    }
                    // All four new labels follow the slider, including the single ones that start
                    // at a fixed 12sp.
                    mNewListStringElement.setTextSize(TypedValue.COMPLEX_UNIT_SP, mfElementSize * 12.0f);
                    mNewListMultiStringElement.setTextSize(TypedValue.COMPLEX_UNIT_SP, mfElementSize * 12.0f);
                    mNewSingleStringElement.setTextSize(TypedValue.COMPLEX_UNIT_SP, mfElementSize * 12.0f);
                    mNewMultiSingleStringElement.setTextSize(TypedValue.COMPLEX_UNIT_SP, mfElementSize * 12.0f);

                    mNewView.invalidate();
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar)
            {
            }
        });

        // Runs only after all three toggle labels have been found, and sets their first styling
        // from the starting flags.
        setTextsSizeAndTypeface(mIsWidgetShowBorder, mIsWidgetShowIcons, mIsWidgetShowMultiIcons);

        TextView okButton = view.findViewById(R.id.ok_button);
        okButton.setText(getResources().getString(R.string.ok));
        // 12sp scaled by 1.2, the same size as a list label at the largest element size
        // (SEEK_BAR_MAX_VAL).
        okButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f * 1.2f);
        okButton.setTextColor(Color.parseColor(Utils.appColor));
        okButton.setBackgroundResource(R.drawable.app_selector);
        // OK sends the current field values to the host (if one was bound) and then dismisses, so
        // what is reported is whatever the toggles and slider last set.
        okButton.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (mListener != null)
                        {
                            synchronized (this)
                            {
                                mListener.onAlertDialogWidgetAppearance(mIsWidgetShowBorder, mIsWidgetShowIcons, mIsWidgetShowMultiIcons, mfElementSize);
                            }
                        }
                        dismiss();
                    }
                }
        );

        // Cancel only dismisses. No callback is made, so none of the choices made in the dialog
        // reach the host.
        TextView cancelButton = view.findViewById(R.id.cancel_button);
        cancelButton.setText(getResources().getString(R.string.cancel));
        cancelButton.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f * 1.2f);
        cancelButton.setTextColor(Color.parseColor(Utils.appColor));
        cancelButton.setBackgroundResource(R.drawable.app_selector);
        cancelButton.setOnClickListener(
                new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        dismiss();
                    }
                }
        );

        return view;
    }

    /**
     * For each of the three flags, the matching toggle label gets 14.4sp (12 * 1.2) and bold when
     * on, or 12sp and the default typeface when off, and its content description ends in
     * "selected" or "unselected" to match.
     */
    private synchronized void setTextsSizeAndTypeface(boolean isWidgetShowBorder, boolean isWidgetShowIcons, boolean isWidgetShowMultiIcons)
    {
        if (isWidgetShowBorder)
        {
            mTextShowBorder.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f * 1.2f);
            mTextShowBorder.setTypeface(Typeface.DEFAULT_BOLD);
            mTextShowBorder.setContentDescription(getResources().getString(R.string.accessibility_show) + " " + getResources().getString(R.string.widget_appearance_border) + ". " + getResources().getString(R.string.accessibility_selected));
        }
        else
        {
            mTextShowBorder.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
            mTextShowBorder.setTypeface(Typeface.DEFAULT);
            mTextShowBorder.setContentDescription(getResources().getString(R.string.accessibility_show) + " " + getResources().getString(R.string.widget_appearance_border) + ". " + getResources().getString(R.string.accessibility_unselected));
        }

        if (isWidgetShowIcons)
        {
            mTextShowIcons.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f * 1.2f);
            mTextShowIcons.setTypeface(Typeface.DEFAULT_BOLD);
            mTextShowIcons.setContentDescription(getResources().getString(R.string.accessibility_show) + " " + getResources().getString(R.string.accessibility_icon) + ". " + getResources().getString(R.string.accessibility_selected));
        }
        else
        {
            mTextShowIcons.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
            mTextShowIcons.setTypeface(Typeface.DEFAULT);
            mTextShowIcons.setContentDescription(getResources().getString(R.string.accessibility_show) + " " + getResources().getString(R.string.accessibility_icon) + ". " + getResources().getString(R.string.accessibility_unselected));
        }

        if (isWidgetShowMultiIcons)
        {
            mTextShowMultiIcons.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f * 1.2f);
            mTextShowMultiIcons.setTypeface(Typeface.DEFAULT_BOLD);
            mTextShowMultiIcons.setContentDescription(getResources().getString(R.string.accessibility_show) + " " + getResources().getString(R.string.accessibility_multi_icon) + ". " + getResources().getString(R.string.accessibility_selected));
        }
        else
        {
            mTextShowMultiIcons.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
            mTextShowMultiIcons.setTypeface(Typeface.DEFAULT);
            mTextShowMultiIcons.setContentDescription(getResources().getString(R.string.accessibility_show) + " " + getResources().getString(R.string.accessibility_multi_icon) + ". " + getResources().getString(R.string.accessibility_unselected));
        }
    }

    /**
     * Sets the window width to Utils.getFrameDialogWidth() and keeps the current height. The
     * dialog window exists by this point in the lifecycle, after the view has been created.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        getDialog().getWindow().setLayout(Utils.getFrameDialogWidth(), params.height);
    }

    /**
     * Any pause closes the dialog without calling the listener, so choices not yet confirmed are
     * dropped. The state-loss variant avoids the exception a plain dismiss can throw once instance
     * state has been saved.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        dismissAllowingStateLoss();
    }
}
