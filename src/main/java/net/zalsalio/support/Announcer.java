/*
 * Speaks new orders and nearby GPS events through the shared Player, and remembers what it has
 * announced so nothing repeats. announceOrders filters the list against announcedOrders and
 * priority rules, then groups one PlayOrderElement per order by sector clip. It plays each sector
 * clip followed by its street and house-number clips. announceOrder speaks a single order
 * directly, and keepOnly and forgetAll prune the order memory. announceEvents keeps its own
 * per-event memory, and the single instance comes from getInstance.
 */
package net.zalsalio.support;

import android.support.v4.util.LongSparseArray;
import android.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.zalsalio.App;
import net.zalsalio.classes.Driver;
import net.zalsalio.classes.GPSEvent;
import net.zalsalio.classes.Order;
import net.zalsalio.classes.support.ENoDriver;
import net.zalsalio.controller.Controller;
import net.zalsalio.preferences.Preferences;
import net.zalsalio.simple.support.library.lists.IFilter;
import net.zalsalio.simple.support.library.lists.LookupList;
import net.zalsalio.utils.Player;

@SuppressWarnings("ALL")
public class Announcer {

    /**
     * Set this to MEMORY to log how many order ids are held after each batch, cleanup or reset.
     */
    public static VerboseLevel VERBOSE = VerboseLevel.NONE;

    public enum VerboseLevel {NONE, MEMORY}

    ;
    private static Announcer instance;
    /**
     * Ids of orders already spoken by either announce method; only the keys matter, because every
     * stored value is true.
     */
    private final LongSparseArray<Boolean> announcedOrders = new LongSparseArray<>();

    /**
     * True once an event was played; false when it was seen out of range with a known location, so
     * it may still play later.
     */
    private final LongSparseArray<Boolean> announcedEvents = new LongSparseArray<>();
    /**
     * Set by oneTimeSuppress and cleared by the next announceOrders call that finds something to
     * announce.
     */
    private boolean oneTimeSuppress = false;

    private Announcer() {
    }

    public static Announcer getInstance() {
        if (instance == null) {
            instance = new Announcer();
        }
        return instance;
    }


    public synchronized void announceOrders(List<Order> orders) {
        // An order passes only if it is not yet announced and, when priority orders exist, it is
        // itself priority or the driver is a service driver. With no driver, the service exemption
        // does not apply. For example, if priorities exist, the order is not priority and the
        // driver is not service, the order is skipped.
        LookupList<Order> announcables = new LookupList<>(orders).filter(new IFilter<Order>() {
            @Override
            public boolean onFilter(Order element) {
                boolean result = true;
                boolean announced = announcedOrders.get(element.getId(), false);
                boolean priority = element.isPriority();
                boolean hasPriorities = Controller.getInstance().hasPriorityOrders();
                try {
                    Driver driver = Controller.getInstance().getDriver();
                    if (announced || !(!hasPriorities || priority || driver.isService()))
                        result = false;
                } catch (ENoDriver eNoDriver) {
                    if (announced || (hasPriorities && !priority)) {
                        result = false;
                    }
                }
                return result;
            }
        });

        if (!announcables.isEmpty()) {
            Map<String, List<PlayOrderElement>> elementMap = new HashMap<>();

            // The notification sound is requested before any clips, even when this batch is
            // suppressed.
            Player.getInstance().playAssetIfEmpty("sndEmailMsg.mp3");
            for (Order order : announcables) {
                PlayOrderElement element = getPlayElementFor(order);
                // Keying by sector path lets orders in the same sector share one sector clip; the
                // key is null when sector voice-over is off, which HashMap accepts.
                if (!elementMap.containsKey(element.sector)) {
                    elementMap.put(element.sector, new LinkedList<PlayOrderElement>());
                }

                elementMap.get(element.sector).add(element);

                // Orders are marked before the suppress check, so a suppressed order is not spoken
                // later either.
                announcedOrders.put(order.getId(), true);
            }

            if (VERBOSE == VerboseLevel.MEMORY) {
                Log.i(Announcer.class.getSimpleName(), String.format(Locale.US, "Holding %d order entries", announcedOrders.size()));
            }
            if (oneTimeSuppress) {
                oneTimeSuppress = false;
            } else
                for (String sectorFile : elementMap.keySet()) {
                    if (sectorFile != null) {
                        playFile(new File(sectorFile));
                    }
                    if (Preferences.getInstance().prefVoiceOver > Preferences.VOICE_OVER_NONE) {
                        List<PlayOrderElement> elements = elementMap.get(sectorFile);
                        for (int i = 0; i < elements.size(); i++) {
                            PlayOrderElement element = elements.get(i);
                            if (element.parts != null)
                                for (int j = 0; j < element.parts.size(); j++) {
                                    String name = element.getPart(j);
                                    if (element.isAsset(j))
                                        Player.getInstance().playAsset(name);
                                    else playFile(new File(name));
                                }
                        }
                    }
                }
        }
    }

    /**
     * Each clip is stored as "file:" or "asset:" plus its path, and isAsset and getPart split
     * these later. With full voice-over, house "12/3" gives the street clip, numbers/12.wav, asset
     * bara.wav and numbers/3.wav, while house "12" gives the street clip and numbers/12.wav.
     */
    private PlayOrderElement getPlayElementFor(Order order) {
        PlayOrderElement orderElement = new PlayOrderElement();
        orderElement.order = order.getId();
        if (Preferences.getInstance().voiceOverSectors)
            orderElement.sector = String.format(Locale.US, "%s/sectors/%d.wav", App.getSoundDir(), order.getSourceSector());
        if (Preferences.getInstance().prefVoiceOver > Preferences.VOICE_OVER_NONE) {
            orderElement.parts = new LinkedList<>();
            orderElement.parts.add(String.format(Locale.US, "file:%s/streets/%d.wav", App.getSoundDir(), order.getStreet()));
            if (Preferences.getInstance().prefVoiceOver == Preferences.VOICE_OVER_FULL) {
                String[] housePart = order.getHouse().split("/");
                orderElement.parts.add(String.format(Locale.US, "file:%s/numbers/%s.wav", App.getSoundDir(), housePart[0]));
                // split drops trailing empty strings, so "12/" yields a single part and no second
                // number.
                if (housePart.length == 2 && !housePart[1].isEmpty()) {
                    orderElement.parts.add("asset:" + "bara.wav");
                    orderElement.parts.add(String.format(Locale.US, "file:%s/numbers/%s.wav", App.getSoundDir(), housePart[1]));
                }
            }
        }

        return orderElement;
    }

    /**
     * Returns whether the file exists, so callers can stop a chain of clips at the first missing
     * one.
     */
    private boolean playFile(File file) {
        if (file.exists()) {
            Player.getInstance().playExternal(file);
        } else {
            Log.w(Announcer.class.getSimpleName(), "No file: " + file.getAbsolutePath());
        }
        return file.exists();
    }

    /**
     * Plays at once, skipping the filter, the notification sound and oneTimeSuppress. Here the
     * street and house chain stops at the first missing file, while the batch path logs the gap
     * and continues.
     */
    public synchronized void announceOrder(Order order) {
        if (Preferences.getInstance().voiceOverSectors) {
            File f = new File(String.format(Locale.US, "%s/sectors/%d.wav", App.getSoundDir(), order.getSourceSector()));
            playFile(f);
        }
        if (Preferences.getInstance().prefVoiceOver > Preferences.VOICE_OVER_NONE) {
            File file = new File(String.format(Locale.US, "%s/streets/%d.wav", App.getSoundDir(), order.getStreet()));
            if (playFile(file) && Preferences.getInstance().prefVoiceOver == Preferences.VOICE_OVER_FULL) {
                String[] housePart = order.getHouse().split("/");
                file = new File(String.format(Locale.US, "%s/numbers/%s.wav", App.getSoundDir(), housePart[0]));
                if (playFile(file)) {
                    if (housePart.length == 2) {
                        Player.getInstance().playAsset("bara.wav");
                        file = new File(String.format(Locale.US, "%s/numbers/%s.wav", App.getSoundDir(), housePart[1]));
                        playFile(file);
                    }
                }
            }
        }

        announcedOrders.put(order.getId(), true);
    }

    /**
     * Drops remembered order ids that keep does not contain, so those orders can be announced
     * again if they come back.
     */
    public void keepOnly(List<Object> keep) {
        // backwards, so removals do not shift unvisited entries
        for (int i = announcedOrders.size() - 1; i >= 0; i--) {
            Long key = announcedOrders.keyAt(i);
            if (!keep.contains(key)) {
                announcedOrders.removeAt(i);
            }
        }
        if (VERBOSE == VerboseLevel.MEMORY) {
            Log.i(Announcer.class.getSimpleName(), "Cleanup");
            Log.i(Announcer.class.getSimpleName(), String.format(Locale.US, "Holding %d order entries", announcedOrders.size()));
        }
    }


    /**
     * Clears only the order memory; the event memory is left as it is.
     */
    public void forgetAll() {
        announcedOrders.clear();
        if (VERBOSE == VerboseLevel.MEMORY) {
            Log.i(Announcer.class.getSimpleName(), "forgetting all");
        }
    }

    /**
     * Returns without touching its memory when event announcements are off.
     */
    public synchronized void announceEvents(List<GPSEvent> eventList) {
        if (!Preferences.getInstance().announceEvents)
            return;
        LookupList<GPSEvent> events = new LookupList<>(eventList);

        // Forgets events absent from the new list, walking from the end for the same reason as
        // keepOnly.
        for (int i = announcedEvents.size() - 1; i >= 0; i--) {
            Long id = announcedEvents.keyAt(i);
            if (events.lookup(id) == null) {
                announcedEvents.delete(id);
            }
        }

        for (Iterator<GPSEvent> iterator = eventList.iterator(); iterator.hasNext(); ) {
            GPSEvent event = iterator.next();
            // Events already played are removed from the caller's own list, so the list passed in
            // is changed.
            if (announcedEvents.get(event.getId(), false)) {
                iterator.remove();
                continue;
            }

            // Without a location nothing is recorded, so the event is checked again on the next
            // call.
            if (Controller.getInstance().hasLocation()) {
                if (event.inVicinity(Controller.getInstance().getLastKnownLocation(), Preferences.getInstance().eventAnnounceDistance)) {
                    if (event.getType().getMp3() != null) {
                        Player.getInstance().playAsset(event.getType().getMp3());
                    }
                    announcedEvents.put(event.getId(), true);
                } else {
                    announcedEvents.put(event.getId(), false);
                }
            }
        }

    }

    /**
     * Silences only the next announceOrders batch that has new orders; announceOrder ignores this
     * flag.
     */
    public void oneTimeSuppress() {
        this.oneTimeSuppress = true;
    }

    /**
     * Holds one order's clips: the sector path used for grouping, and prefixed clip names in
     * parts, which is null when street voice-over is off.
     */
    private class PlayOrderElement {
        Long order;
        String sector;
        List<String> parts;

        boolean isAsset(int index) {
            return parts.get(index).startsWith("asset:");
        }

        /**
         * Strips the five-character "file:" prefix, and otherwise assumes the six-character
         * "asset:" prefix.
         */
        String getPart(int index) {
            String path = parts.get(index);
            if (path.startsWith("file:")) return path.substring(5);
            else return path.substring(6);
        }
    }
}
