/*
 * Dialog offering the driver states allowed right now and broadcasting the chosen one inside the
 * app. A driver with a car gets five working states; a driver without one, or no driver at all,
 * gets only EXIT. The choice goes out as a local broadcast, so only receivers registered with
 * LocalBroadcastManager for INTENT_STATE_SELECTED see it.
 */
package net.zalsalio.dialogs;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.google.firebase.crash.FirebaseCrash;
import com.torlevio.toplionkin.mtc14448.R;

import java.util.LinkedList;
import java.util.List;

import net.zalsalio.ThemeEx;
import net.zalsalio.classes.DriverState;
import net.zalsalio.classes.support.ENoDriver;
import net.zalsalio.controller.Controller;
import net.zalsalio.simple.support.library.SupportFragment;
import net.zalsalio.simple.support.library.adapters.ListHolderAdapter;
import net.zalsalio.simple.support.library.anotations.Alert;
import net.zalsalio.simple.support.library.anotations.InflatableView;
import net.zalsalio.simple.support.library.wrappers.WrapperAdapterClickListener;

@Alert(layoutId = R.layout.d_state_select)
public class DDriverStateSelect
        extends SupportFragment {
    /**
     * Broadcast action sent when a state is picked; EXTRA_STATE holds the chosen DriverState.
     */
    public static final String INTENT_STATE_SELECTED = "INTENT_STATE_SELECTED";
    public static final String EXTRA_STATE = "EXTRA_STATE";


    @Override
    protected Dialog onSetupDialog(AlertDialog.Builder baker, Bundle savedInstanceState) {
        baker.setTitle(R.string.state_select);
        baker.setNegativeButton(R.string.cancel, null);

        List<DriverState> stateList = new LinkedList<>();
        try {
            // The offered states depend on hasCar, which is read once when the dialog is built.
            if (Controller.getInstance().getDriver().hasCar()) {
                stateList.add(DriverState.ENTRANCE);
                stateList.add(DriverState.READY);
                stateList.add(DriverState.BUSY);
                stateList.add(DriverState.BREAK);
                stateList.add(DriverState.REPAIRS);
            }
            else {
                stateList.add(DriverState.EXIT);
            }
        } catch (ENoDriver eNoDriver) {
            // A missing driver is reported to Firebase Crash and treated like a driver without a
            // car.
            FirebaseCrash.report(eNoDriver);
            stateList.add(DriverState.EXIT);
        }

        GridView grid = (GridView) mRoot.findViewById(R.id.grid);
        grid.setAdapter(new Adapter(stateList));
        grid.setOnItemClickListener(new WrapperAdapterClickListener<DriverState>() {
            @Override
            public void onItemClick(DriverState item) {
                Intent intent = new Intent(INTENT_STATE_SELECTED);
                // One tap sends the picked state to local receivers and closes the dialog; the
                // Cancel button sends nothing.
                intent.putExtra(EXTRA_STATE, item);
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                dismiss();
            }
        });

        return super.onSetupDialog(baker, savedInstanceState);
    }

    @Override
    protected int getStyleRes() {
        return ThemeEx.getCurrent().getDialogStyle();
    }

    /**
     * Grid adapter showing each state's text resource in a Roboto-Regular row.
     */
    private class Adapter
            extends ListHolderAdapter<DriverState> {


        /**
         * Bound from each row's layout by annotation, and set only after super.populateView runs.
         */
        @InflatableView(android.support.design.R.id.text)
        private TextView text;


        Adapter(List<DriverState> objects) {
            // Rows use li_dlg_state_select with the dialog fragment's context.
            super(DDriverStateSelect.this.getContext(), R.layout.li_dlg_state_select, objects);
        }

        @Override
        public void populateView(View view, DriverState driverState, int position) {
            super.populateView(view, driverState, position);
            text.setText(driverState.getTextResourceId());
        }

        @Override
        public String getTypeface() {
            return "Roboto-Regular";
        }
    }
}
