/*
 * Static shortcuts over a FragmentManager for swapping the fragment shown in one layout container,
 * showing dialog fragments under one shared tag, and unwinding the back stack. Every transaction
 * uses the transition held in ANI_TRANS. The overloads without a container id, getCurrentFragment
 * and isContainerEmpty all target the id held in FRAGMENT_PLACEHOLDER. The static fields are
 * public and not final, so assigning them changes the transition, default container or dialog tag
 * for every later call.
 */
package it.drabevan.android.midalib.helpers;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import it.drabevan.android.midalib.R;

@SuppressWarnings("unused")
public class FragmentHelpers {

    public static int ANI_TRANS = FragmentTransaction.TRANSIT_FRAGMENT_FADE;
    public static int FRAGMENT_PLACEHOLDER = R.id.fragmentPlaceholder;
    public static String FRAGMENT_DIALOG = "dialog";

    public static void changeFragment(FragmentManager fm, Fragment fragment) {
        changeFragment(fm, FRAGMENT_PLACEHOLDER, fragment, false);
    }

    public static void changeFragmentWithBack(FragmentManager fm, Fragment fragment) {
        changeFragment(fm, FRAGMENT_PLACEHOLDER, fragment, true);
    }

    /**
     * Replaces whatever sits in the container. The back-stack entry gets a null name, so a plain
     * pop reverts it but it cannot be popped by name. commit() schedules the transaction rather
     * than running it, so findFragmentById may not see the new fragment until the manager runs its
     * pending transactions.
     */
    public static void changeFragment(FragmentManager fm, int container, Fragment fragment, boolean addToBackStack) {
        FragmentTransaction ft = fm
                .beginTransaction()
                .setTransition(ANI_TRANS)
                .replace(container, fragment);
        if (addToBackStack)
            ft.addToBackStack(null);
        ft.commit();
    }

    public static Fragment getCurrentFragment(FragmentManager fm) {
        return fm.findFragmentById(FRAGMENT_PLACEHOLDER);
    }

    public static DialogFragment showDialog(FragmentManager fm, DialogFragment dialogFragment) {
        return dialogFragment(fm, dialogFragment, true);
    }

    public static DialogFragment replaceDialog(FragmentManager fm, DialogFragment dialogFragment) {
        return dialogFragment(fm, dialogFragment, false);
    }

    /**
     * One transaction both removes any fragment already tagged FRAGMENT_DIALOG and shows the new
     * one under that same tag, so at most one dialog shown through these helpers carries the tag.
     * show() commits the transaction it is given, so no separate commit is needed. With
     * addToBackStack, popping that entry reverses both steps.
     */
    private static DialogFragment dialogFragment(final FragmentManager fm, final DialogFragment dialogFragment, final boolean addToBackStack) {
        FragmentTransaction ft = fm.beginTransaction().setTransition(ANI_TRANS);
        Fragment prev = fm.findFragmentByTag(FRAGMENT_DIALOG);
        if (prev != null) {
            ft.remove(prev);
        }
        if (addToBackStack)
            ft.addToBackStack(null);
        dialogFragment.show(ft, FRAGMENT_DIALOG);
        return dialogFragment;
    }

    public static void swapCurrentFragment(FragmentManager fm, Fragment fragment) {
        // The synchronous pop runs first so the new fragment takes the place of the top back-stack
        // entry instead of stacking above it. With an empty back stack the pop does nothing and
        // the fragment is simply pushed.
        fm.popBackStackImmediate();
        changeFragmentWithBack(fm, fragment);
    }

    public static void clearBackStack(FragmentManager fm) {
        // A null name with POP_BACK_STACK_INCLUSIVE pops every entry, returning the container to
        // its state before the first back-stack transaction.
        fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
    }

    public static void popBackStack(FragmentManager fm) {
        popBackStack(fm, 1);
    }

    /**
     * Pops at most times entries and never more than the stack holds, because step i pops only
     * while at least times - i entries remain. With times = 3 and 2 entries: i = 0 needs 3 and is
     * skipped, i = 1 pops to 1, and i = 2 pops to 0.
     */
    public static void popBackStack(FragmentManager fm, int times) {
        for (int i = 0; i < times; i++) {
            if (fm.getBackStackEntryCount() >= times - i) {
                fm.popBackStackImmediate();
            }
        }
    }

    public static boolean isContainerEmpty(FragmentManager fm) {
        return fm.findFragmentById(FRAGMENT_PLACEHOLDER) == null;
    }
}
