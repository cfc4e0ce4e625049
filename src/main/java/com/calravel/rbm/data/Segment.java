/*
 * A mutable bean holding a segment's title, audio URL and link, each null until its setter runs.
 * Because it is Serializable, it can be put as a whole into Intent extras and Bundles.
 */
package com.calravel.rbm.data;

import java.io.Serializable;

/** A segment handed to the browser, the player and sharing. */
public class Segment implements Serializable {
    private String title;
    private String audioUrl;
    private String link;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getAudioUrl() {
        return audioUrl;
    }

    public void setAudioUrl(String audioUrl) {
        this.audioUrl = audioUrl;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }
}
