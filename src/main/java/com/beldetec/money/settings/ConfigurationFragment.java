/*
 * Edits the app-wide default settings. onCreateView fills the form from the app preferences. save
 * checks the required select boxes, writes each choice as an id/name pair of preference keys,
 * stores a default document date in the default preferences, and then navigates away. The K22 flag
 * marks that a save has happened at least once; both methods read it, and it decides whether the
 * currency box is locked and where save navigates. The floating action button calls save through
 * onClick.
 */
package com.beldetec.money.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.beldetec.money.BaseActivity;
import com.beldetec.money.BaseEditFragment;
import com.beldetec.money.R;
import com.beldetec.money.dashboard.DashboardFragment;
import com.beldetec.money.widget.DateTimeBox;
import com.beldetec.money.widget.SelectBox;
import com.beldetec.money.widget.file.FileBox;

import java.io.File;
import java.util.Map;

public class ConfigurationFragment extends BaseEditFragment implements View.OnClickListener
{
    /**
     * Mirrors the K22 preference. save re-reads it just before setting K22 to true, so after a
     * save it holds whether an earlier save had already happened.
     */
    private boolean hasSavedConfig = false;

    @Override
    protected void save(boolean isSaveMode, boolean closeIfOk)
    {
        hideKeyboard();
        View view = getView();

        SelectBox currency = (SelectBox) view.findViewById(R.id.currency);
        SelectBox budgetCurrency = (SelectBox) view.findViewById(R.id.budget_currency);
        SelectBox operationalCurrency = (SelectBox) view.findViewById(R.id.operational_currency);
        SelectBox category = (SelectBox) view.findViewById(R.id.category);
        SelectBox tax = (SelectBox) view.findViewById(R.id.tax);
        SelectBox goods = (SelectBox) view.findViewById(R.id.goods);
        SelectBox type = (SelectBox) view.findViewById(R.id.type);
        SelectBox quote = (SelectBox) view.findViewById(R.id.quote);
        SelectBox person = (SelectBox) view.findViewById(R.id.person);
        FileBox menuHeaderBkg = (FileBox) view.findViewById(R.id.menu_header_bkg);

        // Each required box is validated into its own variable before the results are combined, so
        // all six are checked instead of stopping at the first failure. Budget currency, quote,
        // person and the background file are optional. If any check fails, save does nothing
        // further.
        final boolean isCurrencyValid = currency.validateRequired();
        final boolean isOperationalValid = operationalCurrency.validateRequired();
        final boolean isCategoryValid = category.validateRequired();
        final boolean isTaxValid = tax.validateRequired();
        final boolean isGoodsValid = goods.validateRequired();
        final boolean isTypeValid = type.validateRequired();

        if (isCurrencyValid && isCategoryValid && isOperationalValid && isGoodsValid && isTypeValid && isTaxValid)
        {
            SharedPreferences prefs = getMainActivity().getAppPrefs();
            // Read before K22 is set to true below, so the navigation at the end can tell a first
            // save from a later one.
            hasSavedConfig = prefs.getBoolean("K22", false);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("K22", true);

            // menu header background
            if (menuHeaderBkg.hasText())
                editor.putString("K56", menuHeaderBkg.getTextValue());

            // category
            if (category.hasValidEntity())
            {
                // Optional choices are stored as an id key plus a name key. When a box has no
                // valid entity, both keys are removed, so onCreateView later restores nulls for
                // that box.
                editor.putLong("K2", category.getEntityId());
                editor.putString("K3", category.getEntityName());
            } else
            {
                editor.remove("K2");
                editor.remove("K3");
            }

            // tax
            if (tax.hasValidEntity())
            {
                editor.putLong("K14", tax.getEntityId());
                editor.putString("K15", tax.getEntityName());
            } else
            {
                editor.remove("K14");
                editor.remove("K15");
            }

            // currencies
            editor.putLong("K6", currency.getEntityId());
            // The currency is written without a hasValidEntity check and relies on
            // validateRequired having passed above.
            editor.putString("K7", currency.getEntityName());
            if (budgetCurrency.hasValidEntity())
            {
                editor.putLong("K54", budgetCurrency.getEntityId());
                editor.putString("K55", budgetCurrency.getEntityName());
            } else
            {
                editor.remove("K54");
                editor.remove("K55");
            }

            if (operationalCurrency.hasValidEntity())
            {
                editor.putLong("K8", operationalCurrency.getEntityId());
                editor.putString("K9", operationalCurrency.getEntityName());
            } else
            {
                editor.remove("K8");
                editor.remove("K9");
            }

            // goods
            if (goods.hasValidEntity())
            {
                editor.putLong("K12", goods.getEntityId());
                // Goods, type, quote and person store the box's displayed text as the name, not
                // getEntityName.
                editor.putString("K13", goods.getText().toString());
            } else
            {
                editor.remove("K12");
                editor.remove("K13");
            }

            if (type.hasValidEntity())
            {
                editor.putLong("K4", type.getEntityId());
                editor.putString("K5", type.getText().toString());
            } else
            {
                editor.remove("K4");
                editor.remove("K5");
            }


            if (quote.hasValidEntity())
            {
                editor.putLong("K31", quote.getEntityId());
                editor.putString("K32", quote.getText().toString());
            } else
            {
                editor.remove("K31");
                editor.remove("K32");
            }

            if (person.hasValidEntity())
            {
                editor.putLong("K39", person.getEntityId());
                editor.putString("K40", person.getText().toString());
            } else
            {
                editor.remove("K39");
                editor.remove("K40");
            }

            // apply updates the in-memory preferences at once and writes to disk in the
            // background. It covers only the app preferences; the document date below goes to the
            // default preferences separately.
            editor.apply();

            // document date
            DateTimeBox dateTimeBox = (DateTimeBox) getView().findViewById(R.id.doc_date);
            // When B5 is unset, onCreateView loads the box with 1, so the > 1 test stores only a
            // date the user actually set. A zero or the placeholder leaves B5 unchanged.
            long docDate = dateTimeBox.getTimeOrZero();
            if (docDate > 1)
                BaseActivity.getDefaultPrefs().edit().putLong("B5", docDate).apply();

            if (!hasSavedConfig)
            {
                // On the first save the whole back stack is popped inclusively before the
                // dashboard is shown, so Back cannot lead to the configuration screen again.
                getMainActivity().getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                getMainActivity().replaceFragment(DashboardFragment.class, true);
            }
            else
            {
                // Later saves return to the previous screen when one is on the back stack;
                // otherwise they open the dashboard.
                if (getMainActivity().getSupportFragmentManager().getBackStackEntryCount() > 0)
                    getMainActivity().navigateBack();
                else
                    getMainActivity().replaceFragment(DashboardFragment.class, true);
            }
        } 
    }

    @Override
    public void onClick(View view)
    {
        onViewTouched(view);
        // Only the floating action button triggers a save, with isSaveMode true and closeIfOk
        // false.
        if (view.equals(super.fabView))
            save(true, false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_configuration, container, false);
        // Kept in fabView so onClick can tell the button apart from other touched views.
        fabView = super.createFab(view, this, false);

        SharedPreferences prefs = getMainActivity().getAppPrefs();
        hasSavedConfig = prefs.getBoolean("K22", false);
        // getAll returns a snapshot map; keys never written yield null from get.
        Map<String, ?> items = prefs.getAll();

        SelectBox currency = (SelectBox) view.findViewById(R.id.currency);
        SelectBox budgetCurrency = (SelectBox) view.findViewById(R.id.budget_currency);
        SelectBox operationalCurrency = (SelectBox) view.findViewById(R.id.operational_currency);
        SelectBox category = (SelectBox) view.findViewById(R.id.category);
        SelectBox tax = (SelectBox) view.findViewById(R.id.tax);
        SelectBox goods = (SelectBox) view.findViewById(R.id.goods);
        SelectBox type = (SelectBox) view.findViewById(R.id.type);
        SelectBox quote = (SelectBox) view.findViewById(R.id.quote);
        SelectBox person = (SelectBox) view.findViewById(R.id.person);

        view.findViewById(R.id.person_smart_box).setVisibility(View.VISIBLE);
        view.findViewById(R.id.tax_smart_box).setVisibility(View.VISIBLE);

        // document date
        DateTimeBox dateTimeBox = (DateTimeBox) view.findViewById(R.id.doc_date);
        // The default of 1 is the placeholder that save's docDate > 1 test filters out.
        dateTimeBox.setTimeAndRefresh(BaseActivity.getDefaultPrefs().getLong("B5", 1));

        // Casts match the putLong and putString calls in save, which wrote each id and name.
        person.restoreEntity((Long) items.get("K39"), (String) items.get("K40"));
        quote.restoreEntity((Long) items.get("K31"), (String) items.get("K32"));
        type.restoreEntity((Long) items.get("K4"), (String) items.get("K5"));
        goods.restoreEntity((Long) items.get("K12"), (String) items.get("K13"));
        category.restoreEntity((Long) items.get("K2"), (String) items.get("K3"));
        tax.restoreEntity((Long) items.get("K14"), (String) items.get("K15"));
        currency.restoreEntity((Long) items.get("K6"), (String) items.get("K7"));
        budgetCurrency.restoreEntity((Long) items.get("K54"), (String) items.get("K55"));
        operationalCurrency.restoreEntity((Long) items.get("K8"), (String) items.get("K9"));

        final String menuHeaderBkgValue = (String)items.get("K56");
        if (menuHeaderBkgValue != null && !"".equals(menuHeaderBkgValue))
        {
            FileBox menuHeaderBkg = (FileBox) view.findViewById(R.id.menu_header_bkg);
            // The folder of the stored path becomes the picker's start path. For example,
            // "/sdcard/Pictures/a.png" gives "/sdcard/Pictures".
            int sepPos = menuHeaderBkgValue.lastIndexOf(File.separator);
            if (sepPos > 0)
                menuHeaderBkg.setDefaultPath(menuHeaderBkgValue.substring(0, sepPos));
            else
            {
                // Reached when the separator is missing (-1) or only at position 0, as in
                // "/a.png". In that case the external storage root is used, and if looking it up
                // throws, no default path is set.
                try
                {
                    menuHeaderBkg.setDefaultPath(Environment.getExternalStorageDirectory().getPath());
                }
                catch (Exception e)
                {
                    // ignore
                }
            }
            menuHeaderBkg.setText(menuHeaderBkgValue);
        }

        // can't re-select currency
        if (hasSavedConfig)
            currency.disable(); // can't update currency after it's set

        return view;
    }

    @Override
    public String getAppName()
    {
        return getActivity().getString(R.string.configuration);
    }
}
