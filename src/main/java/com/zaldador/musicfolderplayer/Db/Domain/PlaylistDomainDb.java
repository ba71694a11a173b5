/*
 * Holds one playlist row: its id, title and temporary flag. The setters return the object, so a
 * row can be built in one chained expression.
 */
package com.zaldador.musicfolderplayer.Db.Domain;

public class PlaylistDomainDb {
    private int id;
    private String title;
    private boolean isTemp;

    public int getId() {
        return id;
    }

    public boolean getIsTemp() {
        return isTemp;
    }

    public String getTitle() {
        return title;
    }

    public PlaylistDomainDb setId(int id) {
        this.id = id;
        return this;
    }

    public PlaylistDomainDb setIsTemp(boolean isTemp) {
        this.isTemp = isTemp;
        return this;
    }

    public PlaylistDomainDb setTitle(String title) {
        this.title = title;
        return this;
    }
}
