/*
 * Hosts the two-tab recording screen: a ViewPager with the recording page at position 0 and the
 * record list at position 1, linked to a TabLayout, with an ad banner. Page changes tell
 * MainActivity which tab is active and show the banner only on the recording page. A static
 * instance, set at the end of onCreateView, lets other code forward search text and bulk
 * share/delete actions, which reach the list page. A new ListVoiceFragment is created on each
 * onCreateView, and the pager adapter hands that instance out for page 1.
 */
package callrecorder.aes.com.callrecorder.voice;

import android.content.Intent;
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

public class VoiceFragment extends Fragment {


    /**
     * Assigned at the end of onCreateView, so it stays null until the view has been created once.
     */
    private static VoiceFragment mInstance;
    private FragPagerAdapter mPagerAdapter;
    private TabLayout mTabLayout;
    private ViewPager mViewPager;
    private ListVoiceFragment mListVoiceFragment;

    private  AdMobBannerHelper adMobBannerHelper=null;
    private View  adParentView=null;

    public static VoiceFragment getInstance() {
        return mInstance;
    }

    @Override
    public @Nullable
    View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = null;

        rootView = inflater.inflate(R.layout.call_log_layout, null);
        mTabLayout = (TabLayout) rootView.findViewById(R.id.tabs);
        mViewPager = (ViewPager) rootView.findViewById(R.id.view_pager);
        adParentView =rootView.findViewById(R.id.adParent);
        // The banner loads into the adParent container, whose visibility the page listener
        // switches.
        adMobBannerHelper=new AdMobBannerHelper(getActivity()  ,   adParentView);
        adMobBannerHelper.loadBanner();

        // The child fragment manager makes the page fragments children of this fragment.
        mPagerAdapter = new FragPagerAdapter(getChildFragmentManager());
        mViewPager.setAdapter(mPagerAdapter);

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Page 0 refreshes RecordFragment's state through its static instance, which must
                // already exist when the page is selected.
                if (position == 0) {
                    MainActivity.getInstance().onRecordTabSelected();

                    RecordFragment.getInstance().updateRecordState();
                    adParentView.setVisibility(View.VISIBLE);
                } else {

                    MainActivity.getInstance().onListTabSelected();

                    adParentView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });

        // Posting defers linking until the tab layout has been attached; the tabs then take their
        // titles from getPageTitle.
        mTabLayout.post(new Runnable() {
            @Override
            public void run() {
                mTabLayout.setupWithViewPager(mViewPager);
            }
        });

        mListVoiceFragment = new ListVoiceFragment();


        mInstance = this;
        return rootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
    }

    public class FragPagerAdapter extends FragmentPagerAdapter {
        public FragPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            Fragment fragment;
            // Position 1 returns the shared list fragment; any other position builds a new
            // RecordFragment.
            switch (position) {
                case 1:
                    fragment = mListVoiceFragment;
                    break;
                default:
                    fragment = new RecordFragment();
                    break;
            }
            return fragment;
        }

        @Override
        public int getCount() {
            // Exactly two pages, record and list.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            String title = "";

            // Returns an empty title while the fragment is detached, because loading the string
            // resources needs an attached context.
            if (!isAdded()) {
                return "";
            }
            switch (position) {
                case 1:
                    title = getContext().getString(R.string.list_record);
                    break;
                default:
                    title = getString(R.string.record);
                    break;
            }

            return title;
        }
    }

    public void searchQueryTextChange(String query) {

        // Search text is forwarded only while the list page is showing.
        if ( mViewPager.getCurrentItem() == 1) {
            mListVoiceFragment.searchQueryTextChange(query);
        }
    }

    public void searchClose() {

        if (mViewPager.getCurrentItem() == 1) {
            mListVoiceFragment.searchClose();
        }
    }

    public void onShareSelected() {
        // Asks the pager adapter for the current page's fragment; on page 1 that is
        // mListVoiceFragment.
        ListVoiceFragment fragment = (ListVoiceFragment) mPagerAdapter.getItem(mViewPager.getCurrentItem());
        fragment.onShareSelected();
    }

    public void onDeleteSelected() {
        ListVoiceFragment fragment = (ListVoiceFragment) mPagerAdapter.getItem(mViewPager.getCurrentItem());
        fragment.onDeleteSelected();
    }

}
