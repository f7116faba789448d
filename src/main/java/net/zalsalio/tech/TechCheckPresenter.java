/*
 * Fills one row of ATech's tech-check list from a TechCheck. The annotated TextViews come from the
 * li_tech_check layout, and populateView writes the check time, the car, the operator and the
 * driver into them for each item.
 */
package net.zalsalio.tech;

import android.content.Context;
import android.support.annotation.NonNull;
import android.widget.TextView;

import com.torlevio.toplionkin.mtc14448.R;

import net.zalsalio.simple.support.library.anotations.Font;
import net.zalsalio.simple.support.library.anotations.InflatableView;
import net.zalsalio.simple.support.library.anotations.Layout;
import net.zalsalio.simple.support.library.recycler.view.support.InflatedPresenter;
import net.zalsalio.simple.support.library.recycler.view.support.RecycleViewHolder;
import net.zalsalio.simple.support.library.utils.Dates;

@Layout(R.layout.li_tech_check)
@Font("Roboto-Regular")
public class TechCheckPresenter extends InflatedPresenter<TechCheck>{
    @InflatableView(R.id.tvTime)
    TextView tvTime;
    @InflatableView(R.id.tvCar)
    TextView tvCar;
    @InflatableView(R.id.tvWho)
    TextView tvWho;
    @InflatableView(R.id.tvDriver)
    TextView tvDriver;
    @InflatableView(R.id.tvDriverFio)
    TextView tvDriverFio;

    @Override
    public void populateView(@NonNull Context context, @NonNull RecycleViewHolder<TechCheck> holder, @NonNull TechCheck item, int position) {
        super.populateView(context, holder, item, position);
        tvTime.setText(Dates.HHmm.format(item.at));
        // The car id and plate are joined with a space, so 12 and A123BC show as "12 A123BC".
        tvCar.setText(String.valueOf(item.car)+" "+item.gov_nr);
        tvWho.setText(item.operator);
        // driver is a nullable Integer, so a check with no driver shows "-" rather than "null",
        // and fio follows the same rule.
        tvDriver.setText(item.driver == null ? "-" : String.valueOf(item.driver));
        tvDriverFio.setText(item.fio == null ? "-" : item.fio);
    }
}
