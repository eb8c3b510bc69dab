/*
 * Copies the id, name, parent id and folder flag from a Graph DriveItem. The second constructor
 * also detaches the app folder from its parent, so a listing of it acts as a root.
 */
package com.ralvetix.FLM.Cloud;

import com.microsoft.graph.models.extensions.DriveItem;

/**
 * A OneDrive item as the engine reads it.
 */
public class OneDriveFile {
    public String id;
    public String name;
    /**
     * The parent folder's ID; null for the app folder itself in a root listing.
     */
    public String parentId;
    public boolean isFolder;

    public OneDriveFile(DriveItem item) {
        this.id = item.id;
        this.name = item.name;
        this.parentId = item.parentReference != null ? item.parentReference.id : null;
        // An item is a folder when it carries a folder facet, and a file otherwise.
        this.isFolder = item.folder != null;
    }

    /**
     * For a root listing, which holds the app folder itself as well as what is under it.
     * @param appRootName name of the app folder
     */
    public OneDriveFile(DriveItem item, String appRootName) {
        this(item);
        // Matched by name alone, so any item with the app folder's name loses its parent.
        if (appRootName.equals(item.name)) this.parentId = null;
    }
}
