/*
 * Extends SupportActivity's annotation-driven setup by reading the subclass's Drawer annotation
 * after super.onCreate has set the content view. It then looks up the drawer layout and its panel.
 * When toggleEnabled is set, it wires an ActionBarDrawerToggle to the action bar's home button, so
 * menu presses reach the toggle first.
 */
package net.zalsalio.simple.support.library;

import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.MenuItem;
import android.view.View;

import com.torlevio.toplionkin.mtc14448.R;

import net.zalsalio.simple.support.library.anotations.Drawer;

/**
 * A SupportActivity with the side drawer its {@link Drawer} names, opened from the toolbar when
 * the toggle is enabled.
 */
public class DrawerSupportActivity extends SupportActivity {
    private DrawerLayout drawerLayout;
    private View drawerView;
    private ActionBarDrawerToggle toggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Subclasses must carry Drawer; without it, drawer is null and the next line throws.
        Drawer drawer = getClass().getAnnotation(Drawer.class);
        drawerLayout = (DrawerLayout) findViewById(drawer.layout());
        drawerView = findViewById(drawer.view());
        if (drawer.toggleEnabled()) {
            toggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close);
            drawerLayout.addDrawerListener(toggle);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            // syncState matches the toggle icon to the drawer's current open or closed state.
            toggle.syncState();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return (toggle != null && toggle.onOptionsItemSelected(item)) || super.onOptionsItemSelected(item);
    }

    public void closeDrawer() {
        drawerLayout.closeDrawer(drawerView);
    }

    public View getDrawerView() {
        return drawerView;
    }
}
