/*
 * Chooses which leaderboard card the splashboard shows and reveals the tile that holds it.
 * presentLeaderboard() sends the item to either the first-time presenter or the ranked presenter,
 * tells the other one to hide, and then expands the shared tile. Both child presenters are built
 * here from the same root view.
 */
package com.zalreza.gogodroid.splashboard;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.models.leaderboard.SplashLeaderboardItem;
import com.zalreza.utilities.animation.ExpandAnim;

public class SplashboardLeaderboardPresenter {

    private Context mContext;
    private ViewGroup mRootView;
    private SplashboardLeaderboardFirstTimePresenter mSplashboardLeaderboardFirstTimePresenter;
    private SplashboardLeaderboardWithRanksPresenter mSplashboardLeaderboardWithRanksPresenter;

    public SplashboardLeaderboardPresenter(Context context, ViewGroup rootView) {
        mContext = context;
        mRootView = rootView;
        mSplashboardLeaderboardFirstTimePresenter = new SplashboardLeaderboardFirstTimePresenter(context, rootView);
        mSplashboardLeaderboardWithRanksPresenter = new SplashboardLeaderboardWithRanksPresenter(context, rootView);
    }

    /**
     * isFirstTime picks the card: the chosen presenter shows the item and the other presenter is
     * told to hide.
     */
    public void presentLeaderboard(SplashLeaderboardItem item, boolean isFirstTime, boolean bTryToAnimate, boolean bExtraDelay) {
        if (isFirstTime) {
            mSplashboardLeaderboardFirstTimePresenter.presentView(item);
            mSplashboardLeaderboardWithRanksPresenter.hideView();
        } else {
            mSplashboardLeaderboardWithRanksPresenter.setDataAndPresentView(item);
            mSplashboardLeaderboardFirstTimePresenter.hideView();
        }
        expandLeaderboardTile(bTryToAnimate, bExtraDelay);
    }

    /**
     * Animates only when the tile is not yet visible and animation is requested. The delay is 1500
     * ms, or 2500 ms when bExtraDelay is set, and the tile grows over 700 ms to the
     * sb_leaderboard_height dimension.
     */
    public void expandLeaderboardTile(boolean bTryToAnimate, boolean bExtraDelay) {
        LinearLayout llLeaderboardTile = (LinearLayout) mRootView.findViewById(R.id.sb_leaderboard_tile);

        int iCurrentVis = llLeaderboardTile.getVisibility();
        if (iCurrentVis != View.VISIBLE && bTryToAnimate) {
            int iTargetHeight = mContext.getResources().getDimensionPixelSize(R.dimen.sb_leaderboard_height);
            int startDelay = 1500;
            if(bExtraDelay) {
                startDelay = 2500;
            }
            // Starting from height 0 keeps the tile collapsed until the delayed animation grows
            // it.
            llLeaderboardTile.getLayoutParams().height = 0;
            llLeaderboardTile.requestLayout();

            ExpandAnim ea = new ExpandAnim(llLeaderboardTile, iTargetHeight, 0);
            ea.setStartOffset(startDelay);
            ea.setDuration(700);
            llLeaderboardTile.startAnimation(ea);
        }

        // Set after the check so later calls find the tile visible and skip the animation; without
        // animation the tile simply appears.
        llLeaderboardTile.setVisibility(View.VISIBLE);
    }
}
