/*
 * Pages through a fixed list of fragments. instantiateItem lets FragmentPagerAdapter find or add
 * the fragment and then commits a show. destroyItem commits only a hide and does not call the
 * superclass, so pages that leave the screen stay added to the FragmentManager with their state.
 */
package com.tutk.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import java.util.ArrayList;

public class MyFragmentPagerAdapter extends FragmentPagerAdapter {
    private FragmentManager fragmentManager;
    private ArrayList<Fragment> fragmentsList;
    /**
     * Leaves fragmentsList null, so getItem and getCount need the constructor that takes the list.
     */
    public MyFragmentPagerAdapter(FragmentManager fm) {
        super(fm);
        fragmentManager=fm;
    }

    public MyFragmentPagerAdapter(FragmentManager fm,ArrayList<Fragment> list){
        super(fm);
        fragmentsList=list;
        fragmentManager=fm;
    }
    @Override
    public Fragment getItem(int i) {
        return fragmentsList.get(i);
    }

    @Override
    public int getCount() {
        return fragmentsList.size();
    }


    // 显示当前页面对应的Fragment
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        fragmentManager.beginTransaction().show(fragment).commit();
        return fragment;
    }
    // 只隐藏Fragment，不销毁
    @Override
    public void destroyItem(ViewGroup container , int position, Object object){
        Fragment fragment=fragmentsList.get(position);
        fragmentManager.beginTransaction().hide(fragment).commit();
    }
}
