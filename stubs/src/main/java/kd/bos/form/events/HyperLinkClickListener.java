package kd.bos.form.events;

/** Stand-in for the platform's HyperLinkClickListener. */
public interface HyperLinkClickListener {
    void hyperLinkClick(HyperLinkClickEvent evt);
}
