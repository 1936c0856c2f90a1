/*
 * Shows a card listing operation records through the inherited loadRecords, with five display
 * options held in Boolean fields that are filled lazily from the default preferences. refresh
 * builds a caption from six stored filter names and passes the options to loadRecords over the
 * full time range. buildMenu picks each toggle's label by the option's current value.
 * onMenuItemSelected flips an option, persists it under the key its getter reads and tells the
 * host the card changed. The filter item opens LastOperationsFilterDialog, which writes the keys
 * refresh reads.
 */
package com.beldetec.money.dashboard.cards;

import android.view.Menu;

import com.beldetec.money.BaseActivity;
import com.beldetec.money.R;
import com.beldetec.money.dashboard.DashboardFragment;

import java.util.Map;

/**
 * Карта отображения последних операций
 *
 */

public class LastOperationsCard extends DashboardRecordCard {

    /**
     * Each option is null until its getter first reads it from the default preferences; from then
     * on the field, not the preference, is what the card uses.
     */
    private Boolean separateByDay;      //разделять по дням
    private Boolean showDescending;     //показывать последние вверху
    private Boolean showCategoryIcon;
    private Boolean showAccountIcon;
    private Boolean showOperationIcon;

    public LastOperationsCard(DashboardFragment fragment) {
        super(fragment, fragment.getString(R.string.dash_card_title_last_money_operations), R.drawable.card_last_money_operations);
    }

    public static String cardKey() {
        return "G19";
    }

    private boolean isDescending() {
        if(showDescending==null){
            showDescending = BaseActivity.getDefaultPrefs().getBoolean("B87",false);
        }
        return showDescending;
    }

    private boolean isShowOperationIcon() {
        if(showOperationIcon ==null){
            showOperationIcon = BaseActivity.getDefaultPrefs().getBoolean("I5",false);
        }
        return showOperationIcon;
    }


    private boolean isSeparateByDay() {
        if(separateByDay ==null){
            separateByDay = BaseActivity.getDefaultPrefs().getBoolean("I12",false);
        }
        return separateByDay;
    }

    private boolean isShowCategoryIcon() {
        if(showCategoryIcon ==null){
            showCategoryIcon = BaseActivity.getDefaultPrefs().getBoolean("I8",false);
        }
        return showCategoryIcon;
    }

    /**
     * Account icons default to on; the other four options default to off.
     */
    private boolean isShowAccountIcon() {
        if(showAccountIcon ==null){
            showAccountIcon = BaseActivity.getDefaultPrefs().getBoolean("I11",true);
        }
        return showAccountIcon;
    }

    @Override
    public boolean isFinanceCard() {
        return true;
    }

    @Override
    public void refresh() {
        try{
            // The casts to String below throw on a value of another type, and the catch passes
            // that to reportError.
            Map<String, ?> all = host.getMainActivity().getAllAppPrefs();

            // The caption joins non-empty names with ". " in the order person, project, party,
            // account, category, currency, as LastOperationsFilterDialog stores them. With only
            // project "Home" and currency "USD" set, it reads "Home. USD".
            StringBuilder currentFilter = new StringBuilder();
            String filter;

            filter = (String)all.get("K52");
            if( filter!=null && !"".equals(filter) ){
                currentFilter.append( filter );
            }

            filter = (String)all.get("K48");
            if( filter!=null && !"".equals(filter) ){
                if( currentFilter.length()>0 ){
                    currentFilter.append( ". " );
                }
                currentFilter.append( filter );
            }

            filter = (String)all.get("K50");
            if( filter!=null && !"".equals(filter) ){
                if( currentFilter.length()>0 ){
                    currentFilter.append( ". " );
                }
                currentFilter.append( filter );
            }

            filter = (String)all.get("K44");
            if( filter!=null && !"".equals(filter) ){
                if( currentFilter.length()>0 ){
                    currentFilter.append( ". " );
                }
                currentFilter.append( filter );
            }

            filter = (String)all.get("K46");
            if( filter!=null && !"".equals(filter) ){
                if( currentFilter.length()>0 ){
                    currentFilter.append( ". " );
                }
                currentFilter.append( filter );
            }

            filter = (String)all.get("K42");
            if( filter!=null && !"".equals(filter) ){
                if( currentFilter.length()>0 ){
                    currentFilter.append( ". " );
                }
                currentFilter.append( filter );
            }

            // With no names set, the caption falls back to the empty-filter string.
            if( currentFilter.length()==0 ){
                currentFilter.append( host.getString(R.string.empty_filter) );
            }
            lastUpdateText = currentFilter.toString();

            // The range 0 to Long.MAX_VALUE takes in every stored time; the option getters fill
            // their positions in the call.
            loadRecords(0L, Long.MAX_VALUE, isDescending(),true, isShowOperationIcon(), isShowCategoryIcon(), isShowAccountIcon(), isSeparateByDay());

        }catch (Exception e){
            // Any failure while building the caption or loading records goes to reportError
            // instead of reaching the caller.
            reportError(e);
        }
    }

    @Override
    public void buildMenu( Menu menu ) {

        // Each label is chosen by the option's value at the moment the menu is built.
        menu.add(0, R.id.dash_card_filter, 0, host.getString(R.string.popup_filter));
        menu.add(0, R.id.dash_card_descending, 0, isDescending()?host.getString(R.string.popup_ascending):host.getString(R.string.popup_descending));
        menu.add(0, R.id.dash_card_show_operation_icon, 0, isShowOperationIcon()?host.getString(R.string.popup_hide_operation_icon):host.getString(R.string.popup_show_operation_icon));
        menu.add(0, R.id.dash_card_show_category_icon, 0, isShowCategoryIcon()?host.getString(R.string.popup_hide_category_icon):host.getString(R.string.popup_show_category_icon));
        menu.add(0, R.id.dash_card_show_account_icon, 0, isShowAccountIcon()?host.getString(R.string.popup_hide_account_icon):host.getString(R.string.popup_show_account_icon));
        menu.add(0, R.id.dash_card_show_separate_by_day, 0, isSeparateByDay() ?host.getString(R.string.popup_not_separate_by_day):host.getString(R.string.popup_separate_by_day));

    }

    @Override
    public boolean onMenuItemSelected(int itemId) {

        if(itemId == R.id.dash_card_descending){

            // The getter runs first, so an unread option is loaded before it is flipped. The new
            // value goes to the field and, through apply, to the same key the getter reads; then
            // the host is told the card changed.
            showDescending = !isDescending();
            BaseActivity.getDefaultPrefs().edit().putBoolean("B87", showDescending).apply();
            host.markChanged(this);
            return true;

        }else if(itemId == R.id.dash_card_show_separate_by_day){

            separateByDay = !isSeparateByDay();
            BaseActivity.getDefaultPrefs().edit().putBoolean("I12", separateByDay).apply();
            host.markChanged(this);
            return true;

        }else if(itemId == R.id.dash_card_show_operation_icon){

            showOperationIcon = !isShowOperationIcon();
            BaseActivity.getDefaultPrefs().edit().putBoolean("I5", showOperationIcon).apply();
            host.markChanged(this);
            return true;

        }else if(itemId == R.id.dash_card_show_account_icon){

            showAccountIcon = !isShowAccountIcon();
            BaseActivity.getDefaultPrefs().edit().putBoolean("I11", showAccountIcon).apply();
            host.markChanged(this);
            return true;

        }else if(itemId == R.id.dash_card_show_category_icon){

            showCategoryIcon = !isShowCategoryIcon();
            BaseActivity.getDefaultPrefs().edit().putBoolean("I8", showCategoryIcon).apply();
            host.markChanged(this);
            return true;

        }else if(itemId == R.id.dash_card_filter){

            // The filter item opens the dialog and falls through to return false; the dialog's
            // save button calls markChanged itself.
            LastOperationsFilterDialog.newInstance(this).show(host.getMainActivity().getDialogFragmentManager(), LastOperationsFilterDialog.class.getName());

        }
        return false;
    }

    @Override
    public String getCardId() {
        return LastOperationsCard.cardKey();
    }
}
