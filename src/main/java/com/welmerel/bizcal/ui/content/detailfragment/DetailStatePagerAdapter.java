/*
 * Implements a PagerAdapter that backs any number of pages with a fixed ring of offscreenLimit * 2
 * + 1 fragments, mapping a position to a slot as (position + mOffset) modulo the ring size.
 * instantiateItem fills an empty slot with a newly added fragment or hands the slot's fragment to
 * nextFragment to refill, and finishUpdate commits the queued additions. moveFragments rotates the
 * ring so a different position maps to a given slot, and saveState and restoreState keep the slot
 * contents across recreation.
 */
package com.welmerel.bizcal.ui.content.detailfragment;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

/**
 * PagerAdapter that keeps a fixed ring of {@link Fragment}s and reuses them
 * for the pages, showing only the current one.
 * <p>
 * <p>The host ViewPager must have a valid ID set.</p>
 */
public abstract class DetailStatePagerAdapter extends PagerAdapter {

    private final FragmentManager mFragmentManager;
    /**
     * Opened lazily, then committed and cleared in finishUpdate.
     */
    private FragmentTransaction mCurTransaction;
    private Fragment mCurrentPrimaryItem;

    private Fragment[] mFragments;
    /**
     * Rotation of the ring, changed only by moveFragments.
     */
    private int mOffset;

    /**
     * With offscreenLimit 1 the ring has three slots.
     */
    DetailStatePagerAdapter(FragmentManager fm, int offscreenLimit) {
        mFragmentManager = fm;
        mCurTransaction = null;
        mCurrentPrimaryItem = null;
        mFragments = new Fragment[offscreenLimit * 2 + 1]; // Storage needed for pages to the left + right + current
    }

    /**
     * Return the Fragment associated with a specified position.
     * <p>
     * <p>You should also use this method for initializing the fragment.
     */
    public abstract Fragment nextFragment(Fragment currentFragment, int position);

    /**
     * Fragments are added into the container's id, so a container without one is rejected.
     */
    @Override
    public void startUpdate(ViewGroup container) {
        if (container.getId() == View.NO_ID) {
            throw new IllegalStateException("ViewPager with adapter " + this
                    + " requires a view id");
        }
    }

    @SuppressLint("CommitTransaction")
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Fragments are never removed here. An occupied slot is reused, so with three slots the
        // page returned for position 5 can be the object that showed position 2.
        int fragmentPos = getFragmentPosition(position);
        Fragment fragment = mFragments[fragmentPos];
        if (fragment == null) {
            if (mCurTransaction == null) {
                mCurTransaction = mFragmentManager.beginTransaction();
            }
            fragment = nextFragment(null, position);
            // New fragments start with menu and user hint off; setPrimaryItem turns them on for
            // the current page only.
            fragment.setMenuVisibility(false);
            fragment.setUserVisibleHint(false);
            mFragments[fragmentPos] = fragment;
            mCurTransaction.add(container.getId(), fragment);
            return fragment;

        } else {
            return nextFragment(fragment, position);
        }
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment != mCurrentPrimaryItem) {
            if (mCurrentPrimaryItem != null) {
                mCurrentPrimaryItem.setMenuVisibility(false);
                mCurrentPrimaryItem.setUserVisibleHint(false);
            }
            fragment.setMenuVisibility(true);
            fragment.setUserVisibleHint(true);
            mCurrentPrimaryItem = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (mCurTransaction != null) {
            // Runs the queued operations synchronously and does not throw if state was already
            // saved.
            mCurTransaction.commitNowAllowingStateLoss();
            mCurTransaction = null;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }

    @Override
    public Parcelable saveState() {
        Bundle state = new Bundle();
        // Each added fragment is stored through the FragmentManager under f plus its slot index,
        // along with the ring size so restoreState rebuilds an array of the same length.
        for (int i = 0; i < mFragments.length; i++) {
            Fragment f = mFragments[i];
            if (f != null && f.isAdded()) {
                String key = "f" + i;
                mFragmentManager.putFragment(state, key, f);
            }
        }
        state.putInt("_fragmentCount", mFragments.length);

        return state;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
        if (state != null) {
            Bundle bundle = (Bundle) state;
            bundle.setClassLoader(loader);
            Iterable<String> keys = bundle.keySet();
            mFragments = new Fragment[bundle.getInt("_fragmentCount")];
            for (String key : keys) {
                // Key f1 goes back to slot 1; keys not starting with f, such as the ring size, are
                // skipped.
                if (key.startsWith("f")) {
                    int index = Integer.parseInt(key.substring(1));
                    Fragment f = mFragmentManager.getFragment(bundle, key);
                    if (f != null) {
                        f.setMenuVisibility(false);
                        mFragments[index] = f;
                    } else {
                        Log.w("DetailStateAdapter", "Bad fragment at key " + key);
                    }
                }
            }
        }
    }

    void setFragmentVisibility(int pos, boolean show) {
        setVisibility(getFragmentPosition(pos), show);
    }

    // Only 3 fragment tabs are fix, but you can change how much the user can scroll with the value in the view pager
    private int getFragmentPosition(int pos) {
        return (pos + mOffset) % mFragments.length;
    }

    /**
     * Shows or hides the view of the fragment in the given slot
     */
    private void setVisibility(int fragmentPos, boolean show) {
        Fragment frag = mFragments[fragmentPos];
        if (frag == null || frag.getView() == null) {
            return;
        }
        frag.getView().setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Hides the first three slots, then chooses mOffset so that oldPos maps to the slot newPos
     * occupies. With three slots, mOffset 0 and newPos 0 in slot 0, oldPos 5 gives v = 0 - 2 = -2,
     * so mOffset becomes 1 and (5 + 1) % 3 is slot 0 again.
     */
    void moveFragments(int newPos, int oldPos) {

        // close all
        for (int i = 0; i < 3; i++) {
            setVisibility(i, false);
        }

        // Set the next top level fragment visible
        int newPosition = getFragmentPosition(newPos);
        int v = newPosition - oldPos % mFragments.length;
        mOffset = v < 0 ? v + 3 : v;
        setVisibility(newPosition, true);
    }

    /**
     * Negative positions give null; any other position gets whatever its slot holds, which may be
     * null or a fragment last used for another position.
     */
    DetailFragmentPage getFragment(int pos) {
        return pos < 0 ? null : (DetailFragmentPage) mFragments[getFragmentPosition(pos)];
    }

    /**
     * Removes all fragments and clears their slots
     */
    @SuppressLint("CommitTransaction")
    void destroyItems() {
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.beginTransaction();
        }

        for (Fragment item : mFragments) {
            if (item != null) {
                mCurTransaction.remove(item);
            }
        }

        mFragments = new Fragment[mFragments.length];
        finishUpdate(null);
    }
}
