/*
 * Holds the driver profile, which Gson fills from compact JSON keys and Sugar ORM stores in the
 * "drivers" table. Integer flags count as true when positive, and timestamps arrive as strings
 * that Timestamp.valueOf parses, so they must use the JDBC "yyyy-mm-dd hh:mm:ss" form. The config
 * and event lists are kept out of the drivers table with @Ignore, but save writes them to their
 * own tables first. Several getters later read those config rows back by fixed ConfigEntry ids.
 * Missing dates mostly become epoch 0, so comparisons treat them as long past.
 */
package net.zalsalio.classes;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.gson.annotations.SerializedName;
import com.orm.SugarRecord;
import com.orm.dsl.Ignore;
import com.orm.dsl.Table;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.zalsalio.classes.support.SerializableKey;
import net.zalsalio.controller.Controller;
import net.zalsalio.simple.support.library.lists.IFilter;
import net.zalsalio.simple.support.library.lists.Key;
import net.zalsalio.simple.support.library.lists.LookupList;
import net.zalsalio.simple.support.library.utils.Nullsafe;

@Table(name = "drivers")
public class Driver extends SerializableKey implements Key{
    public String fio;

    @SerializedName("g")
    public String gov_nr;

    @SerializedName("bu")
    public String blockedUntil;

    /**
     * Integer flag from the server; defaults to 0 when the key is absent.
     */
    @SerializedName("da")
    public int developerAccount = 0;

    @SerializedName("rs")
    public String requestedSectors;

    @SerializedName("si")
    private int serviceIndex = 0;

    @SerializedName("st")
    private int stars = 0;

    @SerializedName("ch")
    public String channel;

    @SerializedName("l_exit")
    public String lastExit;

    @SerializedName("l_sign")
    public String lastSign;

    @SerializedName("l_order")
    public String lastTimeRequestedOrder;

    @SerializedName("w")
    private String warning = "";

    @SerializedName("aoi")
    private int allowOrderInspect = 0;

    @SerializedName("ads")
    private int allowDestinationSelect = 0;

    @SerializedName("leo")
    public Integer ordersFromExitCount;

    @SerializedName("cs")
    public Integer currentSector;

    @SerializedName("p")
    private int premiumOrdersCount = 0;

    @SerializedName("dlu")
    private String destinationsLockedUntil;

    @SerializedName("b")
    private int blocked = 0;

    @SerializedName("br")
    private String blockReason;

    @SerializedName("mob")
    private Long phoneNumber;

    @SerializedName("pa")
    private int premiumAccount = 0;

    @SerializedName("tru")
    private int trusted = 0;

    @SerializedName("fgo")
    private int forceGiveOrders = 0;

    @SerializedName("cc")
    public String carColor;

    @SerializedName("cm")
    public String carModel;

    /**
     * Car number; null means no car is assigned, which hasCar checks.
     */
    public Integer car;

    @SerializedName("ltc")
    private String lastTechCheck;

    @SerializedName("asms")
    private int allowSendSms = 0;

    @SerializedName("service_phone")
    public String servicePhone;

    @SerializedName("aphv")
    private int canCallClient = 0;

    @SerializedName("sms")
    public String smsTextRo;

    @SerializedName("acu")
    public String enableAllChannelsUntil;

    @SerializedName("ct")
    public int carType = 0;

    @SerializedName("llt")
    public Integer lastLogType;

    @SerializedName("umc")
    private Long medCheck;

    @SerializedName("events")
    @Ignore
    private List<GPSEventDescription> events;

    @Ignore
    @SerializedName("cfg")
    private List<ConfigEntry> config;

    @Override
    public long save() {
        SugarRecord.saveInTx(config);
        SugarRecord.saveInTx(events);
        return super.save();
    }

    public Timestamp getLastSign() {
        // Null when the server sent no value; otherwise parsed, and a string in the wrong format
        // makes Timestamp.valueOf throw IllegalArgumentException.
        return lastSign == null ? null : Timestamp.valueOf(lastSign);
    }

    public Timestamp getEnableAllChannelsUntil() {
        // A missing value becomes epoch 0, so any "until" check against the current time reads as
        // already expired.
        return enableAllChannelsUntil == null ? new Timestamp(0) : Timestamp.valueOf(enableAllChannelsUntil);
    }

    @NonNull
    public Timestamp getDestinationsLockedUntil() {
        return destinationsLockedUntil == null ? new Timestamp(0) : Timestamp.valueOf(destinationsLockedUntil);
    }

    public Timestamp getBlockedUntil() {
        // Has no null fallback, so it needs blockedUntil to be set.
        return Timestamp.valueOf(blockedUntil);
    }

    @Nullable
    public Date getMedCheck(){
        if(medCheck == null) return null;

        // medCheck is stored in seconds
        Calendar ret = Calendar.getInstance();
        // Converts seconds to milliseconds: for example, 1700000000 s becomes 1700000000000 ms.
        // Without the factor the date would land near 1970.
        ret.setTimeInMillis(medCheck * 1000);
        return ret.getTime();
    }

    @SerializedName("avdu")
    private String allowViewDestinationsUntil;

    @NonNull
    public Timestamp getAllowViewDestinationsUntil() {
        return allowViewDestinationsUntil == null ? new Timestamp(0) : Timestamp.valueOf(allowViewDestinationsUntil);
    }

    @NonNull
    public Timestamp getLastExit() {
        // Unlike the other date getters, a missing last exit counts as now rather than epoch 0.
        return  lastExit == null ? new Timestamp(System.currentTimeMillis()) : Timestamp.valueOf(lastExit);
    }

    public Timestamp getLastTimeRequestedOrder() {
        return lastTimeRequestedOrder == null ? new Timestamp(0) : Timestamp.valueOf(lastTimeRequestedOrder);
    }

    public Integer getServiceIndex() {
        return serviceIndex;
    }

    public Integer getPremiumOrdersCount() {
        return premiumOrdersCount;
    }

    public boolean isService(){
        // A positive index marks a service account; canViewDestinations also uses this to ignore
        // the date limit.
        return getServiceIndex() > 0;
    }

    public Long getPhoneNumber() {
        return phoneNumber;
    }

    public boolean canCallClient(){
        return canCallClient > 0;
    }

    public Timestamp getLastTechCheck() {
        return lastTechCheck == null ? null : Timestamp.valueOf(lastTechCheck);
    }

    public Integer getStars() {
        return stars;
    }

    public boolean hasStars(){
        return getStars() > 0;
    }

    public DriverState getDriverState(){
        // No log type means ENTRANCE, and codes that DriverState does not define also come back as
        // ENTRANCE.
        return lastLogType == null ? DriverState.ENTRANCE : DriverState.valueOf(lastLogType);
    }

    public CarType getCarType(){
        return CarType.valueOf(carType);
    }

    public List<GPSEventDescription> getEventDescriptions(){
        return events;
    }

    public boolean canAllowOrderInspect(){
        return allowOrderInspect > 0;
    }

    public boolean canAllowDestinationSelect(){
        return allowDestinationSelect > 0;
    }

    public boolean isBlocked(){
        return blocked > 0;
    }

    public boolean isPremiumAccount(){
        return premiumAccount > 0;
    }

    public boolean isTrusted(){
        return trusted > 0;
    }

    public boolean canForceGiveOrders(){
        return forceGiveOrders > 0;
    }

    public boolean canAllowSendSms(){
        return allowSendSms > 0;
    }

    @NonNull
    public String getWarning() {
        return warning == null ? "" : warning;
    }

    public LookupList<Sector> getSelectedSectors(){
        // Filters the Controller's shared sector list by each sector's selected flag, so the
        // result reflects Controller state at call time, not requestedSectors.
        return Controller.getInstance().getSectors().filter(new IFilter<Sector>() {
            @Override
            public boolean onFilter(Sector source) {
                return source.isSelected();
            }
        });
    }

    public boolean hasCar(){
        return  car != null;
    }

    @NonNull
    public String getPreparedSmsText(){
        String ret = "";
        // Calls isEmpty on smsTextRo directly, so this needs the "sms" text to be present; empty
        // text gives an empty result.
        if(!smsTextRo.isEmpty()) {
            // Replaces each placeholder with its field, or with an empty string when that field is
            // null. For example, "$car_model $car_nr" with model "X" and no number becomes "X ".
            ret = smsTextRo.replace("$car_color", Nullsafe.get(carColor, ""))
                    .replace("$car_model", Nullsafe.get(carModel, ""))
                    .replace("$car_nr", Nullsafe.get(gov_nr, ""))
                    .replace("$driver_name", Nullsafe.get(fio, ""))
                    .replace("\\n", ".")
                    .replace('ş', 's')
                    .replace('Ş', 'S')
                    .replace('Ă', 'A');
        }

        return ret;
    }

    public String getTextForTariff(){
        // Reads the persisted config row with id 6, so it relies on the cfg list having been
        // saved.
        return SugarRecord.findById(ConfigEntry.class, ConfigEntry.CONFIG_TEXT_FOR_TARIFF).value;
    }

    public int getNormalProlongLimit(){
        // Parses the stored text, and a non-numeric value throws NumberFormatException;
        // getMediumProlongLimit works the same way with id 9.
        return Integer.valueOf(SugarRecord.findById(ConfigEntry.class, ConfigEntry.CONFIG_NORMAL_PROLONG_LIMIT).value);
    }

    public int getMediumProlongLimit(){
        return Integer.valueOf(SugarRecord.findById(ConfigEntry.class, ConfigEntry.CONFIG_MEDIUM_PROLONG_LIMIT).value);
    }

    public boolean isWorking(){
        // Only EXIT and READY count as working; ENTRANCE, BUSY, BREAK and REPAIRS do not.
        return getDriverState() == DriverState.EXIT || getDriverState() == DriverState.READY;
    }

    public boolean canViewDestinations(){
        // Compares the permission date with the current time; with no date set (epoch 0), only a
        // service account passes.
        return getAllowViewDestinationsUntil().after(new Date()) || isService();
    }

    @NonNull
    public String getChannels(){
        return Nullsafe.get(channel, "");
    }

    @NonNull
    public String getBlockReason(){
        return Nullsafe.get(blockReason, "");
    }
}
