/*
 * Shows the inbox as a three-page swipeable pager of demand lists: pending, accepted and finished.
 * The adapter keeps each page fragment it instantiates in its pages array and clears the slot when
 * that page is destroyed. This lets loadData, page selection, the refresh button and
 * setDemandUpdated reach whichever pages are live. onAttach must store the activity listener and
 * onCreate must build the adapter before onCreateView uses both; onDetach releases them.
 */
package cu.pyxel.dtaxidriver.views.demand;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import cu.pyxel.dtaxidriver.R;
import cu.pyxel.dtaxidriver.type.DemandState;
import cu.pyxel.dtaxidriver.views.ActivityFragmentCommunicator;
import cu.pyxel.dtaxidriver.views.ParentOfAllFragment;

public class InboxViewpagerFragment extends ParentOfAllFragment
        implements ViewPager.OnPageChangeListener, View.OnClickListener {
    
    private SectionsPagerAdapter mSectionsPagerAdapter;
    private ActivityFragmentCommunicator mActivityListener;
    
    private ViewPager mViewPager;
    private ViewGroup mRefreshFabContainer;
    private FloatingActionButton mRefreshFab;
    
    public static InboxViewpagerFragment newInstance() {
        return new InboxViewpagerFragment();
    }
    
    @Override
    public void loadData() {
        // Only pages the pager has instantiated and not yet destroyed are non-null, so pages not
        // yet built are skipped here.
        for (InboxDemandListFragment fragment : mSectionsPagerAdapter.pages) {
            if (fragment != null) {
                fragment.loadData();
            }
        }
    }
    
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        
        // The host activity must implement ActivityFragmentCommunicator, or this cast throws
        // ClassCastException.
        mActivityListener = (ActivityFragmentCommunicator) context;
    }
    
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().setTitle(R.string.inbox_title);
        
        // The pages are nested in this fragment, so its child manager keeps them and ends them
        // with it.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        RelativeLayout rootView =
                (RelativeLayout) inflater.inflate(R.layout.fragment_inbox, container, false);
        
        mViewPager = rootView.findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // The pager opens on position 0, the pending list.
        mViewPager.setCurrentItem(0, true);
        mViewPager.addOnPageChangeListener(this);
        // This hands the pager to the host with action code 0, so it relies on onAttach having
        // stored the listener.
        mActivityListener.doAction(0, mViewPager);
        
        mRefreshFabContainer = rootView.findViewById(R.id.fab_refresh_container);
        mRefreshFab = rootView.findViewById(R.id.fab_refresh);
        mRefreshFab.setOnClickListener(this);
        
        return rootView;
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
        // Releases the page fragment references together with the host listener.
        mSectionsPagerAdapter.pages = null;
        mActivityListener = null;
    }
    
    @Override
    public void onPageScrollStateChanged(int state) {

    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        
    }
    
    @Override
    public void onPageSelected(int position) {
        // position comes from the pager and is 0 to 2, inside the three-slot array; a page that
        // has not been instantiated yet is skipped.
        if (mSectionsPagerAdapter.pages[position] != null) {
            mSectionsPagerAdapter.pages[position].syncronizeDemand();
        }
    }
    
    @Override
    public void onClick(View v) {
        if (v.getId() == mRefreshFab.getId()) {
            // The refresh button fetches the offers, the list of page 0.
            mSectionsPagerAdapter.pages[0].doRefreshDisponibleDemand();
        }
    }
    
    public void setDemandUpdated(String demandId) {
        // getItem returns the cached page when position 0 is instantiated; otherwise it builds a
        // new pending list.
        if (mSectionsPagerAdapter != null
                && mSectionsPagerAdapter.getItem(0) != null
                && mSectionsPagerAdapter.getItem(0) instanceof InboxDemandListFragment) {
            ((InboxDemandListFragment) mSectionsPagerAdapter.getItem(0)).setDemandUpdated(demandId);
        }
    }
    
    public class SectionsPagerAdapter extends FragmentStatePagerAdapter {
        
        /**
         * Sized by getCount(), which returns the constant 3, so slot i always belongs to pager
         * position i.
         */
        private InboxDemandListFragment[] pages = new InboxDemandListFragment[getCount()];
        
        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // A cached page is reused so callers and the pager see the same instance.
            if (pages[position] != null) {
                return pages[position];
            }
            // Position 1 maps to ACCEPTED and 2 to FINISHED; 0, and any other position, falls
            // through to PENDING.
            DemandState demandState = DemandState.PENDING;
            
            if (position == 1) {
                demandState = DemandState.ACCEPTED;
            }
            else if (position == 2){
                demandState = DemandState.FINISHED;
            }
            
            return InboxDemandListFragment.newInstance(demandState);
        }
    
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // super may hand back a fragment restored from saved state instead of one from
            // getItem, so recording it here covers both paths; an already filled slot is kept.
            Object obj = super.instantiateItem(container, position);
            if (pages[position] == null) {
                pages[position] = (InboxDemandListFragment) obj;
            }
            
            return obj;
        }
    
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            super.destroyItem(container, position, object);
            // Clearing the slot keeps pages in step with the live fragments, so no one calls into
            // a destroyed page.
            pages[position] = null;
        }
    
        @Override
        public int getCount() {
            // This count must agree with the array size, the state mapping in getItem and the
            // titles below.
            return 3;
        }
        
        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "Pendientes";
                case 1:
                    return "Aceptadas";
                case 2:
                    return "Finalizadas";
            }
            // Positions outside 0 to 2 have no title.
            return null;
        }
    }
}
