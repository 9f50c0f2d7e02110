// Stand-in for ActionBarSherlock's com.actionbarsherlock.app.ActionBar. It extends AppCompat's
// ActionBar, so Tab, TabListener, LayoutParams and the DISPLAY_ and NAVIGATION_ constants are
// AppCompat's; wrap() gives the object that hands each call to AppCompat's own bar.
package com.actionbarsherlock.app;

public abstract class ActionBar extends android.support.v7.app.ActionBar {

	/** The Sherlock view of an AppCompat bar; null when the window has no action bar. */
	public static ActionBar wrap(android.support.v7.app.ActionBar bar) {
		// A bar that is already a Sherlock ActionBar comes back as is, so it is never wrapped
		// twice; ActionBarSherlock itself has no wrap(), its activities hand out their own bar
		// from getSupportActionBar().
		if (bar == null || bar instanceof ActionBar) {
			return (ActionBar) bar;
		}
		return new Delegate(bar);
	}

	private static class Delegate extends ActionBar {

		private final android.support.v7.app.ActionBar mBar;

		Delegate(android.support.v7.app.ActionBar bar) {
			mBar = bar;
		}

		@Override
		public void setCustomView(android.view.View view) {
			mBar.setCustomView(view);
		}

		@Override
		public void setCustomView(android.view.View view, LayoutParams layoutParams) {
			mBar.setCustomView(view, layoutParams);
		}

		@Override
		public void setCustomView(int resId) {
			mBar.setCustomView(resId);
		}

		@Override
		public void setIcon(int resId) {
			mBar.setIcon(resId);
		}

		@Override
		public void setIcon(android.graphics.drawable.Drawable icon) {
			mBar.setIcon(icon);
		}

		@Override
		public void setLogo(int resId) {
			mBar.setLogo(resId);
		}

		@Override
		public void setLogo(android.graphics.drawable.Drawable logo) {
			mBar.setLogo(logo);
		}

		@Override
		public void setListNavigationCallbacks(android.widget.SpinnerAdapter adapter, OnNavigationListener callback) {
			mBar.setListNavigationCallbacks(adapter, callback);
		}

		@Override
		public void setSelectedNavigationItem(int position) {
			mBar.setSelectedNavigationItem(position);
		}

		@Override
		public int getSelectedNavigationIndex() {
			return mBar.getSelectedNavigationIndex();
		}

		@Override
		public int getNavigationItemCount() {
			return mBar.getNavigationItemCount();
		}

		@Override
		public void setTitle(CharSequence title) {
			mBar.setTitle(title);
		}

		@Override
		public void setTitle(int resId) {
			mBar.setTitle(resId);
		}

		@Override
		public void setSubtitle(CharSequence subtitle) {
			mBar.setSubtitle(subtitle);
		}

		@Override
		public void setSubtitle(int resId) {
			mBar.setSubtitle(resId);
		}

		@Override
		public void setDisplayOptions(int options) {
			mBar.setDisplayOptions(options);
		}

		@Override
		public void setDisplayOptions(int options, int mask) {
			mBar.setDisplayOptions(options, mask);
		}

		@Override
		public void setDisplayUseLogoEnabled(boolean useLogo) {
			mBar.setDisplayUseLogoEnabled(useLogo);
		}

		@Override
		public void setDisplayShowHomeEnabled(boolean showHome) {
			mBar.setDisplayShowHomeEnabled(showHome);
		}

		@Override
		public void setDisplayHomeAsUpEnabled(boolean showHomeAsUp) {
			mBar.setDisplayHomeAsUpEnabled(showHomeAsUp);
		}

		@Override
		public void setDisplayShowTitleEnabled(boolean showTitle) {
			mBar.setDisplayShowTitleEnabled(showTitle);
		}

		@Override
		public void setDisplayShowCustomEnabled(boolean showCustom) {
			mBar.setDisplayShowCustomEnabled(showCustom);
		}

		@Override
		public void setBackgroundDrawable(android.graphics.drawable.Drawable d) {
			mBar.setBackgroundDrawable(d);
		}

		@Override
		public android.view.View getCustomView() {
			return mBar.getCustomView();
		}

		@Override
		public CharSequence getTitle() {
			return mBar.getTitle();
		}

		@Override
		public CharSequence getSubtitle() {
			return mBar.getSubtitle();
		}

		@Override
		public int getNavigationMode() {
			return mBar.getNavigationMode();
		}

		@Override
		public void setNavigationMode(int mode) {
			mBar.setNavigationMode(mode);
		}

		@Override
		public int getDisplayOptions() {
			return mBar.getDisplayOptions();
		}

		@Override
		public Tab newTab() {
			return mBar.newTab();
		}

		@Override
		public void addTab(Tab tab) {
			mBar.addTab(tab);
		}

		@Override
		public void addTab(Tab tab, boolean setSelected) {
			mBar.addTab(tab, setSelected);
		}

		@Override
		public void addTab(Tab tab, int position) {
			mBar.addTab(tab, position);
		}

		@Override
		public void addTab(Tab tab, int position, boolean setSelected) {
			mBar.addTab(tab, position, setSelected);
		}

		@Override
		public void removeTab(Tab tab) {
			mBar.removeTab(tab);
		}

		@Override
		public void removeTabAt(int position) {
			mBar.removeTabAt(position);
		}

		@Override
		public void removeAllTabs() {
			mBar.removeAllTabs();
		}

		@Override
		public void selectTab(Tab tab) {
			mBar.selectTab(tab);
		}

		@Override
		public Tab getSelectedTab() {
			return mBar.getSelectedTab();
		}

		@Override
		public Tab getTabAt(int index) {
			return mBar.getTabAt(index);
		}

		@Override
		public int getTabCount() {
			return mBar.getTabCount();
		}

		@Override
		public int getHeight() {
			return mBar.getHeight();
		}

		@Override
		public void show() {
			mBar.show();
		}

		@Override
		public void hide() {
			mBar.hide();
		}

		@Override
		public boolean isShowing() {
			return mBar.isShowing();
		}

		@Override
		public void addOnMenuVisibilityListener(OnMenuVisibilityListener listener) {
			mBar.addOnMenuVisibilityListener(listener);
		}

		@Override
		public void removeOnMenuVisibilityListener(OnMenuVisibilityListener listener) {
			mBar.removeOnMenuVisibilityListener(listener);
		}

		@Override
		public void setHomeButtonEnabled(boolean enabled) {
			mBar.setHomeButtonEnabled(enabled);
		}

		@Override
		public android.content.Context getThemedContext() {
			return mBar.getThemedContext();
		}

		@Override
		public void setHomeAsUpIndicator(android.graphics.drawable.Drawable indicator) {
			mBar.setHomeAsUpIndicator(indicator);
		}

		@Override
		public void setHomeAsUpIndicator(int resId) {
			mBar.setHomeAsUpIndicator(resId);
		}

		@Override
		public void setElevation(float elevation) {
			mBar.setElevation(elevation);
		}

		@Override
		public float getElevation() {
			return mBar.getElevation();
		}

		@Override
		public boolean openOptionsMenu() {
			return mBar.openOptionsMenu();
		}

		@Override
		public boolean closeOptionsMenu() {
			return mBar.closeOptionsMenu();
		}

		@Override
		public boolean invalidateOptionsMenu() {
			return mBar.invalidateOptionsMenu();
		}

		@Override
		public boolean onMenuKeyEvent(android.view.KeyEvent event) {
			return mBar.onMenuKeyEvent(event);
		}

		@Override
		public boolean onKeyShortcut(int keyCode, android.view.KeyEvent ev) {
			return mBar.onKeyShortcut(keyCode, ev);
		}

		@Override
		public boolean collapseActionView() {
			return mBar.collapseActionView();
		}

		@Override
		public void setWindowTitle(CharSequence title) {
			mBar.setWindowTitle(title);
		}

		@Override
		public void setShowHideAnimationEnabled(boolean enabled) {
			mBar.setShowHideAnimationEnabled(enabled);
		}

		@Override
		public void setDefaultDisplayHomeAsUpEnabled(boolean enabled) {
			mBar.setDefaultDisplayHomeAsUpEnabled(enabled);
		}

		@Override
		public void onConfigurationChanged(android.content.res.Configuration config) {
			mBar.onConfigurationChanged(config);
		}

		@Override
		public void dispatchMenuVisibilityChanged(boolean visible) {
			mBar.dispatchMenuVisibilityChanged(visible);
		}
	}
}
