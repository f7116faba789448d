/*
 * Shows a grid of order states passed in the arguments and broadcasts the tapped one locally under
 * INTENT_STATE_PICKED, then closes. The list arrives as a Serializable under EXTRA_STATE, and the
 * choice goes back under the same key. The fragment itself is the grid's click listener, so
 * onItemClick turns the grid's item into the broadcast.
 */
package net.zalsalio.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.torlevio.toplionkin.mtc14448.R;

import java.io.Serializable;
import java.util.List;

import net.zalsalio.ThemeEx;
import net.zalsalio.classes.OrderState;
import net.zalsalio.simple.support.library.IntentBuilder;
import net.zalsalio.simple.support.library.SupportFragment;
import net.zalsalio.simple.support.library.adapters.ListHolderAdapter;
import net.zalsalio.simple.support.library.anotations.Alert;
import net.zalsalio.simple.support.library.anotations.InflatableView;

@Alert(layoutId = R.layout.d_state_select)
public class DOrderStatePicker extends SupportFragment implements AdapterView.OnItemClickListener {
    public static final String EXTRA_STATE = "EXTRA_STATE";
    public static final String INTENT_STATE_PICKED = "INTENT_STATE_PICKED";

    @Override
    protected Dialog onSetupDialog(AlertDialog.Builder builder, Bundle savedInstanceState) {
        // OK has no listener, so it only closes the dialog and sends no broadcast.
        builder.setPositiveButton(R.string.ok, null);
        GridView grid = (GridView) getRoot().findViewById(R.id.grid);
        grid.setOnItemClickListener(this);
        // This is an unchecked cast: the argument must be a serializable List of OrderState, or
        // the adapter fails when it reads its items.
        grid.setAdapter(new StateAdapter(getActivity(), R.layout.li_dlg_state_select, (List<OrderState>) getArguments().getSerializable(EXTRA_STATE)));
        builder.setTitle(R.string.pick_state);
        return super.onSetupDialog(builder, savedInstanceState);
    }

    @Override
    protected int getStyleRes() {
        return ThemeEx.getCurrent().getDialogStyle();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The item comes straight from the adapter and is cast to Serializable for the extra, so
        // each OrderState must be serializable.
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new IntentBuilder(INTENT_STATE_PICKED).putExtra(EXTRA_STATE, (Serializable) parent.getItemAtPosition(position)).build());
        dismiss();
    }

    private class StateAdapter extends ListHolderAdapter<OrderState> {
        @InflatableView(android.support.design.R.id.text)
        private TextView text;

        public StateAdapter(Context context, int layoutRes, List<OrderState> items) {
            super(context, layoutRes, items);
        }

        @Override
        public void populateView(View root, OrderState element, int position) {
            super.populateView(root, element, position);
            // The state's text comes from a string resource id, so the label follows the app's
            // locale.
            text.setText(element.getTextResourceId());
        }

        @Override
        public String getTypeface() {
            return "Roboto-Regular";
        }
    }
}
