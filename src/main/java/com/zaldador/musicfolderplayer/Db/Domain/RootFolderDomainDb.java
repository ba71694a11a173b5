/*
 * Holds one root folder row: its id, display title and file system path. The setters return the
 * object, so a cursor row maps into it in one chained expression.
 */
package com.zaldador.musicfolderplayer.Db.Domain;

public class RootFolderDomainDb {
    private int id;
    private String title;
    private String path;

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getPath() {
        return path;
    }

    public RootFolderDomainDb setId(int id) {
        this.id = id;
        return this;
    }

    public RootFolderDomainDb setTitle(String title) {
        this.title = title;
        return this;
    }

    public RootFolderDomainDb setPath(String path) {
        this.path = path;
        return this;
    }
}
