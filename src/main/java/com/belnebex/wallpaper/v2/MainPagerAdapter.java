/*
 * Supplies a ViewPager with a page list that changes with two flags: the main page first, then the
 * advanced page only when an image is available and that page is enabled, then the views array
 * only when an image is available, and the prefs page last. pageAvailabilityUpdated rebuilds
 * mCurrentViews from the flags, and every adapter callback reads positions and counts from that
 * list. The two setters rebuild the list and then either reattach the adapter or call
 * notifyDataSetChanged, depending on whether pages are being removed or added.
 */
package com.belnebex.wallpaper.v2;

import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.belnebex.wallpaper.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MainPagerAdapter extends PagerAdapter {

    private final I2WMainActivity mMainActivity;
    private final View mMainPageView;
    private final View mAdvancedPageView;
    private final View mPrefsPageView;
    private final View[] mViews;
    private boolean mAdvancedPageEnabled;
    private boolean mImageAvailable;
    /**
     * Rebuilt in place rather than replaced; the constructor calls pageAvailabilityUpdated, so the
     * list exists once construction finishes.
     */
    private List<View> mCurrentViews;  // valid if pageAvailabilityUpdated was called

    public MainPagerAdapter(I2WMainActivity mainActivity, View mainPageView, View advancedPageView, View prefsPageView, View[] views, boolean advancedPageEnabled, boolean imageAvailable) {
        this.mMainActivity = mainActivity;
        this.mMainPageView = mainPageView;
        this.mAdvancedPageView = advancedPageView;
        this.mPrefsPageView = prefsPageView;
        this.mViews = views;
        this.mAdvancedPageEnabled = advancedPageEnabled;
        this.mImageAvailable = imageAvailable;
        pageAvailabilityUpdated();
    }

    /**
     * Turning the page off detaches the adapter before the list shrinks, so the pager drops its
     * pages while destroyItem, which looks views up by position, still sees the old positions;
     * turning it on only adds a page, so notifyDataSetChanged is enough.
     */
    public void setAdvancedPageEnabled(ViewPager pager, boolean advancedPageEnabled) {
        // detach the adapter while pages are being removed
        if (!advancedPageEnabled) {
            pager.setAdapter(null);
        }

        this.mAdvancedPageEnabled = advancedPageEnabled;
        pageAvailabilityUpdated();

        if (!advancedPageEnabled) {
            // attach the adapter again
            pager.setAdapter(this);
        } else {
            notifyDataSetChanged();
        }
    }

    /**
     * Same detach-then-rebuild order as setAdvancedPageEnabled; losing the image drops the
     * advanced page and every entry of the views array at once.
     */
    public void setImageAvailable(ViewPager pager, boolean imageAvailable) {
        // detach the adapter while pages are being removed
        if (!imageAvailable) {
            pager.setAdapter(null);
        }

        this.mImageAvailable = imageAvailable;
        pageAvailabilityUpdated();

        if (!imageAvailable) {
            // attach the adapter again
            pager.setAdapter(this);
        } else {
            notifyDataSetChanged();
        }
    }

    private void pageAvailabilityUpdated() {
        if (mCurrentViews == null) {
            // Capacity is only a hint covering main, prefs and the views array; the list grows if
            // the advanced page is also added.
            mCurrentViews = new ArrayList<>(mViews.length + 2);
        }
        mCurrentViews.clear();
        mCurrentViews.add(mMainPageView);
        if (mImageAvailable) {
            if (mAdvancedPageEnabled) {
                mCurrentViews.add(mAdvancedPageView);
            }
            Collections.addAll(mCurrentViews, mViews);
        }
        mCurrentViews.add(mPrefsPageView);
    }

    @Override
    public int getItemPosition(Object object) {
        if (!(object instanceof View)) {
            return POSITION_NONE;
        }
        // Views still in the list report their new index, so pages shift after a rebuild; views no
        // longer present return POSITION_NONE and are destroyed.
        int index = mCurrentViews.indexOf(object);
        return index == -1 ? POSITION_NONE : index;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View v = mCurrentViews.get(position);
        container.addView(v);
        return v;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object view) {
        container.removeView(mCurrentViews.get(position));
    }

    @Override
    public int getCount() {
        return mCurrentViews.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Maps the list position onto a fixed title index from 0 to 5. Without an image, any
        // position from 1 is the prefs page. With an image but no advanced page, position 1
        // becomes 2, the resize title. An index past 5 leaves the title null.
        int num = position;
        // page can't be shown if image is not available
        if (!mImageAvailable && num >= 1) {
            // must be the prefs page, bump to last title
            num = 5;
        } else if (!mAdvancedPageEnabled && num >= 1) {
            // bump next page to account for disabled advanced page
            num += 1;
        }
        String title = null;
        switch (num) {
            case 0:
                title = mMainActivity.getString(R.string.lbl_page_title_main);
                break;
            case 1:
                title = mMainActivity.getString(R.string.lbl_page_title_advanced);
                break;
            case 2:
                title = mMainActivity.getString(R.string.lbl_page_title_resize);
                break;
            case 3:
                title = mMainActivity.getString(R.string.lbl_page_title_align);
                break;
            case 4:
                title = mMainActivity.getString(R.string.lbl_page_title_edit);
                break;
            case 5:
                title = mMainActivity.getString(R.string.lbl_page_title_prefs);
                break;
        }
        return title;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the view itself as the key, so an identity comparison is enough.
        return view == object;
    }
}
