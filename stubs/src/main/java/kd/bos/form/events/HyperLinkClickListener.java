// Stand-in for the platform's HyperLinkClickListener: hears hyperlink clicks of a grid.
package kd.bos.form.events;

public interface HyperLinkClickListener {

    void hyperLinkClick(HyperLinkClickEvent e);
}
