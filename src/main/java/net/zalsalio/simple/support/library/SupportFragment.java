package net.zalsalio.simple.support.library;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import net.zalsalio.simple.support.library.anotations.Alert;
import net.zalsalio.simple.support.library.anotations.Layout;
import net.zalsalio.simple.support.library.inflation.InflateHelper;
import net.zalsalio.tasks.Tasks;

/**
 * With {@link Alert} a dialog whose body is the alert's layout; with {@link Layout} a page. Either
 * way the views are bound before onAfterInflate ends, and local receivers live as long as the
 * view. Its tasks are forfeited when it pauses.
 */
public class SupportFragment extends DialogFragment {
    protected View mRoot;
    private List<BroadcastReceiver> receivers;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Alert alert = getClass().getAnnotation(Alert.class);
        if (alert == null) {
            return super.onCreateDialog(savedInstanceState);
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), getStyleRes());
        mRoot = LayoutInflater.from(builder.getContext()).inflate(alert.layoutId(), null);
        onAfterInflate(savedInstanceState);
        builder.setView(mRoot);
        return onSetupDialog(builder, savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Layout layout = getClass().getAnnotation(Layout.class);
        if (layout == null) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }
        mRoot = inflater.inflate(layout.value(), container, false);
        onAfterInflate(savedInstanceState);
        return mRoot;
    }

    /**
     * Binds the views of mRoot and registers the receivers; overrides use the views after super.
     */
    public void onAfterInflate(Bundle savedInstanceState) {
        InflateHelper.injectViewsAndFragments(this, mRoot, null, getClass());
        receivers = InflateHelper.registerLocalReceivers(getActivity(), this);
    }

    @Override
    public void onPause() {
        Tasks.forfeitAllFor(this);
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        if (receivers != null) {
            InflateHelper.unregisterLocalReceivers(getActivity(), receivers);
        }
        super.onDestroyView();
    }

    protected Dialog onSetupDialog(AlertDialog.Builder builder, Bundle savedInstanceState) {
        return builder.create();
    }

    /**
     * The dialog's theme; 0 takes the activity's alert dialog theme.
     */
    protected int getStyleRes() {
        return 0;
    }

    public View getRoot() {
        return mRoot;
    }
}
