/*
 * Lets the user search installed apps by label and notes text, then returns the chosen app and an
 * action code to the calling activity through setResult before finishing. Each text edit or
 * criteria toggle records the request in the shared SearchData, and isSearchNeeded decides whether
 * an ExecuteSearch task starts now; while one runs, new requests only update the Next fields, and
 * the task's onPostExecute either starts the latest request or publishes its results to the list
 * adapter. Both criteria are saved in default shared preferences on each toggle and reloaded in
 * onResume. The help dialog is shown from a Timer and only while a flag set between onResume and
 * onPause is true.
 */
package com.obnelia.categorizer;

import android.app.Activity;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Pair;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListPopupWindow;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.os.ConfigurationCompat;

import com.obnelia.categorizer.AdaptersAndDisplay.AppFromSearchListAdapter;
import com.obnelia.categorizer.AdaptersAndDisplay.MenuListAdapter;
import com.obnelia.categorizer.AlertDialogs.AlertDialogHelpMessage;
import com.obnelia.categorizer.AppDataObjects.AppObject;
import com.obnelia.categorizer.Utils.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the help-dialog callback so the dialog's "don't show again" choice is stored here.
 * The launching intent supplies the Utils colors and the "Show help" flag.
 */
public class SearchActivity extends Activity implements AlertDialogHelpMessage.OnAlertDialogHelpMessage
{
    // Preference keys for the search criteria.
    public static final String APP_LABEL_SEARCH_CRITERIA_ON= "App label search";
    /**
     * Each key seeds all three stage flags (Searched, Now, Next) of its criterion, and the
     * criteria TextViews write the key back on every toggle.
     */
    public static final String APP_NOTES_SEARCH_CRITERIA_ON= "App notes search";

    /**
     * Pending help-dialog timer, replaced on each showSearchHelpDialog call and cancelled and
     * cleared by onPause or by its own task once it fires, so non-null means a dialog may still be
     * scheduled.
     */
    private Timer mTimerShowHelpDialogSearchWindow= null;
    /**
     * onActivityResult reads the recognizer matches only when the result carries this code and
     * RESULT_OK.
     */
    private static final int VOICE_RECOGNITION_REQUEST_CODE = 1234;
    // True if safe to commit a Dialog.
    private boolean mSafeToCommitADialog;
    /**
     * Read from the "Show help" extra, true when the extra is absent; when true, onCreate
     * schedules the help dialog with the 2000 ms delay.
     */
    boolean mbShowHelp;
    // ISO 2 language selected to categorize.
    String msLangISO2;
    /**
     * Displays mDataToSearch.mAppsFound; onPostExecute refills that list and sets the adapter on
     * mAppSearchListView again to redraw it.
     */
    AppFromSearchListAdapter mAppFromSearchListAdapter;
    ListView mAppSearchListView;
    EditText mEditText;
    TextView mAppLabelCriteria;
    TextView mAppNotesCriteria;

    View.OnClickListener mOnAppClickListener;
    View.OnLongClickListener mOnAppLongClickListener;
    /**
     * Holds the latest started task so onPause can cancel it. A new task normally starts only
     * after the previous one finished, because isSearchNeeded returns false while any Now differs
     * from its Searched.
     */
    private android.os.AsyncTask mExecuteSearchAsyncTask;
    /**
     * The only SearchData instance; the text watcher, the criteria clicks, onPause and
     * onPostExecute change it inside synchronized (mDataToSearch).
     */
    SearchData mDataToSearch;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);

        // Portrait only.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Intent launchingIntent = getIntent();
        mbShowHelp = launchingIntent.getBooleanExtra("Show help", true);
        // Set the app colors for the Utils class before any view is styled.
        Utils.setAppAndWidgetColor(
                launchingIntent.getStringExtra("App color for Utils"),
                launchingIntent.getStringExtra("Light BG color for Utils"),
                launchingIntent.getStringExtra("Dark BG color for Utils"),
                launchingIntent.getStringExtra("Divider color for Utils"),
                launchingIntent.getStringExtra("Neutral text color for Utils"),
                launchingIntent.getStringExtra("Widget background color for Utils"),
                launchingIntent.getStringExtra("Widget text color for Utils"));

        // Get the preferences, so they are available here.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // All text stages start null, so the first typed text takes the nothing-searched-yet
        // branch of isSearchNeeded. Each criterion's three flags come from one preference, so they
        // start equal and no criteria change is pending; with no stored value both criteria start
        // on.
        mDataToSearch= new SearchData(null, null, null,
                prefs.getBoolean(APP_LABEL_SEARCH_CRITERIA_ON, true),
                prefs.getBoolean(APP_LABEL_SEARCH_CRITERIA_ON, true),
                prefs.getBoolean(APP_LABEL_SEARCH_CRITERIA_ON, true),
                prefs.getBoolean(APP_NOTES_SEARCH_CRITERIA_ON, true),
                prefs.getBoolean(APP_NOTES_SEARCH_CRITERIA_ON, true),
                prefs.getBoolean(APP_NOTES_SEARCH_CRITERIA_ON, true));
        // Used only as the second language handed to the speech recognizer; falls back to the
        // Utils default when the preference was never stored.
        msLangISO2= prefs.getString("Language ISO 2 to categorize",
                Utils.getDefaultValueForLanguageToCategorize());

        View searchMainLayout= findViewById(R.id.searchMainLayout);
        searchMainLayout.setBackgroundColor(
                Color.parseColor(Utils.setAlphaForStringColor(Utils.appColor, 15)));

        View colorLayout= findViewById(R.id.colorLayout);
        colorLayout.setBackgroundColor(Color.parseColor(Utils.darkAppBackgroundColor));
        View whiteLayout= findViewById(R.id.whiteLayout);
        whiteLayout.setBackgroundColor(Color.parseColor(Utils.fullTransparent));
        View appFoundLayout= findViewById(R.id.appFoundLayout);
        appFoundLayout.setBackgroundColor(Color.parseColor(Utils.fullTransparent));
        View textToSearchLayout= findViewById(R.id.textToSearch);
        textToSearchLayout.setBackgroundColor(Color.parseColor(Utils.fullTransparent));
        ImageView dividerTop= findViewById(R.id.imageView18);
        dividerTop.setBackgroundResource(R.drawable.horizontal_list_divider);
        ImageView dividerBottom= findViewById(R.id.imageView19);
        dividerBottom.setBackgroundResource(R.drawable.horizontal_list_divider);

        // Must run before the adapter is built, because the adapter receives mOnAppClickListener
        // and mOnAppLongClickListener, which are still null until this call.
        createViewListeners();

        // Create the app list adapter.
        mAppFromSearchListAdapter= new AppFromSearchListAdapter(
                getApplicationContext(),
                mDataToSearch.mAppsFound,
                false,
                mDataToSearch.mbInAppNotesSearched, // True if showing notes too
                mOnAppClickListener,
                mOnAppLongClickListener);
        // The adapter starts with the empty mAppsFound list and the stored notes flag; it shows
        // rows only after the first search completes.
        mAppSearchListView= findViewById(R.id.appsFound);
        mAppSearchListView.setAdapter(mAppFromSearchListAdapter);

        mEditText = findViewById(R.id.textToSearch);
        mEditText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        mEditText.setTextColor(Color.parseColor(Utils.appColor));
        // DONE is the action the editor listeners set in onResume and onAlertDialogHelpMessage
        // check for before hiding the keyboard.
        mEditText.setImeOptions(EditorInfo.IME_ACTION_DONE);
        mEditText.setRawInputType(InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        mEditText.setMinLines(1);
        mEditText.setMaxLines(1);
        mEditText.setHintTextColor(Color.parseColor(Utils.neutralTextColor));
        // Every edit is a search request; only onTextChanged acts, so pasting or deleting counts
        // the same as typing.
        mEditText.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Lock, as a finishing search task also updates the mDataToSearch structure.
                synchronized (mDataToSearch)
                {
                    // Next always takes the latest text, even while a search runs, so the task
                    // that finishes later can pick it up. Example: typing "m" then "ma" quickly;
                    // "m" starts a task with Now "m", "ma" only sets Next because Now "m" differs
                    // from Searched null, and when the "m" task finishes, onPostExecute sees Next
                    // differ and starts "ma" instead of showing the "m" results.
                    mDataToSearch.msTextSearchNext= s.toString();
                    if (mDataToSearch.isSearchNeeded())
                    {
                        // Setting Now before the task starts makes isSearchNeeded report a running
                        // search until onPostExecute copies Now into Searched. The task captures
                        // these values at construction, so later edits cannot change the query it
                        // runs.
                        mDataToSearch.msTextSearchNow= mDataToSearch.msTextSearchNext;
                        // Some text change has required execution of the search again.
                        mExecuteSearchAsyncTask= new ExecuteSearch(
                                getApplicationContext(),
                                mDataToSearch.msTextSearchNow,
                                mDataToSearch.mbInAppLabelsSearchNow,
                                mDataToSearch.mbInAppNotesSearchNow).
                                executeOnExecutor(
                                        AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable s)
            {

            }
        });

        ImageButton backButton = findViewById(R.id.backButton);
        // mutate() gives this button its own drawable state, so the MULTIPLY tint does not reach
        // other users of the same drawable resource.
        backButton.getDrawable().mutate().setColorFilter(Color.parseColor(Utils.appColor), PorterDuff.Mode.MULTIPLY);
        backButton.setBackgroundResource(R.drawable.app_selector);
        backButton.setContentDescription(getResources().getString(R.string.accessibility_back));
        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Hide the keyboard, then close after a short delay.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
                (new Handler()).postDelayed(new Runnable()
                {
                    public void run()
                    {
                        // No setResult is called on this path, so the caller receives
                        // RESULT_CANCELED, unlike the app-click paths.
                        finish();
                    }
                }, 200);
            }
        });

        ImageButton helpButton = findViewById(R.id.helpButton);
        helpButton.getDrawable().mutate().setColorFilter(Color.parseColor(Utils.appColor), PorterDuff.Mode.MULTIPLY);
        helpButton.setBackgroundResource(R.drawable.app_selector);
        helpButton.setContentDescription(getResources().getString(R.string.accessibility_help));
        // Passing true shows the dialog with no delay and tells the dialog it was opened from this
        // button.
        helpButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Show the help dialog.
                showSearchHelpDialog(true);
            }
        });

        ImageButton voiceSearchButton = findViewById(R.id.voiceSearchButton);
        // Without a recognition service the button is INVISIBLE rather than GONE, so it keeps its
        // space in the layout and never gets a click listener.
        if (!SpeechRecognizer.isRecognitionAvailable(this))
        {
            voiceSearchButton.setVisibility(View.INVISIBLE);
        }
        else
        {
            voiceSearchButton.setVisibility(View.VISIBLE);
            voiceSearchButton.getDrawable().mutate().setColorFilter(Color.parseColor(Utils.appColor), PorterDuff.Mode.MULTIPLY);
            voiceSearchButton.setBackgroundResource(R.drawable.app_selector);
            voiceSearchButton.setContentDescription(getResources().getString(R.string.accessibility_voice_search));
            voiceSearchButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    Intent intent= new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                    String languageISO2 = "en"; // English
                    // Languages passed: english, the language selected in the preferences
                    // and the device language.
                    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, new String[] {languageISO2, msLangISO2,
                            ConfigurationCompat.getLocales(Resources.getSystem().getConfiguration()).get(0).getDisplayName()});
                    // FREE_FORM selects the recognizer model for dictation-style speech rather
                    // than short web-search phrases.
                    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                            RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                    intent.putExtra(RecognizerIntent.EXTRA_PROMPT,
                            getResources().getString(R.string.voice_searching));

                    // The result returns to onActivityResult under this request code, where its
                    // first match becomes the search text.
                    startActivityForResult(intent, VOICE_RECOGNITION_REQUEST_CODE);
                }
            });
        }

        mAppLabelCriteria = findViewById(R.id.labelCriteria);
        mAppLabelCriteria.setText(getResources().getString(R.string.search_in_labels));
        mAppLabelCriteria.setTextColor(Color.parseColor(Utils.appColor));
        mAppLabelCriteria.setBackgroundResource(R.drawable.app_selector);
        mAppLabelCriteria.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Lock, as a finishing search task also updates the mDataToSearch structure.
                synchronized (mDataToSearch)
                {
                    // Only the Next flag flips; Now changes below only if a search starts, so a
                    // toggle made while a search runs waits for onPostExecute to pick it up.
                    if (!mDataToSearch.mbInAppLabelsSearchNext)
                    {
                        mDataToSearch.mbInAppLabelsSearchNext = true;
                    }
                    else
                    {
                        mDataToSearch.mbInAppLabelsSearchNext = false;
                    }
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor editor = prefs.edit();
                    // The choice is saved at once, so onResume and the next launch restore it even
                    // if no search ever ran with it.
                    editor.putBoolean(APP_LABEL_SEARCH_CRITERIA_ON, mDataToSearch.mbInAppLabelsSearchNext);
                    editor.apply();
                    // Shows the new labels choice alongside the notes value of the current
                    // request, so the bold state follows the tap immediately.
                    setLabelsCriteria(mDataToSearch.mbInAppLabelsSearchNext,
                            mDataToSearch.mbInAppNotesSearchNow);
                    // Example with "map" searched and labels on: a tap sets Next false; Now and
                    // Searched are both true, so the labels branch returns true, Now becomes false
                    // and "map" is searched in notes only. A second tap before it finishes sets
                    // Next true, but Now false differs from Searched true, so nothing starts here
                    // and onPostExecute later launches the labels-on search.
                    if (mDataToSearch.isSearchNeeded())
                    {
                        mDataToSearch.mbInAppLabelsSearchNow= mDataToSearch.mbInAppLabelsSearchNext;
                        // The criteria change has required execution of the search again.
                        mExecuteSearchAsyncTask= new ExecuteSearch(
                                getApplicationContext(),
                                mDataToSearch.msTextSearchNow,
                                mDataToSearch.mbInAppLabelsSearchNow,
                                mDataToSearch.mbInAppNotesSearchNow).
                                executeOnExecutor(
                                        AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            }
        });

        mAppNotesCriteria= findViewById(R.id.notesCriteria);
        mAppNotesCriteria.setText(getResources().getString(R.string.search_in_notes));
        mAppNotesCriteria.setTextColor(Color.parseColor(Utils.appColor));
        mAppNotesCriteria.setBackgroundResource(R.drawable.app_selector);
        mAppNotesCriteria.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Lock, as a finishing search task also updates the mDataToSearch structure.
                synchronized (mDataToSearch)
                {
                    // Mirrors the labels toggle, using the notes flags and
                    // APP_NOTES_SEARCH_CRITERIA_ON.
                    if (!mDataToSearch.mbInAppNotesSearchNext)
                    {
                        mDataToSearch.mbInAppNotesSearchNext = true;
                    }
                    else
                    {
                        mDataToSearch.mbInAppNotesSearchNext = false;
                    }
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putBoolean(APP_NOTES_SEARCH_CRITERIA_ON, mDataToSearch.mbInAppNotesSearchNext);
                    editor.apply();
                    // Here the labels side shows Now while the notes side shows the new Next
                    // value.
                    setLabelsCriteria(mDataToSearch.mbInAppLabelsSearchNow,
                            mDataToSearch.mbInAppNotesSearchNext);
                    if (mDataToSearch.isSearchNeeded())
                    {
                        mDataToSearch.mbInAppNotesSearchNow= mDataToSearch.mbInAppNotesSearchNext;
                        // The criteria change has required execution of the search again.
                        mExecuteSearchAsyncTask= new ExecuteSearch(
                                getApplicationContext(),
                                mDataToSearch.msTextSearchNow,
                                mDataToSearch.mbInAppLabelsSearchNow,
                                mDataToSearch.mbInAppNotesSearchNow).
                                executeOnExecutor(
                                        AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                }
            }
        });

        // Automatic help uses the 2000 ms delay; it is still skipped if the help fragment is
        // already present or the activity paused before the timer fires.
        if (mbShowHelp)
        {
            showSearchHelpDialog(false);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Guarded by the activity's own monitor because the help TimerTask reads this flag on the
        // timer thread.
        synchronized (this)
        {
            mSafeToCommitADialog= true;
        }

        // Reload the search criteria from the preferences.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Resets every stage of both criteria to the stored values, so after a pause no criteria
        // change counts as pending; the text stages and the results keep their values.
        mDataToSearch.SetBools(prefs.getBoolean(APP_LABEL_SEARCH_CRITERIA_ON, true),
                prefs.getBoolean(APP_LABEL_SEARCH_CRITERIA_ON, true),
                prefs.getBoolean(APP_LABEL_SEARCH_CRITERIA_ON, true),
                prefs.getBoolean(APP_NOTES_SEARCH_CRITERIA_ON, true),
                prefs.getBoolean(APP_NOTES_SEARCH_CRITERIA_ON, true),
                prefs.getBoolean(APP_NOTES_SEARCH_CRITERIA_ON, true));
        // Shows the Searched flags, which after SetBools equal Now and Next.
        setLabelsCriteria(mDataToSearch.mbInAppLabelsSearched,
                mDataToSearch.mbInAppNotesSearched);

        // Focus the edit text with a delay, showing the keyboard if the app list is empty.
        mEditText.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                // Runs 300 ms after resume; re-enables focus and places the cursor after any text
                // already in the box.
                mEditText.setEnabled(true);
                mEditText.setFocusable(true);
                mEditText.setFocusableInTouchMode(true);
                mEditText.setCursorVisible(true);
                mEditText.requestFocus();
                mEditText.setSelection(mEditText.length());

                // setRawInputType replaces the whole input type set in onCreate, so the
                // cap-sentences and multi-line flags no longer apply from here on.
                mEditText.setRawInputType(InputType.TYPE_TEXT_VARIATION_FILTER);

                // The keyboard appears only when the list is empty, e.g. on first entry; returning
                // while results are listed leaves it closed.
                if (mAppFromSearchListAdapter.getCount() == 0)
                {
                    // Show the keyboard automatically if there are no apps.
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(mEditText, InputMethodManager.SHOW_IMPLICIT);
                }
                // Returns true only for DONE, consuming that action after hiding the keyboard; any
                // other action returns false so default handling proceeds.
                mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
                {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
                    {
                        boolean bActionChosen= false;
                        if (actionId == EditorInfo.IME_ACTION_DONE)
                        {
                            // Hide the keyboard.
                            InputMethodManager imm = (InputMethodManager) getSystemService(
                                    Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
                            bActionChosen= true;
                        }
                        return bActionChosen;
                    }
                });
            }
        }, 300);
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Passing true interrupts the background query if it is running; a cancelled AsyncTask
        // calls onCancelled instead of onPostExecute, so its results never reach the list.
        if (mExecuteSearchAsyncTask != null)
        {
            mExecuteSearchAsyncTask.cancel(true);
            // The cancelled search counts as never started, so the next change searches again.
            synchronized (mDataToSearch)
            {
                // Only onPostExecute advances Searched, so without this rollback Now would stay
                // ahead of Searched and the running-search guard in isSearchNeeded would block
                // every later request. Next is kept, so later edits or toggles compare against it.
                mDataToSearch.msTextSearchNow= mDataToSearch.msTextSearched;
                mDataToSearch.mbInAppLabelsSearchNow= mDataToSearch.mbInAppLabelsSearched;
                mDataToSearch.mbInAppNotesSearchNow= mDataToSearch.mbInAppNotesSearched;
            }
        }
        synchronized (this)
        {
            mSafeToCommitADialog= false;
        }
        // Stop the timer for the help dialog, if there was one.
        if(mTimerShowHelpDialogSearchWindow!= null)
        {
            // Cancelling here drops a help dialog still waiting to fire; even a task already
            // running would find mSafeToCommitADialog false and not show it.
            mTimerShowHelpDialogSearchWindow.cancel();
            mTimerShowHelpDialogSearchWindow = null;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Other request codes and cancelled recognitions go straight to the superclass.
        if (requestCode == VOICE_RECOGNITION_REQUEST_CODE && resultCode == RESULT_OK)
        {
            ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            // Only the first match, the recognizer's highest-ranked one, is used; setting it as
            // the text fires the TextWatcher, which starts the search as if typed.
            if (!matches.isEmpty())
            {
                mEditText.setText(matches.get(0));
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Both listeners map the clicked row view back to its list position with getPositionForView
     * before looking up the AppObject.
     */
    private void createViewListeners()
    {
        // Define the listener that receives the app clicks.
        mOnAppClickListener= new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                // The position is read now, while the row is attached; the item itself is looked
                // up 200 ms later inside the Runnable.
                final int position= mAppSearchListView.getPositionForView(v);
                // Hide the keyboard, then return after a short delay.
                InputMethodManager imm= (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
                (new Handler()).postDelayed(new Runnable()
                {
                    public void run()
                    {
                        // Get the list element clicked.
                        AppObject appSelected= (AppObject) mAppSearchListView.getItemAtPosition(position);

                        // Return the selected app so the main activity scrolls to that app position.
                        if (appSelected!= null)
                        {
                            // Extras name the app by package and activity and give its first
                            // category, or the "not categorized" string when it has none. A null
                            // item skips setResult, and finish() then returns RESULT_CANCELED.
                            Intent data = new Intent();
                            data.putExtra("App package to scroll app list",
                                    appSelected.getPackageName());
                            data.putExtra("App activity to scroll app list",
                                    appSelected.getActivityName());
                            String sCategoryInGroup= appSelected.getCategories().isEmpty()?
                                    getResources().getString(R.string.not_categorized):appSelected.getCategories().get(0);
                            data.putExtra("App first category to scroll app list", sCategoryInGroup);
                            // A plain tap sends 5 under "Action"; the long-click popup options
                            // send 2, 4 or 3 under the same key instead.
                            data.putExtra("Action", 5);
                            setResult(RESULT_OK, data);
                        }
                        // Return to the Main Activity.
                        finish();
                    }
                }, 200);
            }
        };
        // Opens a popup of options for the long-pressed row's app; it always returns true, even
        // when no item is found at that position, so a normal click is not delivered as well.
        mOnAppLongClickListener= new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(final View v)
            {
                // Get the list element clicked.
                final int position= mAppSearchListView.getPositionForView( v);
                final AppObject appSelected= (AppObject) mAppSearchListView.getItemAtPosition(position);

                // Generate the pop up menu for the long click with the options for the element selected.
                if (appSelected!= null)
                {
                    // Generate a list with the pop up menu items to choose to see the current
                    // app in main list, widget, etc.
                    final ArrayList<Pair<String,Boolean>> listOfAppPopUpMenuOptions= new ArrayList<>();
                    // onItemClick identifies the chosen option by comparing its label text, not
                    // its index, so the entries can be reordered without changing the click
                    // handling.
                    listOfAppPopUpMenuOptions.add(new Pair<>(getResources().getString(R.string.see_app_in_edit), false));
                    listOfAppPopUpMenuOptions.add(new Pair<>("", true));
                    listOfAppPopUpMenuOptions.add(new Pair<>(getResources().getString(R.string.see_app_in_widget), false));
                    listOfAppPopUpMenuOptions.add(new Pair<>("", true));
                    listOfAppPopUpMenuOptions.add(new Pair<>(getResources().getString(R.string.see_app_in_main), false));
                    // The popup uses the application context and the pressed row as anchor; its
                    // adapter receives the option list, the app color and the app's icon drawable
                    // obtained through Utils.
                    final ListPopupWindow popUpListPopAppOptions = new ListPopupWindow(getApplicationContext());
                    popUpListPopAppOptions.setAdapter(new MenuListAdapter(
                            getApplicationContext(),
                            listOfAppPopUpMenuOptions,
                            Color.parseColor(Utils.appColor),
                            Utils.getSizedDrawableForImage(Utils.getRawDrawableFromDeviceForActivity(
                                    getApplicationContext(),
                                    appSelected.getPackageName(),
                                    (String) appSelected.getActivityName(),
                                    appSelected.getAppIconResource()), 0.45f)));
                    popUpListPopAppOptions.setAnchorView(v);
                    popUpListPopAppOptions.setModal(true);
                    popUpListPopAppOptions.setBackgroundDrawable(Utils.getBackgroundDrawable(
                            getApplicationContext(), Utils.lightAppBackgroundColor));
                    popUpListPopAppOptions.setListSelector(ContextCompat.getDrawable(
                            getApplicationContext(), R.drawable.app_selector));
                    // Define the width of the pop up menu. The height is calculated so
                    // it displays all the options.
                    popUpListPopAppOptions.setWidth((int) (v.getWidth()*0.7f));
                    // Width is 70% of the row, e.g. a 600 px row gives 420 px, and the popup is
                    // shifted horizontally by one row height, e.g. 96 px for a 96 px row.
                    popUpListPopAppOptions.setHorizontalOffset(v.getHeight());
                    popUpListPopAppOptions.setOnItemClickListener(new AdapterView.OnItemClickListener()
                    {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View clickedView,
                                                int position, long id)
                        {
                            // Taps arriving once the activity is finishing or destroyed are
                            // ignored, so no second result or finish is posted.
                            if (SearchActivity.this.isDestroyed() || SearchActivity.this.isFinishing())
                            {
                                return;
                            }
                            String sCategoryInGroup;
                            // Return the selected app so the main activity scrolls to that app
                            // position in the group it can find the app.
                            Intent data = new Intent();
                            data.putExtra("App package to scroll app list",
                                    appSelected.getPackageName());
                            data.putExtra("App activity to scroll app list",
                                    appSelected.getActivityName());
                            sCategoryInGroup= appSelected.getCategories().isEmpty()?
                                    getResources().getString(R.string.not_categorized):appSelected.getCategories().get(0);
                            data.putExtra("App first category to scroll app list", sCategoryInGroup);

                            // Each matched option stores its own Action value, dismisses the popup
                            // and sets this flag; a label matching none of the three leaves the
                            // popup open and returns nothing.
                            boolean bActionChosen= false;
                            // The position indexes listOfAppPopUpMenuOptions, the list given to
                            // the popup adapter.
                            if (listOfAppPopUpMenuOptions.get(position).first.
                                    equalsIgnoreCase(getResources().getString(R.string.see_app_in_edit)))
                            {
                                // Return to the Main Activity.
                                bActionChosen= true;
                                data.putExtra("Action", 2);
                                // Close the popUp menu for the app.
                                popUpListPopAppOptions.dismiss();
                            }
                            else if (listOfAppPopUpMenuOptions.get(position).first.
                                    equalsIgnoreCase(getResources().getString(R.string.see_app_in_widget)))
                            {
                                // Return to the Main Activity.
                                bActionChosen= true;
                                data.putExtra("Action", 4);
                                // Close the popUp menu for the app.
                                popUpListPopAppOptions.dismiss();
                            }
                            else if (listOfAppPopUpMenuOptions.get(position).first.
                                    equalsIgnoreCase(getResources().getString(R.string.see_app_in_main)))
                            {
                                // Return to the Main Activity.
                                bActionChosen= true;
                                data.putExtra("Action", 3);
                                // Close the popUp menu for the app.
                                popUpListPopAppOptions.dismiss();
                            }

                            // The delayed Runnable captures data, so setResult happens only 200 ms
                            // later, immediately before finish.
                            if (bActionChosen)
                            {
                                // Hide the keyboard, then return after a short delay.
                                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
                                (new Handler()).postDelayed(new Runnable()
                                {
                                    public void run()
                                    {
                                        setResult(RESULT_OK, data);
                                        finish();
                                    }
                                }, 200);
                            }
                        }
                    });
                    popUpListPopAppOptions.show();
                }
                // Consume the long click.
                return true;
            }
        };
    }

    /**
     * Selected criteria are drawn bold at 14.4 dip (12 × 1.2), unselected ones plain at 12 dip,
     * each with a spoken description ending in selected or unselected. The hint then names the
     * active criteria, e.g. labels on and notes off gives the labels-only hint, and asks for a
     * choice when both are off.
     */
    private void setLabelsCriteria(boolean bInAppLabels, boolean bInAppNotes)
    {
        if (bInAppLabels)
        {
            mAppLabelCriteria.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.f* 1.2f);
            mAppLabelCriteria.setTypeface(Typeface.DEFAULT_BOLD);
            mAppLabelCriteria.setContentDescription(getResources().getString(R.string.accessibility_search) + " " +
                    getResources().getString(R.string.accessibility_in) + " " +
                    getResources().getString(R.string.accessibility_labels) + ". " +
                    getResources().getString(R.string.accessibility_selected));
        }
        else
        {
            mAppLabelCriteria.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.f);
            mAppLabelCriteria.setTypeface(Typeface.DEFAULT);
            mAppLabelCriteria.setContentDescription(getResources().getString(R.string.accessibility_search) + " " +
                    getResources().getString(R.string.accessibility_in) + " " +
                    getResources().getString(R.string.accessibility_labels) + ". " +
                    getResources().getString(R.string.accessibility_unselected));
        }
        if (bInAppNotes)
        {
            mAppNotesCriteria.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.f* 1.2f);
            mAppNotesCriteria.setTypeface(Typeface.DEFAULT_BOLD);
            mAppNotesCriteria.setContentDescription(getResources().getString(R.string.accessibility_search) + " " +
                    getResources().getString(R.string.accessibility_in) + " " +
                    getResources().getString(R.string.accessibility_notes) + ". " +
                    getResources().getString(R.string.accessibility_selected));
        }
        else
        {
            mAppNotesCriteria.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.f);
            mAppNotesCriteria.setTypeface(Typeface.DEFAULT);
            mAppNotesCriteria.setContentDescription(getResources().getString(R.string.accessibility_search) + " " +
                    getResources().getString(R.string.accessibility_in) + " " +
                    getResources().getString(R.string.accessibility_notes) + ". " +
                    getResources().getString(R.string.accessibility_unselected));
        }
        // Change the hint depending what is checked.
        if (bInAppLabels && bInAppNotes)
        {
            mEditText.setHint(getResources().getString(R.string.hint_search_in_labels_and_notes));
        }
        else if (bInAppLabels)
        {
            mEditText.setHint(getResources().getString(R.string.hint_search_in_labels));
        }
        else if (bInAppNotes)
        {
            mEditText.setHint(getResources().getString(R.string.hint_search_in_notes));
        }
        else
        {
            mEditText.setHint(getResources().getString(R.string.hint_select_search_criteria));
        }
    }

    @Override
    public void onAlertDialogHelpMessage(boolean bCancelled, boolean bDontShowAgain, String sHelpType)
    {
        // Store the preference only if the dialog was not cancelled.
        if (!bCancelled)
        {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            SharedPreferences.Editor editor = prefs.edit();
            // Handles all three help types the dialog defines, though this activity opens only the
            // search one. Each stores the inverse of the checkbox, so ticking "don't show again"
            // writes false.
            if (sHelpType.equalsIgnoreCase(AlertDialogHelpMessage.MainWindowHelp))
            {
                editor.putBoolean("Show main window help dialog", !bDontShowAgain);
            }
            else if (sHelpType.equalsIgnoreCase(AlertDialogHelpMessage.EditWindowHelp))
            {
                editor.putBoolean("Show edit window help dialog", !bDontShowAgain);
            }
            else if (sHelpType.equalsIgnoreCase(AlertDialogHelpMessage.SearchWindowHelp))
            {
                editor.putBoolean("Show search window help dialog", !bDontShowAgain);
            }
            // An unrecognised help type still reaches apply() with nothing changed.
            editor.apply();
        }

        // If the app list is empty, focus the edit text and show the keyboard with a delay.
        if (mAppFromSearchListAdapter.getCount()== 0)
        {
            // Same focus steps as in onResume, but the keyboard is always requested because the
            // empty-list check was made before posting.
            mEditText.postDelayed(new Runnable()
            {
                @Override
                public void run()
                {
                    mEditText.setEnabled(true);
                    mEditText.setFocusable(true);
                    mEditText.setFocusableInTouchMode(true);
                    mEditText.setCursorVisible(true);
                    mEditText.requestFocus();
                    mEditText.setSelection(mEditText.length());

                    mEditText.setRawInputType(InputType.TYPE_TEXT_VARIATION_FILTER);

                    // Show the keyboard automatically if there are no apps.
                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(mEditText, InputMethodManager.SHOW_IMPLICIT);

                    // Registers the same DONE handling as onResume; setting it again replaces the
                    // earlier listener.
                    mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener()
                    {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
                        {
                            boolean bActionChosen= false;
                            if (actionId == EditorInfo.IME_ACTION_DONE)
                            {
                                // Hide the keyboard.
                                InputMethodManager imm = (InputMethodManager) getSystemService(
                                        Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
                                bActionChosen= true;
                            }
                            return bActionChosen;
                        }
                    });
                }
            }, 300);
        }
    }

    /**
     * Does nothing while a fragment tagged FRAGMENT_NAME is attached; otherwise replaces any
     * pending timer with a new one.
     */
    private void showSearchHelpDialog(final boolean bFromMenuButton)
    {
        FragmentManager fragmentMgr = getFragmentManager();
        Fragment prev= fragmentMgr.findFragmentByTag(AlertDialogHelpMessage.FRAGMENT_NAME);
        if (prev!= null)
        {
            // The dialog is already shown, do nothing.
            return;
        }
        // 2000 ms for the automatic help at start, 0 ms when the help button asked for it.
        long milliSeconds= 2000;
        if (bFromMenuButton)
        {
            milliSeconds= 0;
        }
        // The task runs on the timer's own thread. onPause cancels the timer, and so does a newer
        // request or the task itself once it runs, which ends the timer's thread.
        if (mTimerShowHelpDialogSearchWindow!= null)
        {
            mTimerShowHelpDialogSearchWindow.cancel();
        }
        mTimerShowHelpDialogSearchWindow= new Timer();
        mTimerShowHelpDialogSearchWindow.schedule(new TimerTask()
        {
            @Override
            public void run()
            {
                // The timer thread can fire after the activity ended; returning then avoids using
                // the fragment manager of a finished activity.
                if (SearchActivity.this.isDestroyed() || SearchActivity.this.isFinishing())
                {
                    return;
                }
                // Reads the field into a local first because onPause on the main thread can set it
                // to null meanwhile. Cancelling from inside the task lets this run finish and then
                // ends the timer's thread.
                Timer timer= mTimerShowHelpDialogSearchWindow;
                if (timer!= null)
                {
                    timer.cancel();
                }
                mTimerShowHelpDialogSearchWindow= null;
                AlertDialogHelpMessage alertDialogHelpMessage =
                        AlertDialogHelpMessage.newInstance(AlertDialogHelpMessage.SearchWindowHelp,
                                bFromMenuButton);
                alertDialogHelpMessage.setStyle(DialogFragment.STYLE_NORMAL, R.style.Base_Theme_AppCompat_Light_Dialog);
                // Checking the flag and calling show under the same lock keeps onPause from
                // clearing the flag between the check and the commit.
                synchronized (SearchActivity.this) {
                    if (mSafeToCommitADialog) {
                        alertDialogHelpMessage.show(getFragmentManager(), AlertDialogHelpMessage.FRAGMENT_NAME);
                    }
                }
            }
        }, milliSeconds);
    }

    /**
     * Runs one app search off the main thread with the text and criteria captured at construction;
     * onPostExecute then decides whether to publish the result or start a newer search.
     */
    class ExecuteSearch extends AsyncTask<Void, Void, List<AppObject>>
    {
        Context mContext;
        String mStrToSearch;
        boolean mbSearchInLabels;
        boolean mbSearchInNotes;
        ExecuteSearch(Context context, String sStrToSearch, boolean bSearchInLabels, boolean bSearchInNotes)
        {
            mContext= context;
            mStrToSearch= sStrToSearch;
            mbSearchInLabels= bSearchInLabels;
            mbSearchInNotes= bSearchInNotes;
        }

        @Override
        protected List<AppObject> doInBackground(Void... voids)
        {
            // Null or empty text returns null without a query, which onPostExecute turns into an
            // empty list, e.g. clearing the box empties the results.
            if (mStrToSearch!= null && !mStrToSearch.equalsIgnoreCase(""))
            {
                    // The label and notes filtering happens in the cache's searchApps; both flags
                    // false are passed through unchanged.
                    return Utils.getContentProviderCache(getApplicationContext()).
                            searchApps(mStrToSearch, mbSearchInLabels, mbSearchInNotes);
            }
            else
            {
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<AppObject> apps)
        {
            super.onPostExecute(apps);

            // A cancelled task or a closing activity leaves mDataToSearch untouched; for the
            // cancel case onPause has already rolled Now back to Searched.
            if (SearchActivity.this.isDestroyed() || SearchActivity.this.isFinishing() || this.isCancelled())
            {
                return;
            }

            synchronized (mDataToSearch)
            {
                // Copying Now into Searched marks this search finished, which lets isSearchNeeded
                // compare Next against it.
                mDataToSearch.msTextSearched= mDataToSearch.msTextSearchNow;
                mDataToSearch.mbInAppLabelsSearched= mDataToSearch.mbInAppLabelsSearchNow;
                mDataToSearch.mbInAppNotesSearched= mDataToSearch.mbInAppNotesSearchNow;
                // If the request changed meanwhile, these results are dropped and the newest
                // request is searched; only a result that still matches the latest request reaches
                // the list.
                if (mDataToSearch.isSearchNeeded())
                {
                    // The text and the criteria all advance to what was last requested.
                    mDataToSearch.msTextSearchNow= mDataToSearch.msTextSearchNext;
                    mDataToSearch.mbInAppLabelsSearchNow= mDataToSearch.mbInAppLabelsSearchNext;
                    mDataToSearch.mbInAppNotesSearchNow= mDataToSearch.mbInAppNotesSearchNext;
                    // Some text change has required execution of the search again.
                    mExecuteSearchAsyncTask= new ExecuteSearch(
                            getApplicationContext(),
                            mDataToSearch.msTextSearchNow,
                            mDataToSearch.mbInAppLabelsSearchNow,
                            mDataToSearch.mbInAppNotesSearchNow).
                            executeOnExecutor(
                                    AsyncTask.THREAD_POOL_EXECUTOR);
                }
                else
                {
                    // mAppsFound is the list object handed to the adapter in onCreate, so it is
                    // refilled in place rather than replaced, and setting the adapter again
                    // rebuilds the rows. The notes flag of this search decides whether notes show
                    // under each app.
                    mDataToSearch.mAppsFound.clear();
                    if (apps != null) mDataToSearch.mAppsFound.addAll(apps);
                    mAppFromSearchListAdapter.setShowNotes(mDataToSearch.mbInAppNotesSearchNow);
                    mAppSearchListView.setAdapter(mAppFromSearchListAdapter);
                }
            }
        }
    }

    /**
     * Tracks each request in three stages: Searched is what the last finished task used, Now is
     * what the task in flight uses, and Next is the latest user request. Now equal to Searched
     * means no task is in flight; Next differing from Searched means work is pending.
     */
    private class SearchData
    {
        String msTextSearched;
        String msTextSearchNow;
        String msTextSearchNext;
        boolean mbInAppLabelsSearched;
        boolean mbInAppLabelsSearchNow;
        boolean mbInAppLabelsSearchNext;
        boolean mbInAppNotesSearched;
        boolean mbInAppNotesSearchNow;
        boolean mbInAppNotesSearchNext;
        /**
         * Shared with the adapter; only onPostExecute changes its contents.
         */
        private List<AppObject> mAppsFound;

        public SearchData(String sTextSearched, String sTextSearchNow, String sTextSearchNext,
                          boolean bInAppLabelsSearched, boolean bInAppLabelsSearchNow, boolean bInAppLabelsSearchNext,
                          boolean bInAppNotesSearched, boolean bInAppNotesSearchNow, boolean bInAppNotesSearchNext)
        {
            msTextSearched= sTextSearched;
            msTextSearchNow= sTextSearchNow;
            msTextSearchNext= sTextSearchNext;
            mbInAppLabelsSearched= bInAppLabelsSearched;
            mbInAppLabelsSearchNow= bInAppLabelsSearchNow;
            mbInAppLabelsSearchNext= bInAppLabelsSearchNext;
            mbInAppNotesSearched= bInAppNotesSearched;
            mbInAppNotesSearchNow= bInAppNotesSearchNow;
            mbInAppNotesSearchNext= bInAppNotesSearchNext;
            mAppsFound= new ArrayList<>();
        }

        /**
         * Sets the six criteria flags and leaves the texts and the result list as they are;
         * onResume passes one stored value to all three stages of each criterion.
         */
        public void SetBools(boolean bInAppLabelsSearched, boolean bInAppLabelsSearchNow, boolean bInAppLabelsSearchNext,
                boolean bInAppNotesSearched, boolean bInAppNotesSearchNow, boolean bInAppNotesSearchNext)
        {
            mbInAppLabelsSearched= bInAppLabelsSearched;
            mbInAppLabelsSearchNow= bInAppLabelsSearchNow;
            mbInAppLabelsSearchNext= bInAppLabelsSearchNext;
            mbInAppNotesSearched= bInAppNotesSearched;
            mbInAppNotesSearchNow= bInAppNotesSearchNow;
            mbInAppNotesSearchNext= bInAppNotesSearchNext;
        }

        /**
         * True when a new task should start. Never while a search runs (some Now differs from its
         * Searched). Otherwise when text was typed and nothing was searched or started yet, or when
         * the latest request differs from what was searched. Texts are compared ignoring case, so
         * "Map" after "map" starts nothing.
         */
        public boolean isSearchNeeded()
        {
            // While a search runs, its onPostExecute starts the next one.
            if (mDataToSearch.mbInAppLabelsSearchNow!= mDataToSearch.mbInAppLabelsSearched ||
                    mDataToSearch.mbInAppNotesSearchNow!= mDataToSearch.mbInAppNotesSearched ||
                    (mDataToSearch.msTextSearchNow!= null &&
                    !mDataToSearch.msTextSearchNow.equalsIgnoreCase(mDataToSearch.msTextSearched)))
            {
                // Example: Now "m" with Searched null counts as running, because
                // equalsIgnoreCase(null) returns false.
                return false;
            }
            // If there is not text searched, always search for the current text, once there is one.
            else if (msTextSearched== null && msTextSearchNow== null && msTextSearchNext!= null)
            {
                // Covers the first typed text while nothing has been searched with text yet, e.g.
                // typing "m" at start with all text stages null except Next.
                return  true;
            }
            // If no search is running and the next text differs (ignoring case)
            // from the one searched, search is needed.
            else if (mDataToSearch.msTextSearchNext!= null &&
                    mDataToSearch.msTextSearchNow!= null &&
                    mDataToSearch.msTextSearched!= null &&
                    mDataToSearch.msTextSearchNow.equalsIgnoreCase(mDataToSearch.msTextSearched) &&
                    !mDataToSearch.msTextSearchNext.equalsIgnoreCase(mDataToSearch.msTextSearched))
            {
                // Example: Searched and Now "map" with Next "maps" gives true, while Next "MAP"
                // gives false since case is ignored. A later empty Next "" also differs and starts
                // a search that clears the list.
                return  true;
            }
            // If the criteria searched for labels has changed, re search.
            else if (mDataToSearch.mbInAppLabelsSearchNow== mDataToSearch.mbInAppLabelsSearched &&
                    !mDataToSearch.mbInAppLabelsSearchNext == mDataToSearch.mbInAppLabelsSearched)
            {
                // The test parses as (!Next) == Searched, so it holds when Next differs from
                // Searched; e.g. Searched and Now true with Next false gives true.
                return  true;
            }
            // If the criteria searched for notes has changed, re search.
            else if (mDataToSearch.mbInAppNotesSearchNow== mDataToSearch.mbInAppNotesSearched &&
                    !mDataToSearch.mbInAppNotesSearchNext == mDataToSearch.mbInAppNotesSearched)
            {
                // Same test for the notes flags, reached only when the text and labels need
                // nothing.
                return  true;
            }

            // Every stage agrees, so the listed results already match the latest request.
            return false;
        }
    }
}
