/*
 * Feeds a pager with two fragments, the orders list and a single order, in the order of the
 * classes array. Fragments are created by reflection, and the activity supplies the page titles
 * from its string resources.
 */
package net.zalsalio.support;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.torlevio.toplionkin.mtc14448.R;

import net.zalsalio.AMain;
import net.zalsalio.f.order.fOrder;
import net.zalsalio.f.orders.fOrders;

public class Pager extends FragmentStatePagerAdapter {
    private Class<?>[] classes = new Class<?>[]{
            fOrders.class,
            fOrder.class
    };
    private AMain aMain;

    public Pager(AMain aMain, FragmentManager fm) {
        super(fm);

        this.aMain = aMain;
    }

    @Override
    public Fragment getItem(int position) {
        try {
            // newInstance needs a public no-argument constructor; if it fails, the trace is
            // printed and null is returned.
            return (Fragment) classes[position].newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public int getCount() {
        return classes.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        String result = "";
        // Position 0 is the orders list and position 1 is the last order; any other position gets
        // an empty title.
        switch (position) {
            case 0:
                result = aMain.getString(R.string.orders);
                break;
            case 1:
                result = aMain.getString(R.string.last_order);
                break;
        }
        return result;
    }
}
