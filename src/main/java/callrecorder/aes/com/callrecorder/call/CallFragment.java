/*
 * Hosts a two-tab pager with a history page and a favourite page, and loads an ad banner above
 * them. A static instance, set at the end of onCreateView, lets other code reach the fragment. The
 * selection, search, save, share and delete calls are all forwarded to whichever page is current.
 * Switching pages ends any action mode and search on both pages. The VOICE_RECORDER argument can
 * ask the host activity to show its voice recorder screen instead.
 */
package callrecorder.aes.com.callrecorder.call;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import callrecorder.aes.com.callrecorder.MainActivity;

import com.lorrono.aesadsnetwork.AdMobBannerHelper;
import com.multimedia.acr.callrecorder.R;

public class CallFragment extends Fragment {
    /**
     * Null until the first onCreateView finishes, and replaced by each later view creation.
     */
    private static CallFragment mInstance = null;

    private FragPagerAdapter mPagerAdapter;
    private ViewPager mViewPager;
    private TabLayout mTabLayout;

    /**
     * Both pages are created in onCreateView, and the pager adapter hands out these exact
     * instances.
     */
    HistoryFragment mHistoryFragment;
    FavouriteFragment mFavoriteFragment;

    private AdMobBannerHelper adMobBannerHelper = null;
    public static CallFragment getInstance() {
        return mInstance;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.call_log_layout, null);
        mTabLayout = (TabLayout) view.findViewById(R.id.tabs);
        mViewPager = (ViewPager) view.findViewById(R.id.view_pager);

        // The banner is attached to the layout's adParent view and starts loading as soon as the
        // view is built.
        adMobBannerHelper = new AdMobBannerHelper(getActivity(), view.findViewById(R.id.adParent));
        adMobBannerHelper.loadBanner();

        mPagerAdapter = new FragPagerAdapter(getChildFragmentManager());
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The current item is already the new page: reset the page left as well.
                MainActivity.getInstance().finishActionMode();
                // Both pages are reset, not just the one left, so neither keeps a selection or
                // filtered list after a switch. This relies on both fields being non-null.
                mHistoryFragment.exitSelectionMode();
                mFavoriteFragment.exitSelectionMode();
                MainActivity.getInstance().collapseSearchView();
                mHistoryFragment.searchClose();
                mFavoriteFragment.searchClose();
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Posting defers linking the tabs to the pager until after onCreateView has returned.
        mTabLayout.post(new Runnable() {
            @Override
            public void run() {
                mTabLayout.setupWithViewPager(mViewPager);
            }
        });

        mHistoryFragment = new HistoryFragment();
        mFavoriteFragment = new FavouriteFragment();
        mInstance = this;
        // The voice recorder callback fires only when the argument is true and the host activity
        // implements the listener.
        if (getArguments() != null &&
            getArguments().getBoolean("VOICE_RECORDER", false) &&
            getActivity() instanceof OnShowVoiceRecorderListener) {
            ((OnShowVoiceRecorderListener) getActivity()).onShowVoiceRecoderFragment();
        }

        return view;
    }

    public void exitSelectionMode() {
        // The cast holds because getItem only ever returns the history or favourite page, and both
        // extend ListCallFragment.
        ListCallFragment listCallFragment = (ListCallFragment) mPagerAdapter.getItem(mViewPager.getCurrentItem());
        listCallFragment.exitSelectionMode();
    }

    public void searchQueryTextChange(String query) {
        ListCallFragment listCallFragment = (ListCallFragment) mPagerAdapter.getItem(mViewPager.getCurrentItem());
        listCallFragment.searchQueryTextChange(query);
    }

    public void searchClose() {
        ListCallFragment listCallFragment = (ListCallFragment) mPagerAdapter.getItem(mViewPager.getCurrentItem());
        listCallFragment.searchClose();
    }

    public void onSaveSelected() {
        ListCallFragment listCallFragment = (ListCallFragment) mPagerAdapter.getItem(mViewPager.getCurrentItem());
        listCallFragment.onSaveSelected();

        // Marks the favourite list as stale, so it reloads the next time that tab becomes visible.
        FavouriteFragment.mSaveRecordChanged = true;
    }

    public void onShareSelected() {
        ListCallFragment listCallFragment = (ListCallFragment) mPagerAdapter.getItem(mViewPager.getCurrentItem());
        listCallFragment.onShareSelected();
    }

    public void onDeleteSelected() {
        ListCallFragment listCallFragment = (ListCallFragment) mPagerAdapter.getItem(mViewPager.getCurrentItem());
        listCallFragment.onDeleteSelected();
    }

    public class FragPagerAdapter extends FragmentPagerAdapter {

        public FragPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Position 0 is history and position 1 is favourites. Any other position falls back to
            // history.
            switch (position) {
                case 0:
                    return mHistoryFragment;
                case 1:
                    return mFavoriteFragment;
                default:
                    return mHistoryFragment;
            }
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // getString needs an attached fragment, so an empty title is returned while detached.
            if (!isAdded()) {
                return "";
            }
            switch (position) {
                case 0:
                    return getString(R.string.history);
                case 1:
                    return getString(R.string.favourite);
                default:
                    return getString(R.string.history);
            }
        }
    }

    /**
     * Implemented by the host activity to switch to its voice recorder screen on request.
     */
    public interface OnShowVoiceRecorderListener {
        void onShowVoiceRecoderFragment();
    }

}
