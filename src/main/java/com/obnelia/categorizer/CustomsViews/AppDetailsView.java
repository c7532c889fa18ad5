/*
 * Fills a fixed inflated layout with one app's notes, install, update and last-use dates,
 * foreground-usage figures, and store and device buttons. Every constructor calls init, which
 * caches the child views. setDataAndListeners then uses those cached views: boolean flags show or
 * hide each of three sections, a theme colour string tints text and icons, and a global text ratio
 * scales sizes. It also writes spoken content descriptions for accessibility. In demo mode, dates
 * stay as placeholders, usage numbers stay zero, and sizes get a further demo ratio.
 */
package com.obnelia.categorizer.CustomsViews;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnelia.categorizer.AppDataObjects.AppObject;
import com.obnelia.categorizer.R;
import com.obnelia.categorizer.Utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class AppDetailsView extends LinearLayout {
  TextView installed;
  TextView updated;

  TextView getStoreInfo;
  TextView getDeviceInfo;

  ImageView imageStoreInfo;
  ImageView imageDeviceInfo;

  LinearLayout deviceInfoLayout;
  LinearLayout storeInfoLayout;
  LinearLayout appInfoLayout;
  LinearLayout appTimeStatisticsLayout;
  LinearLayout appNotesLayout;

  LinearLayout customAppDetailsLayout;

  TextView used;
  TextView usageLabel;
  TextView usageTime;
  TextView percentageUsage;

  EditText appNotes;

  public AppDetailsView(Context context) {
    super(context);
    init(context);
  }

  public AppDetailsView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context);
  }

  public AppDetailsView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(context);
  }

  /**
   * Inflating with this as root attaches the layout's views as children of this view, so the
   * findViewById lookups below resolve within it.
   */
  private void init(Context context) {
    LayoutInflater layoutInflater = LayoutInflater.from(context);
    layoutInflater.inflate(R.layout.custom_app_details_view, this);

    customAppDetailsLayout = (LinearLayout) findViewById(R.id.custom_app_details_view);

    appNotesLayout = (LinearLayout) findViewById(R.id.app_notes_layout);
    appTimeStatisticsLayout = (LinearLayout) findViewById(R.id.app_time_statistics_layout);
    appInfoLayout = (LinearLayout) findViewById(R.id.app_info_layout);
    appNotes = (EditText) findViewById(R.id.app_notes);

    installed = (TextView) findViewById(R.id.installed);
    used = (TextView) findViewById(R.id.used);
    updated = (TextView) findViewById(R.id.updated);

    storeInfoLayout = (LinearLayout) findViewById(R.id.storeInfoLayout);
    getStoreInfo = (TextView) findViewById(R.id.getStoreInfo);
    imageStoreInfo = (ImageView) findViewById(R.id.imageStoreInfo);

    deviceInfoLayout = (LinearLayout) findViewById(R.id.deviceInfoLayout);
    getDeviceInfo = (TextView) findViewById(R.id.getDeviceInfo);
    imageDeviceInfo = (ImageView) findViewById(R.id.imageDeviceInfo);

    usageLabel = (TextView) findViewById(R.id.usageLabel);
    usageTime = (TextView) findViewById(R.id.usageTime);
    percentageUsage = (TextView) findViewById(R.id.percentageUsage);
  }

  /**
   * Each section is configured independently from its flag, in the order notes, dates and
   * statistics, then app info. themeForegroundColor must be a string Color.parseColor accepts, or
   * it throws IllegalArgumentException. totalUsageTimeInForegroundMin is a minute count that
   * divides this app's millisecond total in the percentage below.
   */
  public void setDataAndListeners(AppObject appObject,
                                  boolean isUsageStatsAvailable,
                                  long totalUsageTimeInForegroundMin,
                                  String themeForegroundColor,

                                  boolean thisNeedsToShowSimpleText,
                                  boolean isEditable,

                                  boolean thisNeedsToShowDates,
                                  boolean thisNeedsToShowStatistics,

                                  boolean thisNeedsToShowAppInfo,

                                  View.OnClickListener onClickListener,
                                  View.OnLongClickListener onLongClickListener,
                                  boolean demoMode) {
    // This factor multiplies every text size and the icon size below, so a value of 1.0 leaves
    // them at their normal scale.
    float demoModeRatio;
    if(demoMode)
      demoModeRatio = Utils.mDemoModeRatio;
    else
      demoModeRatio = 1.0F;

    if(thisNeedsToShowSimpleText) {
      appNotesLayout.setVisibility(VISIBLE);
      // The size is 12 dp times the global category ratio times the demo ratio; with a ratio of
      // 1.25 outside demo mode it is 15 dp.
      appNotes.setTextSize(TypedValue.COMPLEX_UNIT_DIP,12 * Utils.mCategoryTextRatio * demoModeRatio);
      appNotes.setTextColor(Color.parseColor(themeForegroundColor));
      appNotes.setText(appObject.getNotes());

      // The spoken description reads the notes when there are any; otherwise it reads the entry
      // prompt after the app label.
      if(appObject.getNotes() != null && !appObject.getNotes().isEmpty())
        appNotesLayout.setContentDescription(getResources().getString(R.string.accessibility_notes)+ " " + getResources().getString(R.string.accessibility_for) + " "+ appObject.getLabel()+ ": " + appObject.getNotes());

      else
        appNotesLayout.setContentDescription(getResources().getString(R.string.accessibility_for) + " "+ appObject.getLabel()+ " "+ getResources().getString(R.string.type_here_to_enter_notes));

      // When editable, the whole notes row takes the caller's click and long-click listeners and a
      // selector background for touch feedback.
      if(isEditable){
        appNotesLayout.setOnClickListener(onClickListener);
        appNotesLayout.setOnLongClickListener(onLongClickListener);
        appNotesLayout.setBackgroundResource(R.drawable.app_selector);

        appNotes.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // The flags combine sentence capitalisation and multi-line entry, while the IME action
        // above puts a Done key on the keyboard.
        appNotes.setRawInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        appNotes.setMinLines(1);

        appNotes.setHint(getResources().getString(R.string.type_here_to_enter_notes));
        appNotes.setHintTextColor(Color.parseColor(themeForegroundColor));

        // Existing notes are drawn in italic, while an empty field shows the hint in a normal
        // typeface.
        if(appObject.getNotes() != null && !appObject.getNotes().isEmpty()) {
          //gets in italic
          appNotes.setTypeface(null, Typeface.ITALIC);
        }
        else {
          appNotes.setTypeface(null, Typeface.NORMAL);
        }
      }else{
        // In the read-only case, existing notes stay visible in italic on a row that ignores taps.
        // With no notes, the whole section is hidden because there is nothing to show.
        if(appObject.getNotes()!=null && !appObject.getNotes().isEmpty()) {
          appNotes.setTypeface(null, Typeface.ITALIC);
          appNotesLayout.setClickable(false);
          appNotesLayout.setLongClickable(false);
        }else{
          appNotesLayout.setVisibility(GONE);
        }
      }
      // The EditText itself is made non-clickable in both branches, so it does not take click or
      // long-click events.
      appNotes.setClickable(false);
      appNotes.setLongClickable(false);
    }else{
      appNotesLayout.setVisibility(GONE);
    }

    // The section appears only when both flags are true; if either is false, the whole block,
    // usage included, is hidden.
    if(thisNeedsToShowDates && thisNeedsToShowStatistics) {
      appTimeStatisticsLayout.setVisibility(VISIBLE);
      appTimeStatisticsLayout.setClickable(false);
      appTimeStatisticsLayout.setLongClickable(false);

      SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
      // These placeholders stay in place in demo mode. They are also reused in the accessibility
      // text further down.
      String dateOfInstallation = "0000/00/00";
      String dateOfLastUpdate = "0000/00/00";
      String dateLastUsed = "0000/00/00";

      // The installation time is passed to Date, which takes milliseconds since the epoch; the
      // pattern yields for example 2020/03/07.
      if(!demoMode)
        dateOfInstallation = dateFormat.format(new Date(appObject.getInstallationTime()));

      installed.setText(getResources().getString(R.string.installed) + dateOfInstallation);
      installed.setTextColor(Color.parseColor(themeForegroundColor));

      if(!demoMode) {
        long lastTimeUpdated = appObject.getLastTimeUpdated();

        //update time is sometimes earlier than installation time
        if (lastTimeUpdated < appObject.getInstallationTime())
          lastTimeUpdated = appObject.getInstallationTime();
        dateOfLastUpdate = dateFormat.format(new Date(lastTimeUpdated));
      }

      updated.setText(getResources().getString(R.string.updated) + dateOfLastUpdate);
      updated.setTextColor(Color.parseColor(themeForegroundColor));

      installed.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12 * Utils.mCategoryTextRatio * demoModeRatio);
      updated.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12 * Utils.mCategoryTextRatio * demoModeRatio);
      if(isUsageStatsAvailable) {
        if(!demoMode) {
          long lastTimeUsed = appObject.getLastTimeUsed();
          // As with the update date, a last-use time below the install time is raised to it. A
          // stored 0, for instance, shows the install date rather than the epoch.
          if (lastTimeUsed < appObject.getInstallationTime())
            lastTimeUsed = appObject.getInstallationTime();
          dateLastUsed = dateFormat.format(new Date(lastTimeUsed));
        }

        used.setText(getResources().getString(R.string.used) + dateLastUsed);

        usageLabel.setText(getResources().getString(R.string.in_foreground));

        long daysForeground = 0;
        long hoursForeground = 0;
        long minutesForeground = 0;

        if(!demoMode) {
          // The total is split into whole days plus the hours and minutes left over. For
          // 90,061,000 ms, toHours gives 25 and toMinutes gives 1501, so the result is days 1,
          // hours 25−24=1 and minutes 1501−1500=1.
          daysForeground = TimeUnit.MILLISECONDS.toDays(appObject.getTotalTimeInForeground());
          hoursForeground = TimeUnit.MILLISECONDS.toHours(appObject.getTotalTimeInForeground()) - TimeUnit.DAYS.toHours(TimeUnit.MILLISECONDS.toDays(appObject.getTotalTimeInForeground()));
          minutesForeground = TimeUnit.MILLISECONDS.toMinutes(appObject.getTotalTimeInForeground()) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(appObject.getTotalTimeInForeground()));
        }

        String timeForegroundString;
        // Apps flagged as ignored in usage stats show N/A, except in demo mode, where the zero
        // values are formatted instead.
        if(demoMode || !appObject.getIsIgnoredInUsageStats()) {
          timeForegroundString = "";

          // Each field is padded to two digits: values 1–9 get a leading zero, 10 and above print
          // as is, and zero or less prints 00. The example above becomes 01, 01, 01, each followed
          // by its localized unit.
          if (daysForeground > 0 && daysForeground < 10)
            timeForegroundString += "0" + daysForeground;
          else if (daysForeground > 0)
            timeForegroundString += daysForeground;
          else
            timeForegroundString += "00";
          timeForegroundString += getResources().getString(R.string.days) + ":";

          if (hoursForeground > 0 && hoursForeground < 10)
            timeForegroundString += "0" + hoursForeground;
          else if (hoursForeground > 0)
            timeForegroundString += hoursForeground;
          else
            timeForegroundString += "00";
          timeForegroundString += getResources().getString(R.string.hours) + ":";

          if (minutesForeground > 0 && minutesForeground < 10)
            timeForegroundString += "0" + minutesForeground;
          else if (minutesForeground > 0)
            timeForegroundString += minutesForeground;
          else
            timeForegroundString += "00";
          timeForegroundString += getResources().getString(R.string.minutes);
        }else
          timeForegroundString = "N/A";

        usageTime.setText(timeForegroundString);

        // A zero total leaves the field blank rather than dividing by zero and showing
        // Infinity or NaN.
        if (totalUsageTimeInForegroundMin != 0) {
          float percentage;
          if(!demoMode)
            percentage = ((float) appObject.getTotalTimeInForeground()) / (600 * totalUsageTimeInForegroundMin);
          else
            percentage = 0;
          if(demoMode || !appObject.getIsIgnoredInUsageStats())
            percentageUsage.setText(String.format(Locale.US, "%.2f", percentage) + " %");
          else
            percentageUsage.setText("N/A");
        } else {
          percentageUsage.setText("");
        }

        used.setTextColor(Color.parseColor(themeForegroundColor));
        usageLabel.setTextColor(Color.parseColor(themeForegroundColor));
        usageTime.setTextColor(Color.parseColor(themeForegroundColor));
        percentageUsage.setTextColor(Color.parseColor(themeForegroundColor));

        used.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12*Utils.mCategoryTextRatio * demoModeRatio);
        usageLabel.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12*Utils.mCategoryTextRatio * demoModeRatio);
        usageTime.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12*Utils.mCategoryTextRatio * demoModeRatio);
        percentageUsage.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12*Utils.mCategoryTextRatio * demoModeRatio);

        // This description uses the unpadded day, hour and minute counts, and it reads back
        // percentageUsage's text. It therefore has to be built after that text is set.
        appTimeStatisticsLayout.setContentDescription(appObject.getLabel() + " "+ getResources().getString(R.string.accessibility_installed) + " " + dateOfInstallation + ", "
                + getResources().getString(R.string.accessibility_updated) + " " + dateOfLastUpdate + ", "
                + getResources().getString(R.string.accessibility_used) + " " +  dateLastUsed + ", "
                + getResources().getString(R.string.accessibility_in_foreground) + " " + Long.toString(daysForeground) + " " + getResources().getString(R.string.accessibility_days) + " "
                + Long.toString(hoursForeground) + " " + getResources().getString(R.string.accessibility_hours) + " " + Long.toString(minutesForeground) + " " + getResources().getString(R.string.accessibility_minutes) + " " + percentageUsage.getText()
        );
      }else{
        // With no usage stats, the last-used line becomes INVISIBLE and keeps its space, while the
        // three usage fields become GONE and collapse.
        used.setVisibility(INVISIBLE);
        usageLabel.setVisibility(GONE);
        usageTime.setVisibility(GONE);
        percentageUsage.setVisibility(GONE);

        appTimeStatisticsLayout.setContentDescription(appObject.getLabel() + " "+ getResources().getString(R.string.accessibility_installed) + " " + dateOfInstallation + ", "
                + getResources().getString(R.string.accessibility_updated) + " " + dateOfLastUpdate);
      }
    }else{
      appTimeStatisticsLayout.setVisibility(GONE);
    }

    if (thisNeedsToShowAppInfo){
      appInfoLayout.setVisibility(VISIBLE);
      storeInfoLayout.setBackgroundResource(R.drawable.app_selector);
      storeInfoLayout.setOnClickListener(onClickListener);
      storeInfoLayout.setOnLongClickListener(onLongClickListener);

      // The system info-details icon is decoded into a fresh bitmap drawable, and mutate gives it
      // its own state before the colour filter is applied.
      Drawable imageDrawableStoreInfo = new BitmapDrawable(Resources.getSystem(),
              BitmapFactory.decodeResource(getResources(), android.R.drawable.ic_menu_info_details)).mutate();

      imageDrawableStoreInfo = Utils.getSizedDrawableForImage(imageDrawableStoreInfo, 0.35f * demoModeRatio);
      // MULTIPLY blends the theme colour into the icon's pixels, tinting it to match the text.
      imageDrawableStoreInfo.setColorFilter(Color.parseColor(themeForegroundColor), PorterDuff.Mode.MULTIPLY);

      imageStoreInfo.setImageDrawable(imageDrawableStoreInfo);

      getStoreInfo.setText(getResources().getString(R.string.store));
      getStoreInfo.setTextColor(Color.parseColor(themeForegroundColor));

      deviceInfoLayout.setBackgroundResource(R.drawable.app_selector);
      deviceInfoLayout.setOnClickListener(onClickListener);
      deviceInfoLayout.setOnLongClickListener(onLongClickListener);

      // The same tinted, sized drawable instance is given to both image views, so both buttons
      // show an identical icon.
      imageDeviceInfo.setImageDrawable(imageDrawableStoreInfo);
      getDeviceInfo.setText(getResources().getString(R.string.device));
      getDeviceInfo.setTextColor(Color.parseColor(themeForegroundColor));

      getStoreInfo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12*Utils.mCategoryTextRatio * demoModeRatio);
      getDeviceInfo.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12*Utils.mCategoryTextRatio * demoModeRatio);
    }else{
      appInfoLayout.setVisibility(GONE);
    }
    // These descriptions are set even when the app-info section is hidden, so they always name the
    // current app.
    deviceInfoLayout.setContentDescription(appObject.getLabel() + " " + getResources().getString(R.string.accessibility_image_button_device));
    storeInfoLayout.setContentDescription(appObject.getLabel() + " "+ getResources().getString(R.string.accessibility_image_button_store));
  }
}
