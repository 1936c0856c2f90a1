/*
 * Runs in-activity navigation by showing fragments in R.id.container, using each class name as
 * both the fragment tag and the back-stack name. Open requests go through
 * openFragmentWithListener, a 400 ms delayed post, replaceFragmentWithListener and then
 * openFragmentWithTransitions. That last method reuses a fragment found by tag, or creates one
 * from its no-arg constructor, and hands it to switchFragment. switchFragment hides the current
 * fragment, shows or adds the target and stores it as currentFragment, the field the next request
 * compares against. resetToHome clears that field and pops the back stack to the dashboard entry.
 */
package com.beldetec.money;

import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.transition.Transition;
import android.transition.TransitionInflater;

import com.beldetec.money.dashboard.DashboardFragment;
import com.beldetec.money.report.AbstractReportFragment;
import com.beldetec.money.util.MoneyRecord;

import java.util.ArrayList;

public abstract class NavigationActivity extends BaseActivity {
    /**
     * Null until isAnimationsEnabled first reads S6; the value is then cached, so a later
     * preference change is not seen by this instance.
     */
    private Boolean animationsEnabled;

    /**
     * The fragment last switched to; it is null at start and after resetToHome, and then the top
     * back-stack entry is used instead.
     */
    protected ActivityHost currentFragment;

    /**
     * backAnimation selects the pull-in/out set and otherwise the fly-in/out set; with animations
     * off nothing is set, leaving the transaction's defaults.
     */
    private FragmentTransaction applyFragmentAnimations(FragmentTransaction transaction, boolean backAnimation) {
        if (isAnimationsEnabled()) {
            if (backAnimation) {
                transaction.setCustomAnimations(R.anim.pull_out_to_left, R.anim.pull_out_to_left_bg, R.anim.pull_in_from_left, R.anim.pull_in_from_left_bg);
            } else {
                transaction.setCustomAnimations(R.anim.fly_out_from_center, R.anim.hold, R.anim.hold, R.anim.fly_in_from_center);
            }
        }
        return transaction;
    }

    /**
     * Requires a public no-arg constructor; any failure is rethrown unchecked, so opening a class
     * that cannot be built crashes the caller.
     */
    private ActivityHost instantiateFragment(Class<? extends ActivityHost> klass) {
        ActivityHost fragment;
        try {
            fragment = klass.newInstance();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return fragment;
    }

    /**
     * Adds the fragment on top without hiding anything, in its own transaction pushed to the back
     * stack under the title. It uses commit(), which throws if the activity state is already
     * saved.
     */
    private void showFragment(ActivityHost fragment, boolean cachedEarlierFragment) {
        FragmentTransaction transaction = applyFragmentAnimations(getSupportFragmentManager().beginTransaction(), cachedEarlierFragment);
        transaction.add(R.id.container, (Fragment)fragment, fragment.getTitle());
        transaction.addToBackStack(fragment.getTitle());
        transaction.commit();
    }

    /**
     * newFragment true replaces the container's content. With false, a fragment already added is
     * reloaded and shown. One not yet added is attached and reloaded, then added here, or through
     * showFragment's own back-stack transaction when it is dirty and toList is false. The previous
     * fragment is hidden, not removed, and toList pushes the step to the back stack.
     */
    private void switchFragment(boolean newFragment, ActivityHost fragment, ActivityHost currentFragment, boolean toList, MoneyRecord transactionInfo, boolean cachedEarlierFragment, ArrayList<ButtonInfo> sharedElements) {
        if (!isFinishingOrDestroyed()) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // Custom animations are skipped when shared elements are given, because the
            // transitions set below take over.
            if (sharedElements == null) {
                transaction = applyFragmentAnimations(transaction, cachedEarlierFragment);
            }
            fragment.applyRecord(transactionInfo);
            Fragment shownFragment = (Fragment) fragment;
            if (newFragment) {
                transaction.replace(R.id.container, shownFragment, fragment.getTitle());
                transaction.addToBackStack(fragment.getTitle());
            } else {
                if (shownFragment.isAdded()) {
                    if (shownFragment instanceof ActivityHost) {
                        ((ActivityHost)shownFragment).requestReload();
                    }
                    transaction.show(shownFragment);
                } else {
                    fragment.attachActivity(this);
                    fragment.requestReload();
                    if (!toList && fragment.isDirty()) {
                        showFragment(fragment, cachedEarlierFragment);
                    } else {
                        transaction.add(R.id.container, shownFragment, fragment.getTitle());
                    }
                }
                if (currentFragment != null) {
                    if (currentFragment.isDirty()) {
                        transaction.hide((Fragment)currentFragment);
                    } else {
                        transaction.hide((Fragment)currentFragment);
                    }
                }
                if (toList) {
                    transaction.addToBackStack(fragment.getTitle());
                }
            }
            if (!isFinishingOrDestroyed()) {
                // The outgoing fragment here is read from the field, not the currentFragment
                // parameter; it gets the return and exit transitions that match the new fragment's
                // enter ones.
                if (sharedElements != null) {
                    final Transition enter = TransitionInflater.from(this).inflateTransition(R.transition.edit_item);
                    final Transition explode = TransitionInflater.from(this).inflateTransition(android.R.transition.explode);
                    shownFragment.setSharedElementEnterTransition(enter);
                    shownFragment.setEnterTransition(explode);
                    if (this.currentFragment != null) {
                        ((Fragment) this.currentFragment).setSharedElementReturnTransition(enter);
                        ((Fragment) this.currentFragment).setExitTransition(explode);
                    }
                    for (ButtonInfo r : sharedElements) {
                        transaction.addSharedElement(r.view, r.label);
                    }
                }
                // commitAllowingStateLoss avoids an exception when this runs after state was
                // saved, at the cost that the change may not survive a restore.
                transaction.commitAllowingStateLoss();
            }
            // Set even when the second finishing check skipped the commit.
            this.currentFragment = fragment;
        }
    }

    /**
     * Tags are set from getTitle(), so a lookup by class name succeeds only when getTitle()
     * returns that class name.
     */
    private ActivityHost findFragmentByName(String title) {
        ActivityHost fragment = (ActivityHost)getSupportFragmentManager().findFragmentByTag(title);
        return fragment;
    }

    public void createFragment(Class<? extends ActivityHost> klass, boolean toList) {
        openFragmentWithListener(klass, toList, null);
    }

    public void openFragmentWithListener(Class<? extends ActivityHost> klass, boolean toList, MoneyRecord transactionInfo) {
        openFragmentDelayed(klass, toList, transactionInfo, 400);
    }

    /**
     * new Handler() binds to the calling thread's looper, so this must run on a thread that has
     * one; the finishing check is repeated when the delay ends.
     */
    public void openFragmentDelayed(final Class<? extends ActivityHost> klass, final boolean toList, final MoneyRecord transactionInfo, int delay) {
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            public void run() {
                if (!isFinishingOrDestroyed()) {
                    replaceFragmentWithListener(klass, toList, transactionInfo);
                }
            }
        }, delay);
    }

    /**
     * When the target class is already current, nothing is switched; a report fragment given a
     * record only gets its selected id set from transactionInfo.categoryId. Otherwise an existing
     * fragment with that tag is reused, or a new one is created, and it is shown without a
     * back-stack push unless toList is set.
     */
    public void openFragmentWithTransitions(Class<? extends ActivityHost> klass, boolean toList, MoneyRecord transactionInfo, boolean cachedEarlierFragment, ArrayList<ButtonInfo> sharedElements) {
        String title = klass.getName();
        ActivityHost currentFragment = this.currentFragment;
        if (currentFragment == null) {
            currentFragment = getPreviousFragment();
        }
        if (currentFragment != null && currentFragment.getTitle().equals(title)) {
            if (currentFragment instanceof AbstractReportFragment) {
                if (transactionInfo != null) {
                    AbstractReportFragment reportFragment = (AbstractReportFragment)currentFragment;
                    reportFragment.setSelectedId(transactionInfo.categoryId);
                    reportFragment.isTrashLearned();
                }
            }
            return;
        }
        ActivityHost newPage = findFragmentByName(title);
        if (currentFragment == null) {
            switchFragment(false, newPage != null ? newPage : instantiateFragment(klass), currentFragment, toList, transactionInfo, cachedEarlierFragment, sharedElements);
        } else if (newPage != null) {
            switchFragment(false, newPage, currentFragment, toList, transactionInfo, cachedEarlierFragment, sharedElements);
        } else {
            newPage = instantiateFragment(klass);
            switchFragment(false, newPage, currentFragment, toList, transactionInfo, cachedEarlierFragment, sharedElements);
        }
    }

    public boolean isAnimationsEnabled() {
        if (animationsEnabled == null) {
            animationsEnabled = getDefaultPrefs().getBoolean("S6", true);
        }
        return animationsEnabled;
    }

    /**
     * After 499 ms, pending transactions run first so the pop sees every entry, and then the stack
     * pops back to the DashboardFragment entry. Flag 0 keeps that entry itself, and if no such
     * entry exists nothing is popped.
     */
    public void resetToHome() {
        Handler h = new Handler();
        h.postDelayed(new Runnable() {
            public void run() {
                if (!isFinishingOrDestroyed()) {
                    currentFragment = null;
                    getSupportFragmentManager().executePendingTransactions();
                    getSupportFragmentManager().popBackStackImmediate(DashboardFragment.class.getName(), 0);
                }
            }
        }, 499L);
    }

    public DashboardFragment getHomeFragment() {
        return (DashboardFragment)getSupportFragmentManager().findFragmentByTag(DashboardFragment.class.getName());
    }

    /**
     * Uses the top back-stack entry's name as a tag; returns null when the stack is empty.
     */
    protected ActivityHost getPreviousFragment() {
        int counts = getSupportFragmentManager().getBackStackEntryCount();
        return counts > 0 ? findFragmentByName(getSupportFragmentManager().getBackStackEntryAt(counts - 1).getName()) : null;
    }

    public ActivityHost getCurrentFragment() {
        return currentFragment;
    }

    /**
     * Opens at once, with no delay, record or shared elements.
     */
    public void replaceFragment(Class<? extends ActivityHost> klass, boolean toList) {
        openFragmentWithTransitions(klass, toList, null, false, null);
    }

    /**
     * Like replaceFragment but passes the record on to the fragment's applyRecord.
     */
    public void replaceFragmentWithListener(Class<? extends ActivityHost> klass, boolean toList, MoneyRecord transactionInfo) {
        openFragmentWithTransitions(klass, toList, transactionInfo, false, null);
    }
}
