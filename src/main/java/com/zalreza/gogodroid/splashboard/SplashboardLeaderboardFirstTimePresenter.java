/*
 * Shows the first-time splashboard leaderboard card, which is built lazily from a ViewStub in the
 * root view. On the first call, presentView() inflates the stub and caches the avatar and message
 * views. On later calls it only makes the card visible again, and in both cases it then binds the
 * item. hideView() does nothing until the card has been inflated.
 */
package com.zalreza.gogodroid.splashboard;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zalreza.gogodroid.R;
import com.zalreza.gogodroid.managers.ProfileManager;
import com.zalreza.gogodroid.models.leaderboard.SplashLeaderboardItem;
import com.zalreza.utilities.ui.Typefaces;

public class SplashboardLeaderboardFirstTimePresenter {

    private final Context mContext;

    private ImageView               leaderBoardAvatarMiddle;
    private TextView                leaderboardMessageFirstTime;

    private View                    mSplashLeaderboardView;
    private ViewGroup mRootView;
    /**
     * Looked up in the constructor; a ViewStub can be inflated only once, which the null check in
     * presentView() guards.
     */
    private final ViewStub mSplashLeaderboardStubFirstTime;

    public SplashboardLeaderboardFirstTimePresenter(Context context, ViewGroup rootView) {
        mRootView = rootView;
        mContext = context;
        mSplashLeaderboardStubFirstTime = (ViewStub) mRootView.findViewById(R.id.SplashLeaderboardStubFolded);
    }

    public void presentView(SplashLeaderboardItem item) {
        if (mSplashLeaderboardView == null) {
            inflateAndBind();
        } else {
            mSplashLeaderboardView.setVisibility(View.VISIBLE);
        }

        // Runs after the views are cached, because applyBindingLogic() writes to fields that
        // inflateAndBind() sets.
        applyBindingLogic(item);
    }

    public void hideView() {
        if (mSplashLeaderboardView != null) {
            mSplashLeaderboardView.setVisibility(View.GONE);
        }
    }


    private void inflateAndBind() {
        mSplashLeaderboardStubFirstTime.inflate();
        // The inflated views are found through the root view, not the stub, because the stub
        // replaces itself with its layout.
        mSplashLeaderboardView = mRootView.findViewById(R.id.SplashLeaderboardFT);
        leaderBoardAvatarMiddle = (ImageView) mRootView.findViewById(R.id.leaderBoardAvatarMiddleFT);
        leaderboardMessageFirstTime = (TextView) mRootView.findViewById(R.id.leaderboardMessageFoldedFT);
        TextView leaderBoardTitle = (TextView) mRootView.findViewById(R.id.leaderBoardTitleFT);
        leaderBoardTitle.setTypeface(Typefaces.get(mContext, mContext.getString(R.string.roboto_regular)));
    }

    private void applyBindingLogic(SplashLeaderboardItem item) {
        // The avatar is loaded only for a logged-in user; otherwise the image view keeps whatever
        // it already shows.
        if (ProfileManager.isLoggedIn()) {
            Glide.with(mContext).load(ProfileManager.getUserItem().getPictureLarge()).crossFade().into(leaderBoardAvatarMiddle);
        }

        // The travel unit's name is formatted into the message, so the item and its travel unit
        // must be non-null.
        String message = mContext.getString(R.string.splashboard_leaderboard_first_time_message, item.getTravelUnit().getName());
        leaderboardMessageFirstTime.setText(message);
    }
}
