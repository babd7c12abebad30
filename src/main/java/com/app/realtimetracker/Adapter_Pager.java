package com.app.realtimetracker;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.app.rtt.fragments.FragmentEmptyScreen;
import com.lib.logger.Logger;

import java.util.ArrayList;

/**
 * Pager whose pages are fragments built by reflection from class names in the page list.
 */
public class Adapter_Pager extends FragmentStatePagerAdapter {
    private final static String Tag="RTT_PagerAdapter";
    private static final int NUM_ITEMS = 0;
    private ArrayList<String> cursor;

    public Adapter_Pager(@NonNull FragmentManager fm, ArrayList<String> _cursor) {
        super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        cursor=_cursor;
    }


    @Override
    public int getCount() {

        // With a null list the count is NUM_ITEMS (0): getItem reads the list, so there are no
        // pages to build until updateCursor gives one.
        if(cursor!=null){
            return cursor.size();
        }else{
            return NUM_ITEMS;
        }
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        Logger.i(Tag,"getItem",false);

        String page=cursor.get(position);

        // Fragment classes are looked up by name from the page list
        Class f_class = null;
        Object f_class_obj=null;
        try {
            // Each name must be a simple class name in package com.app.rtt.fragments with a public
            // no-argument constructor.
            f_class=Class.forName("com.app.rtt.fragments."+page);
        } catch (ClassNotFoundException e) {
            Logger.e("getItem","",e,false);
        }

        if(f_class!=null)
        try {
            f_class_obj=f_class.newInstance();
        } catch (InstantiationException e) {
            Logger.e("getItem","",e,false);
        } catch (IllegalAccessException e) {
            Logger.e("getItem","",e,false);
        }catch (NullPointerException e){
            Logger.e("getItem","",e,false);
        }


        // A blank page when the class is not found or cannot be instantiated.
        return f_class_obj != null ? (Fragment) f_class_obj : new FragmentEmptyScreen();
    }

    @Override
    public CharSequence getPageTitle(int position) {

        return "";

    }


    @Override
    public int getItemPosition(@NonNull Object object) {
        Logger.i(Tag,"getItemPosition",false);

        // POSITION_NONE makes every page be rebuilt on notifyDataSetChanged, so a list swapped in
        // by updateCursor takes effect.
        return POSITION_NONE;
    }

    public void updateCursor(ArrayList<String> _cursor){
        cursor=_cursor;
    }


}
