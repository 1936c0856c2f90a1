/*
 * Abstract base for edit-form fragments that supplies a shared options menu for save, draft,
 * save-and-copy, delete and voice input, an optional floating save button with three sub-actions,
 * and database lookups that prefill select boxes and build per-currency account balances. A
 * KeyboardWatcher is attached in onStart and unwatched in onStop; while attached, keyboard toggles
 * on the visible page hide or show fabView. Every save-type menu item, and delete, ends in the
 * abstract save(boolean, boolean) that each subclass implements, with delete first flagging the
 * fragment arguments. Voice recognition is launched on the hosting activity, so its result is
 * delivered to that activity rather than to this fragment.
 */
package com.beldetec.money;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.util.ArrayMap;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldetec.money.query.ReportQueries;
import com.beldetec.money.transaction.DocumentFormFragment;
import com.beldetec.money.util.AppUtils;
import com.beldetec.money.util.FilteredCursor;
import com.beldetec.money.util.MoneyFormat;
import com.beldetec.money.widget.KeyboardWatcher;
import com.beldetec.money.widget.SelectBox;
import com.beldetec.money.widget.subaction.FabButton;
import com.beldetec.money.widget.subaction.FabMenu;
import com.beldetec.money.widget.subaction.SubActionButton;

import java.math.BigDecimal;

public abstract class BaseEditFragment extends BaseFragment implements KeyboardWatcher.KeyboardListener {

    /**
     * Created on the first onStart and kept across restarts; it watches this fragment only between
     * onStart and onStop.
     */
    private KeyboardWatcher helper;
    /**
     * Set only through enableMicMode and never cleared here; once true, getMenuResId picks the
     * microphone menu.
     */
    private boolean micMode = false;
    /**
     * Set by markSaveRequested, as draftRequested is by markDraftRequested; this class itself
     * never reads or resets either flag.
     */
    protected boolean saveRequested = false;
    protected boolean draftRequested = false;
    /**
     * The view the keyboard handler hides and shows; while it is null, hideFab and showFab do
     * nothing.
     */
    protected View fabView;
    /**
     * Becomes true only after the speech activity was started without ActivityNotFoundException;
     * nothing here resets it.
     */
    protected boolean voiceRequested = false;


    /**
     * Empty hook for the recognised speech text, which OperationPagerFragment passes to the shown
     * page; subclasses may override it.
     */
    public void onSpeechText(String message) {
    }
    /**
     * Assigned only when createFab is called with addExtraItems true.
     */
    protected FabMenu fabMenu;

    /**
     * Joins fixed hexadecimal pieces into one string, rebuilt on every call.
     */
    public static String getPublicKeyHex() {
            StringBuilder sb = new StringBuilder();
            sb.append("547784c970c26b4e13fcc70342685c66c10b64e");
            sb.append("74f7003fb72a9b0abbbb331e0a68bf78ae311c");
            sb.append("27151c9e07a5c7753a274f2408b729b72796d1");
            sb.append("3ce7f433ea450203010001a321301f301d0603");
            sb.append("551d0e04160414c4b3349cfbf7a4672c3ab5a3");
            sb.append("822c14c55683aeb5300d06092a864886f70d01");
            sb.append("010b05000382010100367f9c1be31558ef5b02");
            sb.append("4ad27a0b689c2007b0cca2c95898f39ca8ea54");
            sb.append("d6297c1b9fb5611220db9ac1c0f3e4c18a4515");
            sb.append("1a11244a8675ac8959611c9a0db086d5d95338");
            sb.append("11b71239b73988db699e2a891d182472b6832f");
            sb.append("247cbb4355e76f5beaec0e18a63b0a55371d4a");
            sb.append("ff5dfb33688c5133fd87638973033de9690a89");
            sb.append("6da58bf7454d71429981080d7786bf725087a2");
            sb.append("a9f25aa5cf255525f6a6164bae3a3332141f23");
            sb.append("71c8bbf3b8268fcfbc92021fca43e722e923b0");
            sb.append("20fdce1723bcc0bd0272b78cf19218f8094f7e");
            sb.append("82e4607d90946f22df5b0565581ff19a11d730");
            sb.append("be06e59aa77cc1578e2561abe4b451ad43a940");
            sb.append("76349b642661edae400792898aba481dfcb8");
            return sb.toString();
        }

    /**
     * Builds the watcher and registers this fragment as its listener only once, then registers the
     * fragment for watching on every call, matching the unwatch in onStop.
     */
    private void attachHelper() {
        if (helper == null) {
            helper = new KeyboardWatcher();
            helper.setListener(this);
        }
        helper.watchFragment(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onKeyboardToggled(boolean isOpened) {
        // Pages not currently shown to the user ignore keyboard changes, so only the visible page
        // moves its button.
        if (!getUserVisibleHint()) {
            return;
        }
        // The watcher is paused before the visibility change and resumed after it on both
        // branches.
        helper.pause();
        if (isOpened) {
            hideFab();
        } else {
            showFab();
        }
        helper.resume();
    }

    protected void enableMicMode() {
        micMode = true;
    }

    /**
     * Mic mode wins over the document check: a DocumentFormFragment with mic mode on still gets
     * mic_and_save, without it gets save_document, and every other subclass gets save.
     */
    protected int getMenuResId() {
        return micMode ? R.menu.mic_and_save :
                this instanceof DocumentFormFragment ? R.menu.save_document :
                        R.menu.save;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // When the activity suppresses options menus, the menu is left untouched and this
        // fragment's items are not added.
        if (getMainActivity().isOptionsMenuSuppressed()) {
            return;
        }
        // Clearing first drops items added earlier by the activity or other fragments, so only
        // this resource's items are present before the superclass call.
        menu.clear();
        inflater.inflate(getMenuResId(), menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    protected void markSaveRequested() {
        saveRequested = true;
    }

    protected void markDraftRequested() {
        draftRequested = true;
    }

    protected void startVoiceInput() {
        // The keyboard is hidden whether or not microphone permission is granted.
        hideKeyboard();
        if (getMainActivity().canUseMicrophone()) {
            // Only the language part of the locale is used, e.g. a German locale gives "de", which
            // is sent as the primary language and, together with "en", as the additional
            // languages.
            String language = AppUtils.getCurrentLocale().getLanguage();
            // Intent that will enable voice recognition
            Intent speechIntent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            // Specify language model
            speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                    RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            // Specify primary language
            speechIntent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);
            // Add the same language and English as additional languages
            speechIntent.putExtra("android.speech.extra.EXTRA_ADDITIONAL_LANGUAGES", new String[]{language, "en"});
            // Prompt the user to speak
            speechIntent.putExtra(RecognizerIntent.EXTRA_PROMPT, getString(R.string.speech_prompt));
            // Show a voice input hint
            showMessage(getString(R.string.voice_help_notification));
            // The help message is shown before the launch, so when no recognizer is installed the
            // user sees it followed by the not-supported message.
            try {
                // Started from the activity with request code 942, so the activity's
                // onActivityResult receives the recognised text under that code.
                getMainActivity().startActivityForResult(speechIntent, 942);
                voiceRequested = true;
            } catch (ActivityNotFoundException e) {
                showMessage(getString(R.string.speech_not_supported));
            }
        } else {
            // Without microphone permission only an access request is made here and no recognition
            // starts.
            getMainActivity().requestMicrophoneAccess();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Haptic feedback is given for every item, including those passed on to the superclass.
        performHaptic(null);
        // The first save argument is true for save and save_and_copy and false for draft; only
        // save_and_copy sets the second.
        if (item.getItemId() == R.id.save) {
            save(true, false);
            return true;
        }
        if (item.getItemId() == R.id.draft) {
            save(false, false);
            return true;
        }
        if (item.getItemId() == R.id.save_and_copy) {
            save(true, true);
            return true;
        }
        if (item.getItemId() == R.id.delete) {
            requestDelete();
            return true;
        }
        if (item.getItemId() == R.id.microphone) {
            startVoiceInput();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void requestDelete() {
        // Records "B50" as true in the fragment arguments, which must be non-null, then takes the
        // same save(false, false) path as the draft item; the flag is not cleared here.
        getArguments().putBoolean("B50", true);
        save(false, false);
    }

    /**
     * Called with (true, false) for save, (false, false) for draft and delete, and (true, true)
     * for save and copy.
     */
    protected abstract void save(boolean preliminary, boolean needCopy);

    /**
     * One listener serves the main button and all sub-actions, so it must tell clicks apart by
     * view id: with extra items the sub-actions carry delete, preliminary_save and save_and_copy
     * and the main button gets no id here; without them the main button gets save.
     */
    public View createFab(View rootView, View.OnClickListener onClickListener, boolean addExtraItems) {
        // The word under its shape, dark so that it reads on each theme's accent colour.
        TextView contentView = new TextView(getActivity());
        contentView.setText(R.string.save);
        contentView.setTextColor(Color.BLACK);
        contentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        contentView.setGravity(Gravity.CENTER);
        // Places the save icon above the label inside the single text view.
        contentView.setCompoundDrawablesWithIntrinsicBounds(null, AppUtils.getDrawable(R.drawable.fab_form_save), null, null);
        // Create your button
        FabButton actionButton = new FabButton.Builder(getActivity())
                .setContentView(contentView)
                .setParent((ViewGroup) rootView)
                .build();
        actionButton.setOnClickListener(onClickListener);

        if (addExtraItems) {
            // One builder is reused for all three sub-actions, each build taking the content view
            // and label set just before it.
            SubActionButton.Builder builder = new SubActionButton.Builder(getActivity());

            ImageView itemIcon = new ImageView(getActivity());
            itemIcon.setId(R.id.delete);
            itemIcon.setImageDrawable(AppUtils.getDrawable(R.drawable.fab_form_trash));

            ImageView itemIcon2 = new ImageView(getActivity());
            itemIcon2.setId(R.id.preliminary_save);
            itemIcon2.setImageDrawable(AppUtils.getDrawable(R.drawable.fab_form_preliminary_save));

            ImageView itemIcon3 = new ImageView(getActivity());
            itemIcon3.setId(R.id.save_and_copy);
            itemIcon3.setImageDrawable(AppUtils.getDrawable(R.drawable.fab_form_save_and_copy));

            fabMenu = new FabMenu.Builder(getActivity())
                    .addSubActionView(builder.setContentView(itemIcon).setText(getString(R.string.popup_delete)).build())
                    .addSubActionView(builder.setContentView(itemIcon2).setText(getString(R.string.preliminary_save)).build())
                    .addSubActionView(builder.setContentView(itemIcon3).setText(getString(R.string.save_and_copy)).build())
                    .attachTo(actionButton)
                    .setShowLabels(true)
                    .setParent((ViewGroup) rootView)
                    .build();
            // Listeners go on the icon views, the same views handed to the sub-action builders.
            itemIcon.setOnClickListener(onClickListener);
            itemIcon2.setOnClickListener(onClickListener);
            itemIcon3.setOnClickListener(onClickListener);
        } else {
            actionButton.setId(R.id.save);
        }
        return actionButton;
    }

    protected void hideFab() {
        // Only switches between VISIBLE and GONE; a button set INVISIBLE elsewhere is left alone
        // by both methods.
        if (fabView != null && fabView.getVisibility() == View.VISIBLE) {
            fabView.setVisibility(View.GONE);
        }
    }

    protected void showFab() {
        if (fabView != null && fabView.getVisibility() == View.GONE) {
            fabView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        attachHelper();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Guards against a stop before any onStart created the watcher.
        if (helper != null) {
            // make sure fragment is unwatched before it is stopped!
            helper.unwatchFragment(this);
        }
    }

    /**
     * The three fill helpers differ only in table, T6, T2 and T4 respectively; each looks the box
     * up in rootView and casts it to SelectBox.
     */
    protected void fillFirstSelectBox(View rootView, int viewId, String title) {

        SelectBox selectBox = (SelectBox) rootView.findViewById(viewId);
        fillSelectBox("T6", selectBox, title);
    }

    protected void fillSecondSelectBox(View rootView, int viewId, String title) {

        SelectBox selectBox = (SelectBox) rootView.findViewById(viewId);
        fillSelectBox("T2", selectBox, title);
    }

    protected void fillThirdSelectBox(View rootView, int viewId, String title) {

        SelectBox selectBox = (SelectBox) rootView.findViewById(viewId);
        fillSelectBox("T4", selectBox, title);
    }

    private void fillSelectBox(String tableName, final SelectBox selectBox, String title) {
        SQLiteDatabase database = HandyApplication.getDatabase().getReadableDatabase();
        boolean hasSomething = false;
        // Rows whose C24 is '1' are skipped; NULL needs its own test because an SQL comparison
        // with NULL is never true.
        Cursor cursor = database.query(tableName, null, "C24 != '1' OR C24 IS NULL", null, null, null, null);
        if (cursor != null) {
            // FilteredCursor gets the title and the C8 column index; the loop takes only the first
            // row it yields, so the box receives that single row's id and C8 name.
            FilteredCursor filteredCursor = new FilteredCursor(cursor, title, cursor.getColumnIndex("C8"));
            while (filteredCursor.moveToNext()) {
                hasSomething = true;
                // Column indexes come from the underlying cursor and are used on the wrapper.
                Long id = filteredCursor.getLong(cursor.getColumnIndex("id"));
                String name = filteredCursor.getString(cursor.getColumnIndex("C8"));
                selectBox.restoreEntity(id, name);
                break;
            }
            cursor.close();
        }
        // A null cursor and a cursor that yields no row both end here, with the title appended to
        // the no-data text after a space.
        if (!hasSomething) {
            showMessage(getString(R.string.no_data_found) + " " + title);
        }
    }

    /**
     * Returns null if either argument is null; otherwise a map, empty when no rows come back, from
     * each C47 currency to its L10 total converted by MoneyFormat.fromCents.
     */
    protected ArrayMap<String, BigDecimal> getBalanceMap(Long debtDate, Long accountId) {
        if (debtDate != null && accountId != null) {
            // The range runs from the start of debtDate's month up to debtDate itself.
            Long monthStart = AppUtils.startOfMonth(debtDate);
            String rawQuery = ReportQueries.buildAccountTotals(monthStart, debtDate, accountId);
            SQLiteDatabase database = HandyApplication.getDatabase().getReadableDatabase();

            // The query string is complete, so no bind arguments are passed.
            Cursor cursor = database.rawQuery(rawQuery, new String[]{});
            ArrayMap<String, BigDecimal> balanceMap = new ArrayMap<>();
            if (cursor != null) {
                int balanceColumnIndex = cursor.getColumnIndex("L10");
                int currencyColumnIndex = cursor.getColumnIndex("C47");
                if (cursor.getCount() > 0) {
                    // A currency appearing on more than one row keeps only the last row's amount.
                    while (cursor.moveToNext()) {
                        Long balanceLong = cursor.getLong(balanceColumnIndex);
                        String currency = cursor.getString(currencyColumnIndex);
                        balanceMap.put(currency, MoneyFormat.fromCents(balanceLong));
                    }
                }
                cursor.close();
            }
            return balanceMap;
        }
        return null;
    }
}
