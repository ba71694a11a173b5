/*
 * Holds one playlist entry as read from the playlist_item table: row id, owning playlist id,
 * position in the playlist, title, duration text and file path. The setters return the object for
 * chained building from a cursor row. The class implements Serializable, so instances can be
 * written with Java serialization.
 */
package com.zaldador.musicfolderplayer.Db.Domain;

import java.io.Serializable;

public class PlaylistItemDomainDb implements Serializable {
    private int id;
    private int playlistId;
    private int position;
    private String title;
    /**
     * Formatted text such as 3:05, not milliseconds.
     */
    private String duration;
    private String path;

    public int getId() {
        return id;
    }

    public int getPlaylistId() {
        return playlistId;
    }

    public int getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getDuration() {
        return duration;
    }

    public String getPath() {
        return path;
    }

    public PlaylistItemDomainDb setId(int id) {
        this.id = id;
        return this;
    }

    public PlaylistItemDomainDb setPlaylistId(int playlistId) {
        this.playlistId = playlistId;
        return this;
    }

    public PlaylistItemDomainDb setPosition(int position) {
        this.position = position;
        return this;
    }

    public PlaylistItemDomainDb setTitle(String title) {
        this.title = title;
        return this;
    }

    public PlaylistItemDomainDb setDuration(String duration) {
        this.duration = duration;
        return this;
    }

    public PlaylistItemDomainDb setPath(String path) {
        this.path = path;
        return this;
    }
}
