package kd.bos.form.control.events;

/** Stand-in for the platform's ItemClickListener. */
public interface ItemClickListener {
    default void beforeItemClick(BeforeItemClickEvent evt) {
    }

    default void itemClick(ItemClickEvent evt) {
    }
}
