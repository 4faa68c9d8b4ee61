// Stand-in for the platform's Image: its URL is recorded on the view.
package kd.bos.form.control;

public class Image extends Control {

    public void setUrl(String url) {
        show("url", url);
    }
}
