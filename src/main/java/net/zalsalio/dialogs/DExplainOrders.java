/*
 * Dialog listing how recent orders were distributed, fetched from the server each time the
 * fragment resumes. A progress bar shows while the request runs. The parsed entries then fill a
 * list, or a result label appears when there are none, and the progress bar hides once the request
 * completes. Each row shows the order time, the awarded car, the address and a shortened log.
 */
package net.zalsalio.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ContextThemeWrapper;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.torlevio.toplionkin.mtc14448.R;

import java.util.Date;
import java.util.List;

import net.zalsalio.ThemeEx;
import net.zalsalio.classes.OrderExplanationEntry;
import net.zalsalio.okhttpwrapper.SupportRequest;
import net.zalsalio.responce.ServiceResponce;
import net.zalsalio.responce.listeners.ServiceResponceListener;
import net.zalsalio.simple.support.library.SupportFragment;
import net.zalsalio.simple.support.library.SupportGson;
import net.zalsalio.simple.support.library.adapters.ListHolderAdapter;
import net.zalsalio.simple.support.library.anotations.Alert;
import net.zalsalio.simple.support.library.anotations.Font;
import net.zalsalio.simple.support.library.anotations.InflatableView;
import net.zalsalio.simple.support.library.utils.Dates;
import net.zalsalio.utils.URLs;

import okhttp3.Response;

@Alert(layoutId = R.layout.d_explain_orders)
public class DExplainOrders
        extends SupportFragment {
    @InflatableView(R.id.list)
    private ListView mList;
    @InflatableView(R.id.lblResult)
    private TextView lblResult;
    @InflatableView(R.id.progress)
    private ProgressBar progressBar;
    /**
     * Replaced with a new adapter on each successful load.
     */
    private ListHolderAdapter<OrderExplanationEntry> mAdapter;

    @Override
    protected int getStyleRes() {
        return ThemeEx.getCurrent().getDialogStyle();
    }

    @Override
    protected Dialog onSetupDialog(AlertDialog.Builder baker, Bundle savedInstanceState) {
        baker.setTitle("Распределение заказов");
        baker.setPositiveButton(R.string.ok, null);
        return super.onSetupDialog(baker, savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resets the view to its loading state, so a repeated resume hides the old empty-result
        // label until the new answer arrives.
        progressBar.setVisibility(View.VISIBLE);
        lblResult.setVisibility(View.GONE);

        final String url = URLs.taxi("outputExplainOrders");
        SupportRequest.get(url)
                      .setListener(new ServiceResponceListener() {
                          // Shared between the two callbacks of one request; each resume creates a
                          // new listener, so no list survives from an earlier request.
                          List<OrderExplanationEntry> list;

                          @Override
                          protected void onProcessResult(SupportRequest supportRequest, Response response, ServiceResponce result) throws Exception {
                              super.onProcessResult(supportRequest, response, result);
                              // The payload is parsed as a JSON array of explanation entries.
                              list = SupportGson.get()
                                                .fromJson(result.payload, new TypeToken<List<OrderExplanationEntry>>() {
                                                }.getType());
                          }

                          @Override
                          protected void onPostProcess(SupportRequest request, Response response, ServiceResponce output) {
                              super.onPostProcess(request, response, output);
                              // A null or empty list shows lblResult and leaves the previous
                              // adapter in place.
                              if (list != null && !list.isEmpty()) {
                                  lblResult.setVisibility(View.GONE);
                                  // Rows are inflated with a context themed by the dialog style,
                                  // so they match the dialog.
                                  mAdapter = new OrderExplainAdapter(new ContextThemeWrapper(getContext(), getStyleRes()),
                                                                     R.layout.li_order_explanation,
                                                                     list);
                                  mList.setAdapter(mAdapter);
                              } else {
                                  lblResult.setVisibility(View.VISIBLE);
                              }
                          }

                          @Override
                          protected void onComplete(SupportRequest request) {
                              super.onComplete(request);
                              // The progress bar is hidden here rather than in onPostProcess.
                              progressBar.setVisibility(View.GONE);
                          }
                      })
                      .queue(this);


    }

    private class OrderExplainAdapter
            extends ListHolderAdapter<OrderExplanationEntry> {

        @InflatableView(R.id.lblTime)
        private TextView lblTime;
        @InflatableView(R.id.lblAwarded)
        private TextView lblAwarded;
        @InflatableView(R.id.lblStreet)
        private TextView lblStreet;


        /**
         * Bold column headers, bound per row together with the value fields.
         */
        @Font("Roboto-Bold")
        @InflatableView(R.id.lblTimeHeader)
        private TextView lblTimeHeader;
        @Font("Roboto-Bold")
        @InflatableView(R.id.lblAwardedHeader)
        private TextView lblAwardedHeader;
        @Font("Roboto-Bold")
        @InflatableView(R.id.lblStreetHeader)
        private TextView lblStreetHeader;

        @InflatableView(R.id.lblLog)
        private TextView lblLog;

        /**
         * Takes the themed context from onPostProcess and shows the entry list in the order given.
         */
        public OrderExplainAdapter(Context context, int layoutId, List<OrderExplanationEntry> objects) {
            super(context, layoutId, objects);
        }

        @Override
        public void populateView(View root, OrderExplanationEntry element, int position) {
            super.populateView(root, element, position);
            // The time is formatted by Dates.HHmm, and the address is the street and house joined
            // by a comma.
            lblTime.setText(Dates.HHmm.format(element.at));
            lblAwarded.setText(element.car);
            lblStreet.setText(element.street + ", " + element.house);
            // Today's date, as Dates.yyyyMMdd formats it, is removed from the log so that only
            // other days' dates remain; the two label prefixes become "+" and " -> ".
            String currentDayString = Dates.yyyyMMdd.format(new Date());
            String log = element.getLog()
                                .replace("Подача: ", "+")
                                .replace("Выезд: ", " -> ")
                                .replace(currentDayString, "");
            lblLog.setText(log);
        }
    }
}
