/*
 * Turns the roller id to count map kept by HistoryManager into a list of small maps, one per
 * roller, ready to go into a request body.
 */
package ru.pelraro.mrgservice.showcase.internal.history;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ru.pelraro.mrgservice.MRGSMap;

/**
 * The shown sliders as the campaign requests send them: [{"roller_id": id, "shows": count}].
 */
public class WatchHistory {

    private final List<MRGSMap> items;

    private WatchHistory(List<MRGSMap> items) {
        this.items = items;
    }

    public static WatchHistory from(MRGSMap showedAdverts) {
        List<MRGSMap> items = new ArrayList<>();
        for (Map.Entry<Object, Object> entry : showedAdverts.entrySet()) {
            // An entry with key k and value 3 becomes {"roller_id": k, "shows": 3}; list order
            // follows the map's entry order.
            items.add(new MRGSMap().addObject("roller_id", entry.getKey()).addObject("shows", entry.getValue()));
        }
        return new WatchHistory(items);
    }

    public List<MRGSMap> getItems() {
        return items;
    }
}
