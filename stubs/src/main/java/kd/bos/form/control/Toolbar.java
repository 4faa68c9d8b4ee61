// Stand-in for the platform's Toolbar: its item click listeners get the clicks on its items.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ItemClickListener;

public class Toolbar extends Control {
    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    public void addItemClickListener(ItemClickListener listener) {
        if (!itemClickListeners.contains(listener)) {
            itemClickListeners.add(listener);
        }
    }

    public List<ItemClickListener> getItemClickListeners() {
        return itemClickListeners;
    }

    /** Clicks an item from code, as a user click would. */
    public void itemClick(String itemKey, String operationKey) {
        view.itemClick(key, itemKey, operationKey);
    }
}
