// Stand-in for BottomTabBar's BottomTabBar: a row of tabs (icon over name, in the selected or normal icon and colour).
// Tapping a tab shows its fragment, created once from its class, in the activity's "realtabcontent" frame and hides
// the others.
package com.hjm.bottomtabbar;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class BottomTabBar extends LinearLayout {
    private FragmentManager fragmentManager;
    private int imgWidth, imgHeight;
    private int selectedColor = Color.BLACK, normalColor = Color.GRAY;
    private final List<int[]> icons = new ArrayList<>();
    private final List<Class<? extends Fragment>> fragmentClasses = new ArrayList<>();

    public BottomTabBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        GradientDrawable divider = new GradientDrawable();
        divider.setColor(Color.LTGRAY);
        divider.setSize(1, 1);
        setDividerDrawable(divider);
        float density = getResources().getDisplayMetrics().density;
        imgWidth = imgHeight = (int) (24 * density);
    }

    public BottomTabBar init(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
        return this;
    }

    /** The icon size in dp. */
    public BottomTabBar setImgSize(double width, double height) {
        float density = getResources().getDisplayMetrics().density;
        imgWidth = (int) (width * density);
        imgHeight = (int) (height * density);
        return this;
    }

    public BottomTabBar setChangeColor(int selectedColor, int normalColor) {
        this.selectedColor = selectedColor;
        this.normalColor = normalColor;
        return this;
    }

    public BottomTabBar setTabBarBackgroundResource(int resId) {
        setBackgroundResource(resId);
        return this;
    }

    public BottomTabBar addTabItem(String name, int selectedIcon, int normalIcon, Class<? extends Fragment> fragmentClass) {
        final int index = icons.size();
        icons.add(new int[]{selectedIcon, normalIcon});
        fragmentClasses.add(fragmentClass);
        LinearLayout tab = new LinearLayout(getContext());
        tab.setOrientation(VERTICAL);
        tab.setGravity(Gravity.CENTER);
        tab.addView(new ImageView(getContext()), new LayoutParams(imgWidth, imgHeight));
        TextView text = new TextView(getContext());
        text.setText(name);
        text.setTextSize(12);
        tab.addView(text);
        tab.setOnClickListener(v -> setCurrentTab(index));
        addView(tab, new LayoutParams(0, LayoutParams.MATCH_PARENT, 1));
        paintTab(index, false);
        return this;
    }

    public BottomTabBar isShowDivider(boolean show) {
        setShowDividers(show ? SHOW_DIVIDER_MIDDLE : SHOW_DIVIDER_NONE);
        return this;
    }

    public BottomTabBar setCurrentTab(int index) {
        int container = getResources().getIdentifier("realtabcontent", "id", getContext().getPackageName());
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        for (int i = 0; i < fragmentClasses.size(); i++) {
            String tag = fragmentClasses.get(i).getName();
            Fragment fragment = fragmentManager.findFragmentByTag(tag);
            if (i == index) {
                if (fragment == null) transaction.add(container, Fragment.instantiate(getContext(), tag), tag);
                else transaction.show(fragment);
            } else if (fragment != null) {
                transaction.hide(fragment);
            }
            paintTab(i, i == index);
        }
        transaction.commitNowAllowingStateLoss();
        return this;
    }

    private void paintTab(int index, boolean selected) {
        LinearLayout tab = (LinearLayout) getChildAt(index);
        ((ImageView) tab.getChildAt(0)).setImageResource(icons.get(index)[selected ? 0 : 1]);
        ((TextView) tab.getChildAt(1)).setTextColor(selected ? selectedColor : normalColor);
    }
}
