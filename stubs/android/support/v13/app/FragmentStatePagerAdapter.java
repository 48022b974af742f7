/*
 * Stands in for android.support.v13.app.FragmentStatePagerAdapter of support-v13, which no
 * registry serves: a PagerAdapter whose pages are framework android.app.Fragment objects made by
 * getItem. A page the pager lets go is removed from the FragmentManager and only its saved state
 * is kept, so it comes back with that state when the pager needs it again.
 */
package android.support.v13.app;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

/**
 * Unlike the support library class, whose startUpdate throws IllegalStateException when the
 * container has no view id, this stub does not override startUpdate, so such a container is not
 * refused up front.
 */
public abstract class FragmentStatePagerAdapter extends PagerAdapter {

    private static final String KEY_STATE_PREFIX = "state:";
    private static final String KEY_PAGE_PREFIX = "page:";

    private final FragmentManager mManager;
    /** Changes collected between startUpdate and finishUpdate. */
    private FragmentTransaction mPending;
    /** Pages now in the pager, by position. */
    private final SparseArray<Fragment> mPages = new SparseArray<>();
    /** Saved state of pages the pager let go, by position. */
    private final SparseArray<Fragment.SavedState> mStates = new SparseArray<>();
    private Fragment mPrimary;

    public FragmentStatePagerAdapter(FragmentManager fm) {
        mManager = fm;
    }

    /** A new fragment for the page at position. */
    public abstract Fragment getItem(int position);

    private FragmentTransaction pending() {
        if (mPending == null) {
            mPending = mManager.beginTransaction();
        }
        return mPending;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment page = mPages.get(position);
        if (page != null) {
            return page;
        }
        page = getItem(position);
        Fragment.SavedState state = mStates.get(position);
        if (state != null) {
            page.setInitialSavedState(state);
        }
        // only the primary page shows its menu
        page.setMenuVisibility(false);
        page.setUserVisibleHint(false);
        mPages.put(position, page);
        pending().add(container.getId(), page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment page = (Fragment) object;
        if (page.isAdded()) {
            mStates.put(position, mManager.saveFragmentInstanceState(page));
        } else {
            mStates.remove(position);
        }
        if (mPages.get(position) == page) {
            mPages.remove(position);
        }
        if (mPrimary == page) {
            mPrimary = null;
        }
        pending().remove(page);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment page = (Fragment) object;
        if (page == mPrimary) {
            return;
        }
        if (mPrimary != null) {
            mPrimary.setMenuVisibility(false);
            mPrimary.setUserVisibleHint(false);
        }
        if (page != null) {
            page.setMenuVisibility(true);
            page.setUserVisibleHint(true);
        }
        mPrimary = page;
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (mPending != null) {
            FragmentTransaction transaction = mPending;
            mPending = null;
            transaction.commitAllowingStateLoss();
            mManager.executePendingTransactions();
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // The support library class returns getView() == view without a null check, so there a
        // null view matches a fragment that has no view; in this stub it never matches.
        return view != null && ((Fragment) object).getView() == view;
    }

    @Override
    public Parcelable saveState() {
        Bundle bundle = new Bundle();
        for (int i = 0; i < mStates.size(); i++) {
            bundle.putParcelable(KEY_STATE_PREFIX + mStates.keyAt(i), mStates.valueAt(i));
        }
        for (int i = 0; i < mPages.size(); i++) {
            Fragment page = mPages.valueAt(i);
            if (page.isAdded()) {
                mManager.putFragment(bundle, KEY_PAGE_PREFIX + mPages.keyAt(i), page);
            }
        }
        return bundle.isEmpty() ? null : bundle;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        if (!(state instanceof Bundle)) {
            return;
        }
        Bundle bundle = (Bundle) state;
        bundle.setClassLoader(loader);
        mStates.clear();
        mPages.clear();
        for (String key : bundle.keySet()) {
            if (key.startsWith(KEY_STATE_PREFIX)) {
                int position = Integer.parseInt(key.substring(KEY_STATE_PREFIX.length()));
                mStates.put(position, (Fragment.SavedState) bundle.getParcelable(key));
            } else if (key.startsWith(KEY_PAGE_PREFIX)) {
                int position = Integer.parseInt(key.substring(KEY_PAGE_PREFIX.length()));
                Fragment page = mManager.getFragment(bundle, key);
                if (page != null) {
                    page.setMenuVisibility(false);
                    mPages.put(position, page);
                }
            }
        }
    }
}
