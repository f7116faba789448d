/*
 * Builds the rows of an order detail screen: each constant stands for one kind of row, decides
 * through isVisibleFor whether the order has data for it, and through makeFor turns a Context, the
 * order and an optional driver into an AdapterItem whose text and detail are HTML-parsed Spanned
 * values. The declaration order of the constants is the display order, because Presenter walks
 * values() and keeps each visible type. getCaptionResourceId supplies the default caption, which
 * Presenter shows unless makeFor has filled the item's header, as TIME does. The two make helpers
 * stamp the type onto a fresh item with no detail, and ADDRESS, CLIENT and TIME then set further
 * fields on it. Times, distances and theme colours are read when the item is built, so an item
 * shows the values of that moment until it is built again.
 */
package net.zalsalio.f.order.support;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.text.Html;
import android.text.SpannableString;
import android.text.Spanned;

import com.torlevio.toplionkin.mtc14448.R;

import java.util.Locale;

import net.zalsalio.App;
import net.zalsalio.ThemeEx;
import net.zalsalio.classes.Driver;
import net.zalsalio.classes.Order;
import net.zalsalio.classes.OrderData;
import net.zalsalio.classes.OrderState;
import net.zalsalio.controller.Controller;
import net.zalsalio.simple.support.library.utils.Dates;
import net.zalsalio.simple.support.library.utils.Imploder;

/**
 * part types
 */
public enum LineType
{
    /**
     * Always visible; the text is the street name parsed as HTML, and the detail gathers house,
     * block, apartment, a fallback comment and the distance into one string.
     */
    ADDRESS
            {
                @Override
                int getCaptionResourceId()
                {
                    return R.string.address;
                }

                @Override
                public boolean isVisibleFor(@NonNull final Order order)
                {
                    return true;
                }

                @NonNull
                @Override
                public AdapterItem makeFor(@NonNull final Context context,
                                           @NonNull final Order order,
                                           final Driver driver)
                {
                    // The detail is collected here from empty so that the isEmpty checks below can
                    // tell whether any part was added.
                    String line = "";
                    // make("") gives an empty text that is replaced on the next line; detail stays
                    // null unless the collected line ends up non-empty.
                    AdapterItem item = ADDRESS.make("");
                    item.text = Html.fromHtml(order.getStreetName());

                    if (!order.getHouse().isEmpty())
                    {
                        // Each part brings its own leading separator, so house "12" with block "3"
                        // gives " 12, " followed by the block_nr text for 3.
                        line += " " + order.getHouse();
                    }

                    if (!order.getBlock().isEmpty())
                    {
                        line += ", " + context.getString(R.string.block_nr, order.getBlock());
                    }

                    if (!order.getApartament().isEmpty())
                    {
                        // The apartment number is masked as "***" while the order is RECEIVED and
                        // shown as is in every other state.
                        line += " "
                                + context.getString(R.string.ap,
                                                    order.getState() !=
                                                            OrderState.RECEIVED ? order.getApartament() : "***");
                    }

                    // When no house, block or apartment is present, the comment upper-cased in the
                    // default locale takes their place; the distance may still be appended after
                    // it.
                    if (line.isEmpty())
                    {
                        line = order.getComment().toUpperCase(Locale.getDefault());
                    }

                    // The distance is added only in the GIVEN and ANNOUNCED_TO_CLIENT states and
                    // only when both the order and the controller have a location, so distanceTo
                    // is never reached without both points.
                    if (order.getState().in(OrderState.GIVEN, OrderState.ANNOUNCED_TO_CLIENT) && order.hasLocation()
                            && Controller.getInstance().hasLocation())
                    {
                        // distanceTo gives metres as a float, and dividing by 1000 turns it into
                        // kilometres for approx_km, e.g. 2350 m becomes 2.35.
                        float awayInMeters = order.getLocation().distanceTo(Controller.getInstance().getLastKnownLocation());
                        line += context.getString(R.string.approx_km, awayInMeters / 1000);
                    }

                    // With no parts, an empty comment and no distance the detail stays null, which
                    // makes Presenter hide the second label.
                    if (!line.isEmpty())
                    {
                        item.detail = Html.fromHtml(line);
                    }

                    return item;
                }
            },
    /**
     * Visible only when the order has a non-empty comment; the comment itself becomes the text,
     * parsed as HTML by make(String).
     */
    COMMENT
            {
                @Override
                int getCaptionResourceId()
                {
                    return R.string.comment;
                }

                @NonNull
                @Override
                public AdapterItem makeFor(@NonNull final Context context,
                                           @NonNull final Order order,
                                           final Driver driver)
                {
                    return COMMENT.make(order.getComment());
                }

                @Override
                public boolean isVisibleFor(@NonNull final Order order)
                {
                    return !order.getComment().isEmpty();
                }
            },
    /**
     * Visible only when the order has a predefined time, which keeps makeFor from formatting a
     * null time when callers test visibility first as Presenter does.
     */
    PREDEFINED
            {
                @Override
                int getCaptionResourceId()
                {
                    return R.string.predefined_time;
                }

                @NonNull
                @Override
                public AdapterItem makeFor(@NonNull final Context context,
                                           @NonNull final Order order,
                                           final Driver driver)
                {
                    // The predefined time is formatted as hours and minutes and placed into the
                    // predefined_time_explain resource.
                    return PREDEFINED.make(context.getString(R.string.predefined_time_explain,
                                                           Dates.HHmm.format(order.getPredefinedTime())));
                }

                @Override
                public boolean isVisibleFor(@NonNull final Order order)
                {
                    return order.getPredefinedTime() != null;
                }
            },

    /**
     * Visible when the order has a client number, a ticket or both; the ticket moves to the detail
     * line when both are present.
     */
    CLIENT
            {
                @Override
                int getCaptionResourceId()
                {
                    return R.string.persistend_client;
                }

                @Override
                public boolean isVisibleFor(@NonNull final Order order)
                {
                    return order.hasClient() || order.hasTicket();
                }

                @NonNull
                @Override
                public AdapterItem makeFor(@NonNull final Context context,
                                           @NonNull final Order order,
                                           final Driver driver)
                {
                    // Starts with an empty text; if neither client nor ticket were present the row
                    // would stay empty, which isVisibleFor rules out.
                    AdapterItem item = CLIENT.make("");

                    if (order.hasClient())
                    {
                        // The client number is wrapped as a plain SpannableString, so unlike other
                        // rows its text is not parsed as HTML.
                        item.text = new SpannableString(context.getString(R.string.client_no_with_id,
                                                                        order.getClient()));
                    }

                    if (order.hasTicket())
                    {
                        // The ticket number is coloured with the theme's HTML colour for its
                        // confirmation state; Locale.US keeps the format independent of the device
                        // locale.
                        String color = ThemeEx.getCurrent().getTicketColorHTML(order.isTicketConfirmed());
                        Spanned ticket = Html.fromHtml(String.format(Locale.US,
                                                                "%s: <font color='%s'>%s</font>",
                                                                context.getString(R.string.ticket_no),
                                                                color,
                                                                order.getTicket()));
                        // The ticket takes the main line only when there is no client number;
                        // otherwise it sits in the detail under the client number.
                        if (!order.hasClient())
                        {
                            item.text = ticket;
                        }
                        else
                        {
                            item.detail = ticket;
                        }
                    }

                    return item;
                }
            },
    /**
     * Always visible; the text is "***" followed by the masked phone, and Presenter attaches the
     * call icon that triggers the client call.
     */
    PHONE
            {
                @Override
                int getCaptionResourceId()
                {
                    return R.string.phone;
                }

                @Override
                public boolean isVisibleFor(@NonNull final Order order)
                {
                    return true;
                }

                @NonNull
                @Override
                public AdapterItem makeFor(@NonNull final Context context,
                                           @NonNull final Order order,
                                           final Driver driver)
                {
                    return PHONE.make("***" + order.getPhoneMasked());

                }
            },
    /**
     * Always visible; the route description becomes the text, and Presenter adds a map icon when
     * the order has a location.
     */
    DESTINATION
            {
                @Override
                int getCaptionResourceId()
                {
                    return R.string.destination;
                }

                @Override
                public boolean isVisibleFor(@NonNull final Order order)
                {
                    return true;
                }

                @NonNull
                @Override
                public AdapterItem makeFor(@NonNull final Context context,
                                           @NonNull final Order order,
                                           final Driver driver)
                {
                    return DESTINATION.make(order.getRouteExplained());
                }
            },
    /**
     * Always visible; shows the fixed price or the driver's tariff text, plus a paid-wait
     * surcharge for finished orders.
     */
    PRICE
            {
                @Override
                int getCaptionResourceId()
                {
                    return R.string.price;
                }

                @Override
                public boolean isVisibleFor(@NonNull final Order order)
                {
                    return true;
                }

                @NonNull
                @Override
                public AdapterItem makeFor(@NonNull final Context context,
                                           @NonNull final Order order,
                                           final Driver driver)
                {
                    // Without a driver there is no tariff text to fall back on, so a "~"
                    // placeholder is shown whatever the price.
                    if (driver == null)
                    {
                        return PRICE.make("~");
                    }

                    // A price of 0 counts as no fixed price, so the driver's tariff text is shown
                    // instead of a number.
                    String price = order.getPrice() == 0
                            ? driver.getTextForTariff()
                            : context.getString(R.string.price_specified, order.getPrice());

                    // Both remote config values are read on each call; a zero or negative value in
                    // either one turns the surcharge below off.
                    long freeWaitTime = App.getRemoteConfig().getLong("CONFIG_ACTIVE_FREE_WAIT_TIME");
                    long priceForWaitTime = App.getRemoteConfig().getLong("CONFIG_ACTIVE_PRICE_PER_WAIT");

                    // The surcharge is considered only for final states with a positive price and
                    // with both the arrival and the execution timestamps recorded.
                    if (order.getState().isFinal() && order.getPrice() > 0 &&
                            order.getOrderData().arrivedAt != null & order.getOrderData().executingAt != null)
                    {
                        long arriveTime = order.getOrderData().getWaitTime();

                        // The wait must exceed the free time strictly; waiting exactly the free
                        // time adds nothing.
                        if (arriveTime > freeWaitTime && freeWaitTime > 0 && priceForWaitTime > 0)
                        {
                            // Since the wait is longer than the free time here, the absolute value
                            // equals the wait minus the free time.
                            long paidTime = Math.abs(freeWaitTime - arriveTime);
                            // Dividing by 3,600,000 converts milliseconds to hours before
                            // multiplying by the hourly rate: free 300000, wait 480000 gives
                            // 180000 ms, 0.05 h, and with a rate of 60 a surcharge of 3.00.
                            float addPrice = paidTime / (1000f * 60 * 60) * priceForWaitTime;
                            // The new string replaces the tariff or price text with the base
                            // price, the coloured surcharge to two decimals and the currency word;
                            // make(String) then parses the font tag as HTML.
                            price = String.format(Locale.US,
                                                  "%d <font color='%s'>(+%.2f)</font> %s",
                                                  order.getPrice(),
                                                  ThemeEx.getCurrent().getOrderTimeColorHTML(false),
                                                  addPrice, context.getString(R.string.lei));
                        }

                    }
                    return PRICE.make(price);

                }
            },
    /**
     * Visible only when the order has car time requirements; the text is the string resource of
     * the required car type.
     */
    CAR_TYPE
            {
                @Override
                int getCaptionResourceId()
                {
                    return R.string.car_type;
                }

                @Override
                public boolean isVisibleFor(@NonNull final Order order)
                {
                    return order.hasCarTimeRequirements();
                }

                @NonNull
                @Override
                public AdapterItem makeFor(@NonNull final Context context,
                                           @NonNull final Order order,
                                           @Nullable final Driver driver)
                {
                    return CAR_TYPE.make(context.getString(order.getCarTypeRequired()
                                                                    .getTextResourceId()));
                }
            },
    /**
     * Always visible; fills a fixed template with the transfer time as hours and minutes and the
     * ETA as a whole number, Locale.US keeping the digits Western.
     */
    TIME_RECEIVED
            {
                @Override
                int getCaptionResourceId()
                {
                    return R.string.given;
                }

                @Override
                public boolean isVisibleFor(@NonNull final Order order)
                {
                    return true;
                }

                @NonNull
                @Override
                public AdapterItem makeFor(@NonNull final Context context,
                                           @NonNull final Order order,
                                           @Nullable final Driver driver)
                {
                    return TIME_RECEIVED.make(String.format(Locale.US,
                                                            "в %s подача %d мин",
                                                            Dates.HHmm.format(order.getTransferredAt()),
                                                            order.getEta()));
                }
            },
    /**
     * Always visible; what it shows depends on the order state, and for the handled states makeFor
     * sets a state-specific header that replaces the given_late caption.
     */
    TIME
            {
                @Override
                int getCaptionResourceId()
                {
                    return R.string.given_late;
                }

                @Override
                public boolean isVisibleFor(@NonNull final Order order)
                {
                    return true;
                }

                @NonNull
                @Override
                public AdapterItem makeFor(@NonNull final Context context,
                                           @NonNull final Order order,
                                           @Nullable final Driver driver)
                {
                    long ago;
                    long waitTime;
                    // Built directly rather than through make because text, detail and header are
                    // all set at the end from the values chosen in the switch.
                    AdapterItem item = new AdapterItem();
                    item.type = TIME;

                    OrderData orderData = order.getOrderData();
                    String text = "";
                    // textLong stays null except in FINISHED, so only finished orders get a detail
                    // line.
                    String textLong = null;
                    // title stays null for states the switch does not name, and Presenter then
                    // shows the default caption over an empty text.
                    String title = null;
                    long freeWaitTime = App.getRemoteConfig().getLong("CONFIG_ACTIVE_FREE_WAIT_TIME");
                    long priceForWaitTime = App.getRemoteConfig().getLong("CONFIG_ACTIVE_PRICE_PER_WAIT");

                    // States not listed fall through with an empty text, no detail and no header.
                    switch (order.getState())
                    {
                        case GIVEN:
                        case ANNOUNCED_TO_CLIENT:

                            // The arrival time is compared with the ETA in milliseconds: while it
                            // has not passed the ETA the row counts down, after it the row shows
                            // how late the car is.
                            long arrivedAgoMsec = orderData.getArriveTime();
                            long arrivedExpectedAtMsec = order.getEtaMsec();

                            // With an ETA of 600000 and 420000 elapsed, 180000 ms remain and are
                            // shown in the theme's colour for true.
                            if (arrivedAgoMsec <= arrivedExpectedAtMsec)
                            {
                                title = context.getString(R.string.car_arrival);
                                long canSetArriveTime =
                                        App.getRemoteConfig().getLong("CONFIG_ALLOW_ARRIVED_BEFORE");

                                text = String.format(Locale.US,
                                                     "<font color='%s'>%s</font>",
                                                     ThemeEx.getCurrent().getOrderTimeColorHTML(true),
                                                     Dates.makeMinSecString(arrivedExpectedAtMsec - arrivedAgoMsec));

                                // The can_set_arrived hint is appended once the remaining time
                                // drops below CONFIG_ALLOW_ARRIVED_BEFORE, e.g. a config value of
                                // 120000 with 90000 remaining.
                                if (arrivedExpectedAtMsec - arrivedAgoMsec < canSetArriveTime)
                                {
                                    text += String.format(Locale.US,
                                                          " <font color='%s'>%s</font>",
                                                          ThemeEx.getCurrent().getOrderTimeColorHTML(true),
                                                          context.getString(R.string.can_set_arrived));

                                }
                            }
                            else
                            {
                                // Past the ETA the title switches to car_late and the amount over
                                // the ETA is shown in the theme's colour for false.
                                title = context.getString(R.string.car_late);
                                text = String.format(Locale.US, "<font color='%s'>%s</font>",
                                                     ThemeEx.getCurrent().getOrderTimeColorHTML(false),
                                                     Dates.makeMinSecString(arrivedAgoMsec - arrivedExpectedAtMsec));
                            }

                            break;
                        // The three service-side rejection states share one title; rejection by
                        // the client has its own.
                        case REJECTED_SERVICE:
                        case REJECTED_OTHER:
                        case REJECTED_COMM:
                            title = context.getString(R.string.rejected_by_service);
                            // Both rejection branches show the finish time through the in_
                            // resource and leave the detail empty.
                            text = context.getString(R.string.in_, orderData.getFinishedAtTime());

                            break;
                        case REJECTED_CLIENT:
                            title = context.getString(R.string.rejected_by_client);
                            text = context.getString(R.string.in_, orderData.getFinishedAtTime());
                            break;
                        case CAR_IN_PLACE:
                        case CLIENT_IS_EXITING:
                            // A zero or negative free wait time always leads to the free-wait
                            // branch; reaching the free time exactly already counts as paid, with
                            // zero paid time shown.
                            waitTime = orderData.getWaitTime();
                            if (waitTime >= freeWaitTime && freeWaitTime > 0)
                            {
                                title = context.getString(R.string.paid_wait);

                                // Here the wait is at least the free time, so the absolute value
                                // equals the wait minus the free time.
                                text = String.format(Locale.US,
                                                     "<font color='%s'>%s</font>",
                                                     ThemeEx.getCurrent().getOrderTimeColorHTML(false),
                                                     Dates.makeMinSecString(Math.abs(freeWaitTime - waitTime)));
                            }
                            else
                            {
                                title = context.getString(R.string.free_wait);

                                // The free-wait countdown shows how much of the free time is left,
                                // e.g. free 300000 and wait 120000 leaves 180000.
                                text = String.format(Locale.US,
                                                     "<font color='%s'>%s</font>",
                                                     ThemeEx.getCurrent().getOrderTimeColorHTML(true),
                                                     Dates.makeMinSecString(freeWaitTime - waitTime));
                            }
                            break;
                        case EXECUTING:
                            // While executing, the row shows how long execution has been running,
                            // in the theme's colour for true.
                            ago = orderData.getExecutingTime();
                            title = context.getString(R.string.executing);
                            text = String.format(Locale.US,
                                                 "<font color='%s'>%s</font>",
                                                 ThemeEx.getCurrent().getOrderTimeColorHTML(true),
                                                 Dates.makeMinSecString(ago));
                            break;
                        // Finished orders show the total elapsed time as text and build a detail
                        // of several lines joined with <br>, which Html.fromHtml turns into line
                        // breaks.
                        case FINISHED:
                            title = context.getString(R.string.finished);
                            text = context.getString(R.string.finished_in_,
                                                     Dates.makeMinSecString(orderData.getElapsedTimeMsec()));
                            Imploder imploder = new Imploder("<br>");

                            // The arrival line is added only when both the arrival and execution
                            // timestamps exist; on time it shows the arrival time itself, late it
                            // shows the amount over the ETA.
                            if (orderData.arrivedAt != null && orderData.executingAt != null)
                            {
                                arrivedAgoMsec = orderData.getArriveTime();
                                arrivedExpectedAtMsec = order.getEtaMsec();

                                if (arrivedAgoMsec <= arrivedExpectedAtMsec)
                                {
                                    String line = String.format(Locale.US,
                                                                        "%s <font color='%s'>%s</font>",
                                                                        context.getString(R.string.car_arrival),
                                                                        ThemeEx.getCurrent()
                                                                                .getOrderTimeColorHTML(true),
                                                                        Dates.makeMinSecString(arrivedAgoMsec));
                                    imploder.add(line);
                                }
                                else
                                {

                                    String line =   String.format(Locale.US,
                                                                        "%s <font color='%s'>%s</font>",
                                                                        context.getString(R.string.car_late),
                                                                        ThemeEx.getCurrent().getOrderTimeColorHTML(
                                                                                false),
                                                                        Dates.makeMinSecString(Math.abs(
                                                                                arrivedExpectedAtMsec -
                                                                                        arrivedAgoMsec)));
                                    imploder.add(line);

                                }
                            }

                            // The wait line needs the same two timestamps; without either one a
                            // cannot_calculate_wait line stands in its place.
                            if (orderData.executingAt != null && orderData.arrivedAt != null)
                            {
                                waitTime = orderData.getWaitTime();

                                // Uses the same paid-wait threshold as the CAR_IN_PLACE branch; a
                                // rate of zero makes the surcharge print as +0.00.
                                if (waitTime >= freeWaitTime && freeWaitTime > 0)
                                {
                                    long paidTime = Math.abs(freeWaitTime - waitTime);
                                    // Same conversion as in PRICE: paid milliseconds divided by
                                    // 3,600,000 give hours, multiplied by the hourly rate.
                                    float addPrice = paidTime / (1000f * 60 * 60) * priceForWaitTime;
                                    String line =
                                            String.format(Locale.US,
                                                          "%s <font color='%s'>%s</font> (+%.2f %s)",
                                                          context.getString(R.string.paid_wait),
                                                          ThemeEx.getCurrent().getOrderTimeColorHTML(false),
                                                          Dates.makeMinSecString(paidTime),
                                                          addPrice,
                                                          context.getString(R.string.lei));

                                    imploder.add(line);
                                }
                                else
                                {

                                    String line = String.format(Locale.US,
                                                                        "%s <font color='%s'>%s</font>",
                                                                        context.getString(R.string.free_wait),
                                                                        ThemeEx.getCurrent()
                                                                                .getOrderTimeColorHTML(true),
                                                                        Dates.makeMinSecString(waitTime));

                                    imploder.add(line);
                                }
                            }
                            else
                            {

                                String line = context.getString(R.string.cannot_calculate_wait);

                                imploder.add(line);
                            }

                            // The execution line is added only when the finish timestamp exists.
                            if (orderData.finishedAt != null)
                            {
                                String line = String.format(Locale.US,
                                                                    "%s <font color='%s'>%s</font>",
                                                                    context.getString(R.string.executing),
                                                                    ThemeEx.getCurrent()
                                                                            .getOrderTimeColorHTML(true),
                                                                    Dates.makeMinSecString(orderData.getExecutingTime()));
                                imploder.add(line);
                            }
                            // The joined lines become the detail that Presenter shows in the
                            // second label.
                            textLong = imploder.getString();

                            break;
                    }

                    // These three assignments run for every state, so unhandled states still
                    // produce an item with empty text.
                    item.text = Html.fromHtml(text);
                    item.detail = textLong == null ? null : Html.fromHtml(textLong);
                    item.header = title;

                    return item;
                }
            };

    /**
     * Caption shown by Presenter when an item carries no header of its own.
     */
    @StringRes
    abstract int getCaptionResourceId();

    /**
     * Parses the string as HTML and returns a new item of this type with no detail and the header
     * left null.
     */
    public AdapterItem make(final String text)
    {
        AdapterItem ali = new AdapterItem();
        ali.type = this;
        ali.text = Html.fromHtml(text);
        ali.detail = null;
        return ali;
    }

    /**
     * Uses the given Spanned as is, without HTML parsing, for text that is already styled.
     */
    public AdapterItem make(final Spanned text)
    {
        AdapterItem ali = new AdapterItem();
        ali.type = this;
        ali.text = text;
        ali.detail = null;
        return ali;
    }

    /**
     * Presenter asks this before makeFor and leaves the row out when it returns false.
     */
    public abstract boolean isVisibleFor(@NonNull final Order order);

    /**
     * The driver may be null; only PRICE reads it, and it falls back to a placeholder then.
     */
    @NonNull
    public abstract AdapterItem makeFor(@NonNull final Context context,
                                        @NonNull final Order order,
                                        @Nullable final Driver driver);
}
