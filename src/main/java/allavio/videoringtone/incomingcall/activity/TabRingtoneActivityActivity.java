/*
 * Screen that lists ringtone videos in a ViewPager under a toolbar, with two tab images above the
 * pager and an adaptive banner ad. The pager's adapter holds one OnlineFragment; a swipe or a tab
 * tap moves the pager, and the page listener then marks the matching image as selected. The title
 * and first tab image switch between video and color screen wording from
 * ALLAVIO_Constants.isColorScreen, and activity results are passed on to every attached fragment.
 */
package allavio.videoringtone.incomingcall.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ayoubfletcher.consentsdk.ConsentSDK;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;

import java.util.ArrayList;
import java.util.List;

import allavio.videoringtone.incomingcall.R;
import allavio.videoringtone.incomingcall.SplashActivity;
import allavio.videoringtone.incomingcall.fragment.OnlineFragment;
import allavio.videoringtone.incomingcall.my_utils.ALLAVIO_Constants;
import allavio.videoringtone.incomingcall.my_utils.Ui;
import allavio.videoringtone.incomingcall.vUtils.MyUtils;

public class TabRingtoneActivityActivity extends FragmentActivity {
    private Context mContext;
    private ImageView ivBack,ivHdVideo,ivVideo;
    private TextView tvTitle;
    private ViewPager viewPager;
    int PAGE = 0;
    AdView adView;
    private FrameLayout adContainerView;
    /**
     * Time of the last accepted back tap in SystemClock.elapsedRealtime milliseconds, used to
     * ignore quick repeats.
     */
    private long mLastClickTime = 0;
    private RelativeLayout relativeToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tab_ringtone_activity);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        mContext = this;

        MobileAds.initialize(this, new com.google.android.gms.ads.initialization.OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            }
        });

        adContainerView = findViewById(R.id.ad_view_container);

        // Create a new ad view.
        adView = new AdView(this);
        // Banner view built in code inside the layout container, using the unit id held in
        // SplashActivity.admob_banner_blocklist_id.
        adView.setAdUnitId(SplashActivity.admob_banner_blocklist_id );
        adContainerView.addView(adView);

        loadBanner();

        // Views are found first because initData attaches the adapter to the pager field and
        // setSelected(0) marks the first tab image.
        initViews();
        initData();
        setSelected(0);

        // Only page selection is handled, which keeps the tab images in step with swipes as well
        // as taps.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                setSelected(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Tab taps only move the pager with animation; the selected images are updated by the page
        // listener.
        ivVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewPager.setCurrentItem(0, true);
            }
        });

        ivHdVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewPager.setCurrentItem(1, true);
            }
        });

    }

    /**
     * Marks one tab image selected and clears the other; any position other than 0 or 1 leaves
     * both unchanged.
     */
    private void setSelected(int position)
    {
        if (position == 0) {
            ivVideo.setSelected(true);
            ivHdVideo.setSelected(false);
        }
        else if (position == 1) {
            ivVideo.setSelected(false);
            ivHdVideo.setSelected(true);
        }

    }


    private void initData() {
        setupViewPager(viewPager);
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    private void initViews() {
        relativeToolbar = findViewById(R.id.relative_toolbar);
        ivBack = findViewById(R.id.iv_back);
        tvTitle = findViewById(R.id.tv_title);
        ivVideo = findViewById(R.id.iv_video);
        ivHdVideo = findViewById(R.id.iv_hd_video);
        viewPager = findViewById(R.id.viewpager);

        // Toolbar height and the icon and tab sizes come from fixed numbers passed to Ui and
        // MyUtils.
        Ui.setHeight(mContext, relativeToolbar, 160);
        ImageView ivShare = findViewById(R.id.ivnext);MyUtils.setsize(mContext, ivShare, 70, true);
        MyUtils.setsize(mContext, ivBack, 70, true);
        MyUtils.setsize(mContext, ivVideo, 540,  186);
        MyUtils.setsize(mContext, ivHdVideo, 540,  186);

        // Title and first-tab image depend on ALLAVIO_Constants.isColorScreen when the screen is
        // created.
        if (!ALLAVIO_Constants.isColorScreen) {
            tvTitle.setText(R.string.select_video_for_ringtone);
            ivVideo.setImageResource(R.drawable.btn_video_video);
        }
        else {
            tvTitle.setText(R.string.select_color_screen_for_ringtone);
            ivVideo.setImageResource(R.drawable.btn_color_video);
        }

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ignores a back tap within MyUtils.Const milliseconds of the last accepted one,
                // so the screen is not popped twice.
                if (SystemClock.elapsedRealtime() - mLastClickTime < MyUtils.Const) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                onBackPressed();
            }
        });

    }

    @Override
    public void onBackPressed() {
        // Resets the shared MyUtils.isFromScreen value to 0 whenever the screen is left by back,
        // whether from the toolbar or the system key.
        MyUtils.isFromScreen = 0;
        super.onBackPressed();
    }


    /**
     * Builds the adapter on the support fragment manager and registers one OnlineFragment, so the
     * pager has a single page.
     */
    private void setupViewPager(ViewPager viewPager) {
        ViewPagerAdapter adapter = new ViewPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new OnlineFragment(), "HD VIDEO");
        viewPager.setAdapter(adapter);
    }
    /**
     * Pager adapter backed by two parallel lists: a fragment and its title are added together, so
     * index i in one matches index i in the other, and getItem or getPageTitle throws for a
     * position past the end.
     */
    class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        public ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        public void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }


        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Passes each result to every fragment the support fragment manager holds, so each
        // fragment sees every result and has to check requestCode itself.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();

        for (Fragment fragment : fragments) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Applies the width-based size, then asks for an ad with the request ConsentSDK builds for
     * this activity.
     */
    private void loadBanner() {

        AdSize adSize = getAdSize();
        // Set the adaptive ad size to the ad view.
        adView.setAdSize(adSize);

        // Start loading the ad in the background.
        AdRequest adRequest = ConsentSDK.getAdRequest(this);
        adView.loadAd(adRequest);
    }

    /**
     * Turns the display width in pixels into density-independent units for the adaptive banner;
     * 1440 pixels at density 3.5 gives about 411.4, which the cast cuts to 411.
     */
    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        float adWidthPixels = outMetrics.widthPixels;

        int adWidth = (int) (adWidthPixels / density);

        // Get Adaptive ad size and return for setting on the ad view.
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }
}
