/*
 * Dialog showing the driver's name, the last medical and technical check times, the number of
 * finished orders and the configured update intervals. It also has a link that switches on test
 * mode for trusted drivers. The check times come from Controller's driver when the view is
 * inflated, while the finished-orders count is requested from the server on every resume. With no
 * driver, the title and the check fields show fallback texts.
 */
package net.zalsalio.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.design.widget.TextInputEditText;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.torlevio.toplionkin.mtc14448.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import net.zalsalio.App;
import net.zalsalio.ThemeEx;
import net.zalsalio.classes.Driver;
import net.zalsalio.classes.support.ENoDriver;
import net.zalsalio.controller.Controller;
import net.zalsalio.okhttpwrapper.SupportRequest;
import net.zalsalio.responce.ServiceResponce;
import net.zalsalio.responce.listeners.ServiceResponceListener;
import net.zalsalio.service.DriverService;
import net.zalsalio.simple.support.library.SupportFragment;
import net.zalsalio.simple.support.library.SupportGson;
import net.zalsalio.simple.support.library.anotations.Alert;
import net.zalsalio.simple.support.library.anotations.ClickHandler;
import net.zalsalio.simple.support.library.anotations.Font;
import net.zalsalio.simple.support.library.anotations.InflatableView;
import net.zalsalio.simple.support.library.anotations.Underline;
import net.zalsalio.simple.support.library.inflation.InflateHelper;
import net.zalsalio.simple.support.library.utils.Dates;
import net.zalsalio.simple.support.library.utils.Imploder;
import net.zalsalio.utils.URLs;

import okhttp3.Response;

@Alert(layoutId = R.layout.d_driver_info)
public class DDriverInfo
        extends SupportFragment {

    /**
     * Day, month name and time in Russian, shared by both check fields.
     */
    private static final SimpleDateFormat textDateFormatter =
            new SimpleDateFormat("d MMMM HH:mm", new Locale("ru", "RU"));
    @Font("Roboto-Bold")
    @InflatableView(R.id.lblBaseHeader)
    TextView lblBaseHeader;
    @InflatableView(R.id.lblEnableTestMode)
    @Underline
    TextView lblEnableTestMode;
    @InflatableView(R.id.lblMadeOrders)
    TextInputEditText lblMadeOrders;
    @InflatableView(R.id.lblMedCheck)
    TextInputEditText lblMedCheck;
    @Font("Roboto-Bold")
    @InflatableView(R.id.lblMoreHeader)
    TextView lblMoreHeader;
    @InflatableView(R.id.lblTechCheck)
    TextInputEditText lblTechCheck;
    @InflatableView(R.id.lblUpdateInfo)
    TextView lblUpdateInfo;

    @Override
    protected Dialog onSetupDialog(AlertDialog.Builder baker, Bundle savedInstanceState) {
        // Applies the current theme's plain text colour to the text views under the root.
        InflateHelper.setTextColor(getContext(), mRoot, ThemeEx.getCurrent().getPlainTextColor());
        try {
            // The title is the driver's fio, or a not-logged text when getDriver throws ENoDriver.
            baker.setTitle(Controller.getInstance().getDriver().fio);
        } catch (ENoDriver eNoDriver) {
            baker.setTitle(R.string.f_orders_not_logged);
        }
        // With a null listener, the OK button only closes the dialog.
        baker.setPositiveButton(R.string.ok, null);
        return super.onSetupDialog(baker, savedInstanceState);
    }

    @Override
    protected int getStyleRes() {
        return ThemeEx.getCurrent().getDialogStyle();
    }


    @Override
    public void onAfterInflate(Bundle savedInstanceState) {
        super.onAfterInflate(savedInstanceState);

        try {
            Driver driver = Controller.getInstance().getDriver();
            // A missing date shows no_data, while a missing driver shows no_driver in both fields.
            lblMedCheck.setText(driver.getMedCheck() == null ?
                    getString(R.string.no_data) :
                    textDateFormatter.format(driver.getMedCheck()));
            lblTechCheck.setText(driver.getLastTechCheck() == null ?
                    getString(R.string.no_data) :
                    textDateFormatter.format(driver.getLastTechCheck()));

        } catch (ENoDriver eNoDriver) {
            lblMedCheck.setText(R.string.no_driver);
            lblTechCheck.setText(R.string.no_driver);
        }
        // Shown whatever the driver; trust is checked only on click.
        lblEnableTestMode.setVisibility(View.VISIBLE);
        // Joins five remote config intervals in a fixed order, giving text such as "30 / 10 / 60 /
        // 20 / 15".
        Imploder imploder = new Imploder(" / ");
        imploder.add(App.getRemoteConfig().getString("order_update_interval_sec"));
        imploder.add(App.getRemoteConfig().getString("active_order_update_interval_sec"));
        imploder.add(App.getRemoteConfig().getString("driver_update_interval_sec"));
        imploder.add(App.getRemoteConfig().getString("message_update_interval_sec"));
        imploder.add(App.getRemoteConfig().getString("order_request_service_order_update_interval_sec"));

        lblUpdateInfo.setText(imploder.getString());
    }

    @Override
    public void onResume() {
        super.onResume();
        // Requested on every resume, so the count refreshes each time the dialog returns to the
        // foreground.
        final String url = URLs.taxi("outputFinishedOrders");
        SupportRequest.get(url)
                .setListener(new ServiceResponceListener() {
                    @Override
                    protected void onPostProcess(SupportRequest request, Response response, ServiceResponce output) {
                        super.onPostProcess(request, response, output);
                        // When the payload yields no object, the dialog shows zero orders counted
                        // from the current time, as formatted by Dates.HHmm.
                        MadeOrdersStub stub = SupportGson.get()
                                .fromJson(output.payload, MadeOrdersStub.class);
                        if (stub == null) {
                            stub = new MadeOrdersStub();
                            stub.count = 0;
                            stub.from = Dates.HHmm.format(new Date());
                        }
                        // Both values fill the made_orders_text format string, count first.
                        lblMadeOrders.setText(getString(R.string.made_orders_text, stub.count, stub.from));
                    }
                })
                .queue(this);
    }

    @ClickHandler(R.id.lblEnableTestMode)
    private void onEnableTestMode(View v) {
        try {
            if (Controller.getInstance().getDriver().isTrusted()) {
                DriverService.force(getContext());
                Controller.getInstance().enableTesting();
                return;
            }
        } catch (ENoDriver eNoDriver) {
        }
        Toast.makeText(getActivity(), R.string.unavailable, Toast.LENGTH_SHORT).show();
    }

    /**
     * Payload shape for the finished-orders request: the count, and the text passed with it into
     * made_orders_text.
     */
    private class MadeOrdersStub {
        private String from;
        private int count = 0;
    }
}
